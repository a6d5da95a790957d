// Stand-in for the Baidu push SDK, which can't be had here: startWork binds at once, with no
// push server. It sends the bind intent (FrontiaPushMessageReceiver.ACTION_RECEIVE, method
// "method_bind", error code 0) to the app's own package, so the app's push receiver gets onBind.
// The appid extra carries the apiKey passed in (no push server gives another).
// The user id and channel id are made once and kept in the app's SharedPreferences file "push",
// so they stay the same across runs.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;

import java.util.UUID;

public class PushManager {

	/**
	 * loginType is ignored here, while the Baidu SDK uses it to tell whether the key argument is
	 * an API key or an access token.
	 */
	public static void startWork(Context context, int loginType, String apiKey) {
		SharedPreferences preferences = context.getSharedPreferences("push", Context.MODE_PRIVATE);
		String userId = preferences.getString("user_id", null);
		String channelId = preferences.getString("channel_id", null);
		if (userId == null || channelId == null) {
			userId = UUID.randomUUID().toString().replace("-", "");
			channelId = UUID.randomUUID().toString().replace("-", "");
			preferences.edit().putString("user_id", userId).putString("channel_id", channelId).commit();
		}
		Intent intent = new Intent(FrontiaPushMessageReceiver.ACTION_RECEIVE);
		intent.setPackage(context.getPackageName());
		intent.putExtra(FrontiaPushMessageReceiver.EXTRA_METHOD, FrontiaPushMessageReceiver.METHOD_BIND);
		intent.putExtra(FrontiaPushMessageReceiver.EXTRA_ERROR_CODE, 0);
		intent.putExtra(FrontiaPushMessageReceiver.EXTRA_APPID, apiKey);
		intent.putExtra(FrontiaPushMessageReceiver.EXTRA_USER_ID, userId);
		intent.putExtra(FrontiaPushMessageReceiver.EXTRA_CHANNEL_ID, channelId);
		intent.putExtra(FrontiaPushMessageReceiver.EXTRA_REQUEST_ID, UUID.randomUUID().toString());
		context.sendBroadcast(intent);
	}
}
