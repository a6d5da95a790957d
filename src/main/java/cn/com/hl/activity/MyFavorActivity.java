/*
 * Shows the signed-in user's favourites in a pull-up-to-load list, fetched one page at a time with
 * signed POST requests. loadData asks for the first page, and RefreshCallback replaces the list
 * and builds a new adapter. loadMore asks for the page number the last reply gave as next, and
 * LoadMoreCallback appends the results to the same list. A location listener fills the location
 * string that goes into every request and its signature. A title-bar toggle switches the adapter's
 * edit mode, and a RESULT_OK from an opened favourite reloads the list from page one.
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import cn.com.hl.MyApplication;
import cn.com.hl.R;
import cn.com.hl.adapter.FavorAdapter;
import cn.com.hl.model.BasicBean;
import cn.com.hl.model.FavorBean;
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

public class MyFavorActivity extends Activity {

    TitleView titleView;

    PullToRefreshListView listView;

    FavorAdapter adapter;

    public SharedPreferences preferences;

    LinearLayout emptyView;

    public LocationClient locationClient = null;

    /**
     * Registered with locationClient in onCreate and removed in onDestroy. It overwrites location
     * and saves it under the "loc" preference.
     */
    public BDLocationListener locationListener = new LocationReceiver();

    /**
     * Backs the adapter. RefreshCallback replaces it with the first page's items, and
     * LoadMoreCallback appends later pages to it in place.
     */
    List<FavorBean> favorList = new ArrayList<FavorBean>();

    // 分页参数
    int page = 1, pageSize = 10;

    /**
     * Sent as "loc" and folded into the signature as "longitude,latitude". It stays "0,0" until
     * the first location fix arrives.
     */
    String location = "0,0";

    /**
     * Created anew by each loadData call and dismissed by RefreshCallback. loadMore shows no
     * dialog.
     */
    private Dialog loadingDialog = null;

    /**
     * Passed into each new FavorAdapter, so a rebuilt adapter keeps the current mode.
     */
    boolean inEditMode = false;

    /**
     * Read from the "site_id" preference in onCreate, with 1 as the default. It is sent as a
     * parameter and is also part of the signature.
     */
    int siteId = 1;

    /**
     * Created during activity construction, so handleMessage runs on that thread. MessageNotifier
     * uses it to end the pull-up spinner from a background thread when page is 0.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Hands the current list back to the adapter before stopping the refresh animation.
            adapter.setFavors(favorList);

            listView.onRefreshComplete();
        };
    };

    /**
     * 将map数组解析成收藏对象列表
     */
    private List<FavorBean> convertToFavors(List<HashMap<String, Object>> results) {
        // Each field is copied with String.valueOf, so a key missing from a map becomes the text
        // "null" rather than a null field. For example, a numeric id 5 becomes "5".
        List<FavorBean> favors = new ArrayList<FavorBean>();
        for (HashMap<String, Object> map : results) {
            FavorBean favor = new FavorBean();
            favor.setId(String.valueOf(map.get("id")));
            favor.setIs_del(String.valueOf(map.get("is_del")));
            favor.setPrice(String.valueOf(map.get("price")));
            favor.setProduct_id(String.valueOf(map.get("product_id")));
            favor.setProduct_name(String.valueOf(map.get("product_name")));
            favor.setThumb(String.valueOf(map.get("thumb")));

            favors.add(favor);
        }

        return favors;
    }

    /**
     * 开启或关闭编辑模式
     */
    private void setEditMode(Boolean enable) {
        // Each call installs a right button whose action sets the opposite fixed mode. This
        // replaces the toggling button set in onCreate.
        inEditMode = enable;
        if (inEditMode) {
            titleView.setTitle("删除收藏");
            titleView.setRightButton("保存", 0, new TitleView.ActionListener() {

                @Override
                public void onAction(View v) {
                    setEditMode(false);
                }
            });
        } else {
            titleView.setTitle("收藏列表");
            titleView.setRightButton("编辑", 0, new TitleView.ActionListener() {

                @Override
                public void onAction(View v) {
                    setEditMode(true);
                }
            });
        }

        // adapter stays null until a callback builds one. A toggle before then only changes the
        // title bar and the flag, and the next FavorAdapter picks up the flag.
        if (adapter != null) {
            adapter.setEditMode(inEditMode);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 加载初始化页面数据
     */
    void loadData() {
        // With no network, only a toast is shown; no dialog opens and the list is left unchanged.
        if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            loadingDialog = ApiUtils.createLoadingDialog(this, "加载中，请稍候...");
            loadingDialog.show();
            // 发送请求
            String uri = ApiUtils.favListsUrl;
            Map<String, Object> params = new HashMap<String, Object>();
            ApiUtils.putCommonParams(this, params);

            // Seconds since the epoch. The same string is signed and sent, so both must use this
            // one value.
            String timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
            // The inner digest covers, in this order: device IP, app key, location, session id
            // (the text "null" when none is stored), site id, app version, Android version and
            // timestamp. The outer digest appends the app secret. The location, site id and
            // timestamp signed here are the same values put into params below.
            String sign = SignUtil.digest(SignUtil.digest(ApiUtils.getIpAddress(this) + "YOUR_APP_KEY"
                                                        + location
                                                        + preferences.getString("sessionid", "null")
                                                        + siteId + MyApplication.appVersion + ApiUtils
                                                                .getAndroidVersion() + timeStamp)
                                                 + "YOUR_APP_SECRET");

            params.put("loc", location);
            params.put("sign", sign);
            params.put("timestamp", timeStamp);
            // page starts at 1 and is replaced by the pager's next value after each successful
            // reply. pageSize follows the pager's size in the same way.
            params.put("page", page);
            params.put("size", pageSize);
            params.put("site_id", siteId);

            HttpClient.getInstance().request(uri, params, "POST", BasicBean.class,
                                  new RefreshCallback());
        } else {
            Toast.makeText(this, "网络不可用,请检查网络设置！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 加载更多产品（分页）
     */
    void loadMore(final PullToRefreshBase<ListView> pullToRefreshBase) {
        // page can be 0 only when a reply's pager returned 0 as next. In that case no request is
        // made, and a background thread posts to handler so the pull-up animation still finishes
        // on the UI thread.
        if (page == 0) {
            new Thread(new MessageNotifier()).start();
        } else {
            if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                // 发送请求
                String uri = ApiUtils.favListsUrl;
                Map<String, Object> params = new HashMap<String, Object>();
                ApiUtils.putCommonParams(this, params);

                // Signed the same way as in loadData. Only the page number and the callback
                // differ.
                String timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
                String sign = SignUtil.digest(SignUtil.digest(ApiUtils.getIpAddress(this) + "YOUR_APP_KEY"
                                                            + location
                                                            + preferences.getString("sessionid", "null")
                                                            + siteId + MyApplication.appVersion + ApiUtils
                                                                    .getAndroidVersion() + timeStamp)
                                                     + "YOUR_APP_SECRET");
                params.put("loc", location);
                params.put("sign", sign);
                params.put("timestamp", timeStamp);
                params.put("page", page);
                params.put("size", pageSize);
                params.put("site_id", siteId);

                HttpClient.getInstance().request(uri, params, "POST", BasicBean.class,
                                      new LoadMoreCallback());
            } else {
                Toast.makeText(this, "网络不可用,加载失败！", Toast.LENGTH_SHORT).show();
                // No callback will arrive on this path, so without this call the pull-up spinner
                // would keep running.
                pullToRefreshBase.onRefreshComplete();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is not checked. Any RESULT_OK restarts paging at page 1 and reloads the
        // first page.
        if (resultCode == RESULT_OK) {
            // 重新加载列表
            page = 1;
            loadData();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.my_coupon);

        //获取当前定位
        locationClient = new LocationClient(getApplicationContext());
        locationClient.registerLocationListener(locationListener);
        locationClient.start();
        locationClient.requestLocation();

        preferences = getSharedPreferences(getResources().getString(R.string.preference_person),
                                           MODE_PRIVATE);
        // Must be read before loadData, because siteId is part of the signature.
        siteId = preferences.getInt("site_id", 1);
        // A user who is not logged in is sent to LoginActivity. This activity stays open and still
        // calls loadData below.
        if (!preferences.getBoolean("login_state", false)) {
            Toast.makeText(MyFavorActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            startActivity(intent);
        }

        titleView = (TitleView) findViewById(R.id.my_coupon_title);
        listView = (PullToRefreshListView) findViewById(R.id.my_coupon_listview);
        emptyView = (LinearLayout) findViewById(R.id.empty_list);

        titleView.setTitle("收藏列表");

        titleView.setLeftButton(R.drawable.btn_style_title_back, new TitleView.ClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });

        titleView.setRightButton("编辑", 0, new TitleView.ActionListener() {

            @Override
            public void onAction(View v) {
                if (inEditMode) {
                    setEditMode(false);
                } else {
                    setEditMode(true);
                }
            }
        });

        // 设置可以“上拉加载”
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        // Only pull-up is enabled by the mode set above, so the pull-down handler does nothing.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(
                        MyFavorActivity.this,
                        System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL
                );

                // Labels are reset on every pull. The last-updated text shows the time of this
                // pull, not the time of the last successful load.
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                refreshView.getLoadingLayoutProxy().setPullLabel("上拉加载");
                refreshView.getLoadingLayoutProxy().setRefreshingLabel("加载中..");
                refreshView.getLoadingLayoutProxy().setReleaseLabel("释放以加载...");
                // Do work to refresh the list here.
                loadMore(refreshView);
            }
        });

        // Loads the first page. Further pages come only from pull-up.
        loadData();
    }

    @Override
    protected void onDestroy() {
        // Undoes the listener registration and the start done in onCreate.
        super.onDestroy();
        // 移除监听器
        locationClient.unRegisterLocationListener(locationListener);
        // 停止定位
        locationClient.stop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:// 返回键
                finish();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 收藏刷新回调方法
     *
     */
    class RefreshCallback implements Callback<BasicBean> {

        @Override
        public void onResult(BasicBean result) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }

            if (result == null) {
                Toast.makeText(MyFavorActivity.this, "加载失败，请重试！", Toast.LENGTH_SHORT).show();
            } else if (result.getErr_no() == 0) {
                ObjectMapper mapper = new ObjectMapper();

                // The untyped results map is read for "list" and "pager". A "list" value that
                // prints as [] is an empty list.
                Map<String, Object> results = (Map<String, Object>) result.getResults();

                if (results.get("list").toString().equals("[]")) {
                    // A reload may find none left, so the favourites shown before are dropped;
                    // the empty view then appears.
                    favorList.clear();
                    adapter = new FavorAdapter(MyFavorActivity.this, favorList, inEditMode);
                    listView.getRefreshableView().setAdapter(adapter);
                    listView.getRefreshableView().setEmptyView(emptyView);
                } else {
                    try {
                        List<FavorBean> favors = new ArrayList<FavorBean>();
                        List<HashMap<String, Object>> favList = new ArrayList<HashMap<String, Object>>();
                        PagerBean pager = new PagerBean();
                        if (!results.isEmpty()) {
                            // list and pager arrive as generic maps and lists. Writing them back
                            // to JSON and reading them again gives typed values: a list of maps
                            // for convertToFavors and a PagerBean.
                            favList = mapper.readValue(mapper.writeValueAsString(results.get("list")),
                                                   new TypeReference<List<HashMap<String, Object>>>() {
                                                   }
                            );
                            favors = convertToFavors(favList);
                            pager = mapper.readValue(mapper.writeValueAsString(results.get("pager")),
                                                     PagerBean.class);
                        }

                        // A non-empty page replaces favorList and installs a new adapter, so a
                        // reload does not keep earlier items. For example, a pager with next 2 and
                        // size 10 makes the next pull-up request page 2 with size 10.
                        if (favors.size() > 0 && pager != null) {
                            favorList = favors;
                            page = pager.getNext();
                            pageSize = pager.getSize();

                            adapter = new FavorAdapter(MyFavorActivity.this, favorList, inEditMode);
                            ListView actualListView = listView.getRefreshableView();
                            actualListView.setAdapter(adapter);
                            actualListView.setOnItemClickListener(
                                    new AdapterView.OnItemClickListener() {

                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            FavorBean favor = (FavorBean) parent
                                                                                  .getAdapter()
                                                                                  .getItem(position);
                                            Intent intent = new Intent(MyFavorActivity.this,
                                                                       ProductDetailActivity.class);
                                            // The extra is named "favor_id" but carries the
                                            // product id. Request code 1 brings the result back to
                                            // onActivityResult.
                                            intent.putExtra("favor_id", favor.getProduct_id());
                                            startActivityForResult(intent, 1);
                                        }
                                    }
                            );
                        } else {
                            // Reached when no favourites were parsed or pager was null. favorList
                            // and page are kept, and only the empty view is set.
                            listView.getRefreshableView().setEmptyView(emptyView);
                        }

                    } catch (JsonParseException e) {
                        // The three exception types all show the same toast and leave the list and
                        // page unchanged.
                        Toast.makeText(MyFavorActivity.this, "解析用户对象失败！", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    } catch (JsonMappingException e) {
                        Toast.makeText(MyFavorActivity.this, "解析用户对象失败！", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    } catch (IOException e) {
                        Toast.makeText(MyFavorActivity.this, "解析用户对象失败！", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            } else {
                // For any non-zero err_no, the server message is shown, the login screen opens and
                // this screen closes.
                Toast.makeText(MyFavorActivity.this, result.getErr_msg(), Toast.LENGTH_SHORT).show();

                Intent intent = new Intent(MyFavorActivity.this, LoginActivity.class);
                MyFavorActivity.this.startActivity(intent);
                MyFavorActivity.this.finish();
            }
        }
    }

    /**
     * 加载更多产品回调方法（分页）
     *
     */
    class LoadMoreCallback implements Callback<BasicBean> {

        @SuppressWarnings("unchecked")
        @Override
        public void onResult(BasicBean result) {
            if (result == null) {
                Toast.makeText(MyFavorActivity.this, "加载失败，请重试！", Toast.LENGTH_SHORT).show();
            } else if (result.getErr_no() == 0) {
                ObjectMapper mapper = new ObjectMapper();

                Map<String, Object> results = (Map<String, Object>) result.getResults();

                // The first load may have failed, leaving no adapter yet.
                if (adapter == null) {
                    adapter = new FavorAdapter(MyFavorActivity.this, favorList, inEditMode);
                    listView.getRefreshableView().setAdapter(adapter);
                }
                // An empty page leaves page unchanged, so the next pull-up asks for the same page
                // again.
                if (results.get("list").toString().equals("[]")) {
                    adapter.setFavors(favorList);
                } else {
                    try {
                        List<FavorBean> favors = new ArrayList<FavorBean>();
                        List<HashMap<String, Object>> favList = new ArrayList<HashMap<String, Object>>();
                        PagerBean pager = new PagerBean();
                        if (!results.isEmpty()) {
                            favList = mapper.readValue(mapper.writeValueAsString(results.get("list")),
                                                   new TypeReference<List<HashMap<String, Object>>>() {
                                                   }
                            );
                            favors = convertToFavors(favList);

                            pager = mapper.readValue(mapper.writeValueAsString(results.get("pager")),
                                                     PagerBean.class);
                        }

                        if (favors.size() > 0 && pager != null) {
                            // Appends in place to the list the adapter already holds. For example,
                            // 10 items from page 1 plus 10 from this page make 20, and page moves
                            // to the pager's next value.
                            favorList.addAll(favors);
                            page = pager.getNext();
                            pageSize = pager.getSize();

                            adapter.setFavors(favorList);
                        }

                    } catch (JsonParseException e) {
                        Toast.makeText(MyFavorActivity.this, "解析对象失败！", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    } catch (JsonMappingException e) {
                        Toast.makeText(MyFavorActivity.this, "解析对象失败！", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    } catch (IOException e) {
                        Toast.makeText(MyFavorActivity.this, "解析对象失败！", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            } else {
                Toast.makeText(MyFavorActivity.this, result.getErr_msg(), Toast.LENGTH_SHORT).show();

                Intent intent = new Intent(MyFavorActivity.this, LoginActivity.class);
                MyFavorActivity.this.startActivity(intent);
                MyFavorActivity.this.finish();
            }

            // Runs after every reply, including null and error replies, so the pull-up spinner
            // stops.
            listView.onRefreshComplete();
        }
    }

    /**
     * Only posts to handler from its own thread. handleMessage does not read the message's obj.
     */
    class MessageNotifier implements Runnable {

        @Override
        public void run() {
            Message message = Message.obtain();
            message.obj = 1;
            handler.sendMessage(message);
        }
    }

    public class LocationReceiver implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // Longitude comes first. The string is kept for the next request and also committed
            // under "loc" synchronously.
            if (location != null) {
                MyFavorActivity.this.location = location.getLongitude() + "," + location.getLatitude();
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("loc", MyFavorActivity.this.location);
                editor.commit();
            }
        }
    }
}
