/*
 * Shows the logged-in user's profile and lets the user edit gender, work phone and QQ, then posts
 * the changes. onCreate reads the person preferences, sends a user who is not logged in to
 * LoginActivity, binds the views, starts location updates, switches to view mode and calls
 * loadUserInfo. loadUserInfo and saveUserInfo each send a signed POST. The reply goes to
 * PersonalInfoLoadCallback or PersonalInfoUpdateCallback, and on success each turns the result map
 * into a UserBean, keeps it in userBean and redraws it through setEditMode and showUserInfo. The
 * location listener keeps the location field current, and every signature includes that field.
 */
package cn.com.hl.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.hl.MyApplication;
import cn.com.hl.R;
import cn.com.hl.model.BasicBean;
import cn.com.hl.model.UserBean;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PersonalInfoActivity extends Activity {

	/**
	 * Person preferences file: supplies site_id, login_state, username and sessionid, and receives
	 * the latest "loc" from the location listener.
	 */
	public SharedPreferences preferences;

	private TitleView titleView;
	private TextView usernameView;
	private TextView genderView;
	private RadioGroup genderGroup;
	private TextView workPhoneView;
	private EditText workPhoneEdit;
	private TextView qqView;
	private EditText qqEdit;
	private TextView cardnoView;

	ImageView avatarView;
	DisplayImageOptions imageOptions;
	ImageLoader imageLoader;

	private Dialog progressDialog = null;
	/**
	 * True while the input widgets are shown; it decides which widgets showUserInfo fills and what
	 * the title back button and the back key do.
	 */
	private Boolean editMode = false;

	String username;

	/**
	 * Last profile received from the server. It starts as an empty bean, is replaced on each
	 * successful load or update, and is redisplayed when the Edit button is pressed.
	 */
	UserBean userBean = new UserBean();

	// 百度地图
	public LocationClient locationClient = null;
	public BDLocationListener locationListener = new PersonalInfoLocationListener();

	/**
	 * Longitude,latitude text sent as loc and hashed into every signature; a request made before
	 * the first fix carries "0,0".
	 */
	String location = "0,0";
	/**
	 * Replaced in onCreate by the site_id preference, which also falls back to 1.
	 */
	int siteId = 1;

	// 构造个人信息实体
	private UserBean buildUserBean(Map<String, Object> userMap) {
		// Every value goes through String.valueOf, so a key missing from the map becomes the text
		// "null"; for example, a reply without qq makes getQq() return "null", and that text is
		// then displayed.
		UserBean user = new UserBean();
		user.setAvatar(String.valueOf(userMap.get("avatar")));
		user.setBalance(String.valueOf(userMap.get("balance")));
		user.setBirthday(String.valueOf(userMap.get("birthday")));
		user.setCardno(String.valueOf(userMap.get("cardno")));
		user.setCreate_ip(String.valueOf(userMap.get("create_ip")));
		user.setCreate_time(String.valueOf(userMap.get("create_time")));
		user.setDiscount(String.valueOf(userMap.get("discount")));
		user.setEmail(String.valueOf(userMap.get("email")));
		user.setEmail_status(String.valueOf(userMap.get("email_status")));
		user.setGender(String.valueOf(userMap.get("gender")));
		user.setGroup_id(String.valueOf(userMap.get("group_id")));
		user.setLogin_ip(String.valueOf(userMap.get("login_ip")));
		user.setLogin_time(String.valueOf(userMap.get("login_time")));
		user.setMobile(String.valueOf(userMap.get("mobile")));
		user.setMobile_status(String.valueOf(userMap.get("mobile_status")));
		user.setQq(String.valueOf(userMap.get("qq")));
		user.setReceipt_des(String.valueOf(userMap.get("receipt_des")));
		user.setReceipt_title(String.valueOf(userMap.get("receipt_title")));
		user.setScore(String.valueOf(userMap.get("score")));
		user.setSessionid(String.valueOf(userMap.get("sessionid")));
		user.setStatus(String.valueOf(userMap.get("status")));
		user.setTel(String.valueOf(userMap.get("tel")));
		user.setUsername(String.valueOf(userMap.get("username")));
		return user;
	}

	private Boolean matchesPattern(String input, String regex) {
		// The pattern is compiled on every call, and matches() needs the whole input to fit, so
		// "123a" fails "[0-9]{1,}" even though it starts with digits.
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(input);
		return m.matches();
	}

	// 显示用户信息
	private void showUserInfo(UserBean user) {
		if (editMode) {
			// A profile without a known gender code (none loaded yet, or another code) leaves the
			// radio buttons as they are.
			RadioButton radioButton = null;
			// Codes map to child positions 0 to 2, so the group's first three children must be in
			// the same order as the ids rbUnknown, rbMale and rbFemale, which saveUserInfo maps
			// back to "0", "1" and "2".
			if ("0".equals(user.getGender())) {
				radioButton = (RadioButton) genderGroup.getChildAt(0);
			} else if ("1".equals(user.getGender())) {
				radioButton = (RadioButton) genderGroup.getChildAt(1);
			} else if ("2".equals(user.getGender())) {
				radioButton = (RadioButton) genderGroup.getChildAt(2);
			}
			if (radioButton != null) {
				radioButton.setChecked(true);
			}
			workPhoneEdit.setText(user.getTel());
			qqEdit.setText(user.getQq());
			// The card number is a TextView in both modes, so it is display-only and both branches
			// set it.
			cardnoView.setText(user.getCardno());
		} else {
			usernameView.setText(user.getUsername());
			// Codes 0, 1 and 2 become the labels for undisclosed, male and female. Any other code
			// leaves the previous label in place.
			if (user.getGender().equals("0")) {
				genderView.setText("保密");
			} else if (user.getGender().equals("1")) {
				genderView.setText("男");
			} else if (user.getGender().equals("2")) {
				genderView.setText("女");
			}

			workPhoneView.setText(user.getTel());
			qqView.setText(user.getQq());
			cardnoView.setText(user.getCardno());
		}
	}

	// 开关编辑模式
	private void setEditMode(Boolean edit) {
		// The flag is set first because the Edit listener calls showUserInfo right after this, and
		// that method reads editMode. Each call replaces the title's right button: in edit mode
		// the button saves only after validateInput passes; in view mode it enters edit mode and
		// refills the inputs from userBean.
		editMode = edit;
		if (edit) {
			titleView
					.setRightButton("保存", 0, new TitleView.ActionListener() {
						@Override
						public void onAction(View v) {
							if (validateInput()) {
								saveUserInfo();
							}
						}
					});

			// Only gender, work phone and QQ swap between a label and an input; the user name and
			// card number stay visible in both modes.
			usernameView.setVisibility(View.VISIBLE);
			genderView.setVisibility(View.GONE);
			genderGroup.setVisibility(View.VISIBLE);
			workPhoneView.setVisibility(View.GONE);
			workPhoneEdit.setVisibility(View.VISIBLE);
			qqView.setVisibility(View.GONE);
			qqEdit.setVisibility(View.VISIBLE);
			cardnoView.setVisibility(View.VISIBLE);
		} else {
			titleView
					.setRightButton("编辑", 0, new TitleView.ActionListener() {
						@Override
						public void onAction(View v) {
							setEditMode(true);
							showUserInfo(userBean);
						}
					});

			usernameView.setVisibility(View.VISIBLE);
			genderView.setVisibility(View.VISIBLE);
			genderGroup.setVisibility(View.GONE);
			workPhoneView.setVisibility(View.VISIBLE);
			workPhoneEdit.setVisibility(View.GONE);
			qqView.setVisibility(View.VISIBLE);
			qqEdit.setVisibility(View.GONE);
			cardnoView.setVisibility(View.VISIBLE);
		}
	}

	// 修改用户信息
	private void saveUserInfo() {
		// The body ends in return, so it runs at most once and works as an if; the dialog after
		// the loop appears only when no network is available.
		while (NetworkUtil
				.isNetworkAvailable(getApplicationContext())) {
			// 对话框
			progressDialog = ApiUtils.createLoadingDialog(
					PersonalInfoActivity.this, "更新中，请稍候...");
			progressDialog.show();

			// Starts at "0", so if no radio button is checked the profile is sent as undisclosed.
			String gender = "0";
			if (genderGroup.getCheckedRadioButtonId() == R.id.rbUnknown) {
				gender = "0";
			} else if (genderGroup.getCheckedRadioButtonId() == R.id.rbMale) {
				gender = "1";
			} else if (genderGroup.getCheckedRadioButtonId() == R.id.rbFemale) {
				gender = "2";
			}
			String workPhone = workPhoneEdit.getText().toString();
			String qq = qqEdit.getText().toString();
			// Taken from the read-only TextView, so the card number sent back is whatever the last
			// load displayed.
			String cardno = cardnoView.getText().toString();

			String url = ApiUtils.modifyAccountUrl;
			Map<String, Object> map = new HashMap<String, Object>();

			ApiUtils.putCommonParams(PersonalInfoActivity.this, map);

			// Unix time in whole seconds; for example, 12345678 ms gives "12345". The same string
			// goes into both the signature and the timestamp parameter.
			String timestamp = String
					.valueOf(System.currentTimeMillis() / 1000L);
			// The sign is digest(digest(ip + fixed key + location + sessionid + siteId + app
			// version + Android version + timestamp) + fixed secret). A missing sessionid is
			// hashed as the text "null". The edited fields (gender, tel, qq, cardno) are not part
			// of it.
			String sign = SignUtil.digest(SignUtil.digest(ApiUtils
					.getIpAddress(PersonalInfoActivity.this)
					+ "APP_KEY_PLACEHOLDER"
					+ location
					+ preferences.getString("sessionid", "null")
					+ siteId
					+ MyApplication.appVersion
					+ ApiUtils.getAndroidVersion()
					+ timestamp)
					+ "APP_SECRET_PLACEHOLDER");

			map.put("loc", location);
			map.put("sign", sign);
			map.put("timestamp", timestamp);

			map.put("gender", gender);
			map.put("tel", workPhone);
			map.put("qq", qq);
			map.put("cardno", cardno);

			map.put("site_id", siteId);

			// PersonalInfoUpdateCallback dismisses the progressDialog created just above, so the
			// field must not be reassigned before the reply arrives.
			HttpClient.getInstance().request(url, map, "POST",
					BasicBean.class, new PersonalInfoUpdateCallback());
			return;
		}
		new MessageDialog(PersonalInfoActivity.this,
				"网络不可用,请检查网络设置！", "确定",
				new MessageDialog.ConfirmListener() {
					@Override
					public void onConfirm(String text) {
					}
				}).show();
	}

	// 表单验证
	private Boolean validateInput() {
		// Empty fields pass; a non-empty work phone or QQ must be digits only. Both fields are
		// checked even after one fails, so "12-3" in both marks each with its own error.
		Boolean res = true;
		if ((workPhoneEdit.getText() != null)
				&& (workPhoneEdit.getText().length() > 0)) {
			if (!matchesPattern(workPhoneEdit.getText().toString(),
					"[0-9]{1,}")) {
				workPhoneEdit.setError("请输入纯数字");
				res = false;
			}
		}
		if ((qqEdit.getText() != null) && (qqEdit.getText().length() > 0)) {
			if (!matchesPattern(qqEdit.getText().toString(), "[0-9]{1,}")) {
				qqEdit.setError("请输入纯数字");
				res = false;
			}
		}
		return res;
	}

	// 加载用户信息
	void loadUserInfo() {
		// Builds the same signature as saveUserInfo but sends no profile fields; the reply goes to
		// PersonalInfoLoadCallback.
		while (NetworkUtil
				.isNetworkAvailable(getApplicationContext())) {
			// 对话框
			progressDialog = ApiUtils.createLoadingDialog(
					PersonalInfoActivity.this, "加载中，请稍候...");
			progressDialog.show();

			String url = ApiUtils.accountDetailUrl;
			Map<String, Object> map = new HashMap<String, Object>();

			ApiUtils.putCommonParams(PersonalInfoActivity.this, map);

			String timestamp = String
					.valueOf(System.currentTimeMillis() / 1000L);
			String sign = SignUtil.digest(SignUtil.digest(ApiUtils
					.getIpAddress(PersonalInfoActivity.this)
					+ "APP_KEY_PLACEHOLDER"
					+ location
					+ preferences.getString("sessionid", "null")
					+ siteId
					+ MyApplication.appVersion
					+ ApiUtils.getAndroidVersion()
					+ timestamp)
					+ "APP_SECRET_PLACEHOLDER");

			map.put("loc", location);
			map.put("sign", sign);
			map.put("timestamp", timestamp);

			map.put("site_id", siteId);

			HttpClient.getInstance().request(url, map, "POST",
					BasicBean.class, new PersonalInfoLoadCallback());
			return;
		}
		new MessageDialog(PersonalInfoActivity.this,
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
		// 隐藏标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 视图文件
		setContentView(R.layout.personal_info_edit);

		// 定位
		locationClient = new LocationClient(this.getApplicationContext());
		// Fixes are delivered to PersonalInfoLocationListener until onDestroy unregisters it and
		// stops the client.
		locationClient.registerLocationListener(locationListener);
		locationClient.start();
		locationClient.requestLocation();

		// universal-image-loader 配置
		imageOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.defaut_user_head)
				.showImageOnFail(R.drawable.defaut_user_head)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisk(true).build();
		imageLoader = ImageLoader.getInstance();

		// 获取用户信息
		preferences = getSharedPreferences(
				getResources().getString(R.string.preference_person),
				Context.MODE_PRIVATE);
		// Must be read before loadUserInfo, which puts siteId both into the signature and into the
		// site_id parameter.
		siteId = preferences.getInt("site_id", 1);
		// 登录状态,判断用户是否已经登录
		if (preferences.getBoolean(
				"login_state", false)) {
			username = preferences.getString("username", "");
		} else {
			// When not logged in, LoginActivity is started and this screen closes without
			// loading.
			Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
			// 跳转登录界面
			Intent intent = new Intent();
			intent.setClass(PersonalInfoActivity.this,
					LoginActivity.class);
			startActivity(intent);
			finish();
			return;
		}

		// Views are bound only after the login check, so a screen closed for a user who is not
		// logged in never touches them.
		titleView = (TitleView) findViewById(R.id.personalInfo_title);

		usernameView = (TextView) findViewById(R.id.tvUserName);
		genderView = (TextView) findViewById(R.id.tvGender);
		genderGroup = (RadioGroup) findViewById(R.id.rgGender);
		workPhoneView = (TextView) findViewById(R.id.tvWorkPhone);
		workPhoneEdit = (EditText) findViewById(R.id.etWorkPhone);
		qqView = (TextView) findViewById(R.id.tvQQ);
		qqEdit = (EditText) findViewById(R.id.etQQ);
		cardnoView = (TextView) findViewById(R.id.tvCardno);

		avatarView = (ImageView) findViewById(R.id.imageUserPic);

		titleView.setTitle("个人资料");
		titleView.setLeftButton(R.drawable.btn_style_title_back,
				new TitleView.ClickListener() {
					@Override
					public void onClick(View view) {
						// In edit mode the first press only returns to view mode. Unsaved input
						// stays in the hidden fields until Edit refills them from userBean.
						if (!editMode) {
							PersonalInfoActivity.this.finish();
							return;
						}
						setEditMode(false);
					}
				});

		// Runs before loadUserInfo so the Edit button and the read-only widgets are in place while
		// the request is pending.
		setEditMode(false);
		// 获取用户信息
		loadUserInfo();
	}

	// 资源释放
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// locationClient is created and started before the login check, so this cleanup also runs
		// for a screen that finished early.
		locationClient.unRegisterLocationListener(locationListener);
		locationClient.stop();
	}

	// 设置返回按钮，关闭当前项
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed: outside edit mode it closes the screen, and inside edit mode it
		// only leaves edit mode. Other keys get the default handling.
		boolean res = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:// 返回
			if (!editMode) {
				Intent intent = new Intent();
				intent.setClass(PersonalInfoActivity.this,
						MainActivity.class);
				PersonalInfoActivity.this.finish();
			} else {
				setEditMode(false);
			}
			break;
		default:
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}

	// 获取地址请求回调
	public class PersonalInfoLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				// Longitude comes first, then latitude; for example, 116.4 and 39.9 give
				// "116.4,39.9". commit() writes the preference synchronously.
				PersonalInfoActivity.this.location = String
						.valueOf(location.getLongitude()) + ","
						+ String.valueOf(location.getLatitude());

				SharedPreferences.Editor editor = PersonalInfoActivity.this.preferences
						.edit();
				editor.putString("loc", PersonalInfoActivity.this.location);
				editor.commit();
			}
		}
	}

	// 个人信息回调
	class PersonalInfoLoadCallback implements Callback<BasicBean> {

		@Override
		public void onResult(BasicBean bean) {

			// Closes the dialog opened by loadUserInfo before any outcome is handled.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			if (bean == null) {
				new MessageDialog(PersonalInfoActivity.this,
						"获取失败！", "确定",
						new MessageDialog.ConfirmListener() {
							@Override
							public void onConfirm(String text) {
							}
						}).show();
			} else {
				int errno = bean.getErr_no();
				if (errno == 0) {
					// 成功
					if (!bean.getResults().toString().equals("[]")) {
						// A result that prints as "[]" means there is no profile, so nothing is
						// shown and userBean stays unchanged.
						HashMap<String, Object> map = (HashMap<String, Object>) bean.getResults();
						UserBean user = buildUserBean(map);

						imageLoader.displayImage(user.getAvatar(), avatarView,
								imageOptions);
						
						// 显示用户信息
						setEditMode(false);
						// userBean is set before the redraw here, while the update callback sets
						// it after; both orders work because showUserInfo takes the bean as its
						// argument.
						userBean = user;
						showUserInfo(user);
					}
				} else {
					// Shows the server's err_msg as is, and the screen keeps its current mode.
					new MessageDialog(PersonalInfoActivity.this,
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

	// 账户更新回调
	class PersonalInfoUpdateCallback implements Callback<BasicBean> {

		@Override
		public void onResult(BasicBean bean) {

			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			if (bean == null) {
				new MessageDialog(PersonalInfoActivity.this,
						"更新失败，请重试！", "确定",
						new MessageDialog.ConfirmListener() {
							@Override
							public void onConfirm(String text) {
							}
						}).show();
			} else {
				int errno = bean.getErr_no();
				if (errno == 0) {
					// 成功
					if (!bean.getResults().toString().equals("[]")) {
						HashMap<String, Object> map = (HashMap<String, Object>) bean.getResults();
						UserBean user = buildUserBean(map);

						// 显示用户信息
						setEditMode(false);
						showUserInfo(user);
						userBean = user;
					}
				} else {
					new MessageDialog(PersonalInfoActivity.this,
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
}
