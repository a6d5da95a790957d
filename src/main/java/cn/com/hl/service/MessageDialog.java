/*
 * Builds a title-less single-button message dialog from the dialog_message layout; tapping the
 * button dismisses it and then reports "true" to the listener, and the caller must still call
 * show().
 */
package cn.com.hl.service;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import cn.com.hl.R;

/**
 * 提示框：一条信息和一个按钮，点击按钮关闭并回调 onConfirm("true")
 */
public class MessageDialog extends Dialog {

	public interface ConfirmListener {
		void onConfirm(String result);
	}

	public MessageDialog(Context context, String message, String buttonText, final ConfirmListener listener) {
		super(context);
		// Window features must be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_message);
		((TextView) findViewById(R.id.dialog_message_text)).setText(message);
		Button button = (Button) findViewById(R.id.dialog_message_button);
		// 按钮没有文字时用“确定”
		button.setText(TextUtils.isEmpty(buttonText) ? "确定" : buttonText);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				listener.onConfirm("true");
			}
		});
	}
}
