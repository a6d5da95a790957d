/*
 * Shows a product's price history in a list that loads more rows when pulled up, fetching one page
 * at a time through a signed POST request. onCreate starts location updates, reads the site id and
 * login state from preferences, wires the pull-up listener and calls loadData for the first page.
 * Every later pull-up goes through loadMore. FirstPageCallback replaces dataList and builds the
 * adapter, while NextPageCallback appends to it; both copy the server's next page and page size
 * into pageIndex and pageSize for the next request. The location string kept by LocationReceiver
 * is sent with every request and folded into its signature.
 */
package cn.com.hl.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import cn.com.hl.MyApplication;
import cn.com.hl.R;
import cn.com.hl.adapter.VipHistoryPriceAdapter;
import cn.com.hl.model.BasicBean;
import cn.com.hl.model.PagerBean;
import cn.com.hl.service.Callback;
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
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 商品历史价格记录
 */
public class VipHistoryPriceActivity extends Activity {
	TitleView titleView;
	PullToRefreshListView listView;// 下拉刷新控件
	VipHistoryPriceAdapter adapter;// Adapter
	public SharedPreferences preferences;
	LinearLayout emptyView;// 空记录时的空白页
	String productId;// 产品ID
	/**
	 * FirstPageCallback replaces this list and NextPageCallback appends to it; the adapter is
	 * given this same list.
	 */
	List<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();// 下拉加载的数据
	/**
	 * After each page this holds the pager's next value, and loadMore reads 0 as "no further
	 * page".
	 */
	int pageIndex = 1;// 页码
	int pageSize = 10;// 每页的记录数
	// 百度定位
	public LocationClient locationClient = null;
	public BDLocationListener locationListener = new LocationReceiver();
	/**
	 * Stays "0,0" until the first fix arrives, then holds "longitude,latitude".
	 */
	String location = "0,0";
	private Dialog loadingDialog = null;// 加载中的loading
	/**
	 * The default of 1 is replaced in onCreate by the stored "site_id".
	 */
	int siteId = 1;

	// Handler
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Runs on the main thread for EmptyMessageTask, re-sending the current dataList and
			// ending the pull-up animation.
			adapter.setHistoryItems(dataList);
			listView.onRefreshComplete(); // 加载完后调用这个方法
		}
	};

	// 首次加载数据
	void loadData() {
		// When offline only a toast is shown; no dialog is created and FirstPageCallback never
		// runs.
		if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
			this.loadingDialog = ApiUtils.createLoadingDialog(this, "加载中，请稍候...");
			this.loadingDialog.show();// 加载中
			String vipPriceUrl = ApiUtils.vipPriceUrl;
			Map<String, Object> param = new HashMap<>();
			ApiUtils.putCommonParams(this, param);// 公共参数
			// Whole seconds since the epoch; the same string goes into both the signature and the
			// "timestamp" parameter.
			String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
			// The fields are joined in this fixed order with no separators, digested, suffixed and
			// digested again. A missing session id is joined as the literal "null". Changing the
			// order or any joined value changes the resulting sign.
			String sign = SignUtil.digest(SignUtil.digest(ApiUtils.getIpAddress(this) + "SIGN_SALT_PLACEHOLDER_1" + location
					+ productId + preferences.getString("sessionid", "null") + siteId
					+ MyApplication.appVersion + ApiUtils.getAndroidVersion() + timestamp)
					+ "SIGN_SALT_PLACEHOLDER_2");

			param.put("loc", location);
			param.put("sign", sign);
			param.put("timestamp", timestamp);
			param.put("product_id", productId);
			// The first request sends the initial pageIndex of 1.
			param.put("page", pageIndex);
			param.put("size", pageSize);
			param.put("site_id", siteId);
			HttpClient.getInstance().request(vipPriceUrl, param, "POST", BasicBean.class,
					new FirstPageCallback());
		} else {
			Toast.makeText(VipHistoryPriceActivity.this, "网络不可用,请检查网络设置！",
					Toast.LENGTH_SHORT).show();
		}

	}

	// 加载更多
	void loadMore(final PullToRefreshBase<ListView> refreshView) {
		// With no next page the request is skipped, but the refresh still has to end. Going
		// through the Handler makes onRefreshComplete run on the main thread in a later message,
		// not inside this listener call.
		if (pageIndex == 0) {
			// 没有下一页，直接结束刷新状态
			new Thread(new EmptyMessageTask()).start();
		} else {
			// 还有下一页
			if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
				String vipPriceUrl = ApiUtils.vipPriceUrl;
				Map<String, Object> param = new HashMap<>();
				ApiUtils.putCommonParams(this, param);// 公共参数
				String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
				String sign = SignUtil
						.digest(SignUtil.digest(ApiUtils.getIpAddress(this) + "SIGN_SALT_PLACEHOLDER_1"
								+ location + productId
								+ preferences.getString("sessionid", "null")
								+ siteId + MyApplication.appVersion
								+ ApiUtils.getAndroidVersion() + timestamp)
								+ "SIGN_SALT_PLACEHOLDER_2");

				param.put("loc", location);
				param.put("sign", sign);
				param.put("timestamp", timestamp);
				param.put("product_id", productId);
				param.put("page", pageIndex);
				param.put("size", pageSize);
				param.put("site_id", siteId);
				// NextPageCallback ends the refresh state itself, on every outcome.
				HttpClient.getInstance().request(vipPriceUrl, param, "POST",
						BasicBean.class, new NextPageCallback());
			} else {
				Toast.makeText(VipHistoryPriceActivity.this, "网络不可用,加载失败！",
						Toast.LENGTH_SHORT).show();
				// No request goes out, so the pull-up state is ended here directly.
				refreshView.onRefreshComplete();// 加载完后调用该方法
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window features requested after
		// content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.vip_history_price);
		//开启百度定位
		locationClient = new LocationClient(getApplicationContext());
		locationClient.registerLocationListener(locationListener);
		locationClient.start();
		locationClient.requestLocation();
		preferences = getSharedPreferences(getResources().getString(R.string.preference_person),
				MODE_PRIVATE);// 获取存储
		siteId = preferences.getInt("site_id", 1);
		Boolean loginState = preferences.getBoolean("login_state", false);
		// A logged-out user gets LoginActivity started, yet this activity keeps setting up and
		// still requests the first page.
		if (!loginState) {// 判断是否登录
			Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
			Intent intent = new Intent();
			intent.setClass(VipHistoryPriceActivity.this, LoginActivity.class);
			startActivity(intent);
		}
		// If the extra is absent this is null, and string concatenation turns it into "null"
		// inside the signature.
		productId = this.getIntent().getStringExtra("product_id");
		titleView = (TitleView) findViewById(R.id.vip_history_price_title);
		listView = (PullToRefreshListView) this.findViewById(R.id.vip_history_price_listview);
		emptyView = (LinearLayout) findViewById(R.id.empty_list);
		titleView.setTitle("历史价格记录");
		titleView.setLeftButton(R.drawable.btn_style_title_back, new TitleView.ClickListener() {
			@Override
			public void onClick(View view) {

				VipHistoryPriceActivity.this.finish();
			}
		});
		// 上拉加载
		// 设置模式
		listView.setMode(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.PULL_FROM_END);
		// 设置刷新监听器
		listView.setOnRefreshListener(new com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// 当有下拉操作时进入方法
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// 当有上拉操作时进入方法
				// 格式化刷新时间
				String label = DateUtils.formatDateTime(VipHistoryPriceActivity.this,
						System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);// 刷新时间
				// 设置上拉提示
				refreshView.getLoadingLayoutProxy().setPullLabel("上拉加载");
				// 正在刷新时的提示
				refreshView.getLoadingLayoutProxy().setRefreshingLabel("加载中..");
				// 松开时的提示
				refreshView.getLoadingLayoutProxy().setReleaseLabel("释放以加载...");
				// The labels are set before loading, so the indicator shows the new text while the
				// request runs.
				loadMore(refreshView);
			}
		});
		loadData();
	}

	class FirstPageCallback implements Callback<BasicBean> {
		@Override
		public void onResult(BasicBean result) {
			// The dialog was created in loadData, which is the only place this callback is issued.
			if (loadingDialog.isShowing()) {
				loadingDialog.dismiss();// 关闭加载
			}
			if (result == null) {
				Toast.makeText(VipHistoryPriceActivity.this, "加载失败，请重试！", Toast.LENGTH_SHORT)
						.show();
			} else if (result.getErr_no() == 0) {
				ObjectMapper mapper = new ObjectMapper();
				Map<String, Object> resultMap = (Map) result.getResults();
				// An empty list still installs an adapter over dataList, so NextPageCallback finds
				// one, and shows the empty view.
				if (resultMap.get("list").toString().equals("[]")) {
					adapter = new VipHistoryPriceAdapter(VipHistoryPriceActivity.this, dataList);
					ListView htList = listView.getRefreshableView();
					htList.setAdapter(adapter);
					htList.setEmptyView(emptyView);
				} else {
					try {
						List<HashMap<String, Object>> listMap = new ArrayList<HashMap<String, Object>>();
						PagerBean pager = new PagerBean();
						// If resultMap is empty, listMap stays empty and the empty view is shown.
						if (!resultMap.isEmpty()) {
							listMap = mapper.readValue(
									mapper.writeValueAsString(resultMap.get("list")),
									new TypeReference<List<HashMap<String, Object>>>() {
									});
							// If "pager" is absent it serialises as null, which Jackson reads back
							// as a null PagerBean and the else branch is taken.
							pager = mapper.readValue(
									mapper.writeValueAsString(resultMap.get("pager")),
									PagerBean.class);
						}
						if (listMap.size() > 0 && pager != null) {
							// This replaces the list rather than appending to it, so a first page
							// always starts fresh.
							dataList = listMap;
							// For example, a pager with next 2 and size 10 makes the next pull-up
							// request page 2 with size 10.
							pageIndex = pager.getNext();
							pageSize = pager.getSize();
							adapter = new VipHistoryPriceAdapter(VipHistoryPriceActivity.this,
									dataList);
							ListView htList = listView.getRefreshableView();
							htList.setAdapter(adapter);
						} else {
							ListView htList = listView.getRefreshableView();
							htList.setEmptyView(emptyView);
						}
					} catch (JsonParseException e) {
						Toast.makeText(VipHistoryPriceActivity.this, "解析对象失败！",
								Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					} catch (JsonMappingException e) {
						Toast.makeText(VipHistoryPriceActivity.this, "解析对象失败！",
								Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					} catch (IOException e) {
						Toast.makeText(VipHistoryPriceActivity.this, "解析对象失败！",
								Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}

				}
			} else {
				Toast.makeText(VipHistoryPriceActivity.this, result.getErr_msg(), Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	class NextPageCallback implements Callback<BasicBean> {
		@Override
		public void onResult(BasicBean result) {
			if (result == null) {
				Toast.makeText(VipHistoryPriceActivity.this, "加载失败，请重试！", Toast.LENGTH_SHORT)
						.show();
			} else if (result.getErr_no() == 0) {
				ObjectMapper mapper = new ObjectMapper();
				Map<String, Object> resultMap = (Map) result.getResults();
				// The first page may have failed to load, leaving no adapter yet.
				if (adapter == null) {
					adapter = new VipHistoryPriceAdapter(VipHistoryPriceActivity.this, dataList);
					listView.getRefreshableView().setAdapter(adapter);
				}
				// The adapter check above runs first, so a later page can be shown even when the
				// first page failed.
				if (resultMap.get("list").toString().equals("[]")) {
					listView.setEmptyView(emptyView);// 空白页
				} else {
					try {
						List<HashMap<String, Object>> listMap = new ArrayList<HashMap<String, Object>>();
						PagerBean pager = new PagerBean();
						if (!resultMap.isEmpty()) {
							listMap = mapper.readValue(
									mapper.writeValueAsString(resultMap.get("list")),
									new TypeReference<List<HashMap<String, Object>>>() {
									});
							pager = mapper.readValue(
									mapper.writeValueAsString(resultMap.get("pager")),
									PagerBean.class);
						}
						if (listMap.size() > 0 && pager != null) {
							// Appends to the list the adapter already holds; for example, 10 rows
							// plus a page of 10 gives 20, and setHistoryItems refreshes the view.
							dataList.addAll(listMap);
							pageIndex = pager.getNext();
							pageSize = pager.getSize();
							adapter.setHistoryItems(dataList);
						} else {
							listView.setEmptyView(emptyView);
						}
					} catch (JsonParseException e) {
						Toast.makeText(VipHistoryPriceActivity.this, "解析对象失败！",
								Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					} catch (JsonMappingException e) {
						Toast.makeText(VipHistoryPriceActivity.this, "解析对象失败！",
								Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					} catch (IOException e) {
						Toast.makeText(VipHistoryPriceActivity.this, "解析对象失败！",
								Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}

				}
			} else {
				Toast.makeText(VipHistoryPriceActivity.this, result.getErr_msg(), Toast.LENGTH_SHORT)
						.show();
			}
			// Runs after every branch, including null results and parse failures, so the pull-up
			// state is always released.
			listView.onRefreshComplete();
		}
	}

	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Unregisters and stops the client started in onCreate, so no location callback writes
		// preferences after destruction.
		locationClient.unRegisterLocationListener(locationListener);
		locationClient.stop();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back finishes the activity, and the event still goes on to the superclass handler.
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 百度定位回调
	 */
	public class LocationReceiver implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation pos) {
			if (null != pos) {
				// Longitude comes first, matching the default "0,0" form sent as "loc".
				location = pos.getLongitude() + "," + pos.getLatitude();
				// 保存经纬度
				SharedPreferences.Editor editor = preferences.edit();// 获取编辑器
				editor.putString("loc", location);
				// commit writes synchronously, so "loc" is stored before this callback returns.
				editor.commit();
			}
		}
	}

	// 无下一页
	class EmptyMessageTask implements Runnable {

		@Override
		public void run() {
			// 发送消息，通知UI线程更新UI组件
			Message m = Message.obtain();
			// handleMessage does not read obj; any message posted here has the same effect.
			m.obj = 1;
			handler.sendMessage(m);

		}
	}
}
