/*
 * Shows the product results of a keyword search in a grid that loads further pages when pulled up,
 * using a signed POST to the search endpoint. onCreate reads the keyword from the "searchKey"
 * extra and the site id from preferences, starts location updates, and calls search() when the
 * keyword is not empty. Pulling up calls loadNextPage(). Both requests send the same signed
 * parameters, but SearchCallback rebinds the shared products list while LoadMoreCallback appends
 * to it. Each response moves page and pageSize to the server's pager, and page 0 makes the next
 * pull only rebind the current list through ReloadTask and reloadHandler.
 */
package cn.com.hl.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.hl.MyApplication;
import cn.com.hl.R;
import cn.com.hl.adapter.ProductAdapter;
import cn.com.hl.util.ApiUtils;
import cn.com.hl.util.HttpClient;
import cn.com.hl.util.NetworkUtil;
import cn.com.hl.util.SignUtil;
import cn.com.hl.model.BasicBean;
import cn.com.hl.model.PagerBean;
import cn.com.hl.model.ProductBean;
import cn.com.hl.service.Callback;
import cn.com.hl.service.MessageDialog;
import cn.com.hl.view.TitleView;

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

public class SearchResultActivity extends Activity{
	
	// gridview
	PullToRefreshGridView refreshGridView;
	// gridview空数据提示
	TextView emptyView;
	// 搜索结果适配器
	ProductAdapter adapter;
	// 产品列表
	List<ProductBean> products=new ArrayList<ProductBean>();
	/**
	 * Static, so one value is shared by every instance of this activity; onCreate sets it from the
	 * intent, and it then feeds the title, the signature and the keyword parameter.
	 */
	public static String keyword = "";
	// 加载框
	Dialog loadingDialog = null;
	// 标题
	TitleView titleView;
	/**
	 * Person preferences: site_id and sessionid are read from here, and LocationReceiver writes
	 * loc into it.
	 */
	public SharedPreferences preferences;
	// 服务商id
	int siteId=1;
	// 页码
	int page=1;
	// 分页大小
	int pageSize=10;
	
	// 位置定位
	public LocationClient locationClient = null;
	/**
	 * Created when the field is initialised, so it exists before onCreate registers it with
	 * locationClient.
	 */
	public BDLocationListener locationListener = new LocationReceiver();
	/**
	 * Longitude and latitude joined by a comma; "0,0" is sent and signed until the first fix
	 * replaces it.
	 */
	String location="0,0";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.search_gridview);
		// 开启定位
		locationClient = new LocationClient(this);
		// The listener is registered before start and requestLocation, so the requested fix is
		// delivered to LocationReceiver.
		locationClient.registerLocationListener(locationListener);
		locationClient.start();
		locationClient.requestLocation();
		// 初始化
		refreshGridView = (PullToRefreshGridView) findViewById(R.id.search_gridview);
		emptyView = (TextView) findViewById(R.id.empty);
		refreshGridView.setEmptyView(emptyView);
		preferences=getSharedPreferences(getResources().getString(R.string.preference_person), Context.MODE_PRIVATE);
		// Falls back to site 1 when no site_id is stored, the same as the field default.
		siteId=preferences.getInt("site_id", 1);
		// 从intent获取搜索关键字
		keyword = this.getIntent().getExtras().getString("searchKey");
		// 初始化标题
		titleView=(TitleView)findViewById(R.id.search_title);
		titleView.setTitle(keyword);
		titleView.setLeftButton(R.drawable.btn_style_title_back, new TitleView.ClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}			
		});
		// 设置产品列表上拉刷新
		refreshGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		// With PULL_FROM_END set above, only the pull-up callback is used, so the pull-down
		// handler stays empty.
		refreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				//设置上拉刷新文本
				String lable=DateUtils.formatDateTime(SearchResultActivity.this,
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME|
						DateUtils.FORMAT_SHOW_DATE|
						DateUtils.FORMAT_ABBREV_ALL);
				// Shows the current date and time as the last-updated label and blanks the pull,
				// refreshing and release texts before loading.
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(lable);
				refreshView.getLoadingLayoutProxy().setPullLabel("");
				refreshView.getLoadingLayoutProxy().setRefreshingLabel("");
				refreshView.getLoadingLayoutProxy().setReleaseLabel("");
				loadNextPage(refreshView);
			}
		});
		// With an empty keyword no request is made; the grid stays unbound until the first
		// pull-up, and LoadMoreCallback then creates the adapter.
		if(!"".equals(keyword)){
			search();
		}
	}
	/**
	 * 请求第一页
	 */
	void search(){
		// Requests the page held in page, which is 1 on the first call, and hands the response to
		// SearchCallback; without network it only shows a message.
		if (NetworkUtil.isNetworkAvailable(this)) {
			// 网络
			loadingDialog = ApiUtils.createLoadingDialog(this, "");
			loadingDialog.show();
			String url = ApiUtils.searchUrl;
			Map<String, Object> params = new HashMap<String, Object>();
			ApiUtils.putCommonParams(this, params);
			// Whole seconds; the same string goes into both the signature and the timestamp
			// parameter.
			String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
			// 请求签名
			String sign = SignUtil.digest(SignUtil.digest(ApiUtils.getIpAddress(this)+""
					+ keyword + location+preferences.getString("sessionid", "null")+siteId+MyApplication.appVersion
					+ ApiUtils.getAndroidVersion() + timestamp)+"");
			// The signature is a digest of a digest over IP, keyword, location, session id (the
			// text "null" when none is stored), site id, app version, Android version and
			// timestamp, joined in that order. Keyword, location, site id and timestamp are the
			// same values put into params.
			params.put("loc", location);
			params.put("sign", sign);
			params.put("timestamp", timestamp);
			params.put("keyword", keyword);
			params.put("site_id", siteId);
		    params.put("page", page);
			params.put("size", pageSize);
			HttpClient.getInstance().request(url, params, "POST", 
					BasicBean.class, new SearchCallback());
		} else {
			// 无网络
			new MessageDialog(SearchResultActivity.this, "无网络，请检查网络连接后上拉刷新！", "",
				new MessageDialog.ConfirmListener() {
					public void onConfirm(String input) {
			}
			}).show();
		}
		
	}
	/**
	 * 加载下一页，通过网络或客户端刷新
	 * @param refreshView gridview
	 */
	void loadNextPage(
			PullToRefreshBase<GridView> refreshView) {
		// page holds the pager's next value from the last response, and 0 means no further page.
		// The pull then only rebinds the current list on the handler, without a request.
		if(page==0){
			// 最后一页客户端刷新
			new Thread(new ReloadTask()).start();
		}else{
		if (NetworkUtil.isNetworkAvailable(SearchResultActivity.this)) {
			// 网络
			loadingDialog = ApiUtils.createLoadingDialog(this, "");
			loadingDialog.show();
			String url = ApiUtils.searchUrl;
			Map<String, Object> params = new HashMap<String, Object>();
			ApiUtils.putCommonParams(this, params);
			String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
			// 请求签名
			String sign = SignUtil.digest(SignUtil.digest(ApiUtils.getIpAddress(this)+""
					+keyword+ location+preferences.getString("sessionid", "null")+siteId+MyApplication.appVersion
					+ ApiUtils.getAndroidVersion() + timestamp)+"");
			params.put("loc", location);
			params.put("sign", sign);
			params.put("timestamp", timestamp);
			params.put("site_id", siteId);
			params.put("keyword", keyword);
			params.put("page", page);
			params.put("size", pageSize);
			// LoadMoreCallback appends the response and ends the pull indicator itself.
			HttpClient.getInstance().request(url, params, "POST", 
					BasicBean.class, new LoadMoreCallback());
		} else {
			// 无网络
			refreshView.onRefreshComplete();
			new MessageDialog(SearchResultActivity.this, "网络不可用,加载失败！", "",
				new MessageDialog.ConfirmListener() {
					public void onConfirm(String input) {
			}
			}).show();
		}
	}
	}
	/**
	 * 客户端刷新现有列表
	 */
	class ReloadTask implements Runnable {
        @Override
        public void run() {
            // Runs on a new thread and posts to reloadHandler, so setProducts and
            // onRefreshComplete run on the handler's thread. reloadHandler does not read the obj
            // value 1.
            Message message = Message.obtain();
            message.obj = 1;
            reloadHandler.sendMessage(message);
        }
    }
	/**
	 * 刷新列表
	 */
	@SuppressLint("HandlerLeak")
	private Handler reloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	super.handleMessage(msg);
        	adapter.setProducts(products);
    		refreshGridView.onRefreshComplete();
    	}
    };
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registration and the start done in onCreate.
		locationClient.unRegisterLocationListener(locationListener);
    	locationClient.stop();
	}
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        switch (keyCode)  
        {  
            // Back finishes the activity and still passes the event on to the default handling.
            case KeyEvent.KEYCODE_BACK:  
                //处理事件  
            	finish();
                break;  
            default:  
                break;  
        }  
  
        return super.onKeyDown(keyCode, event);  
    }
    /**
     * 请求首页
     */
	class SearchCallback implements Callback<BasicBean> {

		public void onResult(BasicBean result) {
			// Handles the first-page response. The loading dialog is hidden first. A missing
			// result shows an empty message dialog, and a non-zero err_no shows the server's
			// err_msg.
			if (loadingDialog.isShowing()) {
				loadingDialog.cancel();
			}
			if (result == null) {
				// 没有请求到数据
				new MessageDialog(SearchResultActivity.this, "", "", 
						new MessageDialog.ConfirmListener() {
							public void onConfirm(String input) {}
				}).show();
			} else if (result.getErr_no() == 0) {
				// 请求成功
				ObjectMapper objMapper = new ObjectMapper();
				Map<String, Object> resultMap = (Map<String, Object>) result.getResults();
				// An empty list, read as the text "[]", still binds an adapter over the current
				// products, so the grid has an adapter and its empty view can show.
				if(resultMap.get("list").toString().equals("[]")){
					// 没有返回产品，绑定现有列表
					adapter=new ProductAdapter(SearchResultActivity.this, products);
					refreshGridView.getRefreshableView().setAdapter(adapter);
				}else{
				try {
					List<ProductBean> productsTemp = new ArrayList<ProductBean>();
					List<HashMap<String, Object>> productMaps = new ArrayList<HashMap<String, Object>>();
					PagerBean pagerTemp=new PagerBean();
					if (!resultMap.isEmpty()) {
						// The list and pager are written back to JSON text and read again, which
						// turns the generic map values into product maps and a PagerBean.
						String listString = objMapper.writeValueAsString(resultMap
								.get("list"));
						productMaps = objMapper.readValue(listString,
								new TypeReference<List<HashMap<String, Object>>>() {
								});
						productsTemp=toProducts(productMaps);
						String pagerString = objMapper.writeValueAsString(resultMap
								.get("pager"));
						pagerTemp=objMapper.readValue(pagerString, PagerBean.class);
					}
					// 检查列表和分页对象都不为空
					if (productsTemp.size()>0&&pagerTemp!=null) {
						// 判断是否是上拉加载更多
						if (products.isEmpty()) {
							// 首次加载
							products.addAll(productsTemp);
						} else {// 上拉加载更多
							// Earlier products are replaced rather than kept, so a repeated
							// first-page search shows only the new page.
							products.clear();
							products.addAll(productsTemp);
						}
						// Next page and size come from the server's pager. For example, next 2 and
						// size 10 make the next pull request page 2 with size 10, and next 0 stops
						// further requests.
						page = pagerTemp.getNext();
						pageSize=pagerTemp.getSize();
						// 给产品列表绑定适配
						adapter = new ProductAdapter(SearchResultActivity.this,
								products);
						refreshGridView.getRefreshableView().setAdapter(adapter);	
					}
				} catch (JsonParseException e) {
					// A parse failure only shows a toast; products, page and adapter keep their
					// earlier state.
					Toast.makeText(SearchResultActivity.this, "解析对象失败！", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				} catch (JsonMappingException e) {
					Toast.makeText(SearchResultActivity.this, "解析对象失败！", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				} catch (IOException e) {
					Toast.makeText(SearchResultActivity.this, "解析对象失败！", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				}
				// 产品列表点击监听
				refreshGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					// The listener is set on each successful response, even when the list was
					// empty. It passes the tapped ProductBean to ProductDetailActivity as the
					// "productBean" extra.
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						ProductBean product=(ProductBean)parent.getItemAtPosition(position);
						Intent intent=new Intent(SearchResultActivity.this,ProductDetailActivity.class);
						intent.putExtra("productBean", product);
						SearchResultActivity.this.startActivity(intent);
					}
	            });
			} else {
				new MessageDialog(SearchResultActivity.this, result.getErr_msg(), "", 
						new MessageDialog.ConfirmListener() {
							public void onConfirm(String input) {}
				}).show();
			}
		}
		
	}
	/** 
	 * 定义位置接收器 
	 */ 
	public class LocationReceiver implements BDLocationListener {

	    @Override
	    public void onReceiveLocation(BDLocation location) {
	        // Longitude comes first, then latitude. For example, 116.4 and 39.9 give "116.4,39.9",
	        // which the next request signs and sends and which is saved under "loc".
	        if (location != null) {
	            // 获取经纬度
	            SearchResultActivity.this.location = location.getLongitude() + "," 
	            		+ location.getLatitude();
	            // 保存经纬度
	            SharedPreferences.Editor editor = SearchResultActivity.this.preferences.edit();
	            editor.putString("loc", SearchResultActivity.this.location);
	        	editor.commit();
	        }
	    }
	}
	/**
	 * 加载更多回调
	 *
	 */
	class LoadMoreCallback implements Callback<BasicBean>{

		@Override
		public void onResult(BasicBean result) {
			// Handles a following page. The dialog handling and the null case match
			// SearchCallback, but any non-zero err_no leads to login.
			if (loadingDialog.isShowing()) {
				loadingDialog.cancel();
			}
			if (result == null) {
				// 没有请求到数据
				new MessageDialog(SearchResultActivity.this, "", "", 
						new MessageDialog.ConfirmListener() {
							public void onConfirm(String input) {}
				}).show();
			} else if (result.getErr_no() == 0) {
				// 请求成功
				ObjectMapper objMapper = new ObjectMapper();
				Map<String, Object> resultMap = (Map<String, Object>) result.getResults();
				// This also covers the case where no search ran at all because the keyword was
				// empty.
				if(adapter==null){
					// 首次加载失败时还没有适配器，先绑定现有列表
					adapter=new ProductAdapter(SearchResultActivity.this, products);
					refreshGridView.getRefreshableView().setAdapter(adapter);
				}
				// An empty list leaves page as it was, so the next pull asks for the same page
				// again.
				if(resultMap.get("list").toString().equals("[]")){
					// 没有更多产品，刷新现有列表
					adapter.setProducts(products);
				}else{
				try {
					List<ProductBean> productsTemp = new ArrayList<ProductBean>();
					List<HashMap<String, Object>> productMaps = new ArrayList<HashMap<String, Object>>();
					PagerBean pagerTemp=new PagerBean();
					if (!resultMap.isEmpty()) {
						String listString = objMapper.writeValueAsString(resultMap
								.get("list"));
						productMaps = objMapper.readValue(listString,
								new TypeReference<List<HashMap<String, Object>>>() {
								});
						productsTemp=toProducts(productMaps);
						String pagerString = objMapper.writeValueAsString(resultMap
								.get("pager"));
						pagerTemp=objMapper.readValue(pagerString, PagerBean.class);
					}
					// 检查列表和分页对象都不为空
					if (productsTemp.size()>0&&pagerTemp!=null) {
						// Appends to the shared list. For example, 10 items already shown plus 10
						// returned means 20 items go to setProducts.
						products.addAll(productsTemp);
						page = pagerTemp.getNext();
						pageSize=pagerTemp.getSize();
						adapter.setProducts(products);
					}
				} catch (JsonParseException e) {
					Toast.makeText(SearchResultActivity.this, "解析对象失败！", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				} catch (JsonMappingException e) {
					Toast.makeText(SearchResultActivity.this, "解析对象失败！", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				} catch (IOException e) {
					Toast.makeText(SearchResultActivity.this, "解析对象失败！", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				}
			}else {
				// 请求失败，转到登录
				Toast.makeText(SearchResultActivity.this, result.getErr_msg(), Toast.LENGTH_SHORT).show();
	    		// A non-zero err_no is shown as a toast; then LoginActivity starts and this
	    		// activity is finished.
	    		Intent nextIntent=new Intent(SearchResultActivity.this,LoginActivity.class);
				SearchResultActivity.this.startActivity(nextIntent);
	    		finish();
			}
			// Runs after every outcome handled above, including null and error results, so the
			// pull indicator stops.
			refreshGridView.onRefreshComplete();
		}
	}
	/**
	 * 将map转成product对象
	 * @param maps 接口返回的产品数据
	 * @return 产品列表
	 */
	private List<ProductBean> toProducts(List<HashMap<String, Object>> maps){
		// Copies ten fields with String.valueOf, so a missing key becomes the text "null" and a
		// number becomes its string form, such as 12.5 giving "12.5". Input order is kept, and an
		// empty input gives an empty list.
		List<ProductBean> products=new ArrayList<ProductBean>();
		for(HashMap<String, Object> map:maps){
			ProductBean product=new ProductBean();
			product.setBook_date(String.valueOf(map.get("book_date")));
			product.setBook_time(String.valueOf(map.get("book_time")));
			product.setCategory_id(String.valueOf(map.get("category_id")));
			product.setId(String.valueOf(map.get("id")));
			product.setPrice(String.valueOf(map.get("price")));
			product.setPrice_market(String.valueOf(map.get("price_market")));
			product.setSpec(String.valueOf(map.get("spec")));
			product.setThumb(String.valueOf(map.get("thumb")));
			product.setTitle(String.valueOf(map.get("title")));
			product.setType(String.valueOf(map.get("type")));
			products.add(product);
		}
		return products;
	}
}
