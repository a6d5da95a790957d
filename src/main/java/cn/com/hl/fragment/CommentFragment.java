/*
 * Shows a paged list of comments for one product and level in a pull-to-refresh list. Once the
 * host activity exists, it starts location updates, reads the site id from preferences and
 * requests the first page; pulling up at the end of the list requests the next page. Both requests
 * send the same signed POST parameters and differ only in their callback: InitialLoadCallback
 * replaces the list and installs a new adapter, while LoadMoreCallback appends to it. The fields
 * page, pageSize, comments and adapter are shared state that these callbacks advance from the
 * server's pager data, and a page of 0 sends a pull through the handler instead of the network.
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

import cn.com.hl.MyApplication;
import cn.com.hl.R;
import cn.com.hl.activity.LoginActivity;
import cn.com.hl.adapter.CommentAdapter;
import cn.com.hl.model.BasicBean;
import cn.com.hl.model.CommentBean;
import cn.com.hl.model.PagerBean;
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
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentFragment extends Fragment {
	
/**
 * Set in onActivityCreated and null before it, so the loading methods can only run after that
 * point.
 */
private FragmentActivity activity;
PullToRefreshListView listView;

/**
 * Replaced by the stored "site_id" before the first request; sent as site_id and also included in
 * the sign.
 */
int siteId = 1;
/**
 * Next page to request: starts at 1 and is set from the pager's next value after each non-empty
 * load; 0 makes refreshComments skip the network.
 */
int page = 1;
/**
 * Sent as size, then replaced by the page size the server reports.
 */
int pageSize = 10;
/**
 * Assigned in onActivityCreated; read for the session id when signing and written by
 * LocationReceiver.
 */
public SharedPreferences preferences;

public LocationClient locationClient = null;
public BDLocationListener locationListener = new LocationReceiver();

// 用来传到接口上的地址
String location = "0,0";
/**
 * Created by InitialLoadCallback, or lazily by LoadMoreCallback if the first load never built one.
 */
CommentAdapter adapter;
String productId;
int level;
/**
 * Replaced wholesale by the initial load and appended to by each later page.
 */
List<CommentBean> comments;

/**
 * Holds only the most recently created dialog, which each callback cancels if it is showing.
 */
Dialog loadingDialog = null;
@SuppressLint("HandlerLeak")
private Handler handler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		// Runs on the thread that created the handler, after ReloadTask posts; it re-pushes the
		// current comments and ends the pull animation, which would otherwise keep spinning.
		if (comments.size() > 0) {
			adapter.setComments(comments);
		}
		listView.onRefreshComplete();
	}
};

@Override
public void onDestroy() {
	super.onDestroy();
	// Undoes the registration and start done in onActivityCreated.
	locationClient.unRegisterLocationListener(locationListener);
	locationClient.stop();
}
@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
	
	View fragmentView = inflater.inflate(R.layout.comment_fragment, container,
			false);
	 listView = (PullToRefreshListView) fragmentView.findViewById(R.id.comment_fragment_listview);
	 Bundle bundle = getArguments(); //获得传递的参数包
	 // Arguments are required; a missing level reads as 0 and a missing product_id as null.
	 level = bundle.getInt("level");
	 productId = bundle.getString("product_id");
	return fragmentView;
}

/**
 * Sends page `page` to InitialLoadCallback; with no network it returns without a message or a
 * dialog.
 */
void loadComments() {
	String url;
	if (NetworkUtil.isNetworkAvailable(activity)) {
		loadingDialog = ApiUtils.createLoadingDialog(activity, "");
		loadingDialog.show(); // 显示加载框
		url = ApiUtils.commentListsUrl;
		Map<String, Object> params = new HashMap<String, Object>();
		ApiUtils.putCommonParams(activity, params);
		// Seconds, not milliseconds: 1234567 ms becomes "1234".
		String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
		// Double digest over IP address, location, product id, session id (the text "null" if none
		// is stored), site id, app version, Android version and timestamp, joined in that order;
		// changing any input or the order changes the sign.
		String signString = SignUtil.digest(SignUtil.digest(ApiUtils.getIpAddress(getActivity())
				+ "" + location + productId 
				+ preferences.getString("sessionid", "null") + siteId + MyApplication.appVersion
				+ ApiUtils.getAndroidVersion() + timestamp) + "");
		params.put("loc", location);
		params.put("sign", signString);
		params.put("timestamp", timestamp);
		params.put("product_id", productId);
		params.put("level", level);
		params.put("page", page);
		params.put("size", pageSize);
		params.put("site_id", siteId);

		HttpClient.getInstance().request(url, params, "POST", BasicBean.class,
				new InitialLoadCallback());

	}
}

/**
 * Called on each pull-up; every path either starts a request whose callback ends the refresh, or
 * ends it directly or through the handler.
 */
void refreshComments(final PullToRefreshBase<ListView> refreshView) {
	String url;
	if (page == 0) {
		// The background thread only posts a message, so the list and refresh view are touched on
		// the handler's thread.
		new Thread(new ReloadTask()).start();
	} else {
		if (NetworkUtil.isNetworkAvailable(activity)) {
			loadingDialog = ApiUtils.createLoadingDialog(activity, "");
			loadingDialog.show(); // 显示加载框
			url = ApiUtils.commentListsUrl;
			Map<String, Object> params = new HashMap<String, Object>();
			ApiUtils.putCommonParams(activity, params);
			String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
			String signString = SignUtil.digest(SignUtil.digest(ApiUtils.getIpAddress(getActivity())
					+ "" + location + productId 
					+ preferences.getString("sessionid", "null") + siteId + MyApplication.appVersion
					+ ApiUtils.getAndroidVersion() + timestamp) + "");
			params.put("loc", location);
			params.put("sign", signString);
			params.put("timestamp", timestamp);
			params.put("product_id", productId);
			params.put("level", level);
			params.put("page", page);
			params.put("size", pageSize);
			params.put("site_id", siteId);

			HttpClient.getInstance().request(url, params, "POST",
					BasicBean.class, new LoadMoreCallback());
		} else {
			// Ends the pull animation here because no callback will run on this path.
			refreshView.onRefreshComplete();
			new MessageDialog(activity, "网络不可用！", "",
					new MessageDialog.ConfirmListener() {
						@Override
						public void onConfirm(String messageId) {

						}
					}).show();
		}
	}
}

@Override
public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);
	// Captured before anything else so the dialogs and requests below have a context.
	activity = getActivity();
	// Must exist before loadComments and before the handler can read its size.
	comments = new ArrayList<CommentBean>();
	 /**
     * 定位逻辑
     */
    locationClient = new LocationClient(activity);
    locationClient.registerLocationListener(locationListener);
    locationClient.start();
    // The fix arrives asynchronously, so the first request built below may still carry "0,0".
    locationClient.requestLocation();
    
	// 取出个人页面配置参数
	preferences = activity.getSharedPreferences(
			getResources().getString(R.string.preference_person), Context.MODE_PRIVATE);
	// Falls back to 1 when nothing is stored.
	siteId = preferences.getInt("site_id", 1);
	// Depends on preferences being set just above, since signing reads the stored session id.
	loadComments();
	// Only pulling up at the end triggers a load; the pull-down handler is left empty.
	listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
	listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			// 更新数据
			String label = DateUtils.formatDateTime(activity,
					System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_TIME
							| DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);
		
			// Shows the time of this pull and blanks the other loading labels.
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			refreshView.getLoadingLayoutProxy().setPullLabel("");
			refreshView.getLoadingLayoutProxy().setRefreshingLabel("");
			refreshView.getLoadingLayoutProxy().setReleaseLabel("");
			// 在后台获取数据，结果要通知给UI主线程
			refreshComments(refreshView);
			
		}

	});
}

/**
 * Formats the fix as "longitude,latitude", e.g. 120.5 and 30.25 give "120.5,30.25", used in later
 * requests and saved under "loc" with a synchronous commit.
 */
public class LocationReceiver implements BDLocationListener {
	@Override
	public void onReceiveLocation(BDLocation location) {
		if (location != null) {
			CommentFragment.this.location = new StringBuilder().append(location.getLongitude())
					.append(",").append(location.getLatitude()).toString();
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			preferencesEditor.putString("loc", CommentFragment.this.location);
			preferencesEditor.commit();
		}
	}
}

/**
 * Runs only when page is 0; the handler does not read the value placed in obj.
 */
class ReloadTask implements Runnable {
	@Override
	public void run() {
		Message msg = Message.obtain();
		msg.obj = 1;
		handler.sendMessage(msg);
	}
}

class InitialLoadCallback implements Callback<BasicBean> {

	@Override
	public void onResult(BasicBean basicBean) {

		// The loading dialog is closed first, whatever the outcome.
		if (loadingDialog.isShowing())
			loadingDialog.cancel();
		// A null response is dropped with no message.
		if (basicBean != null) {
			if (basicBean.getErr_no() == 0) {
				// A results value that prints as "[]" is an empty array; any other value is cast
				// to a map.
				if (basicBean.getResults() != null
						&& !basicBean.getResults().toString()
								.equals("[]")) { // 如果数组不为空
					ObjectMapper mapper = new ObjectMapper();
					Map<String, Object> results = (Map<String, Object>) basicBean.getResults();
					@SuppressWarnings("unchecked")
					List<HashMap<String, Object>> list = null;
					List<CommentBean> newComments;
					PagerBean pager;

					// String.valueOf turns a missing key into "null", so a missing and an empty
					// list both take the else branch, which binds an adapter to the current
					// comments.
					if (!String.valueOf(results.get("list")).equals("[]")
							&& !String.valueOf(results.get("list")).equals("null")) {
						try {
							newComments = new ArrayList<CommentBean>();
							pager = new PagerBean();
							if (!results.isEmpty()) {
								// Serializes the generic list back to JSON and reads it as a typed
								// list of maps; the pager is converted the same way into
								// PagerBean.
								list = mapper.readValue(
										mapper.writeValueAsString(results.get("list")),
										new TypeReference<List<HashMap<String, Object>>>() {
										});
								newComments = convertComments(list);
								pager = mapper.readValue(
										mapper.writeValueAsString(results.get("pager")),
										PagerBean.class);
							}

							// Replaces the list only when at least one comment arrived; e.g. a
							// pager with next 2 and size 10 makes the next pull request page 2
							// with size 10.
							if (newComments.size() > 0 && pager != null) {
								comments = newComments;
								page = pager.getNext();
								pageSize = pager.getSize();
								
								adapter = new CommentAdapter(activity, comments);
								listView.getRefreshableView().setAdapter(adapter);
							}
						} catch (JsonParseException e) {
							// Parse failures leave the list and paging state unchanged.
							new MessageDialog(activity, "解析对象失败！", "",
									new MessageDialog.ConfirmListener() {

										@Override
										public void onConfirm(String messageId) {
										}
									}).show();
						} catch (JsonMappingException e) {
							new MessageDialog(activity, "解析对象失败！", "",
									new MessageDialog.ConfirmListener() {

										@Override
										public void onConfirm(String messageId) {
										}
									}).show();
						} catch (IOException e) {
							new MessageDialog(activity, "解析对象失败！", "",
									new MessageDialog.ConfirmListener() {

										@Override
										public void onConfirm(String messageId) {
										}
									}).show();
						}
					} else {
						adapter = new CommentAdapter(activity, comments);
						listView.getRefreshableView().setAdapter(adapter);
					}
				} 
			} else {
				// A nonzero error shows the server's message and nothing else, unlike the
				// load-more path.
				new MessageDialog(activity, basicBean.getErr_msg(), "",
						new MessageDialog.ConfirmListener() {

							@Override
							public void onConfirm(String messageId) {
							}
						}).show();
			}
		}
	}
}

class LoadMoreCallback implements Callback<BasicBean> {

	@Override
	public void onResult(BasicBean basicBean) {
		if (loadingDialog.isShowing())
			loadingDialog.cancel();
		// A null response shows a dialog with empty text.
		if (basicBean == null) {
			new MessageDialog(activity, "", "", new MessageDialog.ConfirmListener() {

				@Override
				public void onConfirm(String messageId) {
				}
			}).show();
		} else {
			if (basicBean.getErr_no() == 0) {
				if (basicBean.getResults() != null
						&& !basicBean.getResults().toString()
								.equals("[]")) { // 如果数组不为空
					ObjectMapper mapper = new ObjectMapper();
					Map<String, Object> results = (Map<String, Object>) basicBean.getResults();
					@SuppressWarnings("unchecked")
					List<HashMap<String, Object>> list = null;
					List<CommentBean> newComments;
					PagerBean pager;

					if (!String.valueOf(results.get("list")).equals("[]")
							&& !String.valueOf(results.get("list")).equals("null")) {
						try {
							newComments = new ArrayList<CommentBean>();
							pager = new PagerBean();
							if (!results.isEmpty()) {
								list = mapper.readValue(
										mapper.writeValueAsString(results.get("list")),
										new TypeReference<List<HashMap<String, Object>>>() {
										});
								
								newComments = convertComments(list);
								pager = mapper.readValue(
										mapper.writeValueAsString(results.get("pager")),
										PagerBean.class);
							}

							if (newComments.size() > 0 && pager != null) {
								// Appends rather than replaces: 10 shown plus 10 received gives
								// 20, and page moves to the pager's next value.
								CommentFragment.this.comments.addAll(newComments);
								page = pager.getNext();
								pageSize = pager.getSize();
								// Null when the first load produced nothing.
								if (adapter == null) {
									adapter = new CommentAdapter(activity, comments);
									listView.getRefreshableView().setAdapter(adapter);
								}
								adapter.setComments(CommentFragment.this.comments);
								
							}
						} catch (JsonParseException e) {
							new MessageDialog(activity, "", "",
									new MessageDialog.ConfirmListener() {

										@Override
										public void onConfirm(String messageId) {
										}
									}).show();
						} catch (JsonMappingException e) {
							new MessageDialog(activity, "", "",
									new MessageDialog.ConfirmListener() {

										@Override
										public void onConfirm(String messageId) {
										}
									}).show();
						} catch (IOException e) {
							new MessageDialog(activity, "", "",
									new MessageDialog.ConfirmListener() {

										@Override
										public void onConfirm(String messageId) {
										}
									}).show();
						}
					} else {
						// An empty page leaves the data as is and re-pushes it only if anything is
						// loaded.
						if (comments.size() > 0) { 
							adapter.setComments(comments);  
						}	
					}
				} 		
			} else {
				// Any server error here sends the user to LoginActivity once they confirm, and
				// closes the host activity.
				new MessageDialog(activity, basicBean.getErr_msg(), "",
						new MessageDialog.ConfirmListener() {

							@Override
							public void onConfirm(String messageId) {
								Intent intent = new Intent(activity,
										LoginActivity.class);
								CommentFragment.this.startActivity(intent);
								activity.finish();
							}
						}).show();
			}
		}
		// Reached on every branch, so the pull animation always ends.
		listView.onRefreshComplete();
	}

}

/**
 * Each field is taken with String.valueOf, so numbers become text (5 gives "5") and missing keys
 * become the string "null".
 */
private List<CommentBean> convertComments(List<HashMap<String, Object>> list) {
	List<CommentBean> newList = new ArrayList<CommentBean>();
	CommentBean newBean;

	for (HashMap<String, Object> item : list) {
		newBean = new CommentBean();
		newBean.setBuy_time(String.valueOf(item.get("buy_time")));
		newBean.setContent(String.valueOf(item.get("content")));
		newBean.setCreate_time(String.valueOf(item.get("create_time")));
		newBean.setId(String.valueOf(item.get("id")));
		newBean.setLevel(String.valueOf(item.get("level")));
		newBean.setScore(String.valueOf(item.get("score")));
		newBean.setSite_id(String.valueOf(item.get("site_id")));
		newBean.setUsername(String.valueOf(item.get("username")));
		
		newList.add(newBean);
	}
	return newList;
}

}
