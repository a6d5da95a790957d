// Stand-in for the Alipay SDK's resource lookup, which can't be had here: it answers with the
// app's own resources for AlertDialog2 (layout alipay_dialog, theme AlipayDialog).
package com.alipay.android.app.resource;

import cn.com.hl.R;

public class ResourceUtils {

	public static int getDialogTheme() {
		return R.style.AlipayDialog;
	}

	public static int getDialogLayout() {
		return R.layout.alipay_dialog;
	}

	public static int getNegativeButtonId() {
		return R.id.alipay_dialog_negative;
	}

	public static int getPositiveButtonId() {
		return R.id.alipay_dialog_positive;
	}

	public static int getButtonPanelId() {
		return R.id.alipay_dialog_button_panel;
	}

	public static int getTitleId() {
		return R.id.alipay_dialog_title;
	}

	public static int getMessageId() {
		return R.id.alipay_dialog_message;
	}

	public static int getIconId() {
		return R.id.alipay_dialog_icon;
	}

	public static int getCustomPanelId() {
		return R.id.alipay_dialog_custom_panel;
	}

	public static int getSpacerId() {
		return R.id.alipay_dialog_spacer;
	}
}
