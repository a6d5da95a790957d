// Stand-in for the Alipay payment SDK's pay entry (the obfuscated name the code calls), which
// can't be had here. It pays nothing: a(payInfo) answers "not paid" (resultStatus 6001, in the
// form PayResult.buildResultString makes), unless a test's own call to PayResult.setResultData
// has set a result string, which is then returned as it is. Nothing is posted to the handler.
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

public class a {
	private static final int STATUS_NOT_PAID = 6001;

	public a(Activity activity, Handler handler) {
	}

	public String a(String payInfo) {
		if (PayResult.getResultData() != null) {
			return PayResult.getResultData();
		}
		return PayResult.buildResultString(STATUS_NOT_PAID, "", "");
	}
}
