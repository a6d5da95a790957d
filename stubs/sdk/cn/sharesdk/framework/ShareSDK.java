// Stand-in for ShareSDK, which can't be had here: there is nothing to start or stop; sharing
// goes through OnekeyShare's stand-in, which hands the text to Android's chooser.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	public static void initSDK(Context context) {
	}

	public static void stopSDK(Context context) {
	}
}
