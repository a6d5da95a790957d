/*
 * Shows the signed-in user's messages as a list that loads one more page each time the user pulls
 * up at the bottom. loadFirstPage and loadNextPage build signed POST requests. Their callbacks
 * turn the JSON results into MsgBean objects and store them in the shared messages list. They also
 * move page and pageSize forward from the server's pager object. Tapping a row marks an unread
 * message as read on the server, updates the row locally and opens MyMsgDetailActivity. A location
 * listener keeps the location field current, and that field goes into both the loc parameter and
 * each request signature.
 */
package cn.com.hl.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import cn.com.hl.MyApplication;
import cn.com.hl.R;
import cn.com.hl.adapter.MsgAdapter;
import cn.com.hl.model.BasicBean;
import cn.com.hl.model.MsgBean;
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
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyMsgActivity extends Activity {
	TitleView titleView;
	PullToRefreshListView listView;
	MsgAdapter adapter;
	public SharedPreferences prefs;
	LinearLayout emptyView;
	/**
	 * Shared by both load callbacks and the handler. FirstLoadCallback replaces the reference,
	 * while NextPageCallback appends to it.
	 */
	List<MsgBean> messages = new ArrayList<MsgBean>();
	
	/**
	 * page is the page number for the next request. It starts at 1 and is then set from the
	 * server's pager "next" value. A value of 0 makes loadNextPage stop requesting.
	 */
	int page = 1, pageSize = 10;
	
	public LocationClient locationClient = null;
	public BDLocationListener locationListener = new LocationUpdater();
	/**
	 * Kept as "longitude,latitude". It stays "0,0" until LocationUpdater receives a fix, so
	 * requests sent before that carry "0,0" in both loc and the signature.
	 */
	String location = "0,0";
	
	private Dialog loadingDialog = null;
	
	int siteId = 1;
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {//更新数据执行，最后更新界面
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			adapter.setMsgs(messages);
			listView.onRefreshComplete();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_coupon);
		
		locationClient = new LocationClient(getApplicationContext());
		locationClient.registerLocationListener(locationListener);//注册监听函数
		locationClient.start();
		// The location result arrives later through LocationUpdater and does not hold up
		// loadFirstPage below.
		locationClient.requestLocation();// 发出定位请求
		
		prefs = getSharedPreferences(getResources().getString(R.string.preference_person), Context.MODE_PRIVATE);
		
		// If no site has been stored, site 1 is used in every request and signature.
		siteId = prefs.getInt("site_id", 1);
		
		Boolean loginState = prefs.getBoolean("login_state", false);
		// A user who is not logged in is sent to LoginActivity. This activity is not finished, so
		// the first-page request below still runs.
		if (!loginState) {
			// 未登陆
			Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
			Intent intent = new Intent();
			intent.setClass(MyMsgActivity.this, LoginActivity.class);
			startActivity(intent);
		}
		
		titleView = (TitleView) findViewById(R.id.my_coupon_title);
		listView = (PullToRefreshListView) findViewById(R.id.my_coupon_listview);
		emptyView = (LinearLayout)findViewById(R.id.empty_list);
		listView.setEmptyView(emptyView);
		titleView.setTitle("我的消息");
		titleView.setLeftButton(R.drawable.btn_style_title_back, new TitleView.ClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Only pulling from the end is enabled, so only the onPullUpToRefresh callback below fires.
		listView.setMode(Mode.PULL_FROM_END);

		// 上拉加载更多
		listView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// 下一页
				String label = DateUtils.formatDateTime(MyMsgActivity.this,
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				refreshView.getLoadingLayoutProxy().setPullLabel("上拉加载");
				refreshView.getLoadingLayoutProxy().setRefreshingLabel("加载中..");// 刷新时
				refreshView.getLoadingLayoutProxy().setReleaseLabel("释放以加载...");// 下来达到一定距离时，显示的提示
				loadNextPage(refreshView);
			}
		});
		
		loadFirstPage();
		
	}
	
	/**
	 * String.valueOf turns a missing key into the text "null", not a Java null. A message without
	 * is_read therefore never equals "0" and is treated as read.
	 */
	private List<MsgBean> parseMessages(List<HashMap<String, Object>> tempMsgs) {
		List<MsgBean> msgList = new ArrayList<MsgBean>();
		for(HashMap<String, Object> map:tempMsgs) {
			MsgBean msgBean = new MsgBean();
			msgBean.setId(String.valueOf(map.get("id")));
			msgBean.setContent(String.valueOf(map.get("content")));
			msgBean.setCreate_time(String.valueOf(map.get("create_time")));
			msgBean.setIs_read(String.valueOf(map.get("is_read")));
			msgBean.setTitle(String.valueOf(map.get("title")));
			msgList.add(msgBean);
		}
		return msgList;
	}
	
	private void markAsRead(String id) {
		// 标记消息为已读(不需回调)
		if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
			String msgReadUrl = ApiUtils.msgReadUrl;
			
			Map<String, Object> markReadParams = new HashMap<String, Object>();
			ApiUtils.putCommonParams(MyMsgActivity.this, markReadParams);
			// The timestamp is in seconds: 12,345,678 ms gives "12345". This signature matches the
			// list signature, except that the numeric message id is inserted right after the IP
			// address. The order of the fields must stay in step with whatever checks the
			// signature.
			String timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
			// 请求签名：两次哈希，各加一段盐
			String markReadSign = SignUtil.digest(SignUtil.digest(ApiUtils.getIpAddress(MyMsgActivity.this) + Integer.valueOf(id) 
					+ "YOUR_SIGN_SALT_1" + location + prefs.getString("sessionid", "null") + siteId 
					+ MyApplication.appVersion + ApiUtils.getAndroidVersion() + timeStamp) 
					+ "YOUR_SIGN_SALT_2");
			
			markReadParams.put("loc", location);
			markReadParams.put("sign", markReadSign);
			markReadParams.put("timestamp", timeStamp);
			// Integer.valueOf throws NumberFormatException for a non-numeric id such as "null".
			// The same conversion is also done inside the signature above.
			markReadParams.put("id", Integer.valueOf(id));
			markReadParams.put("page", page);
			markReadParams.put("size", pageSize);
			markReadParams.put("site_id", siteId);
			
			// No one waits on this request. The read state shown in the UI has already been
			// changed locally by the click handler.
			HttpClient.getInstance().request(msgReadUrl, markReadParams, "POST", BasicBean.class, new EmptyCallback());
		}
	}
	
	/**
	 * Reads err_no from a non-null response but does nothing with it, so a failed mark-as-read
	 * leaves no trace in the UI.
	 */
	class EmptyCallback implements Callback<BasicBean> {
		@Override
		public void onResult(BasicBean basicBean) {
			if (basicBean != null) {
				basicBean.getErr_no();
			}
		}
	}
	
	//加载第一页
	void loadFirstPage() {
		if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
			// 显示加载对话框
			loadingDialog = ApiUtils.createLoadingDialog(MyMsgActivity.this, "加载中，请稍候...");
			// The dialog is dismissed at the end of FirstLoadCallback. This happens for every
			// outcome that reaches the callback.
			loadingDialog.show();
			
			String msgListsUrl = ApiUtils.msgListsUrl;
			
			Map<String, Object> myMsgsParams = new HashMap<String, Object>();
			ApiUtils.putCommonParams(MyMsgActivity.this, myMsgsParams);
			String timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
			// The signature is a hash of a hash. The inner hash covers IP, first salt, location,
			// session id, site id, app version, Android version and timestamp, and the second salt
			// is added before the outer hash.
			String myMsgsSign = SignUtil.digest(SignUtil.digest(ApiUtils.getIpAddress(MyMsgActivity.this)
					+ "YOUR_SIGN_SALT_1" + location + prefs.getString("sessionid", "null") 
					+ siteId + MyApplication.appVersion + ApiUtils.getAndroidVersion() + timeStamp) 
					+ "YOUR_SIGN_SALT_2");
			
			myMsgsParams.put("loc", location);
			myMsgsParams.put("sign", myMsgsSign);
			myMsgsParams.put("timestamp", timeStamp);
			myMsgsParams.put("page", page);
			myMsgsParams.put("size", pageSize);
			myMsgsParams.put("site_id", siteId);
			
			// The request asks for the current page, which is 1 on a fresh activity.
			HttpClient.getInstance().request(msgListsUrl, myMsgsParams, "POST", BasicBean.class, new FirstLoadCallback());
		} else {
			Toast.makeText(MyMsgActivity.this, "网络不可用,请检查网络设置！", Toast.LENGTH_SHORT).show();
		}
	}
	
	class FirstLoadCallback implements Callback<BasicBean> {
		@Override
		public void onResult(BasicBean basicBean) {
			if (basicBean != null) {
				if (basicBean.getErr_no() == 0) {
					ObjectMapper om = new ObjectMapper();

					// This expects results to be a map holding a "list" entry, and a "pager" entry
					// whenever the list is non-empty.
					Map<String, Object> results = (Map<String, Object>) basicBean.getResults();
					
					// An empty list is detected by its text form "[]". An adapter is still created
					// over the empty messages list, so the empty view appears and loadNextPage has
					// an adapter to work with.
					if (results.get("list").toString().equals("[]")) {
						// 没获取到数据
						adapter = new MsgAdapter(MyMsgActivity.this, messages);
						listView.getRefreshableView().setAdapter(adapter);
					} else {
						try {
							List<MsgBean> tempMsgs = new ArrayList<MsgBean>();
							List<HashMap<String, Object>> listTemp = new ArrayList<HashMap<String, Object>>();
							PagerBean tempPager = new PagerBean();

							if (!results.isEmpty()) {
								// The generic JSON structure is written back to a string and read
								// again. This gives a typed list of maps, and the pager is
								// converted into a PagerBean the same way.
								listTemp = om.readValue(om.writeValueAsString(results.get("list")),
										new TypeReference<List<HashMap<String, Object>>>() {});
								tempMsgs = parseMessages(listTemp);// 转成List<MsgBean>
								tempPager = om.readValue(om.writeValueAsString(results.get("pager")), PagerBean.class);
							}
							
							// Paging state is only updated when at least one message came back.
							// Otherwise page stays at its old value and no adapter is created
							// here.
							if ((tempMsgs.size() > 0) && (tempPager != null)) {
								messages = tempMsgs;
								// Example: the pager sends next=2 and size=10, so the next pull-up
								// requests page 2 with size 10. If it sends next=0, pulling up
								// only ends the refresh.
								page = tempPager.getNext();// 下一页的页数
								pageSize = tempPager.getSize();
								
								adapter = new MsgAdapter(MyMsgActivity.this, messages);
								listView.getRefreshableView().setAdapter(adapter);
							}
						} catch (JsonParseException e) {
							Toast.makeText(MyMsgActivity.this, "解析用户对象失败！",
									Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						} catch (JsonMappingException e) {
							Toast.makeText(MyMsgActivity.this, "解析用户对象失败！",
									Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						} catch (IOException e) {
							Toast.makeText(MyMsgActivity.this, "解析用户对象失败！",
									Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					}
					
					// The click listener is only installed when the server returns err_no 0.
					listView.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							// The bean comes from the parent's adapter at the clicked position, so
							// it is the same object held in messages.
							MsgBean bean = (MsgBean) parent.getAdapter().getItem(position);
							// Only "0" counts as unread. The local bean is flipped to "1" and its
							// red dot hidden right away, without waiting for the server's reply.
							if (bean.getIs_read().equals("0")) {
								// 未读
								// 标记为已读
								markAsRead(bean.getId());
								// 隐藏红点
								((MsgAdapter.MsgHolder) view.getTag()).unreadMark.setVisibility(View.INVISIBLE);
								// 更新bean
								bean.setIs_read("1");
								adapter.notifyDataSetChanged();
							}
							
							Intent intent = new Intent();
							// The detail screen reads the bean back under the same "msgBean" key
							// with getSerializableExtra.
							intent.putExtra("msgBean", bean);
							intent.setClass(MyMsgActivity.this, MyMsgDetailActivity.class);
							startActivity(intent);
						}
					});
					
				} else {
					// Any nonzero err_no is handled as a login problem: the server's message is
					// shown, the login screen is opened, and this activity is finished.
					Toast.makeText(MyMsgActivity.this, basicBean.getErr_msg(), Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(MyMsgActivity.this, LoginActivity.class);
					startActivity(intent);
					finish();
				}
			} else {
				Toast.makeText(MyMsgActivity.this, "加载失败，请重试！", Toast.LENGTH_SHORT).show();
			}
			
			// 隐藏加载对话框
			if (loadingDialog.isShowing()) {
				// This check runs for both a null and a non-null response.
				loadingDialog.dismiss();
			}
		}
	}
	
	//加载下一页
	void loadNextPage(PullToRefreshBase<ListView> refreshView) {
		// A page of 0 means the last pager reported no next page. No request is sent, and the
		// refresh indicator is ended through the handler on the main thread.
		if (page == 0) {
			new Thread(new NotifyRunnable()).start();// 线程处理更新数据问题
		} else {
			if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
				String msgListsUrl = ApiUtils.msgListsUrl;
				
				Map<String, Object> nextMsgsParams = new HashMap<String, Object>();
				ApiUtils.putCommonParams(MyMsgActivity.this, nextMsgsParams);
				String timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
				
				String nextMsgsSign = SignUtil.digest(SignUtil.digest(ApiUtils.getIpAddress(MyMsgActivity.this)
						+ "YOUR_SIGN_SALT_1" + location + prefs.getString("sessionid", "null") 
						+ siteId + MyApplication.appVersion + ApiUtils.getAndroidVersion() + timeStamp) 
						+ "YOUR_SIGN_SALT_2");
						
				nextMsgsParams.put("loc", location);
				nextMsgsParams.put("sign", nextMsgsSign);
				nextMsgsParams.put("timestamp", timeStamp);
				nextMsgsParams.put("page", page);
				nextMsgsParams.put("size", pageSize);
				nextMsgsParams.put("site_id", siteId);
				
				HttpClient.getInstance().request(msgListsUrl, nextMsgsParams, "POST", BasicBean.class, new NextPageCallback());
			} else {
				Toast.makeText(MyMsgActivity.this, "网络不可用,加载失败！", Toast.LENGTH_SHORT).show();
				// Without this call the list would stay in its loading state, because no callback
				// will run to end it.
				refreshView.onRefreshComplete(); // 停止下拉刷新状态
			}
		}
	}
	
	/**
	 * Same response handling as FirstLoadCallback, except that messages are appended and the
	 * adapter is reused; it is created here when loadFirstPage did not get to create it.
	 */
	class NextPageCallback implements Callback<BasicBean> {
		@Override
		public void onResult(BasicBean basicBean) {
			if (basicBean != null) {
				if (basicBean.getErr_no() == 0) {
					ObjectMapper om = new ObjectMapper();

					Map<String, Object> results = (Map<String, Object>) basicBean.getResults();
					
					// The first page may have failed to load, leaving no adapter yet.
					if (adapter == null) {
						adapter = new MsgAdapter(MyMsgActivity.this, messages);
						listView.getRefreshableView().setAdapter(adapter);
					}
					// Checked after the adapter is guaranteed to exist, so setMsgs always has a
					// target.
					if (results.get("list").toString().equals("[]")) {
						// 没获取到数据
						adapter.setMsgs(messages);
					} else {
						try {
							List<MsgBean> tempMsgs = new ArrayList<MsgBean>();
							List<HashMap<String, Object>> listTemp = new ArrayList<HashMap<String, Object>>();
							PagerBean tempPager = new PagerBean();

							if (!results.isEmpty()) {
								listTemp = om.readValue(om.writeValueAsString(results.get("list")),
										new TypeReference<List<HashMap<String, Object>>>() {});
								tempMsgs = parseMessages(listTemp);// 转成List<MsgBean>
								tempPager = om.readValue(om.writeValueAsString(results.get("pager")), PagerBean.class);
							}
							
							if ((tempMsgs.size() > 0) && (tempPager != null)) {
								messages.addAll(tempMsgs);
								// Pages move forward only after a non-empty batch. An empty batch
								// leaves page unchanged, so the next pull-up asks for the same
								// page again.
								page = tempPager.getNext();// 下一页的页数
								pageSize = tempPager.getSize();
								
								adapter.setMsgs(messages);
							}
						} catch (JsonParseException e) {
							Toast.makeText(MyMsgActivity.this, "解析用户对象失败！",
									Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						} catch (JsonMappingException e) {
							Toast.makeText(MyMsgActivity.this, "解析用户对象失败！",
									Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						} catch (IOException e) {
							Toast.makeText(MyMsgActivity.this, "解析用户对象失败！",
									Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					}
				} else {
					Toast.makeText(MyMsgActivity.this, basicBean.getErr_msg(), Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(MyMsgActivity.this, LoginActivity.class);
					startActivity(intent);
					finish();
				}
			} else {
				Toast.makeText(MyMsgActivity.this, "加载失败，请重试！", Toast.LENGTH_SHORT).show();
			}
			// Ends the pull-up state for every outcome of this callback, including a null
			// response.
			listView.onRefreshComplete();//停止下拉刷新状态
		}
	}
	
	/**
	 * Posts a message so that handleMessage refreshes the adapter and ends the pull-up state from
	 * the main thread. The obj value is not read by handleMessage.
	 */
	class NotifyRunnable implements Runnable {
		@Override
		public void run() {
			Message msg = Message.obtain();
			msg.obj = 1;
			handler.sendMessage(msg);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the listener and stops the client so that no further location updates reach
		// this finished activity.
		locationClient.unRegisterLocationListener(locationListener);
		locationClient.stop();
	}
	
	// 定位
	public class LocationUpdater implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				// Longitude comes first, then latitude, matching the "0,0" default layout.
				MyMsgActivity.this.location = location.getLongitude() + "," + location.getLatitude();
				Editor editor = prefs.edit();
				editor.putString("loc", MyMsgActivity.this.location);
				// commit writes the preference synchronously on whatever thread delivers the
				// location.
				editor.commit();
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back closes the screen, and the key is still passed on to the superclass afterwards.
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
}
