/*
 * Runs the app's launch sequence. It starts location updates; with a network, it plays a fade
 * animation and then posts a signed update check. UpdateCallback either opens the update screen or
 * calls reportDevice, whose callback saves site and shipping settings to the shared preferences.
 * After a short delay it opens the main screen, or calls syncSession for a user flagged both VIP
 * and logged in. Each request signs a concatenated string with a double digest and sends the
 * seconds timestamp used in it. With no network at launch, a dialog offers the wireless settings
 * or quits.
 */
package cn.com.hl.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import cn.com.hl.MyApplication;
import cn.com.hl.R;
import cn.com.hl.model.BasicBean;
import cn.com.hl.service.Callback;
import cn.com.hl.service.ConfirmDialog;
import cn.com.hl.service.MessageDialog;
import cn.com.hl.util.ApiUtils;
import cn.com.hl.util.CacheUtils;
import cn.com.hl.util.HttpClient;
import cn.com.hl.util.NetworkUtil;
import cn.com.hl.util.SignUtil;

import com.baidu.android.pushservice.PushManager;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WelcomeActivity extends Activity {
	
	// 应用启动 的 欢迎界面 停留 的 时间（ms）
	private static int splashDelay = 500;
	private View welcomeView;
	// 动画
	private Animation fadeAnimation;
	/**
	 * Private preferences that all callbacks share: they hold the session id, the login and VIP
	 * flags, the push token, the site id and the last location.
	 */
	SharedPreferences prefs;
	SharedPreferences defaultPrefs;
	
	/**
	 * brand, deviceId and screen stay null until the post-animation runnable fills them;
	 * reportDevice puts them into its sign string and params, so it must run after that step.
	 */
	String brand;
	String deviceId;
	String screen;
	public LocationClient locationClient = null;
	public BDLocationListener locationListener = new LocationListener();
	/**
	 * Sent as "0,0" until the first location fix replaces it with "longitude,latitude".
	 */
	String location = "0,0";
	String pushToken = "";
	/**
	 * Read once from preferences in onCreate; a site_id that ConfigCallback saves later does not
	 * change this field while this activity lives.
	 */
	int siteId = 1;
	
	/**
	 * 百度地图定位监听器
	 * */
	public class LocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				// Longitude comes first, so 121.47 and 31.23 give "121.47,31.23"; the same text
				// stays in the field for later requests and is saved under loc.
				WelcomeActivity.this.location = "" + location.getLongitude()
						+ "," + location.getLatitude();
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("loc", WelcomeActivity.this.location);
				editor.commit();
			}
		}
	};
	
	/** 启动前 获取配置信息*/
	void reportDevice() {
		// Passing null to ConfigCallback when offline shows the same retry-or-exit dialog as a
		// null request result.
		if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
			// 网络已断开：与上报失败相同，提示重试或退出
			new ConfigCallback().onResult(null);
			return;
		}
		String url = ApiUtils.clientRunUrl;
		String tid = "";
		// The default is the text "null", not a null reference, so the sign string and the
		// pushtoken param carry the same value.
		pushToken = prefs.getString("pushtoken", "null");
		Map<String, Object> params = new HashMap<String, Object>();
		
		ApiUtils.putCommonParams(this, params);
		
		// Seconds since the epoch; the same string goes into both the sign source and the
		// timestamp param.
		String timeString = String.valueOf(System.currentTimeMillis() / 1000L);
		
		// The pieces are joined with no separators in a fixed order; changing the order or any
		// piece changes the resulting sign.
		String signSource = brand+ApiUtils.getIpAddress(this)+ deviceId + tid + location + pushToken +screen+
				prefs.getString("sessionid", "null")+ siteId + MyApplication.appVersion + ApiUtils.getAndroidVersion()+ timeString;
		// Double digest: tid is appended to the inner digest of the source, and the result is
		// digested again.
		String sign = SignUtil.digest(
				SignUtil.digest(signSource) + tid);

		params.put("loc", location);
		params.put("sign", sign);
		params.put("timestamp", timeString);
		params.put("deviceid", deviceId);
		params.put("pushtoken", pushToken);
		params.put("brand", brand);
		params.put("screen", screen);
		params.put("site_id", siteId);

		// ConfigCallback handles both a null result and a server error code.
		HttpClient.getInstance().request(url, params, "POST", BasicBean.class, new ConfigCallback());
	}
	
	/** 同步登录信息 */
	void syncSession() {
		// Uses the same signing scheme as the update check, without the device fields;
		// CategoryCallback decides where the user lands.
		if (NetworkUtil.isNetworkAvailable(this)) {
			String url = ApiUtils.vipCategoryListsUrl;
			Map<String, Object> params = new HashMap<String, Object>();
			ApiUtils.putCommonParams(this, params);
			String timeString = String.valueOf(System.currentTimeMillis() / 1000L);
			String signSource = ApiUtils.getIpAddress(this) + "" + location+ prefs.getString("sessionid", "null")
					+ siteId + MyApplication.appVersion
					+ ApiUtils.getAndroidVersion() + timeString;
			String sign = SignUtil.digest(SignUtil.digest(signSource) + "");
			params.put("loc", location);
			params.put("sign", sign);
			params.put("timestamp", timeString);
			params.put("site_id", siteId);
			HttpClient.getInstance().request(url, params, "POST", BasicBean.class, new CategoryCallback());
		} else {
			new ConfirmDialog(this, "无网络连接，请检查网络后重试！", "", "",
					new ConfirmDialog.ConfirmListener() {

						@Override
						public void onConfirm(String isBtn1Clicked) {
							// Only the "true" answer retries; any other answer does nothing here,
							// so the splash screen stays.
							if ("true".equals(isBtn1Clicked)) {
								syncSession();
							}
						}

					}).show();
		}
	}

	// 回调方法
	@SuppressWarnings("unchecked")
	class ConfigCallback implements Callback<BasicBean> {
		@Override
		public void onResult(BasicBean result) {
			// Null comes from the offline shortcut in reportDevice or from the request; the user
			// chooses between retrying reportDevice and ending the process.
			if (result == null) {
				new ConfirmDialog(WelcomeActivity.this, "", "",
						"", new ConfirmDialog.ConfirmListener() {

							@Override
							public void onConfirm(String isBtn1Clicked) {
								if ("true".equals(isBtn1Clicked)) {
									reportDevice();
								} else if ("false".equals(isBtn1Clicked)) {
									finish();
									// System.exit ends the whole process after finishing, not just
									// this activity.
									System.exit(0);
								}
							}

						}).show();
				return;
			}
			// With a non-zero error code nothing is saved, but the delayed navigation below still
			// runs.
			if (result.getErr_no() == 0) {// 成功
				Map<String, Object> data = (Map<String, Object>) result.getResults();
				// msg must arrive as an Integer; any positive count sets the main screen's flag,
				// and zero or less clears it.
				int newflag = (Integer) data.get("msg");
				if(newflag > 0){
					MainActivity.newFlag = true;
				}else{
					MainActivity.newFlag = false;
				}
				// The casts require whole-number values, so a shipping_freelimit of 99 is stored
				// as 99.0f.
				float shipping_freelimit = Float.valueOf((Integer)data.get("shipping_freelimit"));
				float shipping_fee = Float.valueOf((Integer)data.get("shipping_fee"));
				int site_id = (Integer)data.get("site_id");


				SharedPreferences.Editor editor = prefs.edit();
				editor.putFloat("shipping_freelimit", shipping_freelimit);
				editor.putFloat("shipping_fee", shipping_fee);
				ObjectMapper objectMapper = new ObjectMapper();
				try {
					// sites and stores are stored as JSON text; if serialization fails, the error
					// is printed and the other values are still committed.
					editor.putString("siteJson", objectMapper.writeValueAsString(data.get("sites")));
					editor.putString("storeJson", objectMapper.writeValueAsString(data.get("stores")));
				} catch (JsonProcessingException e) {
					e.printStackTrace();
				}
				// A site_id of 0 is stored as 1, the same default used when it is read.
				editor.putInt("site_id", site_id==0?1:site_id);
				editor.commit();
			}
			// After 200 ms, a user flagged both VIP and logged in goes through syncSession;
			// everyone else goes straight to MainActivity.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					if (prefs.getBoolean("is_vip", false) && prefs.getBoolean("login_state", false)) {
						syncSession();
					} else {
						Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
						finish();
					}
				}
			}, 200);
		}
	}
	
	// 版本信息
	@SuppressWarnings("unchecked")
	class UpdateCallback implements Callback<BasicBean> {
		@Override
		public void onResult(BasicBean result) {
			if (result != null) {
				if (result.getErr_no() == 0) {
					// A results value whose text is "[]" carries no update info, so the device
					// report starts at once, without the splash delay.
					if (result.getResults() != null && !result.getResults().toString().equals("[]")) {
						Map<String, Object> data = (Map<String, Object>) result.getResults();
						Boolean update = false;
						String current = "";
						String lastest = "";
						String url = "";
						if (data != null) {
							update = (Boolean)data.get("update");
							current = (String)data.get("current");
							lastest = (String)data.get("lastest");
							url = (String)data.get("url");
						}
						// The update screen opens only when the update flag is true and both
						// version strings are non-empty; this activity finishes so back does not
						// return to it.
						if (!current.equals("") && !lastest.equals("") && update) {
							// 跳过前面的欢迎界面
							Intent intent = new Intent();
							intent.setClass(WelcomeActivity.this, 
									UpdateEditionActivity.class);
							intent.putExtra("update_url",url);
							intent.putExtra("update_version",lastest);
							intent.putExtra("current_version",current);
							startActivity(intent);
							finish();
						} else {
							// No update: wait splashDelay again, then report the device.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									reportDevice();
								}
							}, splashDelay);
						}
					} else {
						reportDevice();
					}
				} else {
					// A server error on the update check shows its message and closes this
					// activity on confirm, without calling reportDevice.
					new MessageDialog(WelcomeActivity.this, result.getErr_msg(),
						"", new MessageDialog.ConfirmListener() {

							@Override
							public void onConfirm(
									String isBtn1Clicked) {
								finish();
							}

						}).show();
				}
			} else {
				// 检查更新失败：继续启动，设备上报失败时由其回调提示
				reportDevice();
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	class CategoryCallback implements Callback<BasicBean> {
		@Override
		public void onResult(BasicBean result) {
			if (result != null) {
				if (result.getErr_no() == 0) {
					List<Map<String, Object>> data = (List<Map<String, Object>>) result.getResults();
					// A non-empty category list goes to VipCategoryActivity as a Serializable
					// extra; the cast requires results to be a list of maps.
					if (data.size() > 0) {
						Intent intent = new Intent(WelcomeActivity.this, VipCategoryActivity.class);
						intent.putExtra("categoryList", (Serializable) data);
						startActivity(intent);
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
						finish();
					} else {
						// An empty list is handled like a failure: the login is cleared before the
						// main screen opens.
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("login_state", false);
						editor.putString("sessionid", "null");
						editor.putBoolean("is_vip", false);
						editor.commit();
						Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
						finish();
					}
				} else {
					// Error code: the same reset of login_state, sessionid (to the text "null")
					// and is_vip, so the next launch skips syncSession.
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("login_state", false);
					editor.putString("sessionid", "null");
					editor.putBoolean("is_vip", false);
					editor.commit();
					Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					finish();
				}
			} else {
				// Null result: the same reset and fallback to MainActivity.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("login_state", false);
				editor.putString("sessionid", "null");
				editor.putBoolean("is_vip", false);
				editor.commit();
				Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				finish();
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		welcomeView = View.inflate(this, R.layout.start_welcome, null);
		setContentView(welcomeView);
		// The location listener writes to prefs on each fix, and every request reads the session
		// id from it.
		prefs = getSharedPreferences(getResources().getString(R.string.preference_person), Context.MODE_PRIVATE);
		siteId = prefs.getInt("site_id", 1);
		locationClient = new LocationClient(getApplicationContext());
		locationClient.registerLocationListener(locationListener);
		locationClient.start();
		// The fix arrives asynchronously, so the first requests may still send "0,0".
		locationClient.requestLocation();
		
		// 获取当前版本号
		PackageInfo versionInfo = new PackageInfo();
		try {
			versionInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(WelcomeActivity.this);
		// If the package lookup failed, versionInfo is still the empty PackageInfo and its
		// versionCode of 0 is used.
		int versionKey = versionInfo.versionCode;
			
		if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {// 检测网络是否可用
			// version_key is written only when a network is available at launch.
			defaultPrefs.edit().putInt("version_key", versionKey).commit(); 
			fadeAnimation = AnimationUtils.loadAnimation(WelcomeActivity.this, R.anim.alpha);
			welcomeView.startAnimation(fadeAnimation);
			fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) { }
				@Override
				public void onAnimationRepeat(Animation animation) { }
				@Override
				public void onAnimationEnd(Animation animation) {
					// The update check starts splashDelay after the fade ends, so the splash shows
					// for the animation's length plus 500 ms.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							// 启动百度接口
							try {
								// Push start-up and the device reads share one try; if an earlier
								// call throws, the later fields stay null and the request below is
								// still sent.
								PushManager.startWork(getApplicationContext(), 0,
														CacheUtils.getValue(WelcomeActivity.this,
														"api_key"));
								deviceId = ApiUtils.getDeviceId(getApplicationContext());
								brand = Build.BRAND;
								screen = ApiUtils.getScreenSize(getApplicationContext());
							}catch(Exception e){
								e.printStackTrace();
							}
							// 访问服务器获取配置信息版本信息
							Map<String, Object> params = new HashMap<String, Object>();
							ApiUtils.putCommonParams(WelcomeActivity.this, params);
							String timeString = String.valueOf(System.currentTimeMillis() / 1000L);
							String signSource = ApiUtils.getIpAddress(WelcomeActivity.this) + "" + location
									+ prefs.getString("sessionid", "null") + siteId + MyApplication.appVersion
									+ ApiUtils.getAndroidVersion() + timeString;
							String sign = SignUtil.digest(SignUtil.digest(signSource) + "");
							params.put("loc", location);
							params.put("sign", sign);
							params.put("timestamp", timeString);
							params.put("site_id", siteId);
							// UpdateCallback continues the launch chain from this response.
							HttpClient.getInstance().request(ApiUtils.clientUpdateUrl, params, "POST", BasicBean.class, new UpdateCallback());
						}
					}, splashDelay);
				}
			});
		} else {
			// 无可用网络
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("没有可用的网络");
			builder.setMessage("是否对网络进行设置?");
			builder.setPositiveButton("", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					try{
						Intent intent;
						// Build.VERSION.SDK is the API level as text; above 10 the standard
						// wireless settings action is used, otherwise the settings component is
						// named directly.
						if(Integer.valueOf(Build.VERSION.SDK).intValue()>10){
							intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
						}else{
							intent = new Intent();
							ComponentName component = new ComponentName("com.android.settings","com.android.settings.WirelessSettings");
							intent.setComponent(component);
							intent.setAction("android.intent.action.VIEW");
						}
						// The activity finishes after opening settings, so the user must relaunch
						// the app to retry.
						startActivity(intent);
						finish();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
			builder.setNegativeButton("", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which){
					// 退出
					finish();
				}
			});
			builder.show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The listener is unregistered before the client stops; the null check covers an onCreate
		// that never reached the client's creation.
		if (locationClient != null) {
			locationClient.unRegisterLocationListener(locationListener);
			locationClient.stop();
		}
	}
	
}
