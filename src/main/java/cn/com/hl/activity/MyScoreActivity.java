/*
 * Shows the signed-in user's points history as a list that loads more pages on pull-up, with a
 * balance taken from the first record's curr value. onCreate starts location tracking, reads the
 * site id and login state from preferences and wires the list, then calls requestScores for the
 * first page; each pull-up calls loadScores for the next page. Both requests sign the same fields
 * with a double digest and post them to one URL. ScoreListCallback replaces the list and adapter,
 * while ScoreMoreCallback appends to them. The shared fields scores, nextPage, pageSize and
 * adapter carry paging state between these calls, and nextPage 0 means no pages remain.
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
import android.widget.TextView;
import android.widget.Toast;

import cn.com.hl.MyApplication;
import cn.com.hl.R;
import cn.com.hl.adapter.ScoreAdapter;
import cn.com.hl.model.BasicBean;
import cn.com.hl.model.PagerBean;
import cn.com.hl.model.ScoreBean;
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

public class MyScoreActivity extends Activity {

	TitleView titleView;
	PullToRefreshListView listView;
	ScoreAdapter adapter;
	TextView totalView;
	
	/**
	 * Assigned in onCreate; requestScores, loadScores and LocationReceiver all read it, so none of
	 * them may run before that assignment.
	 */
	public SharedPreferences preferences;

	LinearLayout emptyView;

	// 积分列表
	List<ScoreBean> scores = new ArrayList<ScoreBean>();

	// 分页参数
	int nextPage = 1;
	/**
	 * Sent as size; each successful non-empty response replaces it with the server's pager size.
	 */
	int pageSize = 10;
	
	/**
	 * Started in onCreate and stopped in onDestroy; each fix goes to locationListener.
	 */
	public LocationClient locationClient = null;
	public BDLocationListener locationListener = new LocationReceiver();
	/**
	 * Longitude,latitude text sent as loc and mixed into every signature; it stays "0,0" until the
	 * first location fix arrives.
	 */
	String location = "0,0";
	
	/**
	 * Default used only if preferences hold no site_id.
	 */
	int siteId = 1;

	/**
	 * Created only by requestScores; ScoreListCallback dismisses it, so that callback relies on
	 * requestScores having run first.
	 */
	private Dialog loadingDialog = null;
	
	
	/**
 	 * 把积分列表json数据转换为model
 	 */
	private List<ScoreBean> parseScores(List<HashMap<String, Object>> data){
		
		// String.valueOf turns a missing key into the text "null" rather than a null reference.
		List<ScoreBean> scores = new ArrayList<ScoreBean>();
		
		// An empty input gives an empty result, which both callbacks treat as nothing to show.
		for(HashMap<String, Object> map : data ){
			ScoreBean score = new ScoreBean();
			
			score.setChange(String.valueOf(map.get("change")));
			score.setCreate_time(String.valueOf(map.get("create_time")));
			score.setCurr(String.valueOf(map.get("curr")));
			score.setId(String.valueOf(map.get("id")));
			score.setReason(String.valueOf(map.get("reason")));
			score.setUid(String.valueOf(map.get("uid")));
			scores.add(score);
			}
		return scores;
	}
	
	// 异步请求
		// 1.判断网络是否连接
		// 2.构造url和参数
		// 3.执行请求对象，得到json数据
		// 4.把json转换为javabean
		// 5.使用javabean
		void requestScores() {
			// Without a network only a toast appears; no dialog is shown and nextPage is left
			// unchanged.
			if (NetworkUtil.isNetworkAvailable(this.getApplicationContext())) {
				// Stays visible until ScoreListCallback gets a result.
				loadingDialog = ApiUtils.createLoadingDialog(this, "加载中，请稍候...");
				loadingDialog.show();
				String url = ApiUtils.scoreListsUrl;
				Map<String, Object> params = new HashMap<String, Object>();
				ApiUtils.putCommonParams(this, params);
				// Seconds since the epoch, computed by long division.
				// For example, 1700000000999 ms becomes "1700000000".
				String timestamp = String.valueOf(System
						.currentTimeMillis() / 1000);
				// The inner digest covers IP, a constant, location, session id (the text "null"
				// when absent), site id, app version, Android version and timestamp in that order;
				// the outer digest rehashes it with a second constant, so the server must rebuild
				// the same string in the same order.
				String sign = SignUtil.digest(SignUtil
						.digest(ApiUtils.getIpAddress(this)
								+ "YOUR_SIGN_SALT_1"
								+ location
								+ preferences.getString("sessionid", "null")
								+ siteId
								+ MyApplication.appVersion
								+ ApiUtils.getAndroidVersion() + timestamp)
						+ "YOUR_SIGN_SALT_2");
				params.put("loc", location);
				params.put("sign", sign);
				params.put("timestamp", timestamp);
				// 1 on first launch; later values come from the pager the server returns.
				params.put("page", nextPage);
				params.put("size", pageSize);
				params.put("site_id", siteId);
				// 执行请求对象
				HttpClient.getInstance().request(url, params, "POST",BasicBean.class,new ScoreListCallback());
			} else {
				// 提示网络不可用
				Toast.makeText(this, "网络不可用,请检查网络设置！", Toast.LENGTH_SHORT).show();
			}
		}

		// 异步请求
		// 1.判断网络是否连接
		// 2.构造url和参数
		// 3.执行请求对象，得到json数据
		// 4.把json转换为javabean
		// 5.使用javabean
		void loadScores(PullToRefreshBase<ListView> refreshView) {
			
			// nextPage is 0 once the server's pager reports no next page; the pull-up spinner must
			// still stop, and the Handler does that on the main thread.
			if (nextPage == 0) {
				// 没有更多数据，通过Handler结束刷新
				new Thread(new HandlerNotifier()).start();
			} else {
				if (NetworkUtil.isNetworkAvailable(this.getApplicationContext())) {
					String url = ApiUtils.scoreListsUrl;
					Map<String, Object> params = new HashMap<String, Object>();
					ApiUtils.putCommonParams(this, params);
					String timestamp = String.valueOf(System
							.currentTimeMillis() / 1000);
					// Same signature as requestScores; the two must change together.
					String sign = SignUtil.digest(SignUtil
							.digest(ApiUtils.getIpAddress(this)
									+ "YOUR_SIGN_SALT_1"
									+ location
									+ preferences.getString("sessionid",
											"null") + siteId + MyApplication.appVersion
									+ ApiUtils.getAndroidVersion() + timestamp)
							+ "YOUR_SIGN_SALT_2");
					params.put("loc", location);
					params.put("sign", sign);
					params.put("timestamp", timestamp);
					params.put("page", nextPage);
					params.put("size", pageSize);
					params.put("site_id", siteId);
					// 执行请求对象
					HttpClient.getInstance().request(url, params, "POST",BasicBean.class,new ScoreMoreCallback());
				} else {
					Toast.makeText(this, "网络不可用,加载失败！", Toast.LENGTH_SHORT).show();
					// No callback will run for this attempt, so the pull-up state is ended here.
					refreshView.onRefreshComplete();
				}
			}

		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Must come before setContentView, which Android requires for window features.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.my_score);

			// 开启定位(开启百度定位服务)
			locationClient = new LocationClient(getApplicationContext());
			locationClient.registerLocationListener(locationListener);
			// 可以设置定位条件，比如是否需要返回地址描述等等
			locationClient.start();
			// The fix arrives later through LocationReceiver, so the first request may still sign
			// "0,0".
			locationClient.requestLocation();

			preferences = getSharedPreferences(getResources().getString(
					R.string.preference_person), MODE_PRIVATE);
			// 站点ID
			siteId = preferences.getInt("site_id", 1);
			// 检测是否登录
					Boolean is_login = preferences.getBoolean("login_state", false);
					// The login page opens on top, but setup continues and scores are still
					// requested.
					if(!is_login){
						Toast.makeText(MyScoreActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
						Intent toLoginIntent = new Intent();
						toLoginIntent.setClass(MyScoreActivity.this, LoginActivity.class);
						startActivity(toLoginIntent);
					}

			titleView = (TitleView) findViewById(R.id.my_coupon_title);
			listView = (PullToRefreshListView) findViewById(R.id.my_coupon_listview);
		    totalView = (TextView) findViewById(R.id.my_score_total);
			// 空视图
			emptyView = (LinearLayout) findViewById(R.id.empty_list);
			// PullToRefreshListView容器设置空视图
			listView.setEmptyView(emptyView);
			
			// 设置标题
			titleView.setTitle("积分记录");
			// 设置按钮
			titleView.setLeftButton(R.drawable.btn_style_title_back,
					new TitleView.ClickListener() {
						public void onClick(View button) {
							MyScoreActivity.this.finish();
						}
					});
			// 设置模式
			listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
			// 设置事件监听器
			listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
						// Left empty since the list is set to PULL_FROM_END, which only triggers
						// pull-up.
						@Override
						public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
						}

						@Override
						public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
							// Shows the current date and time as the last update label.
							String label = DateUtils.formatDateTime(MyScoreActivity.this,
									System.currentTimeMillis(),
									DateUtils.FORMAT_SHOW_TIME
											| DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
							refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
							refreshView.getLoadingLayoutProxy().setPullLabel("上拉加载");
							refreshView.getLoadingLayoutProxy().setRefreshingLabel("加载中..");
							refreshView.getLoadingLayoutProxy().setReleaseLabel("释放以加载...");
							loadScores(refreshView);
						}
					});

			// 异步请求积分列表
			requestScores();

		}

		@Override
		protected void onDestroy() {
			super.onDestroy();
			// Stops the location updates started in onCreate.
			locationClient.unRegisterLocationListener(locationListener);
			locationClient.stop();
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Back finishes the activity; super.onKeyDown still runs afterwards.
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				this.finish();
				break;
			}
			return super.onKeyDown(keyCode, event);
		}
		
		/**
		 * Handles the first page. It replaces the whole list and creates a new adapter.
		 * ScoreMoreCallback reuses that adapter, or creates it when this page failed to load.
		 */
		class ScoreListCallback implements Callback<BasicBean> {

			@Override
			public void onResult(BasicBean response) {
				// loadingDialog exists because requestScores is the only sender of this callback.
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				// A null response changes no state; only a retry toast is shown.
				if (response == null) {
					Toast.makeText(MyScoreActivity.this, "加载失败，请重试！",
							Toast.LENGTH_SHORT).show();
				} else {
					int errNo = response.getErr_no();
					// Any non-zero err_no is handled like a session problem: the message is shown,
					// login opens and this screen finishes.
					if (errNo == 0) {
						ObjectMapper objectMapper = new ObjectMapper();

						Map<String, Object> results = (Map<String, Object>) response.getResults();
						// The list value's text is compared with "[]" to spot an empty page; an
						// adapter is still installed so the empty view can show.
						String listString = results.get("list").toString();
						if (listString.equals("[]")) {
							adapter = new ScoreAdapter(MyScoreActivity.this,
									scores);
							listView.getRefreshableView().setAdapter(adapter);
						} else {
							// 解析json对象
							try {
								List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
								List<ScoreBean> myScore = new ArrayList<ScoreBean>();
								PagerBean objPager = new PagerBean();
								if (!results.isEmpty()) {
									// Round-trips the untyped list through JSON text to get a
									// typed list of maps.
									list = objectMapper.readValue(objectMapper
											.writeValueAsString(results.get("list")),
											new TypeReference<List<HashMap<String, Object>>>() {
									});
									// 转换为javabean对象
									myScore = parseScores(list);
									// 转换为分页对象
									objPager = objectMapper.readValue(
											objectMapper.writeValueAsString(results
													.get("pager")), PagerBean.class);
								}
								// Only a non-empty parsed page updates state; for example a pager
								// with next 2 and size 10 makes the next pull-up request page 2
								// with size 10.
								if (myScore.size() > 0 && objPager != null) {
									// Replaces rather than appends, so loading the first page
									// again does not duplicate rows.
									scores = myScore;
									nextPage = objPager.getNext();
									pageSize = objPager.getSize();
									// The balance is the curr value of the first record on the
									// page.
									totalView.setText(scores.get(0).getCurr());
									adapter = new ScoreAdapter(MyScoreActivity.this,
											scores);
									listView.getRefreshableView()
											.setAdapter(adapter);
								}
							} catch (JsonParseException e) {
								Toast.makeText(MyScoreActivity.this, "解析对象失败！",
										Toast.LENGTH_SHORT).show();
								e.printStackTrace();
							} catch (JsonMappingException e) {
								Toast.makeText(MyScoreActivity.this, "解析对象失败！",
										Toast.LENGTH_SHORT).show();
								e.printStackTrace();
							} catch (IOException e) {
								Toast.makeText(MyScoreActivity.this, "解析对象失败！",
										Toast.LENGTH_SHORT).show();
								e.printStackTrace();
							}
						}

					} else {
						// Same error path as the first-page callback.
						Toast.makeText(MyScoreActivity.this, response.getErr_msg(),
								Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(MyScoreActivity.this,
								LoginActivity.class);
						startActivity(intent);
						MyScoreActivity.this.finish();
					}
				}
			}

		}

		// 加载更多积分回调
		class ScoreMoreCallback implements Callback<BasicBean> {

			@Override
			public void onResult(BasicBean response) {
				// A null response leaves all state as it was; the refresh still ends below.
				if (response == null) {
					Toast.makeText(MyScoreActivity.this, "加载失败，请重试！",
							Toast.LENGTH_SHORT).show();
				} else {
					int errNo = response.getErr_no();
					if (errNo == 0) {
						ObjectMapper objectMapper = new ObjectMapper();

						Map<String, Object> results = (Map<String, Object>) response.getResults();
						String listString = results.get("list").toString();
						// The first page may have failed to load, leaving no adapter yet.
						if (adapter == null) {
							adapter = new ScoreAdapter(MyScoreActivity.this, scores);
							listView.getRefreshableView().setAdapter(adapter);
						}
						// An empty page leaves nextPage unchanged, so another pull-up requests the
						// same page again.
						if (listString.equals("[]")) {
							adapter.setScores(scores);
						} else {
							// 解析json对象
							try {
								List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
								List<ScoreBean> myScore = new ArrayList<ScoreBean>();
								PagerBean objPager = new PagerBean();
								if (!results.isEmpty()) {
									list = objectMapper.readValue(objectMapper
											.writeValueAsString(results.get("list")),
											new TypeReference<List<HashMap<String, Object>>>() {
									});
									// 转换为javabean对象
									myScore = parseScores(list);
									// 转换为分页对象
									objPager = objectMapper.readValue(
											objectMapper.writeValueAsString(results
													.get("pager")), PagerBean.class);
								}
								if (myScore.size() > 0 && objPager != null) {
									// Appends to the shared list; for example 10 rows plus a page
									// of 10 gives 20, and nextPage moves to the pager's next
									// value.
									scores.addAll(myScore);
									nextPage = objPager.getNext();
									pageSize = objPager.getSize();

									// The adapter set earlier stays in place; only its data is
									// replaced.
									adapter.setScores(scores);
								}
							} catch (JsonParseException e) {
								Toast.makeText(MyScoreActivity.this, "解析对象失败！",
										Toast.LENGTH_SHORT).show();
								e.printStackTrace();
							} catch (JsonMappingException e) {
								Toast.makeText(MyScoreActivity.this, "解析对象失败！",
										Toast.LENGTH_SHORT).show();
								e.printStackTrace();
							} catch (IOException e) {
								Toast.makeText(MyScoreActivity.this, "解析对象失败！",
										Toast.LENGTH_SHORT).show();
								e.printStackTrace();
							}
						}

					} else {
						Toast.makeText(MyScoreActivity.this, response.getErr_msg(),
								Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(MyScoreActivity.this,
								LoginActivity.class);
						startActivity(intent);
						MyScoreActivity.this.finish();
					}
					}
					// Ends the pull-up state after null, error and success responses alike.
					listView.onRefreshComplete();
					}
					}
					
					/**
					 * 定位返回值监听器
					 */
					public class LocationReceiver implements BDLocationListener {

						@Override
						public void onReceiveLocation(BDLocation location) {

							// A null fix is ignored and the previous location is kept.
							if (location != null) {
								// 保存本地用户位置
								MyScoreActivity.this.location = location.getLongitude() + ","
										+ location.getLatitude();
								// Also stored under loc in preferences.
								SharedPreferences.Editor editor = preferences.edit();
								editor.putString("loc", MyScoreActivity.this.location);
								editor.commit();
							}
						}
					}
					/**
					 * Created on the main thread with the activity, so handleMessage runs there
					 * and may touch views.
					 */
					@SuppressLint("HandlerLeak")
					private Handler handler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							super.handleMessage(msg);

							// Reached only through HandlerNotifier when no pages remain; it
							// re-sets the current list and stops the spinner.
							adapter.setScores(scores);

							listView.onRefreshComplete();
						}
					};

					/**
					 * 没有更多数据时使用，通过Handler在主线程中刷新列表并结束刷新状态
					 */
					class HandlerNotifier implements Runnable {
						@Override
						public void run() {

							/* 用handler来发送信息 */
							Message message = Message.obtain();
							// handleMessage does not read this value; any message triggers the
							// same work.
							message.obj = 1;
							MyScoreActivity.this.handler.sendMessage(message);
						}

					}
}
