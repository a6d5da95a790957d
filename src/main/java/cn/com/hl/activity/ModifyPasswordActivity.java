/*
 * Password change screen: it reads the old, new and confirm passwords and posts them, together
 * with a signature, to the reset endpoint. submitPassword first checks the network and offers a
 * retry dialog when it is down. It then requires all three fields, shows a loading dialog and
 * sends the request. PasswordCallback dismisses that dialog and either saves the returned login
 * data and closes, or shows an error. A Baidu location listener keeps the location field current
 * for the "loc" parameter and the signature.
 */
package cn.com.hl.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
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
import cn.com.hl.service.ConfirmDialog;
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
public class ModifyPasswordActivity extends Activity {

	SharedPreferences preferences; // 首选项对象

	TitleView titleView;

	/**
	 * Declared as TextView but filled with EditText views; only getText is used on them.
	 */
	private TextView oldPassword;
	private TextView newPassword;
	private TextView confirmPassword;
	private Button submitButton;

	/**
	 * Created in submitPassword and dismissed in PasswordCallback, so a callback only follows a
	 * submit that has already set it.
	 */
	private Dialog progressDialog = null; // 提交时的等待进度条

	public LocationClient locationClient = null;
	public BDLocationListener locationListener = new PasswordLocationListener();
	/**
	 * Stays "0,0" until PasswordLocationListener receives a fix.
	 */
	String location = "0,0";

	int siteId = 1; // 站点标识

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_modify_password);

		// 百度地图
		locationClient = new LocationClient(getApplicationContext());
		locationClient.registerLocationListener(locationListener);
		locationClient.start();
		locationClient.requestLocation();

		// 读取站点标识
		preferences = getSharedPreferences(getResources().getString(R.string.preference_person), MODE_PRIVATE);
		// Falls back to 1 when no site id has been stored.
		siteId = preferences.getInt("site_id", 1);

		oldPassword = (EditText) this.findViewById(R.id.modify_password_oldpass);
		newPassword = (EditText) this.findViewById(R.id.modify_password_pass);
		confirmPassword = (EditText) this.findViewById(R.id.modify_password_repass);
		submitButton = (Button) this.findViewById(R.id.modify_password_btn);

		titleView = (TitleView) findViewById(R.id.register_title);
		titleView.setTitle("修改密码");
		titleView.setLeftButton(R.drawable.btn_style_title_back, new TitleView.ClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		submitButton.setOnClickListener(new SubmitClickListener());
	}

	class SubmitClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			submitPassword();

		}

	}

	@SuppressLint("DefaultLocale")
	public void submitPassword() {
		// The network is checked before the fields, so when offline nothing is validated and only
		// the retry dialog appears.
		boolean networkFlag = NetworkUtil.isNetworkAvailable(this.getApplicationContext());
		if (networkFlag) {
			// Only empty text fails; whitespace counts as filled. The new and confirm values are
			// both sent as typed, as "pass" and "repass".
			if (("".equals(oldPassword.getText().toString())) || ("".equals(newPassword.getText().toString())) || ("".equals(confirmPassword.getText().toString()))) {
				Toast.makeText(this, "请将信息填写完整！", Toast.LENGTH_SHORT).show();
			} else {
				progressDialog = ApiUtils.createLoadingDialog(ModifyPasswordActivity.this, "重置中，请稍候...");
				progressDialog.show();
				String tail = "API_SIGN_SALT";
				String url = ApiUtils.resetUrl;
				Map<String, Object> params = new HashMap<String, Object>();
				ApiUtils.putCommonParams(this, params);

				// Whole seconds, because the long division truncates.
				String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
				// The same digest-of-digest scheme as the other signed requests, with all three
				// password values placed after the location. The timestamp is hashed and also
				// sent, so a single value is used for both.
				String sign = SignUtil.digest( //
						SignUtil.digest( //
								ApiUtils.getIpAddress(this) + "API_SIGN_SECRET" + location + oldPassword.getText().toString() + newPassword.getText().toString()
										+ confirmPassword.getText().toString() + preferences.getString("sessionid", "null") + String.valueOf(siteId)
										+ MyApplication.appVersion + ApiUtils.getAndroidVersion() + timestamp //
								) + tail //
						);

				params.put("loc", location);
				params.put("sign", sign);
				params.put("timestamp", timestamp);
				params.put("oldpass", oldPassword.getText().toString());
				params.put("pass", newPassword.getText().toString());
				params.put("repass", confirmPassword.getText().toString());
				params.put("site_id", siteId);
				HttpClient.getInstance().request(url, params, "POST", BasicBean.class, new PasswordCallback());
			}
		} else {
			// A "true" result calls submitPassword again, which repeats the network check; any
			// other result just closes the dialog.
			ConfirmDialog confirmDialog = new ConfirmDialog(this, "网络不可用，" + ",请检查网络设置！", "重试", "取消", new ConfirmDialog.ConfirmListener() {
				@Override
				public void onConfirm(String result) {
					if ("true".equals(result)) {
						submitPassword();
					}
				}
			});
			confirmDialog.show();
		}
	}

	/**
	 * 修改密码回调
	 */
	class PasswordCallback implements Callback<BasicBean> {

		@Override
		public void onResult(BasicBean model) {
			// 收起等待进度条
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// A null model, for example when no response was parsed, shows a generic failure
			// message and keeps the screen open.
			if (model == null) {
				MessageDialog messageDialog = new MessageDialog(ModifyPasswordActivity.this, "修改失败！", "确定", new MessageDialog.ConfirmListener() {

					@Override
					public void onConfirm(String result) {

					}
				});

				messageDialog.show();
			} else {
				if (model.getErr_no() == 0) {
					// When results is "[]" or an empty map, nothing is shown and the activity stays open.
					if (!model.getResults().toString().equals("[]") && !((Map<String, Object>) model.getResults()).isEmpty()) {
						Map<String, Object> results = (Map<String, Object>) model.getResults();
						LoginBean loginBean = toLoginBean(results);
						Toast.makeText(ModifyPasswordActivity.this, "修改成功！", Toast.LENGTH_SHORT).show();

						if (loginBean != null) {
							// Stores the returned session and profile fields with the login state
							// set to true, so the session continues after the change.
							ApiUtils.saveLoginState(preferences, loginBean, true);
						}

						finish();
					}
				} else {

					// Shows the server's err_msg and leaves the screen open so the user can
					// correct the input and submit again.
					MessageDialog messageDialog = new MessageDialog(ModifyPasswordActivity.this, model.getErr_msg(), "确定", new MessageDialog.ConfirmListener() {

						@Override
						public void onConfirm(String result) {

						}
					});

					messageDialog.show();
				}
			}

		}
	}

	/**
	 * Map转为LoginBean
	 */
	private LoginBean toLoginBean(Map<String, Object> map) {
		// Missing keys become the text "null" through String.valueOf; a new bean is always
		// returned.
		LoginBean loginBean = new LoginBean();

		loginBean.setAvatar(String.valueOf(map.get("avatar")));
		loginBean.setSessionid(String.valueOf(map.get("sessionid")));
		loginBean.setCardno(String.valueOf(map.get("cardno")));
		loginBean.setDiscount(String.valueOf(map.get("discount")));
		loginBean.setUsername(String.valueOf(map.get("username")));

		return loginBean;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity, and the event is still passed to super afterwards.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Relies on locationClient having been created in onCreate; there is no null check here.
		locationClient.unRegisterLocationListener(locationListener);
		locationClient.stop();
	}

	/**
	 * 百度地图获取坐标Listener
	 */
	public class PasswordLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				// Written as "longitude,latitude" and also saved under "loc" in the preferences.
				ModifyPasswordActivity.this.location = String.valueOf(location.getLongitude()) + "," + String.valueOf(location.getLatitude());
				SharedPreferences.Editor edit = preferences.edit(); // 获取编辑器
				edit.putString("loc", ModifyPasswordActivity.this.location);
				edit.commit();
			}
		}
	}

}
