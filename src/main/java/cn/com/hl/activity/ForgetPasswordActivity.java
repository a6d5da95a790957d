/*
 * Resets a password using a mobile number, an SMS code and a new password entered twice. The two
 * requests are independent: sendSmsCode posts only mobile and site_id without a signature, while
 * resetPassword checks that all four fields are filled, then signs and posts them. The location
 * listener keeps the location field current for the signature and the "loc" parameter, which
 * default to "0,0". SmsCodeCallback reports only server errors. ResetCallback closes the loading
 * dialog and finishes the activity once the user confirms success.
 */
package cn.com.hl.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.com.hl.MyApplication;
import cn.com.hl.R;
import cn.com.hl.model.BasicBean;
import cn.com.hl.service.Callback;
import cn.com.hl.service.MessageDialog;
import cn.com.hl.util.ApiUtils;
import cn.com.hl.util.HttpClient;
import cn.com.hl.util.NetworkUtil;
import cn.com.hl.util.SignUtil;
import cn.com.hl.view.TitleView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

import java.util.HashMap;
import java.util.Map;

/**
 * 找回密码：手机号 + 短信验证码 + 新密码
 */
public class ForgetPasswordActivity extends Activity {
	TitleView titleView;
	private EditText mobileEdit;
	private EditText codeEdit;
	private EditText passEdit;
	private EditText repassEdit;
	private Button sendCodeButton;
	private Button submitButton;

	private Dialog progressDialog = null;

	public LocationClient locationClient = null;
	public BDLocationListener locationListener = new ForgetLocationListener();
	String location = "0,0";
	/**
	 * site_id is read from the preferences in onCreate, with a default of 1.
	 */
	int siteId = 1;

	SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_forget_password);

		// 定位
		locationClient = new LocationClient(getApplicationContext());
		locationClient.registerLocationListener(locationListener);
		locationClient.start();
		// Started here and stopped in onDestroy; fixes arrive through ForgetLocationListener.
		locationClient.requestLocation();

		prefs = getSharedPreferences(getResources().getString(R.string.preference_person), Context.MODE_PRIVATE);
		siteId = prefs.getInt("site_id", 1);

		mobileEdit = (EditText) findViewById(R.id.forget_password_mobile);
		codeEdit = (EditText) findViewById(R.id.forget_password_code);
		passEdit = (EditText) findViewById(R.id.forget_password_pass);
		repassEdit = (EditText) findViewById(R.id.forget_password_repass);
		sendCodeButton = (Button) findViewById(R.id.forget_password_send_code);
		submitButton = (Button) findViewById(R.id.forget_password_btn);

		titleView = (TitleView) findViewById(R.id.forget_password_title);
		titleView.setTitle("找回密码");
		titleView.setLeftButton(R.drawable.btn_style_title_back, new TitleView.ClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		sendCodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendSmsCode();
			}
		});
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetPassword();
			}
		});
	}

	// 发送验证码（同 RegisterActivity.sendSmsCode：不签名）
	void sendSmsCode() {
		if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
			// Only emptiness is checked. No loading dialog is shown for this request, so
			// SmsCodeCallback has nothing to dismiss.
			if (!mobileEdit.getText().toString().equals("")) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("mobile", mobileEdit.getText().toString());
				map.put("site_id", siteId);
				HttpClient.getInstance().request(ApiUtils.smsSendUrl, map, "POST", BasicBean.class, new SmsCodeCallback());
			} else {
				Toast.makeText(this, "手机号不能为空！", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, "网络不可用,请检查网络设置！", Toast.LENGTH_SHORT).show();
		}
	}

	// 重置密码
	void resetPassword() {
		if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
			String mobile = mobileEdit.getText().toString();
			String code = codeEdit.getText().toString();
			String pass = passEdit.getText().toString();
			String repass = repassEdit.getText().toString();
			// All four fields must be non-empty. pass and repass are not compared here; both are
			// signed and sent as entered.
			if ("".equals(mobile) || "".equals(code) || "".equals(pass) || "".equals(repass)) {
				Toast.makeText(this, "请将信息填写完整！", Toast.LENGTH_SHORT).show();
				return;
			}
			// The dialog is shown only after validation passes, so an early return leaves nothing
			// to dismiss.
			progressDialog = ApiUtils.createLoadingDialog(this, "");
			progressDialog.show();
			Map<String, Object> params = new HashMap<String, Object>();
			ApiUtils.putCommonParams(this, params);
			String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
			// The fields are joined in a fixed order: IP, code, location, pass, repass, session id
			// ("null" when none is stored), site, app and Android versions, and timestamp. mobile
			// is sent but is not part of the signed string. The result is digested twice and must
			// match the params below.
			String sign = SignUtil.digest(SignUtil.digest(ApiUtils.getIpAddress(this) + code + "" + location + pass + repass
					+ prefs.getString("sessionid", "null") + siteId + MyApplication.appVersion + ApiUtils.getAndroidVersion() + timestamp) + "");
			params.put("loc", location);
			params.put("sign", sign);
			params.put("timestamp", timestamp);
			params.put("mobile", mobile);
			params.put("code", code);
			params.put("pass", pass);
			params.put("repass", repass);
			params.put("site_id", siteId);
			HttpClient.getInstance().request(ApiUtils.passwordResetUrl, params, "POST", BasicBean.class, new ResetCallback());
		} else {
			new MessageDialog(this, "网络不可用,请检查网络设置！", "确定", new MessageDialog.ConfirmListener() {
				@Override
				public void onConfirm(String result) {
				}
			}).show();
		}
	}

	class SmsCodeCallback implements Callback<BasicBean> {
		@Override
		public void onResult(BasicBean bean) {
			// A null bean and err_no 0 both pass silently; only a server-reported error is shown.
			if (bean != null && bean.getErr_no() != 0) {
				new MessageDialog(ForgetPasswordActivity.this, bean.getErr_msg(), "确定", new MessageDialog.ConfirmListener() {
					@Override
					public void onConfirm(String result) {
					}
				}).show();
			}
		}
	}

	class ResetCallback implements Callback<BasicBean> {
		@Override
		public void onResult(BasicBean bean) {
			// The dialog was created in resetPassword before this request was sent.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (bean == null) {
				new MessageDialog(ForgetPasswordActivity.this, "重置失败！", "确定", new MessageDialog.ConfirmListener() {
					@Override
					public void onConfirm(String result) {
					}
				}).show();
			} else if (bean.getErr_no() == 0) {
				new MessageDialog(ForgetPasswordActivity.this, "密码已重置，请用新密码登录", "确定", new MessageDialog.ConfirmListener() {
					@Override
					public void onConfirm(String result) {
						// The activity finishes only after the user confirms, so the success
						// message is seen before the screen closes.
						finish();
					}
				}).show();
			} else {
				new MessageDialog(ForgetPasswordActivity.this, bean.getErr_msg(), "确定", new MessageDialog.ConfirmListener() {
					@Override
					public void onConfirm(String result) {
					}
				}).show();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the listener and client set up in onCreate.
		locationClient.unRegisterLocationListener(locationListener);
		locationClient.stop();
	}

	public class ForgetLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				ForgetPasswordActivity.this.location = location.getLongitude() + "," + location.getLatitude();
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("loc", ForgetPasswordActivity.this.location);
				editor.commit();
			}
		}
	}
}
