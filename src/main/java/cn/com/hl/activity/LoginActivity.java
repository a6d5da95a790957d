/*
 * Signs a user in and then moves on to the next screen. login() checks the network and both
 * fields, sends a signed POST request, and hands the reply to LoginResponseCallback. When the VIP
 * box is ticked, success saves a VIP flag and loads categories through VipCategoryCallback.
 * Otherwise the local cart is uploaded and CartSyncCallback leaves the screen. A location listener
 * updates the shared location string, which every request puts into its signature and its "loc"
 * parameter, and the callbacks share one progressDialog field.
 */
package cn.com.hl.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.hl.MyApplication;
import cn.com.hl.R;
import cn.com.hl.model.BasicBean;
import cn.com.hl.model.CartBean;
import cn.com.hl.model.LoginBean;
import cn.com.hl.service.Callback;
import cn.com.hl.service.CartDao;
import cn.com.hl.service.MessageDialog;
import cn.com.hl.util.ApiUtils;
import cn.com.hl.util.HttpClient;
import cn.com.hl.util.NetworkUtil;
import cn.com.hl.util.SignUtil;
import cn.com.hl.view.TitleView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 登录
 * 
 */
public class LoginActivity extends Activity {
	TitleView titleView;
	private TextView usernameInput;
	private TextView passwordInput;
	private Button clearUsernameButton;
	private Button clearPasswordButton;
	private Button loginButton;
	/**
	 * Shared by login() and the later callbacks, and replaced inside loadVipCategories, so each
	 * callback dismisses whichever dialog the field holds at that moment.
	 */
	private Dialog progressDialog = null;
	public LocationClient locationClient = null;
	public BDLocationListener locationListener = new LocationUpdateListener();
	/**
	 * Stays "0,0" until the first location fix arrives; that value is then both signed and sent as
	 * "loc".
	 */
	String location = "0,0";
	/**
	 * Defaults to 1 and is replaced in onCreate by the stored "site_id" when one exists.
	 */
	int siteId = 1;
	SharedPreferences preferences;
	/**
	 * The saved account, read once in onCreate, and "" when none is stored; it decides both the
	 * prefill and whether a click clears the username box.
	 */
	String account;
	/**
	 * Decides every exit path: true returns RESULT_OK to the caller, false starts MainActivity;
	 * either way this activity finishes.
	 */
	boolean fromProductDetail = false;
	Button forgetPasswordButton;
	CheckBox vipCheck;

	/**
	 * Copies five fields with String.valueOf, so a key missing from the map becomes the text
	 * "null" rather than a null reference.
	 */
	private LoginBean toLoginBean(Map<String, Object> map) {
		LoginBean user = new LoginBean();
		user.setAvatar(String.valueOf(map.get("avatar")));
		user.setSessionid(String.valueOf(map.get("sessionid")));
		user.setCardno(String.valueOf(map.get("cardno")));
		user.setDiscount(String.valueOf(map.get("discount")));
		user.setUsername(String.valueOf(map.get("username")));
		return user;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		// The location client starts before the rest of setup, but fixes arrive asynchronously in
		// LocationUpdateListener, so a login sent before the first fix signs with "0,0".
		locationClient = new LocationClient(getApplicationContext());
		locationClient.registerLocationListener(locationListener);
		locationClient.start();
		locationClient.requestLocation();
		preferences = getSharedPreferences(getResources().getString(R.string.preference_person), MODE_PRIVATE);
		account = preferences.getString("account", "");
		siteId = preferences.getInt("site_id", 1);
		Intent intent = getIntent();
		// Set by a caller that wants a result back instead of a jump to the main screen.
		fromProductDetail = intent.getBooleanExtra("productDetail", false);
		usernameInput = (EditText) findViewById(R.id.username_1);
		passwordInput = (EditText) findViewById(R.id.password_1);
		loginButton = (Button) findViewById(R.id.login);
		clearUsernameButton = (Button) findViewById(R.id.btnClearUserName);
		clearPasswordButton = (Button) findViewById(R.id.btnClearPassword);
		titleView = (TitleView) findViewById(R.id.login_title);
		forgetPasswordButton = (Button) findViewById(R.id.forget_password);
		vipCheck = (CheckBox) findViewById(R.id.vip_check);
		titleView.setTitle("登录");
		// Same exit rule as the hardware back key and the end of cart sync.
		titleView.setLeftButton(R.drawable.btn_style_title_back, new TitleView.ClickListener() {
			@Override
			public void onClick(View v) {
				if (fromProductDetail) {
					setResult(RESULT_OK);
					finish();
				} else {
					Intent intent = new Intent(LoginActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
				}
			}
		});
		titleView.setRightButton("注册", 0, new TitleView.ActionListener() {
			@Override
			public void onAction(View v) {
				Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
				startActivity(intent);
			}
		});
		if (!"".equals(account)) {
			usernameInput.setText(account);
		}
		usernameInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 判断是否本地保存过账户名,有则不清空
				if (account.equals("")) {
					usernameInput.setText("");
				}
			}
		});
		// Unlike the username box, this reads "pass" from preferences at click time rather than
		// once in onCreate.
		passwordInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 判断是否本地保存过密码,有则不清空
				String password = preferences.getString("pass", "");
				if (password.equals("")) {
					passwordInput.setText("");
				}
			}
		});
		loginButton.setOnClickListener(new LoginClickListener());
		// Returning false leaves the touch unconsumed, so the click listener set just above still
		// fires.
		loginButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		// Sets the initial button visibility because the username may already be prefilled; the
		// watchers below only react to later edits.
		updateClearUsernameButton(usernameInput);
		updateClearPasswordButton(passwordInput);
		usernameInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateClearUsernameButton(usernameInput);
			}
		});
		passwordInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateClearPasswordButton(passwordInput);
			}
		});
		clearUsernameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Emptying the box also fires the text watcher; the explicit update that follows
				// yields the same visibility.
				usernameInput.setText(null);
				updateClearUsernameButton(usernameInput);
			}
		});
		clearPasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				passwordInput.setText(null);
				updateClearPasswordButton(passwordInput);
			}
		});
		forgetPasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, ForgetPasswordActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the register and start calls in onCreate so that no location updates reach a
		// destroyed activity.
		locationClient.unRegisterLocationListener(locationListener);
		locationClient.stop();
	}

	/**
	 * INVISIBLE rather than GONE keeps the button's layout space, so the field does not shift when
	 * text appears; a null input is ignored.
	 */
	private void updateClearUsernameButton(TextView input) {
		if (input != null) {
			if (input.getText().length() == 0) {
				clearUsernameButton.setVisibility(Button.INVISIBLE);
			} else {
				clearUsernameButton.setVisibility(Button.VISIBLE);
			}
		}
	}

	private void updateClearPasswordButton(TextView input) {
		if (input != null) {
			if (input.getText().length() == 0) {
				clearPasswordButton.setVisibility(Button.INVISIBLE);
			} else {
				clearPasswordButton.setVisibility(Button.VISIBLE);
			}
		}
	}

	class LoginClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			login();
		}
	}

	/**
	 * 登录
	 */
	public void login() {
		// Checks run in order: network, then username, then password. The first failure shows a
		// dialog and no request is sent.
		boolean hasNet = NetworkUtil.isNetworkAvailable(getApplicationContext());
		if (!hasNet) {
			new MessageDialog(LoginActivity.this, "网络不可用,请检查网络设置！", "确定", new MessageDialog.ConfirmListener() {
				@Override
				public void onConfirm(String text) {
				}
			}).show();
		} else if ("".equals(usernameInput.getText().toString())) {
			new MessageDialog(LoginActivity.this, "登录账号不能为空！", "确定", new MessageDialog.ConfirmListener() {
				@Override
				public void onConfirm(String text) {
				}
			}).show();
		} else if ("".equals(passwordInput.getText().toString())) {
			new MessageDialog(LoginActivity.this, "登录密码不能为空！", "确定", new MessageDialog.ConfirmListener() {
				@Override
				public void onConfirm(String text) {
				}
			}).show();
		} else {
			progressDialog = ApiUtils.createLoadingDialog(LoginActivity.this, "登录中，请稍候..");
			progressDialog.show();
			// The same checkbox later picks the success branch in LoginResponseCallback, so the
			// endpoint and the follow-up stay consistent.
			String url = vipCheck.isChecked() ? ApiUtils.vipLoginUrl : ApiUtils.loginUrl;
			Map<String, Object> params = new HashMap<String, Object>();
			// 需要进行POST请求组装参数
			ApiUtils.putCommonParams(this, params);
			// Seconds since the epoch, not milliseconds; the same string is both signed and sent.
			String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
			// Concatenates the lowercased account, device id, private key, location, raw password,
			// stored session id (the literal "null" when absent), site, app version, Android
			// version and timestamp, digests the result, then digests again with the identity key.
			// The account is lowercased here and in its parameter, so the two match; changing the
			// order breaks the signature.
			String signOld = SignUtil.digest(usernameInput.getText().toString().toLowerCase() + ApiUtils.getDeviceId(this) + "YOUR_API_PRIVATE_KEY" + location + passwordInput.getText().toString() + preferences.getString("sessionid", "null") + siteId + MyApplication.appVersion + ApiUtils.getAndroidVersion() + timestamp);
			String sign = SignUtil.digest(signOld + "YOUR_API_IDENTITY_KEY");
			params.put("loc", location);
			params.put("sign", sign);
			params.put("timestamp", timestamp);
			params.put("account", usernameInput.getText().toString().toLowerCase());
			params.put("pass", passwordInput.getText().toString());
			params.put("site_id", siteId);
			// The loading dialog stays up until LoginResponseCallback runs.
			HttpClient.getInstance().request(url, params, "POST", BasicBean.class, new LoginResponseCallback());
		}
	}

	class LoginResponseCallback implements Callback<BasicBean> {
		@Override
		public void onResult(BasicBean response) {
			// A null response is treated as a transport failure and gets a generic retry message.
			if (response == null) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				new MessageDialog(LoginActivity.this, "登录失败，请重试！", "确定", new MessageDialog.ConfirmListener() {
					@Override
					public void onConfirm(String text) {
					}
				}).show();
			} else {
				if (response.getErr_no() == 0) {
					// An empty results payload prints as "[]" or is an empty map. In that case no state is
					// saved and no follow-up request is made; only the dialog is closed below.
					if (!response.getResults().toString().equals("[]") && !((Map<String, Object>) response.getResults()).isEmpty()) {
						Map<String, Object> retMap = (Map<String, Object>) response.getResults();
						LoginBean user = toLoginBean(retMap);
						if (user != null) {
							ApiUtils.saveLoginState(preferences, user, true);
						}
						// commit() writes the VIP flag synchronously, before the category request
						// starts.
						if (vipCheck.isChecked()) {
							SharedPreferences.Editor editor = preferences.edit();
							editor.putBoolean("is_vip", true);
							editor.commit();
							loadVipCategories();
						} else {
							syncCartAfterLogin();
						}
					}
				} else {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					new MessageDialog(LoginActivity.this, response.getErr_msg(), "确定", new MessageDialog.ConfirmListener() {
						@Override
						public void onConfirm(String text) {
						}
					}).show();
				}
				// Runs after both the success and the error-code branch; the isShowing check
				// covers a dialog that the error branch already dismissed.
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		}
	}

	/**
	 * Without a network this does nothing.
	 */
	void loadVipCategories() {
		boolean hasNet = NetworkUtil.isNetworkAvailable(this);
		if (hasNet) {
			// 先关闭登录中的对话框，再换成加载中的对话框
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = ApiUtils.createLoadingDialog(LoginActivity.this, "加载中...");
			progressDialog.show();
			String url = ApiUtils.vipCategoryListsUrl;
			Map<String, Object> params = new HashMap<String, Object>();
			ApiUtils.putCommonParams(this, params);
			String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
			// The same signing scheme as login, but without the account and password.
			String signOld = SignUtil.digest(ApiUtils.getDeviceId(this) + "YOUR_API_PRIVATE_KEY" + location + preferences.getString("sessionid", "null") + siteId + MyApplication.appVersion + ApiUtils.getAndroidVersion() + timestamp);
			String sign = SignUtil.digest(signOld + "YOUR_API_IDENTITY_KEY");
			params.put("loc", location);
			params.put("sign", sign);
			params.put("timestamp", timestamp);
			params.put("site_id", siteId);
			HttpClient.getInstance().request(url, params, "POST", BasicBean.class, new VipCategoryCallback());
		}
	}

	class VipCategoryCallback implements Callback<BasicBean> {
		@Override
		public void onResult(BasicBean response) {
			if (progressDialog.isShowing()) {
				progressDialog.cancel();
			}
			if (response == null) {
				new MessageDialog(LoginActivity.this, "获取产品失败，请重试！", "确定", new MessageDialog.ConfirmListener() {
					@Override
					public void onConfirm(String text) {
					}
				}).show();
			} else {
				if (response.getErr_no() == 0) {
					// The results are expected to be a List; it must also be Serializable to
					// travel as an intent extra.
					List categoryList = (List) response.getResults();
					if (categoryList.size() > 0) {
						Intent intent = new Intent(LoginActivity.this, VipCategoryActivity.class);
						intent.putExtra("categoryList", (Serializable) categoryList);
						startActivity(intent);
						// Finishing after the slide animation keeps back navigation from returning
						// to the login screen.
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
						finish();
					} else {
						// An empty category list keeps the user on this screen with a toast.
						Toast.makeText(LoginActivity.this, "暂无大客户产品分类！", Toast.LENGTH_SHORT).show();
					}
				} else {
					new MessageDialog(LoginActivity.this, response.getErr_msg(), "确定", new MessageDialog.ConfirmListener() {
						@Override
						public void onConfirm(String text) {
						}
					}).show();
				}
			}
		}
	}

	/**
	 * 从网络同步一次cart
	 */
	void syncCartAfterLogin() {
		// Counts every local cart row so that uploadCart fetches all of them.
		long cartCount = CartDao.getInstance(LoginActivity.this).countCarts();
		uploadCart(cartCount);
	}

	void uploadCart(long cartCount) {
		boolean hasNet = NetworkUtil.isNetworkAvailable(getApplicationContext());
		if (hasNet) {
			List<CartBean> carts = CartDao.getInstance(LoginActivity.this).listCarts(0, cartCount);
			String productIds = "";
			// Joins each cart's toString with commas and wraps the result in brackets. For
			// example, carts A and B give "[A,B]", and no carts give "[]".
			for (int i = 0; i < carts.size(); i++) {
				if ("".equals(productIds)) {
					productIds += carts.get(i).toString();
				} else {
					productIds += "," + carts.get(i);
				}
			}
			productIds = "[" + productIds + "]";
			String url = ApiUtils.cartSyncUrl;
			Map<String, Object> params = new HashMap<String, Object>();
			ApiUtils.putCommonParams(this, params);
			String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
			String signOld = SignUtil.digest(ApiUtils.getDeviceId(this) + "YOUR_API_PRIVATE_KEY" + location + preferences.getString("sessionid", "null") + siteId + MyApplication.appVersion + ApiUtils.getAndroidVersion() + timestamp);
			String sign = SignUtil.digest(signOld + "YOUR_API_IDENTITY_KEY");
			params.put("loc", location);
			params.put("sign", sign);
			params.put("timestamp", timestamp);
			params.put("products", productIds);
			params.put("site_id", siteId);
			HttpClient.getInstance().request(url, params, "POST", BasicBean.class, new CartSyncCallback());
		}
	}

	class CartSyncCallback implements Callback<BasicBean> {
		@Override
		public void onResult(BasicBean response) {
			// Local carts are cleared only on success with non-"[]" results. On failure they are
			// kept, but the screen is left either way.
			if (response != null && response.getErr_no() == 0) {
				if (!response.getResults().toString().equals("[]")) {
					CartDao.getInstance(LoginActivity.this).clearCarts();
				}
			}
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Same exit rule as the back key.
			if (fromProductDetail) {
				setResult(RESULT_OK);
				finish();
			} else {
				Intent intent = new Intent(LoginActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
			}
		}
	}

	/**
	 * 请求完成后跳转到之前界面
	 */
	void requestAppStatus() {
		boolean hasNet = NetworkUtil.isNetworkAvailable(getApplicationContext());
		if (hasNet) {
			String url = ApiUtils.cartDetailUrl;
			Map<String, Object> params = new HashMap<String, Object>();
			// 需要进行POST请求组装参数
			ApiUtils.putCommonParams(this, params);
			String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
			// Uses a different signing scheme from the other requests: the constant "1000", key,
			// location, client info, session id and timestamp, digested twice. Its reply goes to
			// CartSyncCallback, so it can also clear carts and leave the screen.
			String signOld = "1000" + "YOUR_API_PRIVATE_KEY" + location + NetworkUtil.getClientInfo(this) + preferences.getString("sessionid", "null") + timestamp;
			String sign = SignUtil.digest(SignUtil.digest(signOld) + "YOUR_API_IDENTITY_KEY");
			params.put("loc", location);
			params.put("sign", sign);
			params.put("timestamp", timestamp);
			HttpClient.getInstance().request(url, params, "POST", BasicBean.class, new CartSyncCallback());
		}
	}

	/**
	 * 返回主界面
	 */
	class NavigateBackCallback implements Callback<BasicBean> {
		/**
		 * Leaves the screen without looking at the response.
		 */
		@Override
		public void onResult(BasicBean response) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (fromProductDetail) {
				setResult(RESULT_OK);
				finish();
			} else {
				Intent intent = new Intent(LoginActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back leaves the same way as the title's back button before passing the key on to the
		// superclass.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (fromProductDetail) {
					setResult(RESULT_OK);
					finish();
				} else {
					Intent intent = new Intent(LoginActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
				}
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 获取地址位置
	 */
	public class LocationUpdateListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null fix is ignored. Otherwise it stores "longitude,latitude", for example
			// longitude 116.4 and latitude 39.9 give "116.4,39.9", both in the field used for
			// signing and in the "loc" preference.
			if (location != null) {
				LoginActivity.this.location = String.valueOf(location.getLongitude()) + "," + location.getLatitude();
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("loc", LoginActivity.this.location);
				editor.commit();
			}
		}
	}
}
