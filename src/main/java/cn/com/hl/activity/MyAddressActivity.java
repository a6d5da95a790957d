/*
 * Shows the signed-in user's saved addresses in a swipeable list fetched from the server. onCreate
 * starts the location client, reads the site id and login flag from preferences, wires the title
 * buttons, then calls loadAddresses. loadAddresses sends a signed POST. AddressListCallback turns
 * the reply into AddressBean objects via toAddressBeans and rebuilds the adapter. LocationReceiver
 * keeps the shared location field current for later requests, and any RESULT_OK from the add or
 * detail screens triggers a reload.
 */
package cn.com.hl.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.com.hl.MyApplication;
import cn.com.hl.R;
import cn.com.hl.adapter.AddressAdapter;
import cn.com.hl.model.AddressBean;
import cn.com.hl.model.BasicBean;
import cn.com.hl.model.PagerBean;
import cn.com.hl.service.Callback;
import cn.com.hl.swipelistview.BaseSwipeListener;
import cn.com.hl.swipelistview.SwipeListView;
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
 * Holds the address list, its adapter and the last known position, all shared by the inner
 * listener and callback classes.
 */
public class MyAddressActivity extends Activity {
	// 标题栏对象
	TitleView titleView;
	// 地址列表
	SwipeListView listView;
	/**
	 * Replaced with a new instance over the current addresses list on each successful load, so it
	 * and addresses always refer to the same list.
	 */
	AddressAdapter adapter;
	// 配置文件对象
	public SharedPreferences preferences;
	// 空列表视图
	LinearLayout emptyView;
	// 数据类
	List<AddressBean> addresses = new ArrayList<AddressBean>();
	// 获取数据数量
	int page = 1;
	/**
	 * Only read in this class, so every request asks for page 1 with 10 entries.
	 */
	int pageSize = 10;
	// 地图SDK相关
	public LocationClient locationClient = null;
	/**
	 * Created at field initialisation so onCreate registers, and onDestroy unregisters, the same
	 * instance.
	 */
	public BDLocationListener locationListener = new LocationReceiver();
	// 坐标
	String location = "0,0";
	/**
	 * Holds "longitude,latitude", and stays "0,0" until the first fix. siteId's default of 1 is
	 * overwritten in onCreate from preferences.
	 */
	int siteId = 1;
	// 屏幕宽度
	public static int screenWidth;
	// 加载条
	private Dialog loadingDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must come before setContentView, or Android rejects the window
		// feature.
		super.onCreate(savedInstanceState);
		// 去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置
		setContentView(R.layout.my_address);
		// 获取屏幕宽度
		screenWidth = getScreenWidth();
		// 获取位置
		locationClient = new LocationClient(getApplicationContext());
		// The listener is registered before start so the first fix reaches LocationReceiver. Fixes
		// arrive asynchronously, so the loadAddresses call below may still sign and send "0,0".
		locationClient.registerLocationListener(locationListener);
		locationClient.start();
		locationClient.requestLocation();
		// 获得配置文件
		preferences = getSharedPreferences(getResources().getString(R.string.preference_person), MODE_PRIVATE);
		// The same default of 1 is used when the key is absent, and the value feeds both the
		// signature and the site_id parameter.
		siteId = preferences.getInt("site_id", 1);
		// 判断用户是否已经登录
		Boolean login_state = preferences.getBoolean("login_state", false);
		// The login screen is opened on top, but this activity keeps going and still requests its
		// list. A rejected reply sends the user to login again.
		if (!login_state) {
			Toast.makeText(MyAddressActivity.this, "", Toast.LENGTH_SHORT).show();
			Intent intent = new Intent();
			intent.setClass(MyAddressActivity.this, LoginActivity.class);
			startActivity(intent);
		}
		// 获取标题栏
		titleView = (TitleView) findViewById(R.id.my_address_title);
		// 获取地址列表
		listView = (SwipeListView) findViewById(R.id.my_address_list);
		// 获取空列表视图
		emptyView = (LinearLayout) findViewById(R.id.empty_list);
		// 设置空列表视图
		listView.setEmptyView(emptyView);
		// 设置标题栏
		titleView.setTitle("");
		// 设置回退按钮和事件
		titleView.setLeftButton(R.drawable.btn_style_title_back, new TitleView.ClickListener() {
			@Override
			public void onClick(View v) {
				// 关闭页面
				MyAddressActivity.this.finish();
			}
		});
		// 设置添加地址按钮事件
		titleView.setRightButton("", 0, new TitleView.ActionListener() {
			@Override
			public void onAction(View v) {
				// 创建意图，执行添加地址页面
				Intent intent = new Intent(MyAddressActivity.this, MyAddressAddActivity.class);
				// Request code 1. onActivityResult ignores request codes, so any RESULT_OK from
				// this screen reloads the list.
				MyAddressActivity.this.startActivityForResult(intent, 1);
			}
		});
		// 加载列表数据
		loadAddresses();
		// 设置Item
		setupListView();
	}

	// 加载地址数据
	void loadAddresses() {
		// Without a network, no dialog is created and only a toast is shown.
		if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
			// 创建加载条
			loadingDialog = ApiUtils.createLoadingDialog(this, "");
			// 显示
			loadingDialog.show();
			// 获取请求地址
			String url = ApiUtils.addressListsUrl;
			// 请求参数
			Map<String, Object> data = new HashMap<String, Object>();
			// 添加公共参数
			ApiUtils.putCommonParams(this, data);
			// 当前时间
			String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
			// 签名
			String sign = SignUtil.digest(
					SignUtil.digest("" + ApiUtils.getIpAddress(this) + "" + location + preferences.getString("sessionid", "null") + siteId
							+ MyApplication.appVersion + ApiUtils.getAndroidVersion() + timestamp)
							+ "");
			// 填充数据
			data.put("loc", location);
			// timestamp is seconds, e.g. 1700000000123 ms becomes "1700000000", and must equal the
			// value that was signed.
			data.put("sign", sign);
			data.put("timestamp", timestamp);
			data.put("page", page);
			data.put("size", pageSize);
			data.put("site_id", siteId);
			// 发起请求
			HttpClient.getInstance().request(url, data, "POST", BasicBean.class, new AddressListCallback());
		} else {
			// 没有网络
			Toast.makeText(MyAddressActivity.this, "网络不可用,请检查网络设置！", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 获取屏幕宽度
	 */
	private int getScreenWidth() {
		return getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * 设置列表功能
	 */
	private void setupListView() {
		// 设置滑动模式
		listView.setSwipeMode(3);
		// 设置左侧滑动动作
		listView.setSwipeActionLeft(0);
		// 设置有效位置
		listView.setOffsetLeft(screenWidth * 2 / 3);
		// 设置划出时间，0默认为快
		listView.setAnimationTime(0L);
		// 不允许long click
		listView.setSwipeOpenOnLongPress(false);
	}

	/**
	 * 地址和item触屏事件
	 */
	class AddressSwipeListener extends BaseSwipeListener {
		// 点击事件
		@Override
		public void onItemClick(int position) {
			// position indexes addresses, the list the current adapter displays. putExtra with an
			// object compiles only if AddressBean is Serializable or Parcelable. Request code 2
			// reloads on RESULT_OK.
			super.onItemClick(position);
			// 创建意图，执行地址详情页面
			Intent intent = new Intent(MyAddressActivity.this, MyAddressDetailActivity.class);
			// 设置地址数据
			intent.putExtra("addressBean", addresses.get(position));
			startActivityForResult(intent, 2);
		}

		/**
		 * 选择状态改变事件
		 */
		@Override
		public void onChoiceChanged(int position, int choiceCount, boolean checked) {
			// 关闭已打开的项并清除选择状态
			listView.closeOpenedItems();
			// Any choice change closes open rows and resets selection, so the list never stays in
			// a multi-select state.
			listView.clearChoices();
			listView.clearFocus();
			listView.clearAnimation();
		}

		/**
		 * items移除事件
		 */
		@Override
		public void onItemsDeleted(int[] positions) {
			// Removes from addresses, the list the adapter was built over, so notifyDataSetChanged
			// redraws without the deleted rows.
			for (int position : positions) {
				addresses.remove(position);
			}
			listView.clearChoices();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Any result other than RESULT_OK is left to the default handling.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 判断是不是其他页面返回的结果
		if (resultCode == Activity.RESULT_OK) {
			// 重新加载数据
			loadAddresses();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * 返回数据结果
	 */
	class AddressListCallback implements Callback<BasicBean> {
		/**
		 * A null result closes this screen. err_no 0 means success. Any other code shows the
		 * server message and goes to login.
		 */
		@Override
		public void onResult(BasicBean result) {
			// 关闭加载条
			if (loadingDialog.isShowing())
				loadingDialog.dismiss();

			// 信息加载失败
			if (result == null) {
				Toast.makeText(MyAddressActivity.this, "", Toast.LENGTH_SHORT).show();
				finish();
			} else if (result.getErr_no() == 0) {
				// 解析json数据使用类
				ObjectMapper objectMapper = new ObjectMapper();
				// 结果数据
				Map<String, Object> results = (Map<String, Object>) result.getResults();
				// An empty list is detected by its string form "[]". The old entries are cleared
				// and a fresh adapter is set.
				if (results.get("list").toString().equals("[]")) {
					// 数据为空，清空旧的地址
					addresses.clear();
					adapter = new AddressAdapter(MyAddressActivity.this, addresses, listView);
					listView.setAdapter(adapter);
				} else {
					try {
						// 构造数据结构
						List<HashMap<String, Object>> addressMaps = new ArrayList<HashMap<String, Object>>();
						List<AddressBean> addressBeans = new ArrayList<AddressBean>();
						// 翻页参数类
						PagerBean pager = new PagerBean();
						// 判断地址是否为空
						if (!results.isEmpty()) {
							// Writes the untyped "list" value back to JSON and reads it again as a
							// list of maps, so toAddressBeans gets typed entries.
							addressMaps = objectMapper.readValue(objectMapper.writeValueAsString(results.get("list")),
									new TypeReference<List<HashMap<String, Object>>>() {
									});
							// 转换数据
							addressBeans = toAddressBeans(addressMaps);
						}
						// If conversion yields no beans, the previous addresses and adapter are
						// kept.
						if (addressBeans.size() > 0 && pager != null) {
							// 缓存地址数据
							addresses = addressBeans;
							adapter = new AddressAdapter(MyAddressActivity.this, addresses, listView);
							listView.setAdapter(adapter);
						}
					} catch (JsonParseException e) {
						Toast.makeText(MyAddressActivity.this, "解析对象失败！", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					} catch (JsonMappingException e) {
						Toast.makeText(MyAddressActivity.this, "解析对象失败！", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					} catch (IOException e) {
						Toast.makeText(MyAddressActivity.this, "解析对象失败！", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
				// 列表触屏事件
				listView.setSwipeListViewListener(new AddressSwipeListener());
			} else {
				// 验证失败
				Toast.makeText(MyAddressActivity.this, result.getErr_msg(), Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(MyAddressActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();
			}
		}
	}

	/**
	 * 将Map列表转换为地址对象列表
	 */
	private List<AddressBean> toAddressBeans(List<HashMap<String, Object>> addressMaps) {
		// Each map becomes one bean in the same order. Most fields are cast to String, while
		// is_default goes through String.valueOf, so 1 becomes "1" and a missing key becomes
		// "null".
		List<AddressBean> addressBeans = new ArrayList<AddressBean>();
		for (Map<String, Object> addressMap : addressMaps) {
			// 临时地址对象
			AddressBean bean = new AddressBean();
			// 设置地址参数
			bean.setId((String) addressMap.get("id"));
			bean.setProv((String) addressMap.get("prov"));
			bean.setProv_name((String) addressMap.get("prov_name"));
			bean.setCity((String) addressMap.get("city"));
			bean.setCity_name((String) addressMap.get("city_name"));
			bean.setDistrict_name((String) addressMap.get("district_name"));
			bean.setDistrict((String) addressMap.get("district"));
			bean.setStreet_name((String) addressMap.get("street_name"));
			bean.setStreet((String) addressMap.get("street"));
			bean.setAddress((String) addressMap.get("address"));
			bean.setZip((String) addressMap.get("zip"));
			bean.setReceiver((String) addressMap.get("receiver"));
			bean.setMobile((String) addressMap.get("mobile"));
			bean.setTel((String) addressMap.get("tel"));
			bean.setStore((String) addressMap.get("store"));
			bean.setIs_default(String.valueOf(addressMap.get("is_default")));
			// 添加数据
			addressBeans.add(bean);
		}
		return addressBeans;
	}

	// 页面销毁
	@Override
	protected void onDestroy() {
		// Unregisters and stops the location client so no fix arrives after the screen is gone.
		super.onDestroy();
		locationClient.unRegisterLocationListener(locationListener);
		locationClient.stop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity and then still passes the key to the default handling. Other
		// keys go straight there.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			MyAddressActivity.this.finish();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 地图位置信息接收类
	 */
	public class LocationReceiver implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				// Longitude comes first, e.g. 116.4 and 39.9 give "116.4,39.9". It is also stored
				// under "loc" with commit, which writes synchronously.
				MyAddressActivity.this.location = String.valueOf(location.getLongitude()) + "," + String.valueOf(location.getLatitude());
				// 获取编辑器
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("loc", MyAddressActivity.this.location);
				editor.commit();
			}
		}
	}

}
