/*
 * Main screen that hosts four tab fragments, shows a cart count badge and a "New!" badge on the
 * tab bar, and tracks the device location through the Baidu LocationClient. onCreate reads the
 * login state and site id from preferences, starts location updates and calls setupFragments to
 * show tab 0. MainLocationListener keeps the location field current and also writes it to
 * preferences. requestCartData posts a signed request, and CartCallback rebuilds cartItems from
 * the response and sets cartBadge from its size. The static fields are shared through the class
 * rather than through an instance, so other code can reach the fragments and badges.
 */
package cn.com.hl.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import cn.com.hl.MyApplication;
import cn.com.hl.R;
import cn.com.hl.fragment.FragmentIndicator;
import cn.com.hl.model.BasicBean;
import cn.com.hl.model.CartBean;
import cn.com.hl.service.Callback;
import cn.com.hl.service.CartDao;
import cn.com.hl.util.ApiUtils;
import cn.com.hl.util.HttpClient;
import cn.com.hl.util.SignUtil;
import cn.com.hl.view.BadgeView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends FragmentActivity {
	/**
	 * Indexed in tab order: 0 index, 1 category, 2 shopping cart, 3 personal center; every tab
	 * switch hides all four and then shows one.
	 */
	public static Fragment[] fragments;
	public static BadgeView cartBadge = null;
	public static BadgeView newBadge = null;
	/**
	 * Mirrors the number on cartBadge; it is set from the local CartDao count in setupFragments
	 * and from the server list size in CartCallback.
	 */
	public static int cartCount = 0;
	/**
	 * Read only in setupFragments, where it decides whether newBadge is shown or hidden.
	 */
	public static boolean newFlag = false;

	/**
	 * Starts at 0, so the first back press always shows the toast, because the current time minus
	 * 0 is well over 2000 ms.
	 */
	private long lastBackPressTime = 0;

	SharedPreferences preferences;
	Boolean loginState; // 登录状态

	public LocationClient locationClient = null;
	public BDLocationListener locationListener = new MainLocationListener();
	/**
	 * Held as "longitude,latitude" and stays "0,0" until the first fix arrives; it is sent as
	 * "loc" and is also part of the signature input.
	 */
	String location = "0,0";

	/**
	 * Falls back to 1 when the "site_id" preference is missing.
	 */
	int siteId = 1; // 站点标识

	List<CartBean> cartItems = new ArrayList<CartBean>(); // 购物车内列表

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 获取shareperferences中的值判断用户是否已经登录过
		preferences = getSharedPreferences(getResources().getString(R.string.preference_person), MODE_PRIVATE);
		// CartCallback uses this to decide whether the local cart table is cleared before a server
		// list is parsed.
		loginState = preferences.getBoolean("login_state", false);
		siteId = preferences.getInt("site_id", 1);

		// 百度地图
		locationClient = new LocationClient(getApplicationContext());
		// The listener is registered before start so that fixes from requestLocation are delivered
		// to MainLocationListener; onDestroy undoes both steps.
		locationClient.registerLocationListener(locationListener);
		locationClient.start();
		locationClient.requestLocation();

		setContentView(R.layout.activity_main);
		// Index 0 opens the home (index) tab first.
		setupFragments(0);
	}

	/**
	 * 初始化相关Fragment
	 */
	private void setupFragments(final int curFragment) {
		// fragments对象赋值
		fragments = new Fragment[4];
		// Looks up the fragments by their ids in activity_main, so setupFragments must run after
		// setContentView.
		fragments[0] = getSupportFragmentManager().findFragmentById(R.id.fragment_index);
		fragments[1] = getSupportFragmentManager().findFragmentById(R.id.fragment_category);
		fragments[2] = getSupportFragmentManager().findFragmentById(R.id.fragment_shoppingcart);
		fragments[3] = getSupportFragmentManager().findFragmentById(R.id.fragment_personalcenter);

		// Hides all four fragments and then shows the chosen one; commitAllowingStateLoss lets the
		// transaction commit even after the instance state is saved.
		getSupportFragmentManager() // 初始化Fragment的位置
				.beginTransaction() //
				.hide(fragments[0]).hide(fragments[1]) //
				.hide(fragments[2]).hide(fragments[3]) //
				.show(fragments[curFragment]) //
				.commitAllowingStateLoss();

		FragmentIndicator indicator = (FragmentIndicator) findViewById(R.id.indicator);
		// Keeps the indicator's highlighted tab in step with the fragment that was just shown.
		FragmentIndicator.setSelectedTab(curFragment);
		// The position passed by the indicator is used directly as an index into fragments, so it
		// must be in the range 0 to 3.
		indicator.setTabListener(new FragmentIndicator.OnTabSelectListener() {
			@Override
			public void onTabSelected(View tab, int position) {
				getSupportFragmentManager() // 切换Fragment
						.beginTransaction() //
						.hide(fragments[0]).hide(fragments[1]) //
						.hide(fragments[2]).hide(fragments[3]) //
						.show(fragments[position]) //
						.commitAllowingStateLoss();
			}
		});

		// 购物车徽章
		View cartTabView = FragmentIndicator.getTabViews()[2].findViewWithTag(FragmentIndicator.getBadgeTag2());
		cartBadge = new BadgeView(this, cartTabView);
		cartBadge.setBadgePosition(2);
		// 本地购物车数量
		cartCount = (int) CartDao.getInstance(this).countCarts();
		cartBadge.setText(String.valueOf(cartCount));
		cartBadge.setTextSize(10.0f);
		// A count of zero hides the badge instead of showing "0".
		if (cartCount == 0) {
			if (cartBadge.isShown()) {
				cartBadge.hide();
			}
		} else {
			cartBadge.show(true);
		}

		// 个人中心徽章
		View personalCenterTabView = FragmentIndicator.getTabViews()[3].findViewWithTag(FragmentIndicator.getBadgeTag3());
		newBadge = new BadgeView(this, personalCenterTabView);
		newBadge.setBadgePosition(2);
		newBadge.setText("New!");
		newBadge.setTextSize(10.0f);
		newBadge.setTextColor(Color.parseColor("#CCFF0000"));
		newBadge.setBackgroundColor(Color.WHITE);
		if (newFlag) {
			newBadge.show(true);
		} else {
			if (newBadge.isShown()) {
				newBadge.hide();
			}
		}

	}

	/**
	 * 请求购物车详情
	 */
	void requestCartData() {
		String tail = "API_SIGN_SALT";
		String url = ApiUtils.cartDetailUrl;
		Map<String, Object> params = new HashMap<String, Object>();
		ApiUtils.putCommonParams(this, params);
		// Integer division already gives whole seconds, for example 1700000000123 ms becomes
		// "1700000000".
		String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
		String sign = SignUtil.digest( //
				SignUtil.digest( //
						ApiUtils.getIpAddress(this) + "API_SIGN_SECRET" + location + preferences.getString("sessionid", "null") + String.valueOf(siteId)
								+ MyApplication.appVersion + ApiUtils.getAndroidVersion() + timestamp //
						) + tail //
				);

		params.put("loc", location);
		params.put("sign", sign);
		params.put("timestamp", timestamp);
		params.put("site_id", siteId);
		// The reply arrives as a BasicBean in CartCallback, which updates cartItems and cartBadge.
		HttpClient.getInstance().request(url, params, "POST", BasicBean.class, new CartCallback());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (locationClient != null) {
			locationClient.unRegisterLocationListener(locationListener);
			locationClient.stop();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Only a "productDetail" origin switches to the cart tab; any other intent changes no tab
		// but still reaches super.
		String from = intent.getStringExtra("from");
		if ((from != null) && from.equals("productDetail")) {
			getSupportFragmentManager() // 切换Fragment
					.beginTransaction() //
					.hide(fragments[0]).hide(fragments[1]) //
					.hide(fragments[2]).hide(fragments[3]) //
					.show(fragments[2]) //
					.commitAllowingStateLoss();
			// Keeps the indicator highlight on the cart tab to match the fragment shown above.
			FragmentIndicator.setSelectedTab(2);
		}
		super.onNewIntent(intent);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 购物车信息回调
	 */
	class CartCallback implements Callback<BasicBean> {

		@Override
		public void onResult(BasicBean model) {
			// On a null model or a nonzero err_no, parsing is skipped, but the badge is still
			// recomputed below from the cartItems already held.
			if ((model != null) && (model.getErr_no() == 0)) {
				ObjectMapper mapper = new ObjectMapper();
				Map<String, Object> results = (Map<String, Object>) model.getResults();
				// An empty product list, "[]", leaves cartItems untouched; for example, with 3
				// cached items the badge still shows 3.
				if (!results.get("products").toString().equals("[]")) {
					try {
						// 清空购物车表
						if (loginState) {
							CartDao.getInstance(MainActivity.this).clearCarts();
						}

						// Writing the products object back to JSON and reading it as a typed map
						// gives one entry per product, each value being a map of that product's
						// fields.
						Map<String, Object> products = //
								mapper.readValue( //
										mapper.writeValueAsString(results.get("products")), new TypeReference<Map<String, Object>>() {
										});

						// 清空缓存
						if (!cartItems.isEmpty()) {
							cartItems.clear();
						}

						// Every field passes through String.valueOf, so a missing key becomes the
						// text "null" rather than a null reference.
						for (Map.Entry<String, Object> entry : products.entrySet()) {
							Map<String, Object> cartItem = (HashMap<String, Object>) entry.getValue();
							CartBean cartBean = new CartBean();
							cartBean.setAmount(String.valueOf(cartItem.get("amount")));
							cartBean.setIs_stock(String.valueOf(cartItem.get("is_stock")));
							cartBean.setPrice(String.valueOf(cartItem.get("price")));
							cartBean.setProduct_id(String.valueOf(cartItem.get("product_id")));
							cartBean.setThumb(String.valueOf(cartItem.get("thumb")));
							cartBean.setTitle(String.valueOf(cartItem.get("title")));
							cartBean.setIntegral(String.valueOf(cartItem.get("integral")));
							cartBean.setType(String.valueOf(cartItem.get("type")));

							cartItems.add(cartBean);

						}

					} catch (JsonParseException e) {
						Toast.makeText(MainActivity.this, "解析对象失败！", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					} catch (JsonMappingException e) {
						Toast.makeText(MainActivity.this, "解析对象失败！", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					} catch (IOException e) {
						Toast.makeText(MainActivity.this, "解析对象失败！", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			}

			// The badge counts product entries, not quantities; for example, two products with an
			// amount of 3 each show 2.
			cartCount = cartItems.size();
			cartBadge.setText(String.valueOf(cartCount));

			if (cartCount == 0) {
				if (cartBadge.isShown()) {
					cartBadge.hide();
				}
			} else {
				cartBadge.show(true);
			}
		}
	}

	/**
	 * 百度地图获取坐标Listener
	 */
	public class MainLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				// Longitude comes first; for example, longitude 120.5 and latitude 30.25 give
				// "120.5,30.25".
				MainActivity.this.location = String.valueOf(location.getLongitude()) + "," + String.valueOf(location.getLatitude());
				// Also saved under "loc" in the person preferences; commit writes synchronously.
				SharedPreferences.Editor edit = preferences.edit(); // 获取编辑器
				edit.putString("loc", MainActivity.this.location);
				edit.commit();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true marks the back key as handled.
		boolean result = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			long pressTime = System.currentTimeMillis();
			// For example, a press at 10000 ms shows the toast, a press at 11500 ms exits, and a
			// press at 12500 ms would instead show the toast again.
			if (pressTime - lastBackPressTime > 2000) {
				Toast.makeText(this, "再按一次退出惠生活", Toast.LENGTH_SHORT).show();
				lastBackPressTime = pressTime;
			} else {
				finish();
				System.exit(0);
			}
			break;
		default:
			// Every key other than back goes to the default handling.
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
