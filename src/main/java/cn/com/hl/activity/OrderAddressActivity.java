/*
 * Lets a logged-in user pick a delivery address for an order. onCreate starts a Baidu location
 * client, checks the stored login flag, wires the title bar and calls loadAddresses, which sends a
 * signed POST whose reply goes to AddressResponseHandler. The handler turns the reply's "list"
 * into AddressBean rows for the ListView, and tapping a row returns that bean to the caller with
 * RESULT_OK. The right title button opens MyAddressAddActivity, and a RESULT_OK return triggers a
 * reload. The location listener updates the shared location field asynchronously, so each request
 * is signed with whatever value that field holds at that moment.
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import cn.com.hl.MyApplication;
import cn.com.hl.R;
import cn.com.hl.adapter.AddressAdapter2;
import cn.com.hl.model.AddressBean;
import cn.com.hl.model.BasicBean;
import cn.com.hl.model.PagerBean;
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
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择收货地址
 */
public class OrderAddressActivity extends Activity {

	TitleView titleView;
	ListView listView;
	LinearLayout emptyView;
	AddressAdapter2 adapter;
	public SharedPreferences preferences;
	/**
	 * Rows currently bound to the list; replaced only when a reply carries a non-empty list, and
	 * checked after each reply to decide whether to attach the empty view.
	 */
	List<AddressBean> addressList = new ArrayList<AddressBean>();
	int page = 1;// 页码
	int pageSize = 10;// 每页数量

	public LocationClient locationClient = null;
	public BDLocationListener locationListener = new AddressLocationListener();

	/**
	 * Longitude,latitude text sent as "loc" and folded into the signature; it stays "0,0" until
	 * AddressLocationListener receives a fix.
	 */
	String location = "0,0";
	/**
	 * Overwritten in onCreate from the stored "site_id", with 1 as the fallback.
	 */
	int siteId = 1;

	/**
	 * Created anew by each loadAddresses call and closed by the response handler, so the handler
	 * relies on a call having created it first.
	 */
	private Dialog loadingDialog = null;
	
	public static int requestCount = 0; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_order_address);

		// 百度地图获取经纬度
		locationClient = new LocationClient(getApplicationContext());
		locationClient.registerLocationListener(locationListener);
		// The client starts before the login check, so even a run that goes straight to
		// LoginActivity has a running client, which onDestroy stops.
		locationClient.start();
		locationClient.requestLocation();

		// 获取session
		preferences = getSharedPreferences(getResources().getString(
				R.string.preference_person), Context.MODE_PRIVATE);
		siteId = preferences.getInt("site_id", 1);
		Boolean loginState = preferences.getBoolean("login_state", false);
		// Without a stored login flag the views are never set up; the screen opens LoginActivity
		// and finishes, and the return skips the request.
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

		titleView.setTitle("");
		titleView.setLeftButton(R.drawable.btn_style_title_back,
				new TitleView.ClickListener() {

					@Override
					public void onClick(View v) {
						OrderAddressActivity.this.finish();
					}
				});
		titleView.setRightButton("", 0, new TitleView.ActionListener() {

			@Override
			public void onAction(View v) {
				Intent intent = new Intent(OrderAddressActivity.this,
						MyAddressAddActivity.class);
				// Request code 0; onActivityResult does not check it and reloads on any RESULT_OK.
				startActivityForResult(intent, 0);
			}
		});

		loadAddresses();

	}

	/**
	 * Only shows a message when there is no network. Otherwise it adds the common parameters,
	 * joins IP address, location, stored session id (the text "null" if absent), site id, app
	 * version, Android version and a seconds timestamp, runs that through SignUtil.digest twice,
	 * and posts it with paging and site fields. The same location and timestamp go into both the
	 * signature and the parameters, so they must stay in step if either changes.
	 */
	void loadAddresses() {
		if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
			loadingDialog = ApiUtils.createLoadingDialog(this, "");
			loadingDialog.show();
			String url = ApiUtils.addressListsUrl;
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
			params.put("page", page);
			params.put("size", pageSize);
			params.put("site_id", siteId);
			HttpClient.getInstance().request(url, params, "POST", BasicBean.class,
					new AddressResponseHandler());
		} else {
			Toast.makeText(OrderAddressActivity.this, "网络不可用,请检查网络设置！",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Copies each server map into an AddressBean field by field; every field except is_default is
	 * cast to String, so a non-string value throws ClassCastException, while is_default goes
	 * through String.valueOf and becomes "null" when missing. An empty input gives an empty list.
	 */
	private List<AddressBean> parseAddresses(List<HashMap<String, Object>> addresses) {
		List<AddressBean> addressList = new ArrayList<AddressBean>();
		for (HashMap<String, Object> address : addresses) {
			AddressBean addressBean = new AddressBean();
			addressBean.setId((String) address.get("id"));
			addressBean.setProv((String) address.get("prov"));
			addressBean.setProv_name((String) address.get("prov_name"));
			addressBean.setCity((String) address.get("city"));
			addressBean.setCity_name((String) address.get("city_name"));
			addressBean.setDistrict_name((String) address.get("district_name"));
			addressBean.setDistrict((String) address.get("district"));
			addressBean.setAddress((String) address.get("address"));
			addressBean.setZip((String) address.get("zip"));
			addressBean.setReceiver((String) address.get("receiver"));
			addressBean.setMobile((String) address.get("mobile"));
			addressBean.setTel((String) address.get("tel"));
			addressBean.setStore((String) address.get("store"));
			addressBean.setIs_default(String.valueOf(address.get("is_default")));
			addressList.add(addressBean);
		}
		return addressList;
	}

	/**
	 * Runs as the HttpClient callback: closes the loading dialog, then either binds rows, reports
	 * an empty reply or sends the user to log in.
	 */
	class AddressResponseHandler implements Callback<BasicBean> {

		@Override
		public void onResult(BasicBean result) {
			if (loadingDialog.isShowing()) {
				loadingDialog.cancel();
			}
			if (result == null) {
				// A null result ends in a dialog whose confirmation closes the screen.
				new MessageDialog(OrderAddressActivity.this, "", "",
						new MessageDialog.ConfirmListener() {

							@Override
							public void onConfirm(String input) {
								finish();
							}
						}).show();
			} else {
				if (result.getErr_no() == 0) {
					ObjectMapper objectMapper = new ObjectMapper();
					String jsonStr = "";
					Map<String, Object> map = (Map<String, Object>) result
							.getResults();
					// Emptiness is tested on the list's string form, so a reply whose list is []
					// skips the JSON step and takes the else branch.
					if (!map.get("list").toString().equals("[]")) {
						try {
							List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
							List<AddressBean> addressList = new ArrayList<AddressBean>();
							PagerBean pagerBean = new PagerBean();
							if (!map.isEmpty()) {
								// The raw list is written back to JSON text and read again as a
								// list of string-keyed maps, giving parseAddresses a typed input.
								jsonStr = objectMapper.writeValueAsString(map
										.get("list"));
								data = objectMapper
										.readValue(
												jsonStr,
												new TypeReference<List<HashMap<String, Object>>>() {
												});
								addressList = parseAddresses(data);
							}
							if (addressList.size() > 0 && pagerBean != null) {
								OrderAddressActivity.this.addressList = addressList;
								adapter = new AddressAdapter2(
										OrderAddressActivity.this,
										OrderAddressActivity.this.addressList);
								listView.setAdapter(adapter);
							}
						} catch (JsonParseException e) {
							Toast.makeText(OrderAddressActivity.this,
									"解析用户对象失败！", Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						} catch (JsonMappingException e) {
							Toast.makeText(OrderAddressActivity.this,
									"解析用户对象失败！", Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						} catch (IOException e) {
							Toast.makeText(OrderAddressActivity.this,
									"解析用户对象失败！", Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					} else {
						// Binds the field list, which is still empty on a first load but keeps
						// earlier rows if a later reload comes back empty.
						adapter = new AddressAdapter2(
								OrderAddressActivity.this, addressList);
						listView.setAdapter(adapter);
					}
					// Picking a row puts that AddressBean in the result under "addressBean" and
					// closes the screen, which is how the chosen address reaches the caller.
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							AddressBean addressBean = (AddressBean) parent
									.getItemAtPosition(position);
							Intent intent = new Intent();
							intent.putExtra("addressBean", addressBean);
							setResult(Activity.RESULT_OK, intent);
							finish();
						}
					});
				} else {
					// Any nonzero error code is handled like a lost session: the server message is
					// shown and the user goes to LoginActivity.
					Toast.makeText(OrderAddressActivity.this, result.getErr_msg(),
							Toast.LENGTH_SHORT).show();
					// 跳转到登录页面
					Intent intent = new Intent(OrderAddressActivity.this,
							LoginActivity.class);
					startActivity(intent);
					finish();
				}
			}
			if (loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			
			// Checks the field list, not the parsed one, so the empty view is attached only when
			// nothing has been bound.
			if(addressList.isEmpty())listView.setEmptyView(emptyView);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful return reloads; page is unchanged, so the first page is fetched again.
		if (resultCode == Activity.RESULT_OK) {
			loadAddresses();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering before stopping keeps later fixes from reaching this listener after the
		// screen is gone.
		locationClient.unRegisterLocationListener(locationListener);
		locationClient.stop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back finishes without setResult, so the caller gets RESULT_CANCELED and no address.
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
	public class AddressLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// Builds "longitude,latitude", e.g. 116.4 and 39.9 give "116.4,39.9", and stores it in
			// the field read by loadAddresses and in preferences under "loc"; commit writes
			// synchronously.
			if (location != null) {
				// Receive Location
				StringBuilder sb = new StringBuilder(256);
				sb.append(String.valueOf(location.getLongitude()));
				sb.append(",");
				sb.append(String.valueOf(location.getLatitude()));
				OrderAddressActivity.this.location = sb.toString();
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("loc", OrderAddressActivity.this.location);
				editor.commit();
			}
		}

	}
}
