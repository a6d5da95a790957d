/*
 * Shows the coupons the server reports as usable, reusing the address-list layout and its view
 * ids. onCreate starts the Baidu location client, checks the stored login flag, sets up the title
 * bar and calls loadCoupons, whose signed POST is answered in CouponResponseHandler. The handler
 * puts the returned list of string maps into a DeliverCouponAdapter; no row click handler is set
 * here. CouponLocationListener updates the location field and the "loc" preference whenever a fix
 * arrives.
 */
package cn.com.hl.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import cn.com.hl.MyApplication;
import cn.com.hl.R;
import cn.com.hl.adapter.DeliverCouponAdapter;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择优惠券
 */
public class OrderCouponActivity extends Activity {

	TitleView titleView;
	ListView listView;
	LinearLayout emptyView;
	DeliverCouponAdapter adapter;
	public SharedPreferences preferences;
	/**
	 * Coupon rows as string maps; replaced only by a non-empty reply.
	 */
	List<HashMap<String, String>> couponList = new ArrayList<HashMap<String, String>>();

	public LocationClient locationClient = null;
	public BDLocationListener locationListener = new CouponLocationListener();

	/**
	 * Sent as "loc" and part of the signature; "0,0" until the first fix arrives.
	 */
	String location = "0,0";
	int siteId = 1;

	private Dialog loadingDialog = null;
	
	public static int defaultCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_order_address);

		// 百度地图获取经纬度
		locationClient = new LocationClient(getApplicationContext());
		locationClient.registerLocationListener(locationListener);
		locationClient.start();
		locationClient.requestLocation();

		// 获取session
		preferences = getSharedPreferences(getResources().getString(
				R.string.preference_person), Context.MODE_PRIVATE);
		siteId = preferences.getInt("site_id", 1);
		Boolean loginState = preferences.getBoolean("login_state", false);
		if (!loginState) {
			Toast.makeText(this, "", Toast.LENGTH_SHORT).show();
			// 跳转到登录页面
			Intent intent = new Intent();
			intent.setClass(this, LoginActivity.class);
			startActivity(intent);
			finish();
			return;
		}
		titleView = (TitleView) this.findViewById(R.id.my_order_address_title);
		listView = (ListView) this.findViewById(R.id.my_order_address_list);
		emptyView = (LinearLayout) this.findViewById(R.id.empty_list);
		// Attached before any data loads, so the empty view shows while the list has no adapter or
		// an empty one.
		listView.setEmptyView(emptyView);
		titleView.setTitle("");
		titleView.setLeftButton(R.drawable.btn_style_title_back,
				new TitleView.ClickListener() {

					@Override
					public void onClick(View v) {
						OrderCouponActivity.this.finish();
					}
				});

		loadCoupons();

	}

	/**
	 * Builds the same signing string as the address screen (IP, location, session id, site id,
	 * versions, seconds timestamp, digested twice) but sends no page or size fields.
	 */
	void loadCoupons() {
		if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
			loadingDialog = ApiUtils.createLoadingDialog(this, "");
			loadingDialog.show();
			String url = ApiUtils.couponUsableUrl;
			Map<String, Object> params = new HashMap<String, Object>();
			ApiUtils.putCommonParams(this, params);
			String timestamp = String.valueOf(System
					.currentTimeMillis() / 1000);
			String signTemp = ApiUtils.getIpAddress(this) + "" + location
					+ preferences.getString("sessionid", "null") + siteId
					+ MyApplication.appVersion + ApiUtils.getAndroidVersion()
					+ timestamp;
			String sign = SignUtil.digest(SignUtil.digest(signTemp) + "");
			params.put("loc", location);
			params.put("sign", sign);
			params.put("timestamp", timestamp);
			params.put("site_id", siteId);
			HttpClient.getInstance().request(url, params, "POST", BasicBean.class,
					new CouponResponseHandler());
		} else {
			Toast.makeText(OrderCouponActivity.this, "网络不可用,请检查网络设置！",
					Toast.LENGTH_SHORT).show();
		}
	}

	class CouponResponseHandler implements Callback<BasicBean> {

		@Override
		public void onResult(BasicBean result) {
			if (loadingDialog.isShowing()) {
				loadingDialog.cancel();
			}
			if (result == null) {
				// Confirming does nothing, so after a null result the screen stays open with
				// whatever list it had.
				new MessageDialog(OrderCouponActivity.this, "", "",
						new MessageDialog.ConfirmListener() {

							@Override
							public void onConfirm(String input) {

							}
						}).show();
			} else {
				if (result.getErr_no() == 0) {
					// Results are cast straight to a list of string maps with no JSON step; if
					// they are not a List this cast throws ClassCastException.
					List<HashMap<String, String>> data = (List<HashMap<String, String>>) result.getResults();
					// Only a non-empty list replaces couponList; otherwise the adapter is rebuilt
					// over the current field list.
					if (data.size() >= 1 && !data.toString().equals("[]")) {
						OrderCouponActivity.this.couponList = data;
						adapter = new DeliverCouponAdapter(
								OrderCouponActivity.this, couponList);
						listView.setAdapter(adapter);
					} else {
						adapter = new DeliverCouponAdapter(
								OrderCouponActivity.this, couponList);
						listView.setAdapter(adapter);
					}
				} else {
					// Any nonzero error code shows the server message and sends the user to
					// LoginActivity.
					Toast.makeText(OrderCouponActivity.this, result.getErr_msg(),
							Toast.LENGTH_SHORT).show();
					// 跳转到登录页面
					Intent intent = new Intent(OrderCouponActivity.this,
							LoginActivity.class);
					startActivity(intent);
					finish();
				}
			}
			if (loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			
			if(couponList.isEmpty())listView.setEmptyView(emptyView);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		locationClient.unRegisterLocationListener(locationListener);
		locationClient.stop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back finishes without a result, so the caller receives RESULT_CANCELED.
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 百度地图监听
	 */
	public class CouponLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// Stores "longitude,latitude" in the field loadCoupons reads and in preferences under
			// "loc"; a fix arriving after a request was sent only affects the next request.
			if (location != null) {
				// Receive Location
				StringBuilder sb = new StringBuilder(256);
				sb.append(String.valueOf(location.getLongitude()));
				sb.append(",");
				sb.append(String.valueOf(location.getLatitude()));
				OrderCouponActivity.this.location = sb.toString();
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("loc", OrderCouponActivity.this.location);
				editor.commit();
			}
		}

	}
}
