/*
 * Shows the user's order list with pull-up paging. onCreate starts the location client, reads the
 * site and login state from preferences, sets up the pull-to-refresh list and requests page 1.
 * loadOrders and loadMore build the same signed POST and pass the reply to FirstPageCallback,
 * which replaces the list, or to NextPageCallback, which appends to it. Both callbacks turn the
 * reply's list into beans through toOrderBeans and move page forward from the reply's pager. So
 * page, pageSize and orders are shared state: each request reads them and each reply rewrites
 * them. Location fixes update the loc value sent with later requests.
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
import cn.com.hl.adapter.OrderListAdapter;
import cn.com.hl.model.BasicBean;
import cn.com.hl.model.OrderListBean;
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
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyOrderActivity extends Activity {

	/**
	 * Assigned in onCreate; the location receiver and both request builders read it, and the
	 * receiver also writes to it.
	 */
	public SharedPreferences prefs;
	LinearLayout emptyView; // 空数据的显示

	TitleView titleView; // 标题
	PullToRefreshListView listView;// 订单列表
	OrderListAdapter adapter; // 订单列表数据
	/**
	 * Backing list handed to the adapter; FirstPageCallback replaces the reference, while
	 * NextPageCallback and the handler keep using whichever list is current.
	 */
	List<OrderListBean> orders = new ArrayList<OrderListBean>();
	/**
	 * Next page number to request; replies set it from the pager's next value, and loadMore treats
	 * 0 as no further page.
	 */
	int page = 1; // 要加载页面
	int pageSize = 10; // 页面大小

	// 定位的参数
	public LocationClient locationClient = null;
	public BDLocationListener locationListener = new LocationReceiver();
	/**
	 * Sent as the loc parameter and folded into the signature; stays "0,0" until the first
	 * non-null fix arrives, then holds "longitude,latitude".
	 */
	String location = "0,0"; // 定位参数
	/**
	 * Default used only if preferences have no site_id; onCreate overwrites it before the first
	 * request.
	 */
	int siteId = 1; // 站点ID

	// 对话框
	private Dialog loadingDialog = null;

	/**
	 * Created along with the activity, so handleMessage runs on the activity's thread even when
	 * the message is sent from another thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// Any message triggers the same work: rebind the current orders to the adapter and close
		// the pull-up spinner; the message's content is not read.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			adapter.setOrders(orders);
			listView.onRefreshComplete();
		}
	};

	/**
	 * 定位类
	 * 
	 */
	public class LocationReceiver implements BDLocationListener {

		/**
		 * Called by the location client for each fix; a null fix leaves both the field and the
		 * stored "loc" preference unchanged.
		 */
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				// Longitude comes first, for example 116.3 and 39.9 give "116.3,39.9".
				MyOrderActivity.this.location = location.getLongitude() + ","
						+ location.getLatitude();
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("loc", MyOrderActivity.this.location);
				editor.commit();
			}
		}
	}

	/**
	 * Copies each map into a bean key by key, so a missing key yields a null field and every value
	 * except details and actions must be a String or the cast throws ClassCastException; output
	 * order matches input order.
	 */
	static List<OrderListBean> toOrderBeans(List<HashMap<String, Object>> maps) {
		List<OrderListBean> orders = new ArrayList<OrderListBean>();
		for (Map<String, Object> item : maps) {
			OrderListBean orderBean = new OrderListBean();
			orderBean.setId((String) item.get("id"));
			orderBean.setSite_id((String) item.get("site_id"));
			orderBean.setPay_type((String) item.get("pay_type"));
			orderBean.setPay_status((String) item.get("pay_status"));
			orderBean.setOrder_status((String) item.get("order_status"));
			orderBean.setDelivery_type((String) item.get("delivery_type"));
			orderBean.setStore_id((String) item.get("store_id"));
			orderBean.setStore_name((String) item.get("store_name"));
			orderBean.setProv((String) item.get("prov"));
			orderBean.setCity((String) item.get("city"));
			orderBean.setDistrict((String) item.get("district"));
			orderBean.setAddress((String) item.get("address"));
			orderBean.setZip((String) item.get("zip"));
			orderBean.setReceiver((String) item.get("receiver"));
			orderBean.setMobile((String) item.get("mobile"));
			orderBean.setTel((String) item.get("tel"));
			orderBean.setNote((String) item.get("note"));
			orderBean.setPrice((String) item.get("price"));
			orderBean.setPrice_total((String) item.get("price_total"));
			orderBean.setPrice_cash((String) item.get("price_cash"));
			orderBean.setPrice_discount((String) item.get("price_discount"));
			orderBean.setPrice_shipping((String) item.get("price_shipping"));
			orderBean.setPrice_minus((String) item.get("price_minus"));
			orderBean.setPrice_pay((String) item.get("price_pay"));
			orderBean.setScore((String) item.get("score"));
			orderBean.setIs_receipt((String) item.get("is_receipt"));
			orderBean.setReceipt_title((String) item.get("receipt_title"));
			orderBean.setReceipt_des((String) item.get("receipt_des"));
			orderBean.setQrcode((String) item.get("qrcode"));
			orderBean.setBarcode((String) item.get("barcode"));
			orderBean.setCreate_time((String) item.get("create_time"));
			orderBean.setOrder_status_des((String) item.get("order_status_des"));
			// details and actions are passed through as raw parsed objects, without a String cast.
			orderBean.setDetails(item.get("details"));
			orderBean.setActions(item.get("actions"));
			orderBean.setDate_type((String) item.get("date_type"));
			orders.add(orderBean);
		}
		return orders;
	}

	/**
	 * 加载第一页数据
	 */
	void loadOrders() {
		// Checks connectivity before the loading dialog is shown, so the offline path only shows a
		// toast and no dialog.
		if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
			// Kept in a field because FirstPageCallback dismisses it; loadMore never creates one.
			loadingDialog = ApiUtils.createLoadingDialog(MyOrderActivity.this, "");
			loadingDialog.show();
			String url = ApiUtils.orderListsUrl;
			Map<String, Object> params = new HashMap<String, Object>();
			ApiUtils.putCommonParams(MyOrderActivity.this, params);
			// Seconds, not milliseconds: 12345678 ms becomes "12345".
			String timestamp = String.valueOf(System
					.currentTimeMillis() / 1000);
			// 签名：对参数串做两次摘要
			String params_src = ApiUtils.getIpAddress(this) + "" + location
					+ prefs.getString("sessionid", "null") + siteId
					+ MyApplication.appVersion + ApiUtils.getAndroidVersion() + timestamp;
			// The first digest result is turned into a string and digested again; the server has
			// to repeat the same concatenation order and both steps to match sign.
			String params_des = SignUtil.digest(params_src) + "";
			String sign = SignUtil.digest(params_des);

			params.put("loc", location);
			params.put("sign", sign);
			params.put("timestamp", timestamp);
			// 请求参数设置
			params.put("page", page);
			params.put("size", pageSize);
			// 请求站点编号
			params.put("site_id", siteId);

			// The reply goes to FirstPageCallback, which replaces the list instead of appending to
			// it.
			HttpClient.getInstance().request(url, params, "POST", BasicBean.class,
					new FirstPageCallback());
		} else {
			Toast.makeText(this, "网络不可用,请检查网络设置！",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 上拉加载更多数据
	 * 
	 * @param refreshView
	 */
	void loadMore(PullToRefreshBase<ListView> refreshView) {
		// 结束加载
		if (page == 0) {
			// With no further page, the list still has to leave its refreshing state; this path
			// sends no request and only posts to the handler, which rebinds orders and completes
			// the refresh.
			new Thread(new HandlerNotifier()).start();
		} else if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
			// 数据加载逻辑

			String url = ApiUtils.orderListsUrl;
			// Same parameters and signature as loadOrders, except that page now holds the value
			// taken from the last pager.
			Map<String, Object> params = new HashMap<String, Object>();
			ApiUtils.putCommonParams(MyOrderActivity.this, params);
			String timestamp = String.valueOf(System
					.currentTimeMillis() / 1000);
			// 签名：对参数串做两次摘要
			String params_src = ApiUtils.getIpAddress(this) + "" + location
					+ prefs.getString("sessionid", "null") + siteId
					+ MyApplication.appVersion + ApiUtils.getAndroidVersion() + timestamp;
			String params_des = SignUtil.digest(params_src) + "";
			String sign = SignUtil.digest(params_des);

			params.put("loc", location);
			params.put("sign", sign);
			params.put("timestamp", timestamp);
			// 请求参数设置
			params.put("page", page);
			params.put("size", pageSize);
			// 请求站点编号
			params.put("site_id", siteId);

			// The reply goes to NextPageCallback, which appends and always completes the refresh.
			HttpClient.getInstance().request(url, params, "POST", BasicBean.class,
					new NextPageCallback());

		} else {
			Toast.makeText(this, "网络不可用,加载失败！",
					Toast.LENGTH_SHORT).show();
			// Without this call the offline pull-up would keep showing its spinner, because no
			// callback runs.
			refreshView.onRefreshComplete();
		}
	}

	/**
	 * Only sends a message from a new thread; the UI work itself happens in the handler.
	 */
	class HandlerNotifier implements Runnable {
		public void run() {
			Message message = Message.obtain();
			message.obj = 1;
			handler.sendMessage(message);
		}
	}

	/**
	 * 返回成功时重新加载第一页
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any OK result, whatever the request code, restarts paging from page 1 and refetches it.
		if (resultCode == RESULT_OK) {
			page = 1;
			loadOrders();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_coupon);

		// 定位初始化
		locationClient = new LocationClient(getApplicationContext());
		locationClient.registerLocationListener(locationListener);
		locationClient.start();
		locationClient.requestLocation();

		prefs = getSharedPreferences(getResources().getString(
				R.string.preference_person), MODE_PRIVATE);
		siteId = prefs.getInt("site_id", 1);

		Boolean isLogin = prefs.getBoolean("login_state", false);
		// A logged-out user is sent to the login screen, but this activity is not finished, so it
		// still builds the list and requests orders.
		if (!isLogin) {
			Toast.makeText(MyOrderActivity.this, "", Toast.LENGTH_SHORT).show();
			Intent intent = new Intent();
			intent.setClass(MyOrderActivity.this, LoginActivity.class);
			startActivity(intent);
		}

		titleView = (TitleView) findViewById(R.id.my_coupon_title);
		listView = (PullToRefreshListView) findViewById(R.id.my_coupon_listview);
		emptyView = (LinearLayout) findViewById(R.id.empty_list);
		listView.setEmptyView(emptyView);

		titleView.setTitle("");
		titleView.setLeftButton(R.drawable.btn_style_title_back,
				new TitleView.ClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		// Only pull-up gestures fire here, so onPullDownToRefresh never runs and paging goes only
		// forward.
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Shows the current time as the last-updated text before the next page is fetched.
				String label = DateUtils.formatDateTime(
						MyOrderActivity.this,
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				refreshView.getLoadingLayoutProxy().setPullLabel("");
				refreshView.getLoadingLayoutProxy().setRefreshingLabel("");
				refreshView.getLoadingLayoutProxy().setReleaseLabel("");

				loadMore(refreshView);
			}
		});
		loadOrders();
	}

	/**
	 * 第一页数据
	 * 
	 */
	class FirstPageCallback implements Callback<BasicBean> {

		/**
		 * May run after the activity has been left, because the request is not cancelled.
		 */
		@Override
		public void onResult(BasicBean basicBean) {
			if (null == basicBean) {
				// The dialog is dismissed before the null-reply message or any further result
				// handling.
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				new MessageDialog(MyOrderActivity.this, "", "",
						new MessageDialog.ConfirmListener() {

							@Override
							public void onConfirm(String text) {

							}

						}).show();
			} else {
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				if (basicBean.getErr_no() == 0) {
					ObjectMapper objectMapper = new ObjectMapper();
					Map<String, Object> results = (Map<String, Object>) basicBean.getResults();
					// An empty page is recognised by its string form "[]"; the adapter is still
					// bound so that the list and its empty view show up.
					if (results.get("list").toString().equals("[]")) {
						adapter = new OrderListAdapter(MyOrderActivity.this,
								orders);
						listView.getRefreshableView().setAdapter(adapter);
					} else {
						try {
							// Round-trips the loosely typed "list" value through JSON text so
							// Jackson can rebuild it as a list of maps.
							List<HashMap<String, Object>> list = objectMapper.readValue(
									objectMapper.writeValueAsString(results
											.get("list")),
									(new TypeReference<List<HashMap<String, Object>>>() {
									}));
							List<OrderListBean> beans = toOrderBeans(list);
							PagerBean pager = new PagerBean();
							// results always holds "list" at this point, so the pager is always
							// parsed from "pager" too.
							if (!results.isEmpty()) {
								pager = objectMapper
										.readValue(
												objectMapper
														.writeValueAsString(results
																.get("pager")),
												PagerBean.class);
							}
							if (beans.size() > 0 && pager != null) {
								// Clearing empties the old list object before the reference
								// switches to the new beans, so an adapter still holding the old
								// list would see it empty.
								orders.clear();
								orders = beans;
								// For example, a pager whose next is 2 makes the next pull-up
								// request page 2; a next of 0 ends paging in loadMore.
								page = pager.getNext();
								pageSize = pager.getSize();
								adapter = new OrderListAdapter(
										MyOrderActivity.this, orders);
								listView.getRefreshableView().setAdapter(adapter);
							}
						} catch (JsonParseException e) {
							Toast.makeText(MyOrderActivity.this, "解析用户对象失败！",
									Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						} catch (JsonMappingException e) {
							Toast.makeText(MyOrderActivity.this, "解析用户对象失败！",
									Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						} catch (IOException e) {
							Toast.makeText(MyOrderActivity.this, "解析用户对象失败！",
									Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					}
				} else {
					Toast.makeText(MyOrderActivity.this,
							basicBean.getErr_msg(), Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(MyOrderActivity.this,
							LoginActivity.class);
					startActivity(intent);
					finish();
				}
			}
		}
	}

	/**
	 * 下一页数据
	 * 
	 */
	class NextPageCallback implements Callback<BasicBean> {

		@Override
		public void onResult(BasicBean basicBean) {

			if (null == basicBean) {
				new MessageDialog(MyOrderActivity.this, "", "",
						new MessageDialog.ConfirmListener() {

							@Override
							public void onConfirm(String text) {

							}

						}).show();
			} else {
				if (basicBean.getErr_no() == 0) {
					ObjectMapper objectMapper = new ObjectMapper();

					Map<String, Object> results = (Map<String, Object>) basicBean.getResults();
					// 第一页未加载成功时还没有适配器
					if (adapter == null) {
						adapter = new OrderListAdapter(MyOrderActivity.this, orders);
						listView.getRefreshableView().setAdapter(adapter);
					}
					// An empty page leaves page unchanged, so the next pull-up asks for the same
					// page again.
					if (results.get("list").toString().equals("[]")) {
						adapter.setOrders(orders);
					} else {
						try {
							List<HashMap<String, Object>> list = objectMapper.readValue(
									objectMapper.writeValueAsString(results
											.get("list")),
									(new TypeReference<List<HashMap<String, Object>>>() {
									}));
							List<OrderListBean> beans = toOrderBeans(list);
							PagerBean pager = new PagerBean();
							if (!results.isEmpty()) {
								pager = objectMapper
										.readValue(
												objectMapper
														.writeValueAsString(results
																.get("pager")),
												PagerBean.class);
							}
							if (beans.size() > 0 && pager != null) {
								// Appends to the list the adapter already holds, then rebinds it
								// so the new rows appear.
								orders.addAll(beans);
								page = pager.getNext();
								pageSize = pager.getSize();
								adapter.setOrders(orders);
							}
						} catch (JsonParseException e) {
							Toast.makeText(MyOrderActivity.this, "解析对象失败！",
									Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						} catch (JsonMappingException e) {
							Toast.makeText(MyOrderActivity.this, "解析对象失败！",
									Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						} catch (IOException e) {
							Toast.makeText(MyOrderActivity.this, "解析对象失败！",
									Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					}
				} else {
					Toast.makeText(MyOrderActivity.this,
							basicBean.getErr_msg(), Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(MyOrderActivity.this,
							LoginActivity.class);
					startActivity(intent);
					finish();
				}
			}
			// Runs after every branch, including the null and error ones, so the spinner never
			// stays open after a reply.
			listView.onRefreshComplete();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters before stopping, so no fix is delivered to the receiver after the activity
		// is gone.
		locationClient.unRegisterLocationListener(locationListener);
		locationClient.stop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back finishes the activity first and then still passes the key to the default handling.
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

}
