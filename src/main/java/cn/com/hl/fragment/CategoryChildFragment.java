/*
 * Shows a paged grid of products for the category passed in the fragment arguments, loading pages
 * from the list endpoint with signed POST requests. onCreateView reads the category, and
 * onActivityCreated starts location updates, reads the site id from preferences, requests the
 * first page and wires pull-up to fetch the next one. FirstPageCallback replaces the shared
 * product list and adapter, while NextPageCallback appends to that list; both take the next page
 * number and size from the response pager. When the page number is 0, a pull-up sends no request
 * and only ends the refresh through the handler.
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
import android.widget.AdapterView;
import android.widget.GridView;

import cn.com.hl.MyApplication;
import cn.com.hl.R;
import cn.com.hl.activity.LoginActivity;
import cn.com.hl.activity.ProductDetailActivity;
import cn.com.hl.adapter.ProductAdapter;
import cn.com.hl.model.BasicBean;
import cn.com.hl.model.CategoryBean;
import cn.com.hl.model.PagerBean;
import cn.com.hl.model.ProductBean;
import cn.com.hl.service.Callback;
import cn.com.hl.service.MessageDialog;
import cn.com.hl.util.ApiUtils;
import cn.com.hl.util.HttpClient;
import cn.com.hl.util.NetworkUtil;
import cn.com.hl.util.SignUtil;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 分类的孙类fragment
 * 
 */
public class CategoryChildFragment extends Fragment {
	/**
	 * Set in onActivityCreated and used for network checks, dialogs, adapters and starting
	 * activities, so loading must not begin before it is assigned.
	 */
	private FragmentActivity activity;
	String categoryId;

	String categoryName;
	CategoryBean category;

	/**
	 * Defaults to 1 and is overwritten from the "site_id" preference in onActivityCreated.
	 */
	int siteId = 1;
	/**
	 * Page number sent with the next request, replaced by the pager's next value after each
	 * non-empty load; loadNextPage sends no request while it is 0.
	 */
	int page = 1;
	int pageSize = 10;
	/**
	 * Shared by both callbacks and the handler: the first page replaces this reference, and later
	 * pages append to it.
	 */
	List<ProductBean> products;
	ProductAdapter adapter;
	PullToRefreshGridView gridView;

	public LocationClient locationClient = null;
	public BDLocationListener locationListener = new LocationUpdateListener();
	/**
	 * Holds "longitude,latitude" and stays "0,0" until the first location fix; it is sent as loc
	 * and is part of the signed string.
	 */
	String location = "0,0";
	public SharedPreferences preferences;
	/**
	 * Created anew by every load; the callbacks call isShowing on it, so they assume a load has
	 * already created it.
	 */
	Dialog progressDialog=null;

	class FirstPageCallback implements Callback<BasicBean> {

		@Override
		public void onResult(BasicBean response) {
			if (progressDialog.isShowing()) {
				progressDialog.cancel();
			}
			if (response != null) {
				if (response.getErr_no() == 0) {// 成功
					if (response.getResults() == null) {
					} else {
						String strResults = response.getResults().toString();
						// A result whose string form is "[]" returns at once, so the item click
						// listener is not attached.
						if (strResults.equals("[]")) {
							return;
						} else {
							ObjectMapper mapper = new ObjectMapper();
							Map<String, Object> map = (Map<String, Object>) response.getResults();
							// Appending "" turns a missing list into "null", so a missing list and
							// an empty list both install an adapter over the current, possibly
							// empty, products.
							String strList = map.get("list") + "";
							if (strList.equals("[]") || strList.equals("null")) {
								adapter = new ProductAdapter(activity, products);
								gridView.getRefreshableView().setAdapter(adapter);
							} else {
								try {
									List<ProductBean> newProducts = new ArrayList<ProductBean>();
									PagerBean pagerBean = new PagerBean();
									if (!map.isEmpty()) {
										// The raw list object is written back to JSON and read as
										// a list of maps, so each item reaches toProductBeans as a
										// plain map.
										String jsonList = mapper.writeValueAsString(map.get("list"));
										List<HashMap<String, Object>> mapList = mapper.readValue(jsonList, new TypeReference<List<HashMap<String, Object>>>() {
										});
										newProducts = toProductBeans(mapList);// 通过请求获得的产品列表
										String jsonPager = mapper.writeValueAsString(map.get("pager"));
										pagerBean = mapper.readValue(jsonPager, PagerBean.class);
									}
									// Only a non-empty page replaces the list; for example a pager
									// with next 2 and size 10 makes the next pull-up request page
									// 2 with size 10.
									if (newProducts.size() > 0) {
										if (pagerBean != null) {
											products = newProducts;
											page = pagerBean.getNext();
											pageSize = pagerBean.getSize();
											adapter = new ProductAdapter(activity, products);
											gridView.getRefreshableView().setAdapter(adapter);
										}
									}

								} catch (JsonParseException e) {
									new MessageDialog(activity, "解析对象失败！", "", new MessageDialog.ConfirmListener() {
										@Override
										public void onConfirm(String id) {
										}
									}).show();
								} catch (JsonMappingException e) {
									new MessageDialog(activity, "解析对象失败！", "", new MessageDialog.ConfirmListener() {
										@Override
										public void onConfirm(String id) {
										}
									}).show();
								} catch (IOException e) {
									new MessageDialog(activity, "解析对象失败！", "", new MessageDialog.ConfirmListener() {
										@Override
										public void onConfirm(String id) {
										}
									}).show();
								}
							}
							// Attached whenever the results are non-empty, even after a parse
							// failure; a tap opens the detail screen with the tapped ProductBean
							// as an extra.
							gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
									ProductBean productBean = (ProductBean) parent.getItemAtPosition(position);
									Intent intent = new Intent(activity, ProductDetailActivity.class);
									intent.putExtra("productBean", productBean);
									activity.startActivity(intent);
								}

							});
						}
					}
				} else {// 请求错误
					// The server's error message is shown, and confirming the dialog does nothing.
					new MessageDialog(activity, response.getErr_msg(), "", new MessageDialog.ConfirmListener() {
						@Override
						public void onConfirm(String id) {
						}
					}).show();
					return;
				}

			} else {// 出现错误
				new MessageDialog(activity, "", "", new MessageDialog.ConfirmListener() {
					@Override
					public void onConfirm(String id) {
					}
				}).show();
			}
		}
	}

	public class LocationUpdateListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				// Longitude comes first, the same order as the "0,0" default, and the value is
				// also saved under "loc" in preferences.
				CategoryChildFragment.this.location = location.getLongitude() + "," + location.getLatitude();

				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("loc", CategoryChildFragment.this.location);
				editor.commit();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Relies on locationClient having been created in onActivityCreated.
		locationClient.unRegisterLocationListener(locationListener); // 注销掉监听
		locationClient.stop(); // 关闭定位服务
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.category_child_fragment_gridview, container, false);
		gridView = (PullToRefreshGridView) view.findViewById(R.id.category_child_fragment_gridview);
		// If the "grandChildCategory" argument is absent, categoryId stays null and is sent as
		// such.
		category = (CategoryBean) getArguments().getSerializable("grandChildCategory");
		if (category != null) {
			categoryName = category.getName();
			categoryId = category.getId();
		}
		return view;
	}

	// 首次下载
	void loadFirstPage() {
		// Without network this returns silently, with no dialog and no message.
		if (NetworkUtil.isNetworkAvailable(activity)) {
			progressDialog = ApiUtils.createLoadingDialog(activity, "");
			progressDialog.show();
			String url = ApiUtils.mainListsUrl;
			Map<String, Object> params = new HashMap<String, Object>();
			ApiUtils.putCommonParams(activity, params);
			// The timestamp is in whole seconds.
			String timestamp = System.currentTimeMillis() / 1000 + "";
			// The digest is applied twice to the concatenation of IP address, location, session id
			// (the text "null" when none is stored), site id, app version, Android version and
			// timestamp; loadNextPage builds it in the same order.
			String sign = SignUtil.digest(SignUtil.digest(ApiUtils.getIpAddress(activity) + "" + location + preferences.getString("sessionid", "null") + siteId + MyApplication.appVersion + ApiUtils.getAndroidVersion() + timestamp) + "");
			params.put("loc", location);
			params.put("sign", sign);
			params.put("timestamp", timestamp);
			params.put("category_id", categoryId);
			params.put("site_id", siteId);
			params.put("page", page);
			params.put("size", pageSize);
			HttpClient.getInstance().request(url, params, "POST", BasicBean.class, new FirstPageCallback());
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = this.getActivity();
		// The list is created before loadFirstPage so the callbacks and the handler always have
		// one to read.
		products = new ArrayList<ProductBean>();
		locationClient = new LocationClient(activity); // 声明LocationClient类
		// 注册监听函数
		locationClient.registerLocationListener(locationListener);
		locationClient.start();
		// The fix arrives asynchronously, so the first request may still carry "0,0".
		locationClient.requestLocation();
		// SharedPreferences
		preferences = activity.getSharedPreferences(getResources().getString(R.string.preference_person), Context.MODE_PRIVATE);
		siteId = preferences.getInt("site_id", 1);
		if ("".equals(categoryName)) {
			categoryName = "";
		}
		// loadFirstPageData
		loadFirstPage();
		// Only pull-up is enabled, so the empty pull-down handler is never needed.
		gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		// loadNextPageData
		gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				// The last-updated label shows the current date and time in abbreviated form,
				// while the other labels are blanked.
				String label = DateUtils.formatDateTime(activity, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				refreshView.getLoadingLayoutProxy().setPullLabel("");
				refreshView.getLoadingLayoutProxy().setRefreshingLabel("");
				refreshView.getLoadingLayoutProxy().setReleaseLabel("");
				loadNextPage(refreshView);
			}
		});
	}

	/**
	 * Missing keys become the text "null" through String.valueOf rather than null; items keep
	 * their server order.
	 */
	private List<ProductBean> toProductBeans(List<HashMap<String, Object>> mapList) {
		List<ProductBean> productBeans = new ArrayList<ProductBean>();
		for (HashMap<String, Object> pMap : mapList) {
			ProductBean product = new ProductBean();
			product.setBook_date(String.valueOf(pMap.get("book_date")));
			product.setBook_time(String.valueOf(pMap.get("book_time")));
			product.setCategory_id(String.valueOf(pMap.get("category_id")));
			product.setId(String.valueOf(pMap.get("id")));
			product.setPrice(String.valueOf(pMap.get("price")));
			product.setPrice_market(String.valueOf(pMap.get("price_market")));
			product.setSpec(String.valueOf(pMap.get("spec")));
			product.setThumb(String.valueOf(pMap.get("thumb")));
			product.setTitle(String.valueOf(pMap.get("title")));
			product.setType(String.valueOf(pMap.get("type")));
			productBeans.add(product);
		}
		return productBeans;
	}

	// 下一页数据
	void loadNextPage(final PullToRefreshBase<GridView> refreshView) {
		if (page == 0) {
			// At the last page no request is made; the thread only posts a message so the handler
			// ends the refresh.
			new Thread(new RefreshTask()).start();
		} else {
			if (NetworkUtil.isNetworkAvailable(activity)) {
				progressDialog = ApiUtils.createLoadingDialog(activity, "");
				progressDialog.show();
				String url = ApiUtils.mainListsUrl;
				Map<String, Object> params = new HashMap<String, Object>();
				ApiUtils.putCommonParams(activity, params);
				String timestamp = System.currentTimeMillis() / 1000 + "";
				String sign = SignUtil.digest(SignUtil.digest(ApiUtils.getIpAddress(activity) + "" + location + preferences.getString("sessionid", "null") + siteId + MyApplication.appVersion + ApiUtils.getAndroidVersion() + timestamp) + "");
				params.put("loc", location);
				params.put("sign", sign);
				params.put("timestamp", timestamp);
				params.put("site_id", siteId);
				params.put("category_id", categoryId);
				params.put("page", page);
				params.put("size", pageSize);
				HttpClient.getInstance().request(url, params, "POST", BasicBean.class, new NextPageCallback());
			} else {
				// Without network, the refresh indicator is stopped at once and a message is
				// shown.
				refreshView.onRefreshComplete();
				new MessageDialog(activity, "网络不可用！", "", new MessageDialog.ConfirmListener() {
					@Override
					public void onConfirm(String id) {
					}
				}).show();
			}
		}
	}

	class RefreshTask implements Runnable {

		@Override
		public void run() {
			Message msg = Message.obtain();
			// handleMessage does not read this value.
			msg.obj = 1;
			handler.sendMessage(msg);
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A non-empty list implies a callback already created the adapter, because items only
			// enter the list alongside an adapter.
			if (products.size() > 0) {
				adapter.setProducts(products);
			}
			gridView.onRefreshComplete();
		}
	};

	/**
	 * Appends each further page to the shared list and always ends the pull-up refresh, even for a
	 * null response.
	 */
	class NextPageCallback implements Callback<BasicBean> {
		@Override
		public void onResult(BasicBean response) {
			if (progressDialog.isShowing()) {
				progressDialog.cancel();
			}
			if (response != null) {
				if (response.getErr_no() == 0) {
					if (response.getResults() == null) {
					} else {
						String strResults = response.getResults().toString();
						if (strResults.equals("[]")) {
						} else {
							ObjectMapper mapper = new ObjectMapper();
							Map<String, Object> map = (Map<String, Object>) response.getResults();
							String strList = map.get("list") + "";
							if (strList.equals("[]") || strList.equals("null")) {
								// An empty or missing list only re-sets the existing items, and
								// the page number is left unchanged.
								if (products.size() > 0) {
									adapter.setProducts(products);
								}
							} else {
								try {
									List<ProductBean> newProducts = new ArrayList<ProductBean>();
									PagerBean pagerBean = new PagerBean();
									if (!map.isEmpty()) {
										String jsonList = mapper.writeValueAsString(map.get("list"));
										List<HashMap<String, Object>> mapList = mapper.readValue(jsonList, new TypeReference<List<HashMap<String, Object>>>() {
										});
										newProducts = toProductBeans(mapList);
										String jsonPage = mapper.writeValueAsString(map.get("pager"));
										pagerBean = mapper.readValue(jsonPage, PagerBean.class);
									}
									if (newProducts.size() > 0) {
										if (pagerBean != null) {
											// For example, 10 shown items plus 10 new ones gives
											// 20, and page moves to the pager's next value.
											products.addAll(newProducts);// 追加数据
											page = pagerBean.getNext();
											pageSize = pagerBean.getSize();
											// The adapter can still be null here when the first
											// page produced no items.
											if (adapter == null) {
												adapter = new ProductAdapter(activity, products);
												gridView.getRefreshableView().setAdapter(adapter);
											}
											adapter.setProducts(products);
										}
									}
								} catch (JsonParseException e) {
									new MessageDialog(activity, "", "", new MessageDialog.ConfirmListener() {
										@Override
										public void onConfirm(String id) {
										}
									}).show();
								} catch (JsonMappingException e) {
									new MessageDialog(activity, "", "", new MessageDialog.ConfirmListener() {
										@Override
										public void onConfirm(String id) {

										}
									}).show();
								} catch (IOException e) {
									new MessageDialog(activity, "", "", new MessageDialog.ConfirmListener() {
										@Override
										public void onConfirm(String id) {
										}
									}).show();
								}
							}
						}

					}
				} else {
					// 请求错误
					new MessageDialog(activity, response.getErr_msg(), "", new MessageDialog.ConfirmListener() {
						@Override
						public void onConfirm(String id) {
							// Confirming a request error opens the login screen and finishes the
							// hosting activity.
							Intent intent = new Intent(activity, LoginActivity.class);
							startActivity(intent);
							activity.finish();
						}
					}).show();
				}
			}
			// Runs for every response, so the pull-up indicator stops even after errors.
			gridView.onRefreshComplete();
		}
	}

}
