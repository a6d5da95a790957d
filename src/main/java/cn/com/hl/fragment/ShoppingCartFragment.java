/*
 * Shows the shopping cart tab. Cart lines are read from the local CartDao store, sent to the cart
 * sync endpoint, and the reply rewrites cartItems, the promotion rows in freeItems and the total
 * strings before the views are redrawn. onActivityCreated binds views through the host activity,
 * starts location updates and calls loadCartData, which fills cartItems, sends the request and
 * builds a fresh ShoppingCartAdapter. CartResponseCallback.onResult does all parsing and
 * visibility updates. Fields such as allSumStr, totalIntegral, totalString and preferentialInfo
 * are shared state: the callback writes them, and every redraw, setEditMode and checkout read
 * them.
 */
package cn.com.hl.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.hl.MyApplication;
import cn.com.hl.R;
import cn.com.hl.adapter.CartAdapter;
import cn.com.hl.adapter.ShoppingCartAdapter;
import cn.com.hl.activity.DeliverOrderActivity;
import cn.com.hl.activity.LoginActivity;
import cn.com.hl.activity.MainActivity;
import cn.com.hl.activity.ProductDetailActivity;
import cn.com.hl.service.CartDao;
import cn.com.hl.service.Callback;
import cn.com.hl.service.MessageDialog;
import cn.com.hl.swipelistview.BaseSwipeListener;
import cn.com.hl.swipelistview.SwipeListView;
import cn.com.hl.util.ApiUtils;
import cn.com.hl.util.HttpClient;
import cn.com.hl.util.NetworkUtil;
import cn.com.hl.util.SignUtil;
import cn.com.hl.model.BasicBean;
import cn.com.hl.model.CartBean;
import cn.com.hl.model.FragBean;
import cn.com.hl.view.TitleView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * The onClick and onItemClick overrides do nothing with their arguments; taps on cart rows go
 * through ItemSwipeListener instead.
 */
public class ShoppingCartFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	// 获取预设手机屏幕宽度
	public static int screenWidth;
	private TitleView titleView;
	private View rootView;
	SharedPreferences preferences;
	DisplayImageOptions displayOptions;
	ImageLoader imageLoader;
	/**
	 * Current cart lines. loadCartData replaces this reference with the list returned by CartDao,
	 * and the sync callback clears and refills it in place, so the adapter is handed the list
	 * again through setDisplayedItems after each change.
	 */
	List<CartBean> cartItems = new ArrayList<CartBean>();
	SwipeListView cartListView;
	TextView selectedCount;
	// 存放留白固定商品
	List<CartBean> freeItems = new ArrayList<CartBean>();
	/**
	 * Displays freeItems, the category-level promotion rows built by the sync callback; every
	 * redraw hides it while that list is empty.
	 */
	ListView freeListView;
	LinearLayout emptyCartLayout;
	TextView productCount;
	TextView productSum;
	/**
	 * Stays null until initCartList runs from loadCartData, so refreshCart must run before any
	 * unguarded use such as the one at the end of onActivityCreated.
	 */
	ShoppingCartAdapter cartAdapter = null;
	CartAdapter freeAdapter;
	RelativeLayout sumLayout;// 折扣
	RelativeLayout bottomLayout;// 合计
	/** 合计  */
	TextView priceSelectedSum, pricetext;
	/**
	 * Sends the user to the category tab (index 1) when the cart is empty.
	 */
	Button cart_buybyfeeling = null;
	/** 定位  */
	public LocationClient mLocationClient = null;
	/**
	 * Created together with the fragment, so the same instance can be registered in
	 * onActivityCreated and unregistered in onDestroy.
	 */
	public BDLocationListener myListener = new MyLocationListener();
	// 获取地理位置
	String location = "0,0";
	/** 加载对话框 */
	Dialog loadingDialog = null;
	MessageDialog messageDialog = null;
	/**
	 * Read from the "login_state" preference; the sync callback uses it to decide whether to empty
	 * the local CartDao store before rebuilding cartItems from the server.
	 */
	boolean isLogin = false;
	/**
	 * Mirrored into the "cart_edit" preference every time setEditMode runs.
	 */
	boolean editMode = false;
	/**
	 * Defaults to 1 unless the "site_id" preference holds another value; it is sent as site_id and
	 * is also part of the signed string.
	 */
	int siteId = 1;
	// 享受优惠信息
	String preferentialInfo = "";
	// 合计数
	String totalString = "";
	// 总计
	String allSumStr = "";
	// 积分总数
	String totalIntegral = "";
	/**
	 * Set in onActivityCreated; every view lookup, dialog, toast and intent in this class goes
	 * through it, including those in the nested listeners.
	 */
	public static FragmentActivity hostActivity;
	/** 底部标签Fragment集合 */
	public static Fragment[] fragments;
	// 留白商品列表点击事件
	AdapterView.OnItemClickListener freeItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Takes the row from the list's own adapter, not from freeItems, so the position
			// always matches what that adapter currently holds.
			CartBean item = (CartBean) parent.getAdapter().getItem(position);
			Intent intent = new Intent(hostActivity, ProductDetailActivity.class);
			FragBean fragBean = new FragBean();
			// FragBean carries the product id in its url field; the detail screen also receives
			// the "fromCart" and "cartFree" flags.
			fragBean.setUrl(item.getProduct_id());
			intent.putExtra("fragBean", fragBean);
			intent.putExtra("fromCart", true);
			intent.putExtra("cartFree", true);
			hostActivity.startActivity(intent);
		}
	};

	// 配置滑动列表
	private void configureListView() {
		cartListView.setSwipeMode(3);
		cartListView.setSwipeActionLeft(0);
		// 屏幕宽度的三分之二
		cartListView.setOffsetLeft(screenWidth * 2 / 3);
		cartListView.setAnimationTime(0L);
		// A long press does not open a row; rows only open by swiping.
		cartListView.setSwipeOpenOnLongPress(false);

	}

	// 初始化购物车列表
	void initCartList() {
		// Multiple modal choice is the standard ListView mode that lets several rows be checked at
		// once.
		cartListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		// A new adapter is built on each load because loadCartData has just replaced the cartItems
		// reference, and the old adapter would still hold the previous list.
		cartAdapter = new ShoppingCartAdapter(hostActivity, cartItems, cartListView);
		cartListView.setAdapter(cartAdapter);
		// Each call installs a new ItemSwipeListener, which reads cartItems through the enclosing
		// fragment.
		cartListView.setSwipeListViewListener(new ItemSwipeListener());
	}

	// 获取屏幕宽度
	private int getScreenWidth() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Width in physical pixels of the current display.
		return dm.widthPixels;
	}

	/**
	 * Kept as a named entry point; it only delegates to loadCartData.
	 */
	void refreshCart() {
		loadCartData();
	}

	// 编辑模式 || 非编辑模式
	private void setEditMode(Boolean isEdit) {
			// In edit mode the title button becomes 完成 and the free list and bottom total bar are
			// hidden. Leaving edit mode, whether called directly or through 完成, restores them and
			// sets the button back to 编辑. Both paths then apply the same discount-row visibility,
			// save the mode to preferences and redraw the totals.
			this.editMode = isEdit;
			if ( editMode) {
				titleView.setRightButton("完成", 0, new TitleView.ActionListener() {
	
					@Override
					public void onAction(View v) {
						// The 完成 handler opens a loading dialog, starts a new sync of the current
						// cartItems, redraws from the shared fields, closes the dialog if it is
						// showing, and returns to normal mode.
						loadingDialog=ApiUtils.createLoadingDialog(hostActivity, "加载中，请稍候..");
						requestCartSummary();
						cartAdapter.setDisplayedItems(cartItems);
						// With no items the promotion views are hidden. Otherwise the free list
						// gets a new CartAdapter over freeItems and is resized through
						// ApiUtils.adjustListViewHeight to fit its rows.
						if(cartItems.isEmpty()){
							sumLayout.setVisibility(View.GONE);
							splitLine.setVisibility(View.GONE);
							freeListView.setVisibility(View.GONE);
						}else{
							bottomLayout.setVisibility(View.VISIBLE);
							if ( freeItems.isEmpty() ) {
								freeListView.setVisibility(View.GONE);
							}  else {
								freeAdapter=new CartAdapter(hostActivity,freeItems);
								freeListView.setAdapter(freeAdapter);
								ApiUtils.adjustListViewHeight(freeListView);
								freeListView.setVisibility(View.VISIBLE);
							}
							// An empty preferentialInfo means the last reply had no "single"
							// promotion section, so the discount row and split line stay hidden.
							if(!"".equals(preferentialInfo)){
								sumLayout.setVisibility(View.VISIBLE);
								splitLine.setVisibility(View.VISIBLE);
								productSum.setText(preferentialInfo);
							}else{
								sumLayout.setVisibility(View.GONE);
								splitLine.setVisibility(View.GONE);
							}
							// Example: allSumStr "99.00" and totalIntegral "10" give "￥99.00,
							// 10积分"; totalString "3" gives "一共 3 件".
							priceSelectedSum.setText("￥"+allSumStr+",  "+totalIntegral+"积分");
							pricetext.setText("一共 "+totalString+" 件");
						}
						// 关闭
						if(loadingDialog.isShowing()){
							loadingDialog.dismiss();
						}
						// This recursive call installs the 编辑 button again and shows the bottom
						// bar.
						setEditMode(false);
					}
				});
				freeListView.setVisibility(View.GONE);
				bottomLayout.setVisibility(View.GONE);
			} else {
				titleView.setRightButton("编辑", 0, new TitleView.ActionListener() {
	
					@Override
					public void onAction(View v) {
						// Edit mode is refused on an empty cart; a toast is shown and the mode
						// stays unchanged.
						if (!cartItems.isEmpty()) {
							setEditMode(true);
						} else {
							Toast.makeText(hostActivity,
									"您的购物车为空,先去购物吧！", Toast.LENGTH_SHORT)
									.show();
						}
					}
				});
				// In normal mode the bottom bar is always shown, and the free list only when it
				// has rows.
				bottomLayout.setVisibility(View.VISIBLE);
				if ( freeItems.isEmpty() ) {
					freeListView.setVisibility(View.GONE);
				}  else {
					freeAdapter=new CartAdapter(hostActivity,freeItems);
					freeListView.setAdapter(freeAdapter);
					ApiUtils.adjustListViewHeight(freeListView);
					freeListView.setVisibility(View.VISIBLE);
				}
			}
			// This discount-row logic runs for both modes, so entering edit mode leaves the
			// discount summary visible.
			if(!"".equals(preferentialInfo)){
				sumLayout.setVisibility(View.VISIBLE);
				splitLine.setVisibility(View.VISIBLE);
				productSum.setText(preferentialInfo);
			}else{
				sumLayout.setVisibility(View.GONE);
				splitLine.setVisibility(View.GONE);
			}
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("cart_edit", editMode);
			// commit writes the preference synchronously before returning.
			editor.commit();
			priceSelectedSum.setText("￥"+allSumStr+",  "+totalIntegral+"积分");
			pricetext.setText("一共 "+totalString+" 件");
			// While editing, the total bar and checkout text are disabled and list rows become
			// clickable; outside edit mode the reverse holds.
			bottomLayout.setEnabled(!editMode);
			selectedCount.setEnabled(!editMode);
			cartListView.setClickable(isEdit);
			// Guarded because this method may run before initCartList has created the adapter.
			if (null != cartAdapter) {
				cartAdapter.setDisplayedItems(cartItems);
			}
	}

	/** 创建带索引参数的实例 */
	public static ShoppingCartFragment newInstance(int index) {
		ShoppingCartFragment f = new ShoppingCartFragment();
		// Supply index input as an argument.
		Bundle args = new Bundle();
		// getIndex reads this key back, defaulting to 0 when the key is absent.
		args.putInt("index", index);
		f.setArguments(args);
		return f;
	}

	/** 切换标签 */
	private void switchTab(int tabIndex) {
		// Hides all four tab fragments and then shows the chosen one. fragments must already be
		// filled by onActivityCreated, and tabIndex must be 0 to 3 or the array access throws.
		// commitAllowingStateLoss lets the transaction commit even after the activity state has
		// been saved.
		hostActivity.getSupportFragmentManager().beginTransaction().hide(fragments[0]).hide(fragments[1]).hide(fragments[2]).hide(fragments[3])
				.show(fragments[tabIndex]).commitAllowingStateLoss();
		// Marks the same index as selected on FragmentIndicator so the bottom tabs match the shown
		// fragment.
		FragmentIndicator.setSelectedTab(tabIndex);
	}

	/**
	 * The separator above the discount row; it is always shown or hidden together with sumLayout.
	 */
	View splitLine;

	@Override
	public void onDestroy() {
		super.onDestroy();
		mLocationClient.unRegisterLocationListener(myListener);
		mLocationClient.stop();
	}

	public int getIndex() {
		return getArguments().getInt("index", 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			 Bundle savedInstanceState) {
		// The view is inflated without being attached; the container adds it, and later lookups go
		// through the host activity.
		return inflater.inflate(R.layout.fragment_shoppingcart, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Stored statically so the inner listeners and switchTab can reach the activity. All later
		// findViewById calls use the activity, so ids are resolved across the whole activity
		// layout, not just this fragment's view.
		ShoppingCartFragment.hostActivity = getActivity();
		this.rootView = getView();
		// 底部标签Fragment集合
		fragments = new Fragment[4];
		// The array order is what switchTab relies on: 0 home, 1 category, 2 cart, 3 personal
		// center. For example, switchTab(1) shows the category fragment.
		fragments[0] = ShoppingCartFragment.hostActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_index);
		fragments[1] = ShoppingCartFragment.hostActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_category);
		fragments[2] = ShoppingCartFragment.hostActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_shoppingcart);
		fragments[3] = ShoppingCartFragment.hostActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_personalcenter);
		// 显示图片的配置
		displayOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_empty)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).cacheOnDisk(true)
				.build();
		// ImageLoader is the library singleton. The options above use ic_empty for missing or
		// failed images, RGB_565 bitmaps, stretched scaling and disk caching.
		imageLoader = ImageLoader.getInstance();
		// The listener registered here is unregistered and the client stopped in onDestroy().
		mLocationClient = new LocationClient(hostActivity.getApplicationContext()); // 声明LocationClient类
		mLocationClient.registerLocationListener(myListener); // 注册监听函数
		mLocationClient.start();
		// Asks for a fix right away; results arrive in MyLocationListener, which updates location
		// and the "loc" preference.
		mLocationClient.requestLocation();
		preferences = hostActivity.getSharedPreferences(
				getResources().getString(R.string.preference_person), Context.MODE_PRIVATE);
		// Login state and site id are read once here; checkout reads the login state again on each
		// click.
		isLogin = preferences.getBoolean("login_state", false);
		siteId = preferences.getInt("site_id", 1);
		// Must run before configureListView, which uses screenWidth to size the swipe offset.
		screenWidth = getScreenWidth();
		titleView = (TitleView) hostActivity.findViewById(R.id.shoppingcart_title);
		titleView.setTitle(R.string.tab_shoppingCart);
		// Initial 编辑 button; setEditMode(false) at the end of this method installs an equivalent
		// one again.
		titleView.setRightButton("编辑", 0, new TitleView.ActionListener() {

			@Override
			public void onAction(View v) {
				if (!cartItems.isEmpty()) {
					setEditMode(true);
				}else{
					Toast.makeText(hostActivity,
							"您的购物车为空,先去购物吧！", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});
		// 底部
		selectedCount = (TextView) hostActivity.findViewById(R.id.selected_count);
		cartListView = (SwipeListView) hostActivity.findViewById(R.id.cart_list);
		emptyCartLayout = (LinearLayout) hostActivity.findViewById(R.id.empty_cart_list);
		freeListView = (ListView) hostActivity.findViewById(R.id.free_listview);
		sumLayout = (RelativeLayout) hostActivity.findViewById(R.id.fragment_shoppingcart_sum_layout);
		bottomLayout = (RelativeLayout) hostActivity.findViewById(R.id.fragment_shoppingcart_bottom_relativelayout);
		splitLine = hostActivity.findViewById(R.id.fragment_shoppingcart_split_line1);
		productCount = (TextView) hostActivity.findViewById(R.id.fragment_shoppingcart_product_count);
		productSum = (TextView) hostActivity.findViewById(R.id.fragment_shoppingcart_product_sum);
		priceSelectedSum = (TextView) hostActivity.findViewById(R.id.price_selected_text);
		pricetext = (TextView) hostActivity.findViewById(R.id.price_selected_sum_tip);
		cart_buybyfeeling = (Button) hostActivity.findViewById(R.id.cart_buybyfeeling);
		cart_buybyfeeling.setOnClickListener(new View.OnClickListener() {
		    @Override
			public void onClick(View v) {
			switchTab(1);
		    }
		});

		// The list shows emptyCartLayout whenever its adapter has no rows.
		cartListView.setEmptyView(emptyCartLayout);
		// The free list gets an adapter over the still-empty freeItems before the first sync fills
		// it.
		freeAdapter=new CartAdapter(hostActivity,freeItems);
		freeListView.setAdapter(freeAdapter);
		ApiUtils.adjustListViewHeight(freeListView);
		// Creates cartAdapter through loadCartData; it must come before the cartAdapter call
		// further down.
		refreshCart();
		// 合计点击事件
		selectedCount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // buyItems is the same list object as cartItems, not a selection, so checkout
			    // always sends every cart line.
			    List<CartBean> buyItems = cartItems;
			    preferences = hostActivity.getSharedPreferences(getResources().getString(R.string.preference_person), Context.MODE_PRIVATE);
			    // Login state is read again on each click, since it may have changed after onActivityCreated()
			    // ran.
			    isLogin = preferences.getBoolean("login_state", false);
			    // An empty cart only shows the "请选择商品" toast and goes nowhere.
			    if (buyItems.size()<1) {
			    	Toast.makeText(hostActivity, "请选择商品", Toast.LENGTH_SHORT).show();
			    } else {
			    	if (isLogin) {
			    		// 用来得到页面跳转
			    		Intent intent = new Intent();
			    		intent.setClass(hostActivity, DeliverOrderActivity.class);
			    		// 传值
			    		Bundle bundle = new Bundle();
			    		// The cast requires the list's runtime class to be Serializable. Count,
			    		// price and integral are the strings from the last sync, not values
			    		// recomputed here.
			    		bundle.putSerializable("buyLists", (Serializable) buyItems);
			    		bundle.putString("count", totalString);
			    		bundle.putString("price", allSumStr);
			    		bundle.putString("integral", totalIntegral);
			    		intent.putExtras(bundle);
			    		// 传递参数跳转
			    		ShoppingCartFragment.this.startActivity(intent);
			    	} else {
			    		// A user who is not logged in goes to LoginActivity, and the host activity
			    		// is finished.
			    		Intent intent = new Intent();
			    		intent.setClass(hostActivity, LoginActivity.class);
			    		// 传递参数跳转
			    		ShoppingCartFragment.this.startActivity(intent);
			    		hostActivity.finish();
			    	}
			    	 
			    }
			}
		});
		// Draws the totals from the current fields, applies the swipe settings, then enters normal
		// mode so the buttons and bottom bar start in a known state.
		cartAdapter.setDisplayedItems(cartItems);
		priceSelectedSum.setText("￥"+allSumStr+",  "+totalIntegral+"积分");
		pricetext.setText("一共 "+totalString+" 件");
		configureListView();
		setEditMode(false);
	}
	@Override
	public void onHiddenChanged(boolean hidden) {
		// Reloads only when the tab becomes visible and the "from_productdetail" flag is true. The
		// flag is then reset, so one flag value causes one reload.
		if (!hidden) {
		    preferences = hostActivity.getSharedPreferences(getResources().getString(R.string.preference_person), Context.MODE_PRIVATE);
		    if (preferences.getBoolean("from_productdetail", false)) {
		    	loadCartData();
		    	SharedPreferences.Editor editor = preferences.edit();
		    	editor.putBoolean("from_productdetail", false);
		    	editor.commit();
		    	// loadCartData has already built a new adapter; this pushes the current cartItems
		    	// to it once more.
		    	cartAdapter.setDisplayedItems(cartItems);
		    } 
		}
		// 切忌，需要调用下父类方法
		super.onHiddenChanged(hidden);
	}
	// 百度定位
	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// 保存经纬度
			if (location != null) {
			    // Stored as "longitude,latitude", for example "116.4,39.9", replacing the starting
			    // "0,0". A null fix is ignored and the previous value is kept. The same string is
			    // sent as "loc" and signed in requestCartSummary.
			    ShoppingCartFragment.this.location = location.getLongitude()+","+location.getLatitude();
			    SharedPreferences.Editor editor = preferences.edit();
			    editor.putString("loc", ShoppingCartFragment.this.location);
			    editor.commit();
			}
		}
	}
	// 加载购物车数据缓存或服务器
	public void loadCartData() {
		// Order matters: the dialog is created, every stored row is read, then the sync starts and
		// the adapter is rebuilt over the newly read list.
		loadingDialog=ApiUtils.createLoadingDialog(hostActivity, "加载中，请稍候..");
		cartService = CartDao.getInstance(hostActivity);
		// Reading from offset 0 with countCarts() as the size fetches every stored cart row.
		cartItems = cartService.listCarts(0, cartService.countCarts());
		requestCartSummary();
		initCartList();
	}

	@Override
	public void onClick(View v) {
		// Only reads the view id; no action is taken.
		v.getId();
	}
	/**
	 * Set in loadCartData; the callback uses it to write the cart back to local storage.
	 */
	CartDao cartService;
	CartBean currentItem;
	// 请求购物车数据
	void requestCartSummary() {
		// Without a network no request is made, so no callback runs and the fields and views keep
		// their previous values.
		if (!NetworkUtil.isNetworkAvailable(hostActivity)) {
			return;
		}
		String products = "";
		// Joins each CartBean's toString with commas inside brackets. Example: lines A and B give
		// "[A,B]"; an empty cart gives "[]".
		for (int i = 0; i < cartItems.size(); i++) {
			if ("".equals(products)) {
				products = products + cartItems.get(i).toString();
			} else {
				products = products + "," + cartItems.get(i);
			}
		}
		products = "[" + products + "]";
		String url = ApiUtils.cartSyncUrl;
		/* 接收参数列表 */
		Map<String, Object> params = new HashMap<String, Object>();
		// 设置应用参数
		ApiUtils.putCommonParams(hostActivity, params);
		// 时间戳
		String time = System.currentTimeMillis() / 1000 + "";
		// The inner digest covers device IP, a fixed string, location, session id (the literal
		// "null" when absent), site id, app version, Android version and timestamp. The outer
		// digest adds a second fixed string. The same location and time variables are sent as
		// "loc" and "timestamp" so both sides sign identical values.
		String sign = SignUtil.digest(SignUtil.digest(ApiUtils.getIpAddress(hostActivity) + "YOUR_SIGN_SALT_1"
				+ location + preferences.getString("sessionid", "null")
				+ String.valueOf(siteId) + MyApplication.appVersion
				+ ApiUtils.getAndroidVersion() + time) + "YOUR_SIGN_SALT_2");
		// These parameters are added on top of the common ones ApiUtils.putCommonParams has
		// already put into the map.
		params.put("loc", location);
		params.put("sign", sign);
		params.put("timestamp", time);
		params.put("products", products);
		params.put("site_id", siteId);
		/* 请求后台接口 */
		HttpClient.getInstance().request(url, params, "POST",
				BasicBean.class, new CartResponseCallback());
	}

	/** 请求购物车数据回调执行 */
	class CartResponseCallback implements Callback<BasicBean> {

		@Override
		public void onResult(BasicBean ret) {
			// A null reply leaves cartItems unchanged and saves it to local storage; the redraw
			// below still runs.
			if (ret == null) {
				// 保存购物车信息到本地
				cartService.replaceCarts(cartItems);
			}else {
				// err_no 0 means success. Any other code falls through to saving the unchanged
				// local list.
				if (ret.getErr_no() ==0) {
					// Nested values are round-tripped through this mapper: each one is written
					// back to JSON and read into a typed Map or List, which turns the untyped
					// results into maps that can be walked.
					ObjectMapper readMapper = new ObjectMapper();
					Map<String, Object> results = (Map<String, Object>) ret.getResults();
					// An empty JSON array becomes a List whose toString is "[]". Every
					// equals("[]") check in this method relies on that to detect empty sections.
					String detailString = results.get("sales").toString();
					// 获取价格
					allSumStr = String.valueOf(results.get("price"));
					totalIntegral = String.valueOf(results.get("integral"));
					totalString = String.valueOf(results.get("amount"));
					// Cleared so that discount text from an earlier reply never carries over; only
					// a "single" section sets it again.
					preferentialInfo = "";
					// An empty "sales" section means no promotions apply. The local list is stored
					// unchanged; the totals above are the server's for it.
					if (detailString.equals("[]")) {
						// 保存购物车信息到本地
						cartService.replaceCarts(cartItems);
						// 留白固定商品清除
						if (!freeItems.isEmpty()) {
							// No promotions also means no category promotion rows.
							freeItems.clear();
						}
					} else {
						// Steps run in order: clear freeItems, clear the local store if logged in,
						// parse sales, then rebuild cartItems from products. If parsing throws
						// partway through, the lists keep what was built so far, a toast is shown,
						// and the redraw below still runs.
						try {
							// 留白固定商品清除
							if (!freeItems.isEmpty()) {
								freeItems.clear();
							}
							// For a logged-in user the local store is emptied before the server's
							// product list replaces cartItems.
							if (isLogin) {
								CartDao cartDao = CartDao
										.getInstance(hostActivity);
								cartDao.clearCarts();
							}
							Map<String, Object> productsDetail = new HashMap<String, Object>();
							Map<String, Object> actDetail = new HashMap<String, Object>();
							Map<String, Object> acDetail = new HashMap<String, Object>();
							String sales = readMapper.writeValueAsString(results
									.get("sales"));
							String products = readMapper.writeValueAsString(results
									.get("products"));
							// 解析促销信息
							actDetail = readMapper.readValue(sales,
									new TypeReference<Map<String, Object>>() {
									});
							// 购物车商品清除
							if (!cartItems.isEmpty()) {
								cartItems.clear();
							}
							// A products value of "[]" leaves productsDetail empty, so cartItems
							// ends empty and the cart shows as empty.
							if (!products.equals("[]")) {
								productsDetail = readMapper.readValue(products,
										new TypeReference<Map<String, Object>>() {
										});
							}
							// 获取商品
							for (Entry<String, Object> entity : productsDetail
									.entrySet()) {
								// The cast to HashMap works because Jackson builds untyped JSON
								// objects as LinkedHashMap, a HashMap subclass.
								HashMap<String, Object> map = (HashMap<String, Object>) entity
										.getValue();
								CartBean cartDetailBean = new CartBean();
								// Each field goes through String.valueOf, so a missing field is
								// stored as the text "null".
								cartDetailBean.setAmount(String.valueOf(map
										.get("amount")));
								cartDetailBean.setPrice(String.valueOf(map
										.get("price")));
								cartDetailBean.setIs_stock(String.valueOf(map
										.get("is_stock")));
								cartDetailBean
										.setProduct_id(String.valueOf(map
												.get("product_id")));
								cartDetailBean.setThumb(String.valueOf(map
										.get("thumb")));
								cartDetailBean.setTitle(String.valueOf(map
										.get("title")));
								cartDetailBean
										.setIntegral(String.valueOf(map
												.get("integral")));
								cartDetailBean.setType(String.valueOf(map
										.get("type")));
								cartItems.add(cartDetailBean);
							}
							// 分类价格
							if (actDetail.get("category_price") != null
									&& !actDetail.get("category_price")
											.toString().equals("[]")) {
								// A non-empty category_price replaces the total from "price".
								// Example: price 120 and category_price 100 make the bar show
								// ￥100.
								allSumStr = actDetail.get("category_price")
										+ "";
							}
							String item = readMapper.writeValueAsString(actDetail
									.get("item"));
							String category = readMapper
							.writeValueAsString(actDetail.get("category"));
							// 单品级
							if (actDetail.get("item") != null
									&& !actDetail.get("item").toString()
											.equals("[]")) {
								// The item section is keyed by product id. Each key is matched
								// against every cart line, and matching lines get their amount,
								// coupon, score, gift and price text rewritten.
								acDetail = readMapper
										.readValue(
												item,
												new TypeReference<Map<String, Object>>() {
												});
								for (Entry<String, Object> entity : acDetail
										.entrySet()) {
									HashMap<String, Object> map = (HashMap<String, Object>) entity
											.getValue();
									// All cart lines sharing the product id are updated, not just
									// the first one.
									for (CartBean cartItem : cartItems) {
										if (cartItem.getProduct_id().equals(
												entity.getKey())) {
											// The accumulators are reset for each matched line, so
											// text never leaks from one line to the next.
											String scores = "";
											// 赠送商品
											String singleProduct = "";
											String activityFullName = "";
											// 优惠券
											String singleCoupon = "";
											cartItem.setAmount(String
													.valueOf(map.get("amount")));
											// 优惠券信息（合并转string）
											if (map.get("coupon") != null
													&& !map.get("coupon")
															.toString()
															.equals("[]")) {
												Map<String, Object> coupons = new HashMap<String, Object>();
												// Only the first coupon entry is read. Its "coupon"
												// field is a map of coupons whose names are joined
												// with two spaces, for example "X  Y  "; names whose
												// text is "[]" are skipped.
												ArrayList<Object> couponDetail = readMapper
														.readValue(
																readMapper
																		.writeValueAsString(map
																				.get("coupon")),
																new TypeReference<ArrayList<Object>>() {
																});
												if (couponDetail.size() > 0) {
													coupons = readMapper
															.readValue(
																	readMapper
																			.writeValueAsString(couponDetail
																					.get(0)),
																	new TypeReference<Map<String, Object>>() {
																	});
													Map<String, Object> coupon = readMapper
															.readValue(
																	readMapper
																			.writeValueAsString(coupons
																					.get("coupon")),
																	new TypeReference<Map<String, Object>>() {
																	});
													for (Entry<String, Object> couponEntry : coupon
															.entrySet()) {
														Map<String, Object> couponMap = (Map<String, Object>) couponEntry
																.getValue();
														if (!couponMap.get(
																"coupon_name")
																.toString()
																.equals("[]")) {
															singleCoupon += couponMap
																	.get("coupon_name")
																	+ "  ";
														}
													}
												}
											}
											// Set to the empty string when there are no coupons,
											// overwriting any earlier value.
											cartItem.setCoupon(singleCoupon);
											// 赠送工分
											if (map.get("with_gift_info") != null
													&& !map.get(
															"with_gift_info")
															.toString()
															.equals("[]")) {
												// with_gift_info is a list here; only its first
												// entry's "number" becomes the line's score.
												ArrayList<Object> with_gift_info = readMapper
														.readValue(
																readMapper
																		.writeValueAsString(map
																				.get("with_gift_info")),
																new TypeReference<ArrayList<Object>>() {
																});
												if (with_gift_info.size() > 0) {
													Map<String, Object> with_gift_infos = readMapper
															.readValue(
																	readMapper
																			.writeValueAsString(with_gift_info
																					.get(0)),
																	new TypeReference<Map<String, Object>>() {
																	});
													if (!with_gift_infos.get(
															"number")
															.toString()
															.equals("[]")) {
														scores = (String) with_gift_infos
																.get("number");
													}
												}
											}
											cartItem.setScore(scores);
											// 赠送商品信息（合并转string）
											if (map.get("product_info") != null
													&& !map.get("product_info")
															.toString()
															.equals("[]")) {
												ArrayList<Object> productinfos = new ArrayList<Object>();
												Map<String, Object> productinfo = new HashMap<String, Object>();
												Map<String, Object> giftProducts = new HashMap<String, Object>();
												// Only the first product_info entry is read; gift
												// titles from its product_infos map are joined with
												// two spaces.
												productinfos = readMapper
														.readValue(
																readMapper
																		.writeValueAsString(map
																				.get("product_info")),
																new TypeReference<ArrayList<Object>>() {
																});
												if (productinfos.size() > 0) {
													productinfo = readMapper
															.readValue(
																	readMapper
																			.writeValueAsString(productinfos
																					.get(0)),
																	new TypeReference<Map<String, Object>>() {
																	});
													giftProducts = readMapper
															.readValue(
																	readMapper
																			.writeValueAsString(productinfo
																					.get("product_infos")),
																	new TypeReference<Map<String, Object>>() {
																	});
													for (Entry<String, Object> e : giftProducts
															.entrySet()) {
														Map<String, Object> pMap = (Map<String, Object>) e
																.getValue();
														if (!pMap.get("title")
																.toString()
																.equals("[]")) {
															singleProduct += pMap
																	.get("title")
																	+ "  ";
														}
													}
												}
											}
											cartItem.setProducts(singleProduct);
											// 活动信息
											if (map.get("full_reduction_info") != null
													&& !map.get(
															"full_reduction_info")
															.toString()
															.equals("[]")) {
												// Only the first full-reduction entry is read and
												// formatted as " 满{least_money}减{reduce} ". Example:
												// least_money 100 and reduce 20 give " 满100减20 ".
												ArrayList<Object> full_reduction_info = readMapper
														.readValue(
																readMapper
																		.writeValueAsString(map
																				.get("full_reduction_info")),
																new TypeReference<ArrayList<Object>>() {
																});
												if (full_reduction_info.size() > 0) {
													Map<String, Object> full_reduction_infos = readMapper
															.readValue(
																	readMapper
																			.writeValueAsString(full_reduction_info
																					.get(0)),
																	new TypeReference<Map<String, Object>>() {
																	});
													activityFullName += " 满"
															+ full_reduction_infos
																	.get("least_money")
															+ "减"
															+ full_reduction_infos
																	.get("reduce")
															+ " ";

												}
											}
											// The price shown becomes the server price, two
											// spaces, a line break and the activity text. Example:
											// "59  \n 满100减20 ".
											cartItem.setPrice(String.valueOf(map.get("price"))
													+ "  \n" + activityFullName);
										}
									}
								}
							}
							// 分类
							if (actDetail.get("category") != null
									&& !actDetail.get("category").toString()
											.equals("[]")) {
								// Each category entry becomes a new CartBean in freeItems. Its
								// title is activity_name, its price holds the reduction text, and
								// no product id is set.
								acDetail = readMapper.readValue(category,
										new TypeReference<Map<String, Object>>() {
										});
								for (Entry<String, Object> entity : acDetail
										.entrySet()) {
									HashMap<String, Object> map = (HashMap<String, Object>) entity
											.getValue();
									CartBean cartItem = new CartBean();
									cartItem.setTitle((String) map
											.get("activity_name"));
									String scores = "";
									String reductName = "";
									// 赠送商品
									String singleProduct = "";
									// 优惠券
									String singleCoupon = "";
									// 优惠券信息（合并转string）
									if (map.get("coupon") != null
											&& !map.get("coupon").toString()
													.equals("[]")) {
										Map<String, Object> coupons = new HashMap<String, Object>();
										ArrayList<Object> couponDetail = readMapper
												.readValue(
														readMapper
																.writeValueAsString(map
																		.get("coupon")),
														new TypeReference<ArrayList<Object>>() {
														});
										if (couponDetail.size() > 0) {
											coupons = readMapper.readValue(
													readMapper
															.writeValueAsString(couponDetail
																	.get(0)),
													new TypeReference<Map<String, Object>>() {
													});
											Map<String, Object> coupon = readMapper
													.readValue(
															readMapper
																	.writeValueAsString(coupons
																			.get("coupon")),
															new TypeReference<Map<String, Object>>() {
															});
											for (Entry<String, Object> couponEntry : coupon
													.entrySet()) {
												Map<String, Object> couponMap = (Map<String, Object>) couponEntry
														.getValue();
												if (!couponMap.get("coupon_name")
														.toString()
														.equals("[]")) {
													singleCoupon += couponMap
															.get("coupon_name")
															+ "  ";
												}
											}
										}
									}
									cartItem.setCoupon(singleCoupon);
									// 赠送工分
									if (map.get("with_gift") != null
											&& !map.get("with_gift").toString()
													.equals("[]")) {
										// In this section with_gift is a single map, not a list as
										// with_gift_info is in the item section; its "number"
										// becomes the score.
										Map<String, Object> with_gift = readMapper
												.readValue(
														readMapper
																.writeValueAsString(map
																		.get("with_gift")),
														new TypeReference<Map<String, Object>>() {
														});
										if (!with_gift.get("number").toString()
												.equals("[]")) {
											scores = (String) with_gift
													.get("number");
										}
									}
									cartItem.setScore(scores);
									// 赠送商品信息(合并转string)
									if (map.get("product_info") != null
											&& !map.get("product_info")
													.toString().equals("[]")) {
										ArrayList<Object> productinfos = new ArrayList<Object>();
										Map<String, Object> productinfo = new HashMap<String, Object>();
										Map<String, Object> giftProducts = new HashMap<String, Object>();
										productinfos = readMapper.readValue(
												readMapper
														.writeValueAsString(map
																.get("product_info")),
												new TypeReference<ArrayList<Object>>() {
												});
										if (productinfos.size() > 0) {
											productinfo = readMapper
													.readValue(
															readMapper
																	.writeValueAsString(productinfos
																			.get(0)),
															new TypeReference<Map<String, Object>>() {
															});
											giftProducts = readMapper
													.readValue(
															readMapper
																	.writeValueAsString(productinfo
																			.get("product_infos")),
															new TypeReference<Map<String, Object>>() {
															});
											for (Entry<String, Object> e : giftProducts
													.entrySet()) {
												Map<String, Object> pMap = (Map<String, Object>) e
														.getValue();
												if (!pMap.get("title")
														.toString().equals("[]")) {
													singleProduct += pMap
															.get("title")
															+ "  ";
												}
											}
										}
									}
									cartItem.setProducts(singleProduct);
									// 活动信息
									if (map.get("reduce") != null
											&& !map.get("reduce").toString()
													.equals("[]")) {
										// The reduce map's own "reduce" value becomes the row's
										// price text.
										Map<String, Object> reduce = readMapper
												.readValue(
														readMapper
																.writeValueAsString(map
																		.get("reduce")),
														new TypeReference<Map<String, Object>>() {
														});
										reductName += reduce.get("reduce") + "";
									}
									cartItem.setPrice(reductName);
									freeItems.add(cartItem);
								}
							}
							// 单品
							if (actDetail.get("single") != null
									&& !actDetail.get("single").toString()
											.equals("[]")) {
								Map<String, Object> single = readMapper.readValue(
										readMapper.writeValueAsString(actDetail
												.get("single")),
										new TypeReference<Map<String, Object>>() {
										});
								// Same accumulators as for category rows, but combined into
								// preferentialInfo instead of a list row.
								String scores = "";
								String reductName = "";
								// 赠送商品
								String singleProduct = "";
								// 优惠券
								String singleCoupon = "";
								// 单品级优惠券信息（合并转string）
								if (single.get("coupon") != null
										&& !single.get("coupon").toString()
												.equals("[]")) {
									Map<String, Object> coupons = new HashMap<String, Object>();
									ArrayList<Object> couponDetail = readMapper
											.readValue(
													readMapper
															.writeValueAsString(single
																	.get("coupon")),
													new TypeReference<ArrayList<Object>>() {
													});
									if (couponDetail.size() > 0) {
										coupons = readMapper.readValue(
												readMapper
														.writeValueAsString(couponDetail
																.get(0)),
												new TypeReference<Map<String, Object>>() {
												});
										Map<String, Object> coupon = readMapper
												.readValue(
														readMapper
																.writeValueAsString(coupons
																		.get("coupon")),
														new TypeReference<Map<String, Object>>() {
														});
										for (Entry<String, Object> couponEntry : coupon
												.entrySet()) {
											Map<String, Object> couponMap = (Map<String, Object>) couponEntry
													.getValue();
											if (!couponMap.get("coupon_name")
													.toString()
													.equals("[]")) {
												singleCoupon += couponMap
														.get("coupon_name")
														+ "  ";
											}
										}
									}
								}
								// 单品级赠送工分（合并转string）
								if (single.get("with_gift") != null
										&& !single.get("with_gift")
												.toString().equals("[]")) {
									Map<String, Object> with_gift = readMapper
											.readValue(
													readMapper
															.writeValueAsString(single
																	.get("with_gift")),
													new TypeReference<Map<String, Object>>() {
													});
									if (!with_gift.get("number").toString()
											.equals("[]")) {
										scores = (String) with_gift
												.get("number");
									}
								}
								// 单品级赠送商品信息（合并转string）
								if (single.get("product_info") != null
										&& !single.get("product_info")
												.toString().equals("[]")) {
									ArrayList<Object> productinfos = new ArrayList<Object>();
									Map<String, Object> productinfo = new HashMap<String, Object>();
									Map<String, Object> giftProducts = new HashMap<String, Object>();
									productinfos = readMapper.readValue(
											readMapper
													.writeValueAsString(single
															.get("product_info")),
											new TypeReference<ArrayList<Object>>() {
											});
									if (productinfos.size() > 0) {
										productinfo = readMapper
												.readValue(
														readMapper
																.writeValueAsString(productinfos
																		.get(0)),
														new TypeReference<Map<String, Object>>() {
														});
										giftProducts = readMapper
												.readValue(
														readMapper
																.writeValueAsString(productinfo
																		.get("product_infos")),
														new TypeReference<Map<String, Object>>() {
														});
										for (Entry<String, Object> e : giftProducts
												.entrySet()) {
											Map<String, Object> pMap = (Map<String, Object>) e
													.getValue();
											if (!pMap.get("title")
													.toString().equals("[]")) {
												singleProduct += pMap
														.get("title")
														+ "  ";
											}
										}
									}
								}
								// 单品级满减优惠信息
								if (single.get("reduce") != null
										&& !single.get("reduce").toString()
												.equals("[]")) {
									Map<String, Object> reduce = readMapper
											.readValue(
													readMapper
															.writeValueAsString(single
																	.get("reduce")),
													new TypeReference<Map<String, Object>>() {
													});
									reductName += reduce.get("reduce") + "";
								}
								// This text is set only when a "single" section exists; otherwise
								// it stays empty. Example: "[可获得赠品]:A
								// \n[可获得满减优惠]:20     [可获得积分]:10     [可获得优惠券]:C  ".
								preferentialInfo = "";
								preferentialInfo += "[可获得赠品]:"
										+ singleProduct + "\n"
										+ "[可获得满减优惠]:" + reductName
										+ "     [可获得积分]:" + scores
										+ "     [可获得优惠券]:" + singleCoupon;
							}
						} catch (JsonParseException e) {
							// JsonParseException and JsonMappingException are both IOException
							// subclasses, so they must be caught before IOException. All three
							// handlers show the same toast.
							Toast.makeText(hostActivity, "解析对象失败！", Toast.LENGTH_SHORT)
									.show();
							e.printStackTrace();
						} catch (JsonMappingException e) {
							Toast.makeText(hostActivity, "解析对象失败！", Toast.LENGTH_SHORT)
									.show();
							e.printStackTrace();
						} catch (IOException e) {
							Toast.makeText(hostActivity, "解析对象失败！", Toast.LENGTH_SHORT)
									.show();
							e.printStackTrace();
						}

					}
				}else {
					// 保存购物车信息到本地
					cartService.replaceCarts(cartItems);
				}
			}
			// The redraw runs on every path, including null replies, error codes and parse
			// failures.
			cartAdapter.setDisplayedItems(cartItems);
			// An empty cart hides the bottom bar as well, leaving the list's empty view visible.
			if(cartItems.isEmpty()){
				sumLayout.setVisibility(View.GONE);
				bottomLayout.setVisibility(View.GONE);
				splitLine.setVisibility(View.GONE);
				freeListView.setVisibility(View.GONE);
			}else{
				if ( freeItems.isEmpty() ) {
					freeListView.setVisibility(View.GONE);
				}  else {
					freeAdapter=new CartAdapter(hostActivity,freeItems);
					freeListView.setAdapter(freeAdapter);
					ApiUtils.adjustListViewHeight(freeListView);
					freeListView.setVisibility(View.VISIBLE);
				}
				if(!"".equals(preferentialInfo)){
					sumLayout.setVisibility(View.VISIBLE);
					splitLine.setVisibility(View.VISIBLE);
					productSum.setText(preferentialInfo);
				}else{
					sumLayout.setVisibility(View.GONE);
					splitLine.setVisibility(View.GONE);
				}
				// The bar is shown again here because edit mode or an earlier empty cart may have
				// hidden it.
				bottomLayout.setVisibility(View.VISIBLE);
				priceSelectedSum.setText("￥"+allSumStr+",  "+totalIntegral+"积分");
				pricetext.setText("一共 "+totalString+" 件");
			}
			// 关闭
			if(loadingDialog.isShowing()){
				// Dismisses the dialog most recently stored in loadingDialog, created by
				// loadCartData or the 完成 handler.
				loadingDialog.dismiss();
			}
			// 购物车角标数量,为0时隐藏
			MainActivity.cartCount = cartItems.size();
			// The badge counts cart lines, not quantities. Example: three lines give "3". It is
			// hidden at zero.
			if (MainActivity.cartCount == 0) {
				if (MainActivity.cartBadge.isShown()) {
					MainActivity.cartBadge.hide();
				}
			} else {
				MainActivity.cartBadge.setText(String.valueOf(MainActivity.cartCount));
				MainActivity.cartBadge.show(true);
			}
		}
	}

	// 点击
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}
	/**
	 * Connects swipe list events to cartItems through the enclosing fragment.
	 */
	class ItemSwipeListener extends BaseSwipeListener {
		@Override
		public void onItemClick(int position) {
			super.onItemClick(position);
			// Indexes cartItems directly, so adapter rows must stay in cartItems order, which
			// setDisplayedItems(cartItems) maintains.
			CartBean cartItem = cartItems.get(position);
			Intent intent = new Intent(hostActivity, ProductDetailActivity.class);
			FragBean fragBean = new FragBean();
			// Unlike the promotion list, no "cartFree" flag is sent.
			fragBean.setUrl(cartItem.getProduct_id());
			intent.putExtra("fragBean", fragBean);
			intent.putExtra("fromCart", true);
			hostActivity.startActivity(intent);
		}
		
		/** 删除购物车商品数据 */
		@Override
		public void onItemsDeleted(int[] reverseSortedPositions) {
			// Positions arrive sorted high to low, so removing the higher indices first keeps the
			// lower ones valid. Example: [4, 1] removes index 4, then index 1.
			for (int position : reverseSortedPositions) {
				cartItems.remove(position);
			}
			// Choices are cleared so no stale checked positions point at rows that have shifted.
			cartListView.clearChoices();
			cartAdapter.setDisplayedItems(cartItems);
		}

		@Override
		public void onChoiceChanged(int position, int size, boolean selected) {
			// Any change in choice closes swiped-open rows and clears choices, focus and
			// animation, so no selection persists.
			cartListView.closeOpenedItems();
			cartListView.clearChoices();
			cartListView.clearFocus();
			cartListView.clearAnimation();
		}
	}

}
