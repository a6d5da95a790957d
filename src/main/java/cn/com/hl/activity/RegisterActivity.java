/*
 * Collects mobile number, user name, password, repeated password and card number, can ask the
 * server to send an SMS code, and registers a new account. onCreate starts location updates, reads
 * site_id from the person preferences and wires the register and send-code buttons. register
 * checks the form, then signs and posts it. RegisterCallback stores the returned login state and
 * opens MainActivity. The location listener updates the location field, which is hashed into the
 * signature and stored as "loc".
 */
package cn.com.hl.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.hl.MyApplication;
import cn.com.hl.R;
import cn.com.hl.model.BasicBean;
import cn.com.hl.model.LoginBean;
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

@SuppressLint("DefaultLocale")
public class RegisterActivity extends Activity {
	TitleView titleView;
	/**
	 * Declared as TextView but bound to EditText views in onCreate; only getText is used.
	 */
	private TextView accountEdit;
	private TextView nicknameEdit;
	private TextView passEdit;
	private TextView repassEdit;
	private TextView cardnoEdit;

	private Button registerButton;
	private Button sendCodeButton;

	private Dialog progressDialog = null;

	// 百度地图
	public LocationClient locationClient = null;
	public BDLocationListener locationListener = new RegisterLocationListener();
	/**
	 * Longitude,latitude text; it stays "0,0" until the first location fix arrives.
	 */
	String location = "0,0";
	int siteId = 1;

	SharedPreferences prefs;

	// 构造Bean
	private LoginBean buildLoginBean(Map<String, Object> userMap) {
		// Keeps only five fields of the reply. Missing keys become the text "null" through
		// String.valueOf.
		LoginBean user = new LoginBean();
		user.setAvatar(String.valueOf(userMap.get("avatar")));
		user.setSessionid(String.valueOf(userMap.get("sessionid")));
		user.setCardno(String.valueOf(userMap.get("cardno")));
		user.setDiscount(String.valueOf(userMap.get("discount")));
		user.setUsername(String.valueOf(userMap.get("username")));
		return user;
	}

	// 发送验证码
	public void sendSmsCode() {
		// Posts only mobile and site_id, with no common parameters, no signature and no progress
		// dialog. The body runs at most once because it ends in return.
		while (NetworkUtil
				.isNetworkAvailable(getApplicationContext())) {
			// Only emptiness is checked here; the number's format is not.
			if (!accountEdit.getText().toString().equals("")) {
				String smsUrl = ApiUtils.smsSendUrl;
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("mobile", accountEdit.getText().toString());
				map.put("site_id", siteId);

				HttpClient.getInstance().request(smsUrl, map, "POST",
						BasicBean.class, new SmsCodeCallback());
			} else {
				Toast.makeText(RegisterActivity.this, "手机号不能为空！",
						Toast.LENGTH_SHORT).show();
			}
			return;
		}
		Toast.makeText(RegisterActivity.this, "网络不可用,请检查网络设置！",
				Toast.LENGTH_SHORT).show();
	}

	// 注册
	@SuppressLint("DefaultLocale")
	public void register() {
		while (NetworkUtil
				.isNetworkAvailable(getApplicationContext())) {
			// The card number is optional, and the other four fields must be non-empty. Length is
			// measured on the trimmed repeated password, so "12345 " counts as 5 and is rejected.
			// The two passwords are not compared here.
			if (("".equals(accountEdit.getText().toString()))
					|| ("".equals(nicknameEdit.getText().toString()))
					|| ("".equals(passEdit.getText().toString()))
					|| ("".equals(repassEdit.getText().toString()))) {
				Toast.makeText(RegisterActivity.this, "请将注册信息填写完整！",
						Toast.LENGTH_SHORT).show();

			} else if (repassEdit.getText().toString().trim().length() < 6) {
				Toast.makeText(RegisterActivity.this, "密码长度不得少于6位！",
						Toast.LENGTH_SHORT).show();

			} else {
				// 对话框
				progressDialog = ApiUtils.createLoadingDialog(
						RegisterActivity.this, "注册中，请稍候...");
				progressDialog.show();

				String url = ApiUtils.registerUrl;
				Map<String, Object> map = new HashMap<String, Object>();

				ApiUtils.putCommonParams(RegisterActivity.this, map);

				String timestamp = String.valueOf(System
						.currentTimeMillis() / 1000L);
				// Extends the profile signature with both passwords after the location and the
				// lower-cased user name at the end. The user name is lower-cased the same way in
				// the map, so the signed value and the sent value match.
				String sign = SignUtil.digest(SignUtil.digest(ApiUtils
						.getIpAddress(RegisterActivity.this)
						+ "APP_KEY_PLACEHOLDER"
						+ location
						+ passEdit.getText().toString()
						+ repassEdit.getText().toString()
						+ prefs.getString("sessionid", "null")
						+ siteId
						+ MyApplication.appVersion
						+ ApiUtils.getAndroidVersion()
						+ timestamp
						+ nicknameEdit.getText().toString().toLowerCase())
						+ "APP_SECRET_PLACEHOLDER");

				map.put("loc", location);
				map.put("sign", sign);
				map.put("timestamp", timestamp);

				map.put("mobile", accountEdit.getText().toString());
				map.put("username", nicknameEdit.getText().toString()
						.toLowerCase());
				map.put("pass", passEdit.getText().toString());
				map.put("repass", repassEdit.getText().toString());
				map.put("cardno", cardnoEdit.getText().toString());

				map.put("site_id", siteId);

				HttpClient.getInstance().request(url, map, "POST",
						BasicBean.class, new RegisterCallback());
				return;
			}
			// Reached after a validation toast; no request is sent and no dialog is open.
			return;
		}
		new MessageDialog(RegisterActivity.this,
				"网络不可用,请检查网络设置！", "确定",
				new MessageDialog.ConfirmListener() {
					@Override
					public void onConfirm(String text) {
					}
				}).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/** 隐藏标题 */
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		/** 视图文件 */
		setContentView(R.layout.activity_register);

		// 定位
		locationClient = new LocationClient(this.getApplicationContext());
		locationClient.registerLocationListener(locationListener);
		locationClient.start();
		locationClient.requestLocation();

		// 全局偏好设置
		prefs = getSharedPreferences(
				getResources().getString(R.string.preference_person),
				Context.MODE_PRIVATE);
		// Read before any request, because siteId goes into both the signature and the site_id
		// parameter.
		siteId = prefs.getInt("site_id", 1);

		/** 控件绑定 */
		accountEdit = (EditText) findViewById(R.id.register_account);
		nicknameEdit = (EditText) findViewById(R.id.register_nickname);
		passEdit = (EditText) findViewById(R.id.register_pass);
		repassEdit = (EditText) findViewById(R.id.register_repass);
		registerButton = (Button) findViewById(R.id.register_btn);
		sendCodeButton = (Button) findViewById(R.id.register_send_code);
		cardnoEdit = (EditText) findViewById(R.id.register_cardno);

		titleView = (TitleView) findViewById(R.id.register_title);
		// 标题绑定事件
		titleView.setTitle("注册");
		titleView.setLeftButton(R.drawable.btn_style_title_back,
				new TitleView.ClickListener() {
					@Override
					public void onClick(View view) {
						RegisterActivity.this.finish();
					}
				});

		/** 注册按钮单击 **/
		registerButton.setOnClickListener(new RegisterClickListener());
		sendCodeButton.setOnClickListener(new SendSmsClickListener());
	}

	// 资源释放
	@Override
	protected void onDestroy() {
		super.onDestroy();
		locationClient.unRegisterLocationListener(locationListener);
		locationClient.stop();
	}

	// 设置返回按钮，关闭当前项
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity, and the event still passes to the default handler.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:// 返回
			this.finish();
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 注册按钮单击监听
	class RegisterClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			register();
		}

	}

	// 发送验证码按钮单击监听
	class SendSmsClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			sendSmsCode();
		}

	}

	// 发送验证码回调
	class SmsCodeCallback implements Callback<BasicBean> {

		@Override
		public void onResult(BasicBean bean) {
			// A null reply shows nothing; only a non-zero err_no shows the failure dialog.
			if (bean != null && bean.getErr_no() != 0) {
				new MessageDialog(RegisterActivity.this, "发送验证码失败！", "确定",
						new MessageDialog.ConfirmListener() {
							@Override
							public void onConfirm(String text) {
							}
						}).show();
			}
		}

	}

	// 注册回调
	class RegisterCallback implements Callback<BasicBean> {

		@Override
		public void onResult(BasicBean bean) {
			// Closes the dialog that register opened before it sent the request.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (bean == null) {
				new MessageDialog(RegisterActivity.this, "注册失败！", "确定",
						new MessageDialog.ConfirmListener() {
							@Override
							public void onConfirm(String text) {
							}
						}).show();
			} else {
				int errno = bean.getErr_no();
				if (errno == 0) {
					// 成功
					// An empty result ("[]" or {}) ends with no navigation and no message.
					if (!bean.getResults().toString().equals("[]") && !((Map<String, Object>) bean.getResults()).isEmpty()) {
						// Only the five keys read by buildLoginBean are used from the result map.
						Map<String, Object> map = (Map<String, Object>) bean.getResults();
						LoginBean user = buildLoginBean(map);
						// 注册成功，保存登录状态
						if (user != null) {
							// The returned user is stored through ApiUtils.saveLoginState with the
							// flag true before MainActivity is opened.
							ApiUtils.saveLoginState(prefs, user, true);
						}
						// 注册成功，跳转主页面并关闭注册页面
						Toast.makeText(RegisterActivity.this, "注册成功！",
								Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(RegisterActivity.this,
								MainActivity.class);
						startActivity(intent);
						RegisterActivity.this.finish();
					}
				} else {
					new MessageDialog(RegisterActivity.this,
							bean.getErr_msg(), "确定",
							new MessageDialog.ConfirmListener() {
								@Override
								public void onConfirm(String text) {
								}
							}).show();
				}
			}
		}

	}

	// 获取地址请求回调
	public class RegisterLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				// Longitude comes first, then latitude, and the text is written to "loc" with a
				// synchronous commit.
				RegisterActivity.this.location = String.valueOf(location
						.getLongitude()) + ","
						+ String.valueOf(location.getLatitude());

				SharedPreferences.Editor editor = RegisterActivity.this.prefs
						.edit();
				editor.putString("loc", RegisterActivity.this.location);
				editor.commit();
			}
		}
	}

}
