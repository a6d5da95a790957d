// Stand-in for the Alipay SDK demo's pay result parser (the obfuscated name the code calls),
// which can't be had here. It reads resultStatus={code} out of the string the pay stand-in
// returns. d() is 2 when the code was found (the stand-in cannot check a signature, so a parsed
// string counts as verified) and 0 when it was not (the caller then ignores the result);
// b() is the code ("" when not found).
package com.alipay.android.a;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class c {
	private static final Pattern RESULT_STATUS = Pattern.compile("resultStatus=\\{(-?\\d+)\\}");

	private String resultStatus = "";
	private int state = 0;

	public c(String raw) {
		if (raw != null) {
			Matcher matcher = RESULT_STATUS.matcher(raw);
			if (matcher.find()) {
				resultStatus = matcher.group(1);
				state = 2;
			}
		}
	}

	public int d() {
		return state;
	}

	public String b() {
		return resultStatus;
	}
}
