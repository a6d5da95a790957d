// Stand-in for the Alipay SDK demo's RSA signer (the obfuscated name the code calls), which
// can't be had here. The code passes a blanked private key; with an empty key nothing can be
// signed and the signature is empty, so paying still reaches the pay stand-in (which answers
// not paid). A non-empty key (PKCS#8, Base64) is used for a SHA1withRSA signature, in Base64.
package com.alipay.android.a;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

public class d {

	public static String b(String content, String privateKey) throws Exception {
		if (privateKey == null || privateKey.length() == 0) {
			return "";
		}
		PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT)));
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(key);
		signature.update(content.getBytes("UTF-8"));
		return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
	}
}
