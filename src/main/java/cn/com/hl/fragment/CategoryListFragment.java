/*
 * Shows a paged product list for one category, loaded by signed POST requests. onCreateView reads
 * the category id from the arguments. onActivityCreated starts location updates, reads the site id
 * from preferences, calls loadFirstPage and wires pull-up to loadMore. InitialLoadCallback and
 * LoadMoreCallback parse the "list" and "pager" entries of the response, replace or extend items,
 * and set page to the pager's next value; a page of 0 makes loadMore only end the refresh. The
 * callbacks, the handler and both loaders share items, page, size, adapter, loadingDialog and
 * location.
 */
package cn.com.hl.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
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
import cn.com.hl.adapter.VipProductAdapter;
import cn.com.hl.model.BasicBean;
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

public class CategoryListFragment
extends Fragment
{
  private FragmentActivity activity;
  VipProductAdapter adapter;
  String categoryId;
  HashMap<String, Object> category;
  /**
   * Replaced by the first page and extended by later pages; the adapter is handed this same list.
   */
  List<HashMap<String, Object>> items = new ArrayList();
  public LocationClient locationClient = null;
  public BDLocationListener locationListener = new LocationReceiver();
  /**
   * Stays "0,0" until LocationReceiver gets a fix; it is both sent as "loc" and hashed into the
   * signature.
   */
  String location = "0,0";
  /**
   * Bound to the looper of the thread that builds the fragment, so messages from
   * StopRefreshRunnable's worker thread run their UI calls there: it republishes items when any
   * exist, then ends the pull-to-refresh.
   */
  @SuppressLint("HandlerLeak")
  private Handler handler = new Handler()
  {
    @Override
    public void handleMessage(Message message)
    {
      super.handleMessage(message);
      if (CategoryListFragment.this.items.size() > 0) {
        CategoryListFragment.this.adapter.setProducts(CategoryListFragment.this.items);
      }
      CategoryListFragment.this.listView.onRefreshComplete();
    }
  };
  PullToRefreshListView listView;
  Dialog loadingDialog = null;
  /**
   * Next page to request, taken from pager.getNext() after each successful load; 0 means there is
   * no further page.
   */
  int page = 1;
  public SharedPreferences preferences;
  /**
   * Default used until onActivityCreated reads "site_id" from preferences.
   */
  int siteId = 1;
  /**
   * Page size sent with each request, overwritten by the size the server's pager reports.
   */
  int size = 10;
  
  /**
   * Must run after activity and preferences are set, since the signature reads preferences; with
   * no network it returns silently, unlike loadMore, which reports it.
   */
  void loadFirstPage()
  {
    if (NetworkUtil.isNetworkAvailable(this.activity))
    {
      this.loadingDialog = ApiUtils.createLoadingDialog(this.activity, "");
      this.loadingDialog.show();
      String url = ApiUtils.vipProductListsUrl;
      HashMap params = new HashMap();
      ApiUtils.putCommonParams(this.activity, params);
      // Whole seconds: 12345678 ms gives "12345". The same string is signed and sent, so it is
      // computed once.
      String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
      // request signature: hash of device, location, session, site, version data and timestamp, hashed again
      String sign = SignUtil.digest(SignUtil.digest(ApiUtils.getIpAddress(getActivity()) + "" + this.location + this.preferences.getString("sessionid", "null") + this.siteId + MyApplication.appVersion + ApiUtils.getAndroidVersion() + timestamp) + "");
      params.put("loc", this.location);
      params.put("sign", sign);
      params.put("timestamp", timestamp);
      params.put("category_id", this.categoryId);
      params.put("page", Integer.valueOf(this.page));
      params.put("size", Integer.valueOf(this.size));
      params.put("site_id", Integer.valueOf(this.siteId));
      // Replies go to InitialLoadCallback, which also cancels the loading dialog opened above.
      HttpClient.getInstance().request(url, params, "POST", BasicBean.class, new InitialLoadCallback());
    }
  }
  
  /**
   * Called on each pull-up; the response goes to LoadMoreCallback, which appends rather than
   * replaces.
   */
  void loadMore(final PullToRefreshBase<ListView> refreshView)
  {
    // no further page: only end the refresh
    if (this.page == 0) {
      // The stop is routed through a worker thread and the handler, so onRefreshComplete runs from
      // a message rather than inside the refresh listener call.
      new Thread(new StopRefreshRunnable()).start();
    }
    else if (NetworkUtil.isNetworkAvailable(this.activity))
    {
      // Overwrites the field, so the callback cancels whichever dialog the field holds when the
      // reply arrives.
      this.loadingDialog = ApiUtils.createLoadingDialog(this.activity, "");
      this.loadingDialog.show();
      String url = ApiUtils.vipProductListsUrl;
      HashMap params = new HashMap();
      ApiUtils.putCommonParams(this.activity, params);
      String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
      String sign = SignUtil.digest(SignUtil.digest(ApiUtils.getIpAddress(getActivity()) + "" + this.location + this.preferences.getString("sessionid", "null") + this.siteId + MyApplication.appVersion + ApiUtils.getAndroidVersion() + timestamp) + "");
      params.put("loc", this.location);
      params.put("sign", sign);
      params.put("timestamp", timestamp);
      params.put("category_id", this.categoryId);
      params.put("page", Integer.valueOf(this.page));
      params.put("size", Integer.valueOf(this.size));
      params.put("site_id", Integer.valueOf(this.siteId));
      HttpClient.getInstance().request(url, params, "POST", BasicBean.class, new LoadMoreCallback());
    }
    else
    {
      // Without network the pull indicator is released at once and a message is shown; page is
      // left as it was.
      refreshView.onRefreshComplete();
      new MessageDialog(this.activity, "网络不可用！", "", new MessageDialog.ConfirmListener()
      {
        @Override
        public void onConfirm(String text) {}
      }).show();
    }
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.comment_fragment, container, false);
    this.listView = ((PullToRefreshListView)view.findViewById(R.id.comment_fragment_listview));
    // Requires a "category" map in the arguments; String.valueOf turns a missing "id" into the
    // text "null".
    this.category = ((HashMap)getArguments().getSerializable("category"));
    this.categoryId = String.valueOf(this.category.get("id"));
    return view;
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    // Stored here rather than in onCreateView; every later request, dialog and adapter uses it.
    this.activity = getActivity();
    this.locationClient = new LocationClient(this.activity);
    this.locationClient.registerLocationListener(this.locationListener);
    this.locationClient.start();
    // The location arrives asynchronously, so the first page below can still be signed with "0,0".
    this.locationClient.requestLocation();
    this.preferences = this.activity.getSharedPreferences(getResources().getString(R.string.preference_person), Context.MODE_PRIVATE);
    // Preferences must be loaded before loadFirstPage, which reads "sessionid" from them.
    this.siteId = this.preferences.getInt("site_id", 1);
    loadFirstPage();
    // Only pulling from the end is enabled, which is why the pull-down handler below is empty.
    this.listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
    this.listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
    {
      @Override
      public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {}
      
      @Override
      public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
      {
        // Shows the current date and time in abbreviated form as the last-updated label; the other
        // labels are blanked.
        String label = DateUtils.formatDateTime(CategoryListFragment.this.activity, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        refreshView.getLoadingLayoutProxy().setPullLabel("");
        refreshView.getLoadingLayoutProxy().setRefreshingLabel("");
        refreshView.getLoadingLayoutProxy().setReleaseLabel("");
        CategoryListFragment.this.loadMore(refreshView);
      }
    });
  }
  
  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // Releases the location client started in onActivityCreated, listener first, then the client.
    this.locationClient.unRegisterLocationListener(this.locationListener);
    this.locationClient.stop();
  }
  
  /**
   * Handles the first-page reply: it replaces the list and builds a new adapter, and shows the
   * server's err_msg when err_no is non-zero.
   */
  class InitialLoadCallback
    implements Callback<BasicBean>
  {
    InitialLoadCallback() {}
    
    @Override
    public void onResult(BasicBean bean)
    {
      // loadingDialog is non-null here because loadFirstPage sets it before sending.
      if (CategoryListFragment.this.loadingDialog.isShowing()) {
        CategoryListFragment.this.loadingDialog.cancel();
      }
      if (bean != null)
      {
        if (bean.getErr_no() == 0)
        {
          // An empty JSON array in results is detected by its text form "[]".
          if ((bean.getResults() != null) && (!bean.getResults().toString().equals("[]")))
          {
            ObjectMapper mapper = new ObjectMapper();
            Map results = (Map)bean.getResults();
            // String.valueOf maps both a missing "list" key and a JSON null to "null", so both
            // take the else branch.
            if ((!String.valueOf(results.get("list")).equals("[]")) && (!String.valueOf(results.get("list")).equals("null")))
            {
              try
              {
                List list = new ArrayList();
                PagerBean pager = new PagerBean();
                if (!results.isEmpty())
                {
                  // Serializing and reading back converts the untyped maps into a typed list and a
                  // PagerBean.
                  list = mapper.readValue(mapper.writeValueAsString(results.get("list")), new TypeReference<List<HashMap<String, Object>>>() {});
                  pager = mapper.readValue(mapper.writeValueAsString(results.get("pager")), PagerBean.class);
                }
                // An empty list leaves items, page, size and adapter untouched.
                if ((list.size() > 0) && (pager != null))
                {
                  CategoryListFragment.this.items = list;
                  // Example: a pager with next 2 makes the next pull-up request page 2; next 0
                  // stops paging.
                  CategoryListFragment.this.page = pager.getNext();
                  CategoryListFragment.this.size = pager.getSize();
                  CategoryListFragment.this.adapter = new VipProductAdapter(CategoryListFragment.this.activity, CategoryListFragment.this.items);
                  CategoryListFragment.this.listView.getRefreshableView().setAdapter(CategoryListFragment.this.adapter);
                }
              }
              catch (JsonParseException e)
              {
                // Parse failures show a message and leave page unchanged, so a later pull-up
                // retries the same page.
                new MessageDialog(CategoryListFragment.this.activity, "解析对象失败！", "", new MessageDialog.ConfirmListener()
                {
                  @Override
                  public void onConfirm(String text) {}
                }).show();
              }
              catch (JsonMappingException e)
              {
                new MessageDialog(CategoryListFragment.this.activity, "解析对象失败！", "", new MessageDialog.ConfirmListener()
                {
                  @Override
                  public void onConfirm(String text) {}
                }).show();
              }
              catch (IOException e)
              {
                new MessageDialog(CategoryListFragment.this.activity, "解析对象失败！", "", new MessageDialog.ConfirmListener()
                {
                  @Override
                  public void onConfirm(String text) {}
                }).show();
              }
            }
            else
            {
              // An empty first page still attaches an adapter over the current items, so loadMore
              // later finds one.
              CategoryListFragment.this.adapter = new VipProductAdapter(CategoryListFragment.this.activity, CategoryListFragment.this.items);
              CategoryListFragment.this.listView.getRefreshableView().setAdapter(CategoryListFragment.this.adapter);
            }
          }
        }
        else
        {
          new MessageDialog(CategoryListFragment.this.activity, bean.getErr_msg(), "", new MessageDialog.ConfirmListener()
          {
            @Override
            public void onConfirm(String text) {}
          }).show();
        }
      }
    }
  }
  
  /**
   * Appends a later page. Unlike the first-page callback it ignores non-zero err_no silently,
   * shows parse failures with empty text, and always ends the refresh.
   */
  class LoadMoreCallback
    implements Callback<BasicBean>
  {
    LoadMoreCallback() {}
    
    @Override
    public void onResult(BasicBean bean)
    {
      if (CategoryListFragment.this.loadingDialog.isShowing()) {
        CategoryListFragment.this.loadingDialog.cancel();
      }
      if ((bean != null) && (bean.getErr_no() == 0) && (bean.getResults() != null) && (!bean.getResults().toString().equals("[]")))
      {
        ObjectMapper mapper = new ObjectMapper();
        Map results = (Map)bean.getResults();
        if ((!String.valueOf(results.get("list")).equals("[]")) && (!String.valueOf(results.get("list")).equals("null")))
        {
          try
          {
            List list = new ArrayList();
            PagerBean pager = new PagerBean();
            if (!results.isEmpty())
            {
              list = mapper.readValue(mapper.writeValueAsString(results.get("list")), new TypeReference<List<HashMap<String, Object>>>() {});
              pager = mapper.readValue(mapper.writeValueAsString(results.get("pager")), PagerBean.class);
            }
            if ((list.size() > 0) && (pager != null))
            {
              // Adds to the same list the adapter was given, so setProducts below republishes the
              // grown list.
              CategoryListFragment.this.items.addAll(list);
              CategoryListFragment.this.page = pager.getNext();
              CategoryListFragment.this.size = pager.getSize();
              // Covers the case where the first load never attached an adapter, for example after
              // a parse failure.
              if (CategoryListFragment.this.adapter == null)
              {
                CategoryListFragment.this.adapter = new VipProductAdapter(CategoryListFragment.this.activity, CategoryListFragment.this.items);
                CategoryListFragment.this.listView.getRefreshableView().setAdapter(CategoryListFragment.this.adapter);
              }
              CategoryListFragment.this.adapter.setProducts(CategoryListFragment.this.items);
            }
          }
          catch (JsonParseException e)
          {
            new MessageDialog(CategoryListFragment.this.activity, "", "", new MessageDialog.ConfirmListener()
            {
              @Override
              public void onConfirm(String text) {}
            }).show();
          }
          catch (JsonMappingException e)
          {
            new MessageDialog(CategoryListFragment.this.activity, "", "", new MessageDialog.ConfirmListener()
            {
              @Override
              public void onConfirm(String text) {}
            }).show();
          }
          catch (IOException e)
          {
            new MessageDialog(CategoryListFragment.this.activity, "", "", new MessageDialog.ConfirmListener()
            {
              @Override
              public void onConfirm(String text) {}
            }).show();
          }
        }
        else if (CategoryListFragment.this.items.size() > 0)
        {
          CategoryListFragment.this.adapter.setProducts(CategoryListFragment.this.items);
        }
      }
      // Runs after every outcome, including a null bean and parse failures, so the pull indicator
      // is always released.
      CategoryListFragment.this.listView.onRefreshComplete();
    }
  }
  
  /**
   * Keeps the latest fix as "longitude,latitude", e.g. 116.4 and 39.9 give "116.4,39.9", both in
   * location and in preferences under "loc".
   */
  public class LocationReceiver
    implements BDLocationListener
  {
    public LocationReceiver() {}
    
    @Override
    public void onReceiveLocation(BDLocation bdLocation)
    {
      if (bdLocation != null)
      {
        CategoryListFragment.this.location = (bdLocation.getLongitude() + "," + bdLocation.getLatitude());
        SharedPreferences.Editor editor = CategoryListFragment.this.preferences.edit();
        editor.putString("loc", CategoryListFragment.this.location);
        editor.commit();
      }
    }
  }
  
  /**
   * Posts one message to the handler from a worker thread; handleMessage does not read obj.
   */
  class StopRefreshRunnable
    implements Runnable
  {
    StopRefreshRunnable() {}
    
    @Override
    public void run()
    {
      Message message = Message.obtain();
      message.obj = Integer.valueOf(1);
      CategoryListFragment.this.handler.sendMessage(message);
    }
  }
}
