/*
 * Shows a paged list of coupons for one status and loads pages from the coupon-list API as the
 * user pulls up. onActivityCreated starts location updates, reads the site id from preferences and
 * calls loadCoupons, whose InitialLoadCallback replaces the list and builds the adapter. Each
 * pull-up goes through loadNextPage to LoadMoreCallback, which appends the new page to the same
 * list. Both callbacks keep page and pageSize in step with the server's pager. A page of 0 makes a
 * pull-up only redraw the current list through RefreshRunnable and the handler. LocationReceiver
 * updates the location string that each request signs and sends.
 */
package cn.com.hl.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import cn.com.hl.MyApplication;
import cn.com.hl.R;
import cn.com.hl.adapter.CouponAdapter;
import cn.com.hl.activity.LoginActivity;
import cn.com.hl.util.ApiUtils;
import cn.com.hl.util.HttpClient;
import cn.com.hl.util.NetworkUtil;
import cn.com.hl.util.SignUtil;
import cn.com.hl.model.BasicBean;
import cn.com.hl.model.CouponBean;
import cn.com.hl.model.PagerBean;
import cn.com.hl.service.Callback;
import cn.com.hl.service.MessageDialog;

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

public class CouponFragment extends Fragment {

	PullToRefreshListView listView;
	CouponAdapter adapter;
	/**
	 * Coupon status sent to the server and passed to every adapter built here; set from the
	 * fragment arguments in onCreateView.
	 */
	int status = 1;
	List<CouponBean> coupons = new ArrayList<CouponBean>();
	/**
	 * Replaced by the "site_id" preference, default 1, before the first request.
	 */
	int siteId = 1;
	FragmentActivity activity;
	/**
	 * Page number for the next request; the callbacks copy the pager's next value into it, and 0
	 * stops loadNextPage from calling the server.
	 */
	int page = 1;
	/**
	 * Sent as "size"; starts at 10 and then follows the size the server's pager reports.
	 */
	int pageSize = 10;

	public SharedPreferences preferences;
	public LocationClient locationClient = null;
	public BDLocationListener locationListener = new LocationReceiver();
	/**
	 * Longitude,latitude text that is signed and sent as "loc"; stays "0,0" until LocationReceiver
	 * gets a fix.
	 */
	String location = "0,0";

	/**
	 * Builds one CouponBean per map, in input order; an empty input gives an empty list.
	 */
	private List<CouponBean> convertCoupons(List<HashMap<String, Object>> maps) {
		List<CouponBean> coupons = new ArrayList<CouponBean>();

		for (HashMap<String, Object> map : maps) {
			CouponBean coupon =  new CouponBean();
			// String.valueOf turns a missing key into the text "null" rather than a null field,
			// and a number such as 5 into "5".
			coupon.setCoupon_balance(String.valueOf(map.get("coupon_balance")));
			coupon.setCoupon_code(String.valueOf(map.get("coupon_code")));
			coupon.setCoupon_limit(String.valueOf(map.get("coupon_limit")));
			coupon.setCoupon_total(String.valueOf(map.get("coupon_total")));
			coupon.setCoupon_used(String.valueOf(map.get("coupon_used")));
			coupon.setCreate_time(String.valueOf(map.get("create_time")));
			coupon.setEnd(String.valueOf(map.get("end")));
			coupon.setId(String.valueOf(map.get("id")));
			coupon.setIs_lock(String.valueOf(map.get("is_lock")));
			coupon.setStart(String.valueOf(map.get("start")));
			coupon.setStatus(String.valueOf(map.get("status")));
			coupons.add(coupon);
		}

		return coupons;
	}

	/**
	 * Undoes the listener registration and start done in onActivityCreated.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// 停止定位
		locationClient.unRegisterLocationListener(locationListener);
		locationClient.stop();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.comment_fragment, container,
				false);
		listView = (PullToRefreshListView) root
				.findViewById(R.id.comment_fragment_listview);
		// The argument is shifted by one, so argument 0 gives status 1.
		status = getArguments().getInt("status") + 1;

		return root;
	}

	/**
	 * 加载优惠券列表
	 */
	void loadCoupons() {
		// Without a network only a toast is shown; no dialog is created and no request is made.
		if (NetworkUtil.isNetworkAvailable(activity)) {
			// Kept in the shared field so the callback can cancel it when the response arrives.
			loadingDialog = ApiUtils.createLoadingDialog(activity,  "");
			loadingDialog.show();
		
			String url = ApiUtils.couponListsUrl;
			Map<String, Object> params = new HashMap<String, Object>();
			ApiUtils.putCommonParams(activity, params);

			// Seconds since the epoch; the same value is signed and sent as "timestamp".
			String timestamp = String
					.valueOf(System.currentTimeMillis() / 1000);
			// The signature is a digest of a digest of IP, location, stored session id (the text
			// "null" when none is stored), site id, status, app version, Android version and
			// timestamp joined as text; page and size are sent but are not part of the signed
			// text.
			String sig = SignUtil.digest(SignUtil.digest((ApiUtils
					.getIpAddress(activity)
					+ ""
					+ location
					+ preferences.getString("sessionid", "null")
					+ siteId
					+ status + MyApplication.appVersion + ApiUtils
					.getAndroidVersion() + timestamp)) + "");

			params.put("loc", location);
			params.put("sign", sig);
			params.put("timestamp", timestamp);
			params.put("page", page);
			params.put("size", pageSize);
			params.put("status", status);
			params.put("site_id", siteId);
			// The response goes to InitialLoadCallback, which replaces the list rather than
			// appending to it.
			HttpClient
					.getInstance()
					.request(url, params,
							"POST",
							BasicBean.class, new InitialLoadCallback());
		} else {Toast.makeText(activity, "网络不可用,请检查网络设置！", Toast.LENGTH_SHORT)
			.show();}
	}

	/**
	 * 获取下一页数据
	 */
	void loadNextPage(PullToRefreshBase<ListView> refreshView) {
		// page becomes 0 when a callback copies a next value of 0 from the pager; then no request
		// is made, and a background thread only asks the handler to redraw the current list.
		if (page == 0) {
				new Thread(new RefreshRunnable()).start();
		} else {
			if (NetworkUtil.isNetworkAvailable(activity)) {
				loadingDialog = ApiUtils.createLoadingDialog(activity,  "");
				loadingDialog.show();
				String url = ApiUtils.couponListsUrl;
				Map<String, Object> params = new HashMap<String, Object>();
				ApiUtils.putCommonParams(activity, params);

				String timestamp = String
						.valueOf(System.currentTimeMillis() / 1000);
				// Signed exactly as in loadCoupons; only the page value changes between requests,
				// and it is not signed.
				String sig = SignUtil.digest(SignUtil.digest((ApiUtils
						.getIpAddress(activity)
						+ ""
						+ location
						+ preferences.getString("sessionid", "null")
						+ siteId
						+ status + MyApplication.appVersion + ApiUtils
						.getAndroidVersion() + timestamp)) + "");

				params.put("loc", location);
				params.put("sign", sig);
				params.put("timestamp", timestamp);
				params.put("page", page);
				params.put("size", pageSize);
				params.put("status", status);
				params.put("site_id", siteId);
				// LoadMoreCallback appends the returned page and ends the pull-up refresh.
				HttpClient
						.getInstance()
						.request(url, params,
								"POST",
								BasicBean.class, new LoadMoreCallback());
			} else {
				// The refresh is ended here because no callback will run to end it.
				refreshView.onRefreshComplete();
				new MessageDialog(activity, "网络不可用，请检查网络设置！", "",
                        new MessageDialog.ConfirmListener() {
                            @Override
                            public void onConfirm(String text) {
                            }
                        }).show();
			}
		}

	}

	/**
	 * Shared by both load methods and both callbacks; each callback cancels whichever dialog the
	 * latest load stored here.
	 */
	Dialog loadingDialog = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();
		// Location is requested before the first load, but loadCoupons runs straight after, so the
		// first request may still carry "0,0".
		locationClient = new LocationClient(activity);
		locationClient.registerLocationListener(locationListener);
		locationClient.start();
		locationClient.requestLocation();
		preferences = activity.getSharedPreferences(getResources()
				.getString(R.string.preference_person), Context.MODE_PRIVATE);
		siteId = preferences.getInt("site_id", 1);

		loadCoupons();

		// Only pulling up from the end of the list triggers a refresh, so onPullDownToRefresh
		// stays empty.
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Shows the current date and time, abbreviated, as the last-updated label and
                // blanks the other labels before loading.
                String label = DateUtils.formatDateTime(activity,
                        System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                refreshView.getLoadingLayoutProxy().setPullLabel("");
                refreshView.getLoadingLayoutProxy().setRefreshingLabel("");
                refreshView.getLoadingLayoutProxy().setReleaseLabel("");
                loadNextPage(refreshView);
            }
        });
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (coupons.size() > 0) {
				adapter.setCoupons(coupons);
				listView.onRefreshComplete();
			}

		}

	};

	class InitialLoadCallback implements Callback<BasicBean> {

		@Override
		public void onResult(BasicBean result) {
			// Cancelled before any check so the dialog closes on every outcome, including a null
			// result.
			if (loadingDialog.isShowing()) {
				loadingDialog.cancel();
			}
			if (result != null) {
				if (result.getErr_no() == 0) {
					// Results whose text form is "[]" count as empty, and in that case no adapter
					// is created here.
					if (result.getResults() != null
							&& !result.getResults().toString().equals("[]")) {
						ObjectMapper objectMapper = new ObjectMapper();
						// Any other results are treated as a map holding "list" and "pager".
						Map<String, Object> map = (Map<String, Object>) result.getResults();
						// With an empty page the adapter is still set over the current list, so
						// the view has an adapter that LoadMoreCallback can reuse.
						if(map.get("list") == null || map.get("list").toString().equals("[]")){
							adapter = new CouponAdapter(activity, coupons, status);
							listView.getRefreshableView().setAdapter(adapter);
							return;
						}
						try {
							List<HashMap<String, Object>> ms = new ArrayList<HashMap<String, Object>>();
							// This local list shadows the field, so the field is replaced only
							// through CouponFragment.this below.
							List<CouponBean> coupons = new ArrayList<CouponBean>();
							PagerBean pager = new PagerBean();
							if (!map.isEmpty()) {
								// Writing the untyped value back to JSON and reading it again
								// turns it into a list of HashMaps; the pager is converted the
								// same way into a PagerBean.
								ms=objectMapper.readValue(objectMapper.writeValueAsString(map.get("list")),new TypeReference<List<HashMap<String, Object>>>() {});
								coupons = convertCoupons(ms);
								pager = objectMapper.readValue(objectMapper.writeValueAsString(map.get("pager")), PagerBean.class);
							}
							// Unless both hold, the field, page, page size and adapter keep their
							// earlier values.
							if (coupons.size() > 0 && pager != null) {
								CouponFragment.this.coupons = coupons;
								// Example: a pager with next 2 and size 10 makes the next pull-up
								// request page 2 with size 10.
								CouponFragment.this.page = pager.getNext();
								CouponFragment.this.pageSize = pager.getSize();
								adapter = new CouponAdapter(activity, CouponFragment.this.coupons, status);
								listView.getRefreshableView().setAdapter(adapter);
							}
						} catch (JsonParseException e) {
		                    new MessageDialog(activity,"解析对象失败！", "",
			                        new MessageDialog.ConfirmListener() {
			                            @Override
			                            public void onConfirm(String text) {
			                            }
			                        }).show();
						} catch (JsonMappingException e) {
		                    new MessageDialog(activity,"解析对象失败！", "",
			                        new MessageDialog.ConfirmListener() {
			                            @Override
			                            public void onConfirm(String text) {
			                            }
			                        }).show();
						} catch (IOException e) {
		                    new MessageDialog(activity, "解析对象失败！", "",
			                        new MessageDialog.ConfirmListener() {
			                            @Override
			                            public void onConfirm(String text) {
			                            }
			                        }).show();
						}

					}
				} else {
					// A non-zero error number sends the user to login: the message is shown,
					// LoginActivity starts and the host activity finishes.
					Toast.makeText(activity, result.getErr_msg(), Toast.LENGTH_SHORT)
							.show();
					Intent intent = new Intent(activity, LoginActivity.class);
					startActivity(intent);
					activity.finish();
				}
			}
		}
	}

	/**
	 * Handles pull-up responses by appending to the coupon field and updating the existing adapter
	 * instead of building a new one.
	 */
	class LoadMoreCallback implements Callback<BasicBean> {

		@Override
		public void onResult(BasicBean result) {
			if (loadingDialog.isShowing()) {
				loadingDialog.cancel();
			}
			if (result != null) {
				if (result.getErr_no() == 0) {
					if (result.getResults() != null
							&& !result.getResults().toString().equals("[]")) {
						ObjectMapper objectMapper = new ObjectMapper();
						Map<String, Object> map = (Map<String, Object>) result.getResults();
						// 首次加载失败时还没有适配器
						if (adapter == null) {
							adapter = new CouponAdapter(activity, coupons, status);
							listView.getRefreshableView().setAdapter(adapter);
						}
						// An empty page leaves the list unchanged and only hands it to the adapter
						// again.
						if(map.get("list") == null || map.get("list").toString().equals("[]")){
							adapter.setCoupons(coupons);
						} else {
						try {
							List<HashMap<String, Object>> ms = new ArrayList<HashMap<String, Object>>();
							List<CouponBean> coupons = new ArrayList<CouponBean>();
							PagerBean pager = new PagerBean();
							if (!map.isEmpty()) {
								ms=objectMapper.readValue(objectMapper.writeValueAsString(map.get("list")),new TypeReference<List<HashMap<String, Object>>>() {});
								coupons = convertCoupons(ms);
								pager = objectMapper.readValue(objectMapper.writeValueAsString(map.get("pager")), PagerBean.class);
							}
							if (coupons.size() > 0 && pager != null) {
								// Example: 10 coupons already shown plus 10 returned leaves 20 in
								// the field, and page moves to the pager's next value.
								CouponFragment.this.coupons.addAll(coupons);
								CouponFragment.this.page = pager.getNext();
								CouponFragment.this.pageSize = pager.getSize();
								adapter.setCoupons(CouponFragment.this.coupons);
							}
						} catch (JsonParseException e) {
							Toast.makeText(activity, "解析对象失败！",
									Toast.LENGTH_SHORT).show();
							
							e.printStackTrace();
						} catch (JsonMappingException e) {
							Toast.makeText(activity, "解析对象失败！",
									Toast.LENGTH_SHORT).show();
							
							e.printStackTrace();
						} catch (IOException e) {
							Toast.makeText(activity, "解析对象失败！",
									Toast.LENGTH_SHORT).show();
							
							e.printStackTrace();
						}
						}

					}
				} else {
					// Unlike the first load, LoginActivity opens only after the user confirms the
					// dialog.
					new MessageDialog(activity, result.getErr_msg(), "",
                            new MessageDialog.ConfirmListener() {
                                @Override
                                public void onConfirm(String text) {
                                	Intent intent = new Intent(activity, LoginActivity.class);
                					startActivity(intent);
                					activity.finish();
                                }
                            }).show();
				}
			} else {
				new MessageDialog(activity, "", "",
                        new MessageDialog.ConfirmListener() {
                            @Override
                            public void onConfirm(String text) {
                            }
                        }).show();
			}
			// Reached after every branch, so the pull-up indicator also stops when the result is
			// null, reports an error or fails to parse.
			listView.onRefreshComplete();
		}
	}

	/**
	 * 获取经纬信息
	 */

	public class LocationReceiver implements BDLocationListener {

		/**
		 * Stores the fix as "longitude,latitude", so longitude 116.4 and latitude 39.9 give
		 * "116.4,39.9", both in the field that later requests read and in preferences under "loc";
		 * a null location changes nothing.
		 */
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (null != location) {
				CouponFragment.this.location = location.getLongitude() + ","
						+ location.getLatitude();
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("loc", CouponFragment.this.location);
				editor.commit();
			}
		}
	}

	/**
	 * Run on its own thread by loadNextPage when page is 0; it only sends a message, and the
	 * handler does the view work.
	 */
	class RefreshRunnable implements Runnable {
		@Override
		public void run() {
			Message message = Message.obtain();
			message.obj = 1;
			handler.sendMessage(message);
		}
	}
}
