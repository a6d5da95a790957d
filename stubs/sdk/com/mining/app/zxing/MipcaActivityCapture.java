// Stand-in for the ZXing-based QR scanner screen, which can't be had here (it needs a camera
// device): a plain Activity showing a text that says the scanner is a stand-in.
package com.mining.app.zxing;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class MipcaActivityCapture extends Activity {

	/**
	 * Unlike the scanner, sets no result; callers receive RESULT_CANCELED.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView textView = new TextView(this);
		textView.setGravity(Gravity.CENTER);
		textView.setText("扫码替代界面：此处没有摄像头，无法扫描");
		setContentView(textView);
	}
}
