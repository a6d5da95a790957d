/*
 * Builds a title-less two-button confirmation dialog from the dialog_confirm layout and reports
 * the choice to a ConfirmListener as the string "true" or "false". The dialog is only constructed
 * here, so the caller must still call show(), and each button dismisses it before notifying the
 * listener.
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
 * 确认框：一条信息和两个按钮，点击后关闭，确定回调 onConfirm("true")，取消回调 onConfirm("false")
 */
public class ConfirmDialog extends Dialog {

	public interface ConfirmListener {
		void onConfirm(String result);
	}

	public ConfirmDialog(Context context, String message, String positiveText, String negativeText,
			final ConfirmListener listener) {
		super(context);
		// Must come before setContentView, since window features cannot be requested after content
		// is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The findViewById calls below only find the message and button views once this layout is
		// set.
		setContentView(R.layout.dialog_confirm);
		((TextView) findViewById(R.id.dialog_confirm_text)).setText(message);
		Button positiveButton = (Button) findViewById(R.id.dialog_confirm_positive);
		Button negativeButton = (Button) findViewById(R.id.dialog_confirm_negative);
		// 按钮没有文字时用“确定”/“取消”
		positiveButton.setText(TextUtils.isEmpty(positiveText) ? "确定" : positiveText);
		negativeButton.setText(TextUtils.isEmpty(negativeText) ? "取消" : negativeText);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				// listener is not checked, so a null listener throws on click, after the dialog
				// has already been dismissed.
				listener.onConfirm("true");
			}
		});
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				listener.onConfirm("false");
			}
		});
	}
}
