/*
 * Shows the category screen: a search box whose history lives in shared preferences and whose
 * submit opens SearchResultActivity, plus an expandable category list filled from a signed POST
 * request. onActivityCreated starts the location client, finds the views, wires the search box
 * through setupSearch and then calls loadCategories. CategoryLoadCallback turns the response into
 * CategoryBean objects and binds them to the list. LocationReceiver updates the location field
 * that later requests send and sign. siteId records the site of the last load, so onHiddenChanged
 * reloads only when the stored site differs.
 */
package cn.com.hl.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.hl.MyApplication;
import cn.com.hl.R;
import cn.com.hl.activity.ChildCategoryActivity;
import cn.com.hl.activity.SearchResultActivity;
import cn.com.hl.adapter.CategoryAdapter;
import cn.com.hl.model.BasicBean;
import cn.com.hl.model.CategoryBean;
import cn.com.hl.service.Callback;
import cn.com.hl.service.MessageDialog;
import cn.com.hl.util.ApiUtils;
import cn.com.hl.util.HttpClient;
import cn.com.hl.util.NetworkUtil;
import cn.com.hl.util.SignUtil;
import cn.com.hl.view.ClearEditText;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 程序分类首页
 */
public class CategoryFragment extends Fragment{

	/**
	 * Host activity, set in onActivityCreated; views, dialogs and preference files below are all
	 * reached through it, so none of them can be used before that call.
	 */
	private FragmentActivity activity;
	
	/**
	 * Person preferences file; it supplies site_id and sessionid for requests and receives the
	 * latest loc from LocationReceiver.
	 */
	SharedPreferences prefs;
	
	//可展开的列表控件
	ExpandableListView categoryListView;
	
	//数据列表
	List<CategoryBean> categoryList;
	
	//适配器
	CategoryAdapter categoryAdapter;
	
	//搜索输入框
	ClearEditText searchEditText;
	
	//取消搜索按钮
	TextView cancelButton;
	
	//搜索布局
	LinearLayout searchLayout;
	
	//定位服务
	public LocationClient locationClient = null;  
	/**
	 * Registered with locationClient in onActivityCreated and unregistered in onDestroyView.
	 */
	public BDLocationListener locationListener = new LocationReceiver();   
	
	//地理位置
	String location = "0,0";
	
	//信息弹出框
	MessageDialog dialog = null;
	
	/**
	 * Site used by the last loadCategories call; it starts at 1, the same default read from
	 * preferences, and onHiddenChanged compares it with the stored value.
	 */
	int siteId = 1;
	
	/**
	 * Puts index into the arguments bundle, which the fragment keeps across re-creation; getIndex
	 * reads it back and returns 0 if the key is absent.
	 */
	public static CategoryFragment newInstance(int index)
	{
		CategoryFragment categoryFragment = new CategoryFragment();
		Bundle args = new Bundle();
		args.putInt("index", index);
		categoryFragment.setArguments(args);
		return categoryFragment;
	}
	
	public int getIndex()
	{
		return this.getArguments().getInt("index",0);
	}	
	
	/**
	 * 将接口数据转换成实体对象
	 * @param dataList 接口返回的json数据
	 * @return
	 */
	private List<CategoryBean> toCategoryBeans(List<HashMap<String, Object>> dataList)
	{
		List<CategoryBean> categoryList = new ArrayList<CategoryBean>();
		for(HashMap<String, Object> item:dataList)
		{
			CategoryBean categoryBean = new CategoryBean();
			// Each map becomes one bean in the same order; String.valueOf turns a missing id, name
			// or thumb into the text "null", while childs is handed over as the raw object.
			categoryBean.setId(String.valueOf(item.get("id")));
			categoryBean.setName(String.valueOf(item.get("name")));
			categoryBean.setThumb(String.valueOf(item.get("thumb")));
			categoryBean.setChilds(item.get("childs"));
			categoryList.add(categoryBean);
		}
		return categoryList;
	}
	
	/**
	 * 将搜索记录保存到缓存中
	 * @param key	读取搜索历史所用的键
	 * @param acTextView 搜索输入框
	 */
	private void saveSearchHistory(String key ,AutoCompleteTextView acTextView)
	{
		// The word is trimmed, so "  tea " is stored as "tea", and a word that trims to empty is
		// never saved.
		String keyWord = acTextView.getText().toString().trim();
		SharedPreferences sp = activity.getSharedPreferences(getResources().getString(R.string.preference_search_history), Context.MODE_PRIVATE);
		// The list is read under the given key. When nothing is stored it starts empty, so the
		// first save of "tea" stores "tea,".
		String searchHistory = sp.getString(key, "");// 获取后台历史纪录
		// Prepends only new, non-empty words: with "milk," stored, saving "tea" yields
		// "tea,milk,", and saving "milk" again changes nothing.
		if (!searchHistory.contains(keyWord + ",") && !"".equals(keyWord)) {
			StringBuilder builder = new StringBuilder(searchHistory);
			builder.insert(0, keyWord + ",");
			// Writes under the fixed key "history", the same key setupSearch reads; commit writes
			// the change synchronously.
			sp.edit().putString("history", builder.toString()).commit();
		}
	}
	
	/**
	 * 列表项过渡动画
	 */
	private LayoutAnimationController createLayoutAnimation() {
		// Each row fades from transparent to opaque while sliding down from one own-height above
		// its place, both over 300 ms; true makes the two animations share one interpolator.
		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(300);
		set.addAnimation(animation);

		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(300);
		set.addAnimation(animation);

		// A delay of 0.5 staggers rows by half the 300 ms duration, so row 0 starts at 0 ms, row 1
		// at 150 ms and row 2 at 300 ms.
		return new LayoutAnimationController(set, 0.5f);
	}
	
	/**
	 * 输入框显示
	 * @param key	搜索历史的键（未使用，固定读取"history"）
	 * @param searchView	搜索输入框 
	 */
	@SuppressLint("NewApi")
	private void  setupSearch(String key,final AutoCompleteTextView searchView) {		
		//获取历史记录
		SharedPreferences sp = activity.getSharedPreferences(getResources().getString(R.string.preference_search_history), Context.MODE_PRIVATE);
		// Entries are stored newest first as comma-terminated words; split drops the trailing
		// empty item, so "tea,milk," gives ["tea","milk"]. With nothing saved, a single built-in
		// default entry is offered.
		String text = sp.getString("history", "苹果");
		final String[] texts = text.split(",");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, texts);
		// Over 50 entries, only the first 50 (the newest) are offered, and that adapter uses the
		// drop_down_style row layout instead of the platform row.
		if(texts.length>50)
		{
			String[] newTexts = new String[50]; 
			//复制指定数组到新数组中
			System.arraycopy(texts, 0, newTexts, 0, 50);
			adapter = new ArrayAdapter<String>(activity,R.layout.drop_down_style,newTexts);
		}
		//把adapter绑定到searchView
		searchView.setAdapter(adapter);
		
		// Gaining focus shows the cancel button and the history drop-down and slides searchLayout
		// away; losing it hides cancel, restores the plain red field and slides searchLayout back.
		searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				AutoCompleteTextView actv = (AutoCompleteTextView)v;			
				if(hasFocus)
				{					
					//显示取消搜索
					cancelButton.setVisibility(View.VISIBLE);
					
					//显示下拉框
					actv.showDropDown();
					
					Animation animation = AnimationUtils.loadAnimation(activity,R.anim.text_anime_to_left_more);		
					searchLayout.clearAnimation();
					// The search icon and hint are applied only after the slide-out ends, at which
					// point searchLayout is also taken out of layout with GONE.
					searchLayout.setAnimation(animation);
					searchLayout.getAnimation().setAnimationListener(new Animation.AnimationListener(){
						@Override
						public void onAnimationEnd(Animation animation) {
							searchLayout.setVisibility(View.GONE);
							
							//设置显示搜索按钮
							Drawable drawable = getResources().getDrawable(R.drawable.search_icon_click);
							// setCompoundDrawables draws nothing useful without bounds, so they
							// are set here: x from 10 to the minimum width, y from 0 to the
							// minimum height.
							drawable.setBounds(10, 0, drawable.getMinimumWidth(),   
									drawable.getMinimumHeight()); 
							searchView.setCompoundDrawables(drawable, null, null, null);
							searchView.setHint(R.string.fragment_index_searchButton_text);
						}
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						@Override
						public void onAnimationStart(Animation animation) {
						}
					});
				}
				else
				{					
					//隐藏取消按钮
					cancelButton.setVisibility(View.GONE);
					
					Animation animation = AnimationUtils.loadAnimation(activity,R.anim.text_anime_to_right_more);
					
					//设置隐藏搜索按钮
					searchView.setCompoundDrawables(null, null, null, null);
					searchView.setBackground(getResources().getDrawable(R.drawable.roundcornerred));
					searchView.setHint("");
					
					searchLayout.clearAnimation();
					searchLayout.setAnimation(animation);
					// searchLayout is made visible before the slide-in plays so the animation can
					// be seen.
					searchLayout.setVisibility(View.VISIBLE);
					searchLayout.getAnimation().setAnimationListener(new Animation.AnimationListener(){
						@Override
						public void onAnimationEnd(Animation animation) {
						}
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						@Override
						public void onAnimationStart(Animation animation) {
							
						}
					});
					
				}
			}
		});
		
		//为搜索按钮添加处理事件
		searchView.setOnEditorActionListener( new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction ( TextView v, int actionId, KeyEvent event)
			{
				// Only the keyboard's search action is handled; other editor actions fall through
				// to the return below.
				if (actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					//隐藏软键盘  
					((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
							activity.getCurrentFocus().getWindowToken(),
							 InputMethodManager.HIDE_NOT_ALWAYS);
					
					//保存搜索记录  
					saveSearchHistory("history",searchView);
					
					//跳转到商品搜索结果页面  
					if(!searchView.getText().toString().trim().equals(""))
					{
						//搜索关键字
						String searchText = searchView.getText().toString();
						
						//截取关键字前10个字符串
						if(searchText.length()>10)
						{
							// The emptiness check uses the trimmed text, but the key sent is the
							// untrimmed text cut to 10 characters: "abcdefghijkl" becomes
							// "abcdefghij".
							searchText = searchText.substring(0, 10);
						}
						
						//搜索结果页
						Intent intent = new Intent(activity,SearchResultActivity.class);
						
						//搜索结果
						intent.putExtra("searchKey", searchText);
						startActivity(intent);
					}
					
					//隐藏取消搜索
					cancelButton.setVisibility(View.GONE);
					
					//清空搜索框
					searchView.setText("");
					
					//取消焦点
					searchView.clearFocus();
				}
				// Returning false leaves the action unconsumed, so the editor's own handling still
				// runs after this.
				return false;
			}
		});
		
		//为取消按钮添加事件绑定
		cancelButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//隐藏软键盘  
				((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
						activity.getCurrentFocus().getWindowToken(),
						 InputMethodManager.HIDE_NOT_ALWAYS);
				//隐藏取消搜索
				cancelButton.setVisibility(View.GONE);
				
				//清空搜索框
				searchView.setText("");
				
				//取消焦点
				searchView.clearFocus();
			}});
	}
	
	/**
	 * 加载数据
	 */
	void loadCategories()
	{
		//检查网络是否可用
		if(NetworkUtil.isNetworkAvailable(activity))
		{
			String requestUrl = ApiUtils.categoryUrl;
			
			Map<String, Object> params = new HashMap<String,Object>();
			// Shared request fields are filled in first; the fields put below are added to the
			// same map.
			ApiUtils.putCommonParams(activity, params);
			
			//网站ID
			siteId = prefs.getInt("site_id", 1);
			
			//请求时间戳
			String requestTimestamp = String.valueOf(System.currentTimeMillis() / 1000L);
			
			//用户会话ID
			String sessionId = prefs.getString("sessionid", "null");
			// The signature input joins the device IP, a fixed string, the current location, the
			// session id (the text "null" when absent), the site id, the app version, the Android
			// version and the timestamp in seconds, in that order; changing any field or the order
			// changes the sign.
			String timeandID = ApiUtils.getIpAddress(activity) + "SIGN_SALT_PLACEHOLDER" + location + sessionId + siteId + MyApplication.appVersion + ApiUtils.getAndroidVersion() + requestTimestamp;
			timeandID = SignUtil.digest(timeandID);
			// The first digest is digested again with a second fixed string appended, and only
			// this second result is sent as sign.
			String sign  = SignUtil.digest(timeandID + "APP_KEY_PLACEHOLDER");
			
			params.put("loc", location);
			params.put("sign", sign);
			params.put("timestamp", requestTimestamp);
			// This is the siteId read above, which is kept so onHiddenChanged can tell whether the site changed.
			params.put("site_id", siteId);
			
			//获取网络数据
			HttpClient.getInstance().request(requestUrl, params, "POST", BasicBean.class,new CategoryLoadCallback());
		}
		else
		{
			// Without a network no request is made; the dialog's confirm handler is empty.
			dialog = new MessageDialog(activity, "网络连接失败！", "确定", new MessageDialog.ConfirmListener() {
				@Override
				public void onConfirm(String value) {
					
				}
			});
			dialog.show();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		return inflater.inflate(R.layout.fragment_category, container, false);
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are found through the activity, which works because the fragment's view is
		// attached by now; cancelButton and searchLayout must be found before setupSearch wires
		// listeners to them, and prefs must be set before loadCategories reads site_id.
		activity = this.getActivity();
		
		// The fix arrives later through locationListener. onDestroyView unregisters the listener and stops
		// this client.
		locationClient = new LocationClient(activity);
		locationClient.registerLocationListener(locationListener);
		locationClient.start();
		// Until LocationReceiver gets a fix, requests send and sign the default "0,0".
		locationClient.requestLocation();
		
		//用户信息保存文件
		prefs = activity.getSharedPreferences(getResources().getString(R.string.preference_person), Context.MODE_PRIVATE);
		
		//获取列表项
		categoryListView = (ExpandableListView)activity.findViewById(R.id.list);
		
		//获取输入框
		searchEditText = (ClearEditText)activity.findViewById(R.id.fragment_category_search);
		
		//取消搜索按钮
		cancelButton = (TextView)activity.findViewById(R.id.fragment_category_cancel);
		
		//搜索和取消布局
		searchLayout = (LinearLayout)activity.findViewById(R.id.fragment_category_layout_search_normal);
		
		//显示输入框
		setupSearch("history",searchEditText);
		
		//加载数据
		loadCategories();
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		// Runs when a fragment transaction shows or hides this fragment; only showing it triggers
		// the site check.
		if(!hidden)
		{
			//用户信息保存文件
			prefs = activity.getSharedPreferences(getResources().getString(R.string.preference_person), Context.MODE_PRIVATE);
			
			// Example: after a load with site 1, choosing site 2 elsewhere makes this 2 and
			// triggers a reload; showing the fragment again with site 2 still stored skips the
			// reload, because loadCategories updated siteId.
			int currentSiteId = prefs.getInt("site_id", 1);

			//如果当前站点ID发生改变，则重新加载分栏数据
			if(siteId != currentSiteId)
			{
				loadCategories();
			}
		}
		super.onHiddenChanged(hidden);
	}
	
	@Override  
    public void onDestroyView() {  
		super.onDestroyView();
		// Pairs with the start in onActivityCreated, so no further fixes are delivered to this
		// fragment.
		locationClient.unRegisterLocationListener(locationListener);
		locationClient.stop();
	}
	
	/**
	 * 数据读取回调函数
	 */
	class CategoryLoadCallback implements Callback<BasicBean>
	{
		@Override
		public void onResult(BasicBean data) {
			// A null result is shown as a generic load failure; a non-zero err_no shows the
			// server's err_msg instead.
			if(data==null)
			{
				dialog = new MessageDialog(activity, "数据加载失败！", "确定", new MessageDialog.ConfirmListener() {
					@Override
					public void onConfirm(String value) {
						
					}
				});
				dialog.show();
			}
			else if(data.getErr_no()==0)
			{
				//数据结果
				// A null or empty results list leaves the previous adapter and list on screen.
				ArrayList<HashMap<String, Object>> dataList = (ArrayList<HashMap<String, Object>>)data.getResults();
				
				//如果存在分栏数据
				if(dataList!=null)
				{ 
					categoryList = toCategoryBeans(dataList);
					if(categoryList.size()>0)
					{
						//为分栏适配器重新赋值
						categoryAdapter = new CategoryAdapter(activity, categoryList);
						
						//为可展开列表重新赋值数据适配器
						categoryListView.setAdapter(categoryAdapter);
						
						//隐藏列表样式
						categoryListView.setGroupIndicator(null); 
						
						//启用绘制缓存
						categoryListView.setAlwaysDrawnWithCacheEnabled(true);
						
						//创建过渡动画
						LayoutAnimationController layoutAnimationController = createLayoutAnimation();
						categoryListView.setLayoutAnimation(layoutAnimationController); 
						
						//设置子栏目绑定事件监听
						categoryListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
							@Override
							public void onGroupExpand(int groupPosition) {
								// Fires after a group opens and collapses every other group, so at
								// most one group stays expanded.
								for (int i = 0; i < categoryAdapter.getGroupCount(); i++) {  
						            if (groupPosition != i && categoryListView.isGroupExpanded(groupPosition)) {//判断是否是用户点击的group  
						            	categoryListView.collapseGroup(i);  
						            }  
						        }
							}});
						categoryListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
							@Override
							public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
									int childPosition, long id) {
								// Opens ChildCategoryActivity with the tapped child's bean as the
								// categoryBean extra; returning false leaves the click unconsumed.
								Intent intent = new Intent(activity,ChildCategoryActivity.class);
								intent.putExtra("categoryBean", categoryAdapter.getChildBean(groupPosition, childPosition));
								activity.startActivity(intent);
								return false;
							}});
					}					
				}
			}
			else
			{
				dialog = new MessageDialog(activity, data.getErr_msg(), "确定", new MessageDialog.ConfirmListener() {
					@Override
					public void onConfirm(String value) {
						
					}
				});
				dialog.show();
			}
		}		
	}
	
	/**
	 * Receives fixes from the location client and keeps the latest one as a "longitude,latitude"
	 * string.
	 */
	public class LocationReceiver implements BDLocationListener {  
		  
        @Override  
        public void onReceiveLocation(BDLocation location) {  
            //此处的BDLocation为定位结果信息类，通过它的各种get方法可获取定位相关的全部结果  
        	//以下只列举部分获取经纬度相关（常用）的结果信息  
        	double longitude = 0;//获取经度信息  
            double latitude = 0;//获取纬度信息  
        	// A null fix leaves the previous location in place; a fix at longitude 116.4 and
        	// latitude 39.9 is kept as "116.4,39.9", both in the field and under loc in prefs.
        	if(location!=null)
            {
        		longitude = location.getLongitude();//获取经度信息  
                latitude = location.getLatitude();//获取纬度信息  
                CategoryFragment.this.location = String.valueOf(longitude)+","+String.valueOf(latitude);
                
                //保存地理位置
                SharedPreferences.Editor editor = CategoryFragment.this.prefs.edit(); 
            	editor.putString("loc", CategoryFragment.this.location);
            	editor.commit();
            }
        }  
	}
}
