/*
 * Home screen of the shopping app. When its activity is created it restores cached site and store
 * lists from preferences, starts location updates and requests the home content. A successful
 * response fills a banner pager, four entry tiles and a product grid; tapping any of them opens a
 * category, product detail, web page or special page depending on the item's type "1" to "4".
 * Picking another site saves its id and re-registers the device, and the registration callback
 * refreshes sites, stores and shipping values before reloading the home content. A timer running
 * between onResume and onStop advances the banner every five seconds through a main-thread
 * handler.
 */
package cn.com.hl.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.hl.MyApplication;
import cn.com.hl.R;
import cn.com.hl.adapter.FragmentAdapter;
import cn.com.hl.adapter.LocationAdapter;
import cn.com.hl.adapter.NewProductAdapter;
import cn.com.hl.activity.ChildCategoryActivity;
import cn.com.hl.activity.MainActivity;
import cn.com.hl.activity.ProductDetailActivity;
import cn.com.hl.activity.SearchResultActivity;
import cn.com.hl.activity.SpecialActivity;
import cn.com.hl.activity.WebViewActivity;
import cn.com.hl.model.BasicBean;
import cn.com.hl.model.CategoryBean;
import cn.com.hl.model.FragBean;
import cn.com.hl.model.SiteBean;
import cn.com.hl.service.Callback;
import cn.com.hl.service.ConfirmDialog;
import cn.com.hl.service.MessageDialog;
import cn.com.hl.util.ApiUtils;
import cn.com.hl.util.HttpClient;
import cn.com.hl.util.NetworkUtil;
import cn.com.hl.util.SignUtil;
import cn.com.hl.view.ClearEditText;
import cn.com.hl.view.MyGridView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mining.app.zxing.MipcaActivityCapture;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 首页
 */
@SuppressLint("NewApi")
public class IndexFragment extends Fragment {
	/**
	 * Static, so the list outlives any one fragment instance; it is replaced wholesale each time
	 * site JSON is parsed, either from the "siteJson" preference or from a registration response.
	 */
	public static List<SiteBean> siteList = new ArrayList<SiteBean>();
	/**
	 * Each store is a flat string-to-string map parsed from "storeJson"; within this class it is
	 * only assigned, never read.
	 */
	public static List<HashMap<String, String>> storeList = new ArrayList<HashMap<String, String>>();
	/**
	 * Delivery time of the current site; set only when more than one site is known, otherwise it
	 * keeps its previous value, which starts as "".
	 */
	public static String deliveryTime = "";
	ClearEditText searchEdit;
	DisplayImageOptions displayOptions;
	ImageLoader imageLoader;
	/**
	 * deviceId, brand and screenSize are filled by registerDevice just before they go into the
	 * registration signature and parameters.
	 */
	String deviceId;
	String brand;
	String screenSize;
	private View rootView;
	private FragmentActivity hostActivity;
	private ViewPager bannerPager;
	private CirclePageIndicator bannerIndicator;
	/**
	 * Banner page counter; the timer task increments it and the page listener resets it to the
	 * page the user selected, and the handler reduces it modulo the page count.
	 */
	private int bannerIndex;
	/**
	 * Null whenever auto-advance is stopped; onResume creates a timer only when this is null and
	 * onStop cancels it and sets it back to null, so at most one timer runs.
	 */
	private Timer bannerTimer;
	ImageView entryImage3, entryImage4;
	TextView entryTitle1, entryTitle2, entryTitle3, entryTitle4, entryDesc1,
			entryDesc2, entryDesc3, entryDesc4;
	LinearLayout entryLayout1, entryLayout2, entryLayout3, entryLayout4;
	LinearLayout locationLayout, searchLayout;
	TextView locationName;
	ScrollView scrollView;
	SharedPreferences prefs;
	LinearLayout searchNormalLayout;
	MyGridView productGrid;
	NewProductAdapter productAdapter;
	GridView locationGrid;
	LocationAdapter siteAdapter;
	ImageView entryImage1, entryImage2;
	String locationParamName = "";
	/**
	 * Stays null until the first home response that has banners, entries and products; the banner
	 * handler checks for null so timer ticks before then do nothing.
	 */
	private FragmentAdapter bannerAdapter = null;
	/**
	 * bannerItems, entryItems and productItems hold the response lists under keys "1", "2" and
	 * "3"; they are cleared and refilled in place, and only when all three new lists are
	 * non-empty.
	 */
	List<FragBean> bannerItems = new ArrayList<FragBean>();
	List<FragBean> entryItems = new ArrayList<FragBean>();
	List<FragBean> productItems = new ArrayList<FragBean>();
	public LocationClient locationClient = null;
	/**
	 * The same listener instance is registered in onActivityCreated and unregistered in onDestroy,
	 * so it must not be replaced in between.
	 */
	public BDLocationListener locationListener = new LocationReceiver();
	/**
	 * Kept as "longitude,latitude"; it stays "0,0" until the first location fix and is sent as
	 * "loc" and included in both request signatures.
	 */
	String location = "0,0";
	int reserved = 0;
	Dialog loadingDialog = null;
	MessageDialog noticeDialog = null;
	/**
	 * Defaults to 1 and is overwritten from the "site_id" preference and from the registration
	 * response.
	 */
	int siteId = 1;
	String pushToken = "";
	/**
	 * One listener serves the location header, the scan header and the four entry tiles,
	 * dispatching on the clicked view's id.
	 */
	View.OnClickListener entryClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.index_location_layout:
				// Tapping the location header toggles the site grid; the item listener is attached
				// again on every opening.
				if (locationGrid.isShown()) {
					locationGrid.setVisibility(View.GONE);
				} else {
					locationGrid.setVisibility(View.VISIBLE);
					locationGrid.getBackground().setAlpha(700);
					locationGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							SiteBean siteBean = (SiteBean) parent
									.getItemAtPosition(position);
							// Site ids arrive as strings, so they are trimmed and parsed; a
							// non-numeric id throws NumberFormatException here.
							int siteIdTemp = Integer.valueOf((siteBean.getId()
									.trim()));
							// Choosing the site already active only closes the grid, with no save
							// and no reload.
							if (siteId == siteIdTemp) {
								locationGrid.setVisibility(View.GONE);
							} else {
								// A new site is saved under "site_id", shown in the header and the
								// product list cleared; registerDevice then sends the new site id,
								// and its callback reloads the home content for it.
								siteId = siteIdTemp;
								SharedPreferences.Editor editor = prefs.edit();
								editor.putInt("site_id", siteId);
								editor.commit();
								locationName.setText(siteBean.getName());
								locationGrid.setVisibility(View.GONE);
								productItems.clear();
								registerDevice();
							}
						}
					});
				}
				break;
			// Despite the layout name, this header opens the barcode capture screen;
			// FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance if one is already on the task
			// stack.
			case R.id.index_search_layout:
				Intent scanIntent = new Intent();
				scanIntent.setClass(hostActivity, MipcaActivityCapture.class);
				scanIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				hostActivity.startActivity(scanIntent);
				break;
			case R.id.layout_1:
				// Tile type mapping, repeated for each tile: "1" opens a category whose id is the
				// item's url and whose name is its title, "2" opens product detail with the whole
				// FragBean, "3" opens a web view and "4" a special page with the url; any other
				// type does nothing.
				if (entryItems.get(0).getType().equals("1")) {
					CategoryBean categoryBean = new CategoryBean();
					categoryBean.setId(entryItems.get(0).getUrl());
					categoryBean.setName(entryItems.get(0).getTitle());
					Intent intent = new Intent(hostActivity,
							ChildCategoryActivity.class);
					intent.putExtra("categoryBean", categoryBean);
					startActivity(intent);
				} else if (entryItems.get(0).getType().equals("2")) {
					FragBean productBean = entryItems.get(0);
					Intent intent = new Intent(hostActivity,
							ProductDetailActivity.class);
					intent.putExtra("fragBean", productBean);
					hostActivity.startActivity(intent);
				} else if (entryItems.get(0).getType().equals("3")) {
					Intent intent = new Intent(hostActivity,
							WebViewActivity.class);
					intent.putExtra("url", entryItems.get(0).getUrl());
					hostActivity.startActivity(intent);
				} else if (entryItems.get(0).getType().equals("4")) {
					Intent intent = new Intent(hostActivity,
							SpecialActivity.class);
					intent.putExtra("url", entryItems.get(0).getUrl());
					hostActivity.startActivity(intent);
				}
				break;
			case R.id.layout_2:
				// Tiles 2 to 4 ignore the click when the entry list has fewer items than the
				// tile's position.
				if (entryItems.size() < 2) {
					break;
				}
				if (entryItems.get(1).getType().equals("1")) {
					CategoryBean categoryBean = new CategoryBean();
					categoryBean.setId(entryItems.get(1).getUrl());
					categoryBean.setName(entryItems.get(1).getTitle());
					Intent intent = new Intent(hostActivity,
							ChildCategoryActivity.class);
					intent.putExtra("categoryBean", categoryBean);
					startActivity(intent);
				} else if (entryItems.get(1).getType().equals("2")) {
					FragBean productBean = entryItems.get(1);
					Intent intent = new Intent(hostActivity,
							ProductDetailActivity.class);
					intent.putExtra("fragBean", productBean);
					hostActivity.startActivity(intent);
				} else if (entryItems.get(1).getType().equals("3")) {
					Intent intent = new Intent(hostActivity,
							WebViewActivity.class);
					intent.putExtra("url", entryItems.get(1).getUrl());
					hostActivity.startActivity(intent);
				} else if (entryItems.get(1).getType().equals("4")) {
					Intent intent = new Intent(hostActivity,
							SpecialActivity.class);
					intent.putExtra("url", entryItems.get(1).getUrl());
					hostActivity.startActivity(intent);
				}
				break;
			case R.id.layout_3:
				if (entryItems.size() < 3) {
					break;
				}
				if (entryItems.get(2).getType().equals("1")) {
					CategoryBean categoryBean = new CategoryBean();
					categoryBean.setId(entryItems.get(2).getUrl());
					categoryBean.setName(entryItems.get(2).getTitle());
					Intent intent = new Intent(hostActivity,
							ChildCategoryActivity.class);
					intent.putExtra("categoryBean", categoryBean);
					startActivity(intent);
				} else if (entryItems.get(2).getType().equals("2")) {
					FragBean productBean = entryItems.get(2);
					Intent intent = new Intent(hostActivity,
							ProductDetailActivity.class);
					intent.putExtra("fragBean", productBean);
					hostActivity.startActivity(intent);
				} else if (entryItems.get(2).getType().equals("3")) {
					Intent intent = new Intent(hostActivity,
							WebViewActivity.class);
					intent.putExtra("url", entryItems.get(2).getUrl());
					hostActivity.startActivity(intent);
				} else if (entryItems.get(2).getType().equals("4")) {
					Intent intent = new Intent(hostActivity,
							SpecialActivity.class);
					intent.putExtra("url", entryItems.get(2).getUrl());
					hostActivity.startActivity(intent);
				}
				break;
			case R.id.layout_4:
				if (entryItems.size() < 4) {
					break;
				}
				if (entryItems.get(3).getType().equals("1")) {
					CategoryBean categoryBean = new CategoryBean();
					categoryBean.setId(entryItems.get(3).getUrl());
					categoryBean.setName(entryItems.get(3).getTitle());
					Intent intent = new Intent(hostActivity,
							ChildCategoryActivity.class);
					intent.putExtra("categoryBean", categoryBean);
					startActivity(intent);
				} else if (entryItems.get(3).getType().equals("2")) {
					FragBean productBean = entryItems.get(3);
					Intent intent = new Intent(hostActivity,
							ProductDetailActivity.class);
					intent.putExtra("fragBean", productBean);
					hostActivity.startActivity(intent);
				} else if (entryItems.get(3).getType().equals("3")) {
					Intent intent = new Intent(hostActivity,
							WebViewActivity.class);
					intent.putExtra("url", entryItems.get(3).getUrl());
					hostActivity.startActivity(intent);
				} else if (entryItems.get(3).getType().equals("4")) {
					Intent intent = new Intent(hostActivity,
							SpecialActivity.class);
					intent.putExtra("url", entryItems.get(3).getUrl());
					hostActivity.startActivity(intent);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Converts raw response maps to beans by taking each of the six fields through String.valueOf,
	 * so a missing or null value becomes the text "null" rather than null. The list itself must be
	 * non-null or the loop throws NullPointerException.
	 */
	private List<FragBean> toFragBeans(List<HashMap<String, Object>> datas) {
		List<FragBean> beans = new ArrayList<FragBean>();
		for (HashMap<String, Object> item : datas) {
			FragBean bean = new FragBean();
			bean.setDes(String.valueOf(item.get("des")));
			bean.setId(String.valueOf(item.get("id")));
			bean.setImg(String.valueOf(item.get("img")));
			bean.setTitle(String.valueOf(item.get("title")));
			bean.setType(String.valueOf(item.get("type")));
			bean.setUrl(String.valueOf(item.get("url")));
			beans.add(bean);
		}

		return beans;
	}

	/**
	 * 保存搜索记录
	 */
	private void saveSearchHistory(String field,
			AutoCompleteTextView searchBox) {
		// History is one comma-joined string, newest first; for example "milk," plus the search
		// "tea" becomes "tea,milk,". A key already present followed by a comma, or an empty key,
		// leaves it unchanged.
		String searchKey = searchBox.getText().toString().trim();
		SharedPreferences sp = hostActivity.getSharedPreferences(getResources()
				.getString(R.string.preference_search_history),
				Activity.MODE_PRIVATE);
		String beforeData = sp.getString(field, "");
		if (!beforeData.contains(searchKey + ",") && !"".equals(searchKey)) {
			StringBuilder sb = new StringBuilder(beforeData);
			sb.insert(0, searchKey + ",");
			// Always writes under "history", which is also the key setupSearchBox reads; callers
			// pass "history" as the field.
			sp.edit().putString("history", sb.toString()).commit();
		}
	}

	/**
	 * Builds the autocomplete list from saved history and wires the focus animation and the search
	 * key action.
	 */
	private void setupSearchBox(String field, final AutoCompleteTextView searchBox) {
		SharedPreferences sp = hostActivity.getSharedPreferences(getResources()
				.getString(R.string.preference_search_history),
				Activity.MODE_PRIVATE);
		String searchHistory = sp.getString("history", "");
		// split drops trailing empty strings, so "tea,milk," yields two entries; an empty history
		// yields a single empty entry.
		String[] array = searchHistory.split(",");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(hostActivity,
				R.layout.drop_down_style, array);
		int historyLimit = 50;
		// Because entries are saved newest first, keeping the first 50 keeps the 50 most recent;
		// this trimmed case uses the platform's single-line dropdown layout instead of the custom
		// one.
		if (array.length > historyLimit) {
			String[] recentHistory = new String[historyLimit];
			System.arraycopy(array, 0, recentHistory, 0, historyLimit);
			adapter = new ArrayAdapter<String>(hostActivity,
					android.R.layout.simple_dropdown_item_1line, recentHistory);
		}
		searchBox.setAdapter(adapter);

		searchBox
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						AutoCompleteTextView view = (AutoCompleteTextView) v;
						// Gaining focus shows the history dropdown and slides the normal search
						// bar left; only when that animation ends is the bar hidden and the search
						// icon and hint put on the text box.
						if (hasFocus) {
							view.showDropDown();
							Animation animation = AnimationUtils.loadAnimation(
									hostActivity, R.anim.text_anime_to_left);
							searchNormalLayout.clearAnimation();
							searchNormalLayout.setAnimation(animation);
							searchNormalLayout.getAnimation()
									.setAnimationListener(
											new Animation.AnimationListener() {

												@Override
												public void onAnimationStart(
														Animation animation) {
												}

												@Override
												public void onAnimationRepeat(
														Animation animation) {
												}

												@Override
												public void onAnimationEnd(
														Animation animation) {
													searchNormalLayout
															.setVisibility(View.GONE);
													Drawable searchBg = getResources()
															.getDrawable(
																	R.drawable.search_icon_click);
													// The left bound of 10 shifts the icon's drawing
													// rectangle right inside its compound drawable slot.
													searchBg.setBounds(10, 0,
															searchBg.getMinimumWidth(),
															searchBg.getMinimumHeight());
													searchBox
															.setCompoundDrawables(
																	searchBg,
																	null, null,
																	null);
													searchBox
															.setHint(R.string.fragment_index_searchButton_text);
												}
											});
						} else {
							// Losing focus reverses the state immediately: icon and hint removed,
							// rounded background restored and the normal bar shown while it slides
							// back right.
							Animation animation = AnimationUtils.loadAnimation(
									hostActivity, R.anim.text_anime_to_right);
							searchBox.setCompoundDrawables(null, null, null,
									null);
							searchBox.setBackground(getResources().getDrawable(
									R.drawable.roundcornerred));
							searchBox.setHint("");
							searchNormalLayout.clearAnimation();
							searchNormalLayout.setAnimation(animation);
							searchNormalLayout.setVisibility(View.VISIBLE);
							searchNormalLayout.getAnimation()
									.setAnimationListener(
											new Animation.AnimationListener() {

												@Override
												public void onAnimationStart(
														Animation animation) {
												}

												@Override
												public void onAnimationRepeat(
														Animation animation) {
												}

												@Override
												public void onAnimationEnd(
														Animation animation) {
												}
											});
						}
					}
				});

		searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the keyboard's search action is handled; the keyboard is hidden and the
				// query saved to history before navigating.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					((InputMethodManager) hostActivity
							.getSystemService(Context.INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(hostActivity
									.getCurrentFocus().getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
					saveSearchHistory("history", searchBox);
					if (!searchBox.getText()
							.toString().trim().equals("")) {// 搜索内容不为空
						String searchKey = searchBox
								.getText().toString();
						// Queries longer than 10 characters are cut to their first 10, so
						// "abcdefghijkl" is searched as "abcdefghij".
						if (searchKey.length() > 10) {
							searchKey = searchKey.substring(0, 10);
						}
						Intent intent = new Intent(hostActivity,
								SearchResultActivity.class);
						intent.putExtra("searchKey", searchKey);
						startActivity(intent);
					}

					// Clearing the text and then the focus fires the focus-loss branch above,
					// which restores the normal search bar.
					searchBox.setText("");
					searchBox.clearFocus();

					// Both branches return false, so the editor action is reported as unhandled
					// even after a search.
					return false;
				}

				return false;
			}
		});
	}

	/**
	 * The index is kept in the arguments bundle so the framework can restore it when it recreates
	 * the fragment.
	 */
	public static IndexFragment newInstance(int index) {
		IndexFragment fragment = new IndexFragment();

		// Supply index input as an argument.
		Bundle args = new Bundle();
		args.putInt("index", index);
		fragment.setArguments(args);

		return fragment;
	}

	public int getIndex() {
		// Returns 0 if the arguments carry no index; getArguments must be non-null, as it is after
		// newInstance.
		return getArguments().getInt("index", 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_index, container,
				false);
	}

	/**
	 * Shows a loading dialog and posts a signed request for home content; HomeDataCallback
	 * dismisses the dialog on every outcome it handles.
	 */
	private void loadHomeData() {
		loadingDialog = ApiUtils.createLoadingDialog(hostActivity, "");
		loadingDialog.show();
		if (NetworkUtil.isNetworkAvailable(hostActivity.getApplicationContext())) {
			String apiurl = ApiUtils.fragListsUrl;
			Map<String, Object> params = new HashMap<String, Object>();
			ApiUtils.putCommonParams(hostActivity, params);
			// Timestamp is in whole seconds since the epoch.
			String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
			String ip = ApiUtils.getIpAddress(hostActivity);
			// The signature is a double digest over ip, location, session id (the text "null" if
			// absent), site id, app version, Android version and timestamp, in that order; the
			// same values must be sent so the server can recompute it.
			String sign = SignUtil.digest(SignUtil.digest(ip
					+ "" + location + prefs.getString("sessionid", "null")
					+ siteId + MyApplication.appVersion
					+ ApiUtils.getAndroidVersion() + timestamp) + "");
			params.put("loc", location);
			params.put("sign", sign);
			params.put("timestamp", timestamp);
			params.put("site_id", siteId);
			HttpClient.getInstance().request(apiurl, params, "POST", BasicBean.class,
					new HomeDataCallback());
		} else {
			// Without a network no request is sent, so the dialog is cancelled here and a short
			// toast is shown.
			if (loadingDialog.isShowing()) {
				loadingDialog.cancel();
			}
			Toast.makeText(hostActivity, "\u7f51\u7edc\u4e0d\u53ef\u7528,\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e\uff01",
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		hostActivity = getActivity();
		rootView = getView();
		// Missing or failed image URIs show ic_empty; RGB_565 uses two bytes per pixel instead of
		// four, and images are cached on disk.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_empty)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.cacheOnDisk(true).build();
		imageLoader = ImageLoader.getInstance();

		// 定位初始化
		locationClient = new LocationClient(hostActivity.getApplicationContext());
		locationClient.registerLocationListener(locationListener);
		locationClient.start();
		locationClient.requestLocation();
		prefs = hostActivity.getSharedPreferences(getResources().getString(
		R.string.preference_person), Activity.MODE_PRIVATE);
		// Site id, sites and stores are restored from preferences before the first request so it
		// is signed with the last chosen site.
		siteId = prefs.getInt("site_id", 1);
		String siteJsons = prefs.getString("siteJson", "");
		if (!"".equals(siteJsons)) {
			ObjectMapper mapper = new ObjectMapper();
			try {
				// A parse failure is printed and leaves the previous siteList in place.
				siteList = mapper.readValue(siteJsons,
						new TypeReference<List<SiteBean>>() {
						});
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		String storeJsons = prefs.getString("storeJson", "");
		if (!"".equals(storeJsons)) {
			ObjectMapper mapper = new ObjectMapper();
			try {
				storeList = mapper.readValue(storeJsons,
						new TypeReference<List<HashMap<String, String>>>() {
						});
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// HomeDataCallback uses the views looked up below, so its result must arrive after this
		// method finishes.
		loadHomeData();
		// Views are looked up through the activity rather than rootView, so each id must be unique
		// in the activity's whole hierarchy.
		searchEdit = (ClearEditText) hostActivity
				.findViewById(R.id.filter_edit);

		bannerPager = (ViewPager) hostActivity.findViewById(R.id.viewpager);
		bannerIndicator = (CirclePageIndicator) hostActivity
				.findViewById(R.id.mIndicator);
		entryImage1 = (ImageView) hostActivity
				.findViewById(R.id.fragment_index_img1);
		entryImage2 = (ImageView) hostActivity
				.findViewById(R.id.fragment_index_img2);
		entryImage3 = (ImageView) hostActivity
				.findViewById(R.id.fragment_index_img3);
		entryImage4 = (ImageView) hostActivity
				.findViewById(R.id.fragment_index_img4);
		entryTitle1 = (TextView) hostActivity
				.findViewById(R.id.fragment_index_title1);
		entryTitle2 = (TextView) hostActivity
				.findViewById(R.id.fragment_index_title2);
		entryTitle3 = (TextView) hostActivity
				.findViewById(R.id.fragment_index_title3);
		entryTitle4 = (TextView) hostActivity
				.findViewById(R.id.fragment_index_title4);
		entryDesc1 = (TextView) hostActivity
				.findViewById(R.id.fragment_index_des1);
		entryDesc2 = (TextView) hostActivity
				.findViewById(R.id.fragment_index_des2);
		entryDesc3 = (TextView) hostActivity
				.findViewById(R.id.fragment_index_des3);
		entryDesc4 = (TextView) hostActivity
				.findViewById(R.id.fragment_index_des4);
		entryLayout1 = (LinearLayout) hostActivity
				.findViewById(R.id.layout_1);
		entryLayout2 = (LinearLayout) hostActivity
				.findViewById(R.id.layout_2);
		entryLayout3 = (LinearLayout) hostActivity
				.findViewById(R.id.layout_3);
		entryLayout4 = (LinearLayout) hostActivity
				.findViewById(R.id.layout_4);
		scrollView = (ScrollView) hostActivity
				.findViewById(R.id.index_scrollView);
		searchNormalLayout = (LinearLayout) hostActivity
				.findViewById(R.id.fragment_index_layout_search_normal);
		locationLayout = (LinearLayout) hostActivity
				.findViewById(R.id.index_location_layout);
		searchLayout = (LinearLayout) hostActivity
				.findViewById(R.id.index_search_layout);
		locationName = (TextView) hostActivity
				.findViewById(R.id.fragment_index_location_name);
		productGrid = (MyGridView) hostActivity
				.findViewById(R.id.fragment_index_gridview);
		locationGrid = (GridView) hostActivity
				.findViewById(R.id.index_location_gridview);
		// The site grid adapter is built from siteList as it stands at this point.
		siteAdapter = new LocationAdapter(hostActivity, siteList);
		locationGrid.setAdapter(siteAdapter);
		setupSearchBox("history", searchEdit);
		locationLayout.setOnClickListener(entryClickListener);
		searchLayout.setOnClickListener(entryClickListener);
		// The header name and delivery time are only set when more than one site is known; with
		// one site or none the label keeps its layout text.
		if (siteList.size() > 1) {
			for (SiteBean bean : siteList) {
				if (siteId == Integer.valueOf((bean.getId().trim()))) {
					locationName.setText(bean.getName());
					deliveryTime = bean.getDelivery_time();
				}
			}
		}
		// The delivery time is always written back, even when unchanged, so the preference mirrors
		// the static field.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("delivery_time", deliveryTime);
		editor.commit();
	}

	@Override
	public void onResume() {
		if (bannerTimer == null) {
			// A daemon timer does not keep the process alive; the first switch comes after 5
			// seconds and then every 5 seconds.
			bannerTimer = new Timer(true);
			bannerTimer.schedule(new BannerTimerTask(), 5000, 5000);
		}
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering the listener before stopping ensures no further fix reaches a destroyed
		// fragment.
		locationClient.unRegisterLocationListener(locationListener);
		locationClient.stop();
	}
	
	/**
	 * Receives location fixes and stores them in the fragment's location field and in the "loc"
	 * preference.
	 */
	public class LocationReceiver implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				// Longitude comes first, so a fix at longitude 116.4, latitude 39.9 is stored as
				// "116.4,39.9"; a null fix is ignored.
				IndexFragment.this.location = String.valueOf(location
						.getLongitude())
						+ ","
						+ String.valueOf(location.getLatitude());
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("loc", IndexFragment.this.location);
				editor.commit();
			}
		}
	}

	/**
	 * Sends device details and the current site id to the server; with no network it returns
	 * without a request, so neither registration nor the home reload happens.
	 */
	void registerDevice() {
		if (NetworkUtil.isNetworkAvailable(hostActivity)) {
			String apiurl = ApiUtils.clientRunUrl;
			// A missing push token is sent and signed as the text "null".
			pushToken = prefs.getString("pushtoken", "null");
			deviceId = ApiUtils.getDeviceId(hostActivity);
			brand = android.os.Build.BRAND;
			screenSize = ApiUtils.getScreenSize(hostActivity);
			Map<String, Object> params = new HashMap<String, Object>();
			ApiUtils.putCommonParams(hostActivity, params);
			String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
			String ip = ApiUtils.getIpAddress(hostActivity);
			// Double digest over brand, ip, device id, location, push token, screen size, session
			// id, site id, app version, Android version and timestamp, in that order; the
			// parameters below carry the same values.
			String sign = SignUtil.digest(SignUtil.digest(brand
					+ ip + deviceId + "" + location + pushToken + screenSize
					+ prefs.getString("sessionid", "null") + siteId
					+ MyApplication.appVersion + ApiUtils.getAndroidVersion()
					+ timestamp) + "");
			params.put("loc", location);
			params.put("sign", sign);
			params.put("timestamp", timestamp);
			params.put("deviceid", deviceId);
			params.put("pushtoken", pushToken);
			params.put("brand", brand);
			params.put("screen", screenSize);
			params.put("site_id", siteId);
			HttpClient.getInstance().request(apiurl, params, "POST", BasicBean.class,
					new RegisterCallback());
		}
	}

	/**
	 * 注册设备
	 */
	class RegisterCallback implements Callback<BasicBean> {

		/**
		 * Handles the registration reply and always ends by reloading the home content, whatever
		 * the outcome.
		 */
		@Override
		public void onResult(BasicBean basicBean) {
			// A null reply is treated as a failed request: confirming with "true" retries
			// registration, while "false" finishes the activity and exits the process.
			if (basicBean == null) {
				ConfirmDialog dialog = new ConfirmDialog(hostActivity,
						"", "", "", new ConfirmDialog.ConfirmListener() {

							@Override
							public void onConfirm(String arg) {
								if ("true".equals(arg)) {
									registerDevice();
								} else if ("false".equals(arg)) {
									hostActivity.finish();
									System.exit(0);
								}
							}
						});
				dialog.show();
			} else {
				if (basicBean.getErr_no() == 0) {
					// 处理业务逻辑
					Map<String, Object> map = (Map<String, Object>) basicBean.getResults();
					// The unread message count, site id and shipping values must arrive as JSON
					// integers, since each is cast to Integer; shipping values are then widened to
					// float.
					int newMessages = (Integer) map.get("msg");
					if (newMessages > 0) {
						MainActivity.newFlag = true;
					} else {
						MainActivity.newFlag = false;
					}
					float shipping_freelimit = Float.valueOf((Integer) map
							.get("shipping_freelimit"));
					float shipping_fee = Float.valueOf((Integer) map
							.get("shipping_fee"));
					// The server's site id replaces the local one, and a value of 0 is turned into
					// the default site 1 before saving.
					IndexFragment.this.siteId = (Integer) map.get("site_id");
					SharedPreferences.Editor editor = prefs.edit();
					editor.putFloat("shipping_freelimit", shipping_freelimit);
					editor.putFloat("shipping_fee", shipping_fee);
					ObjectMapper mapper = new ObjectMapper();
					String siteJsonString = "";
					String storeJsons = "";
					try {
						// Sites and stores are written back to JSON both to cache them in
						// preferences and to re-read them as typed lists below; if serialising
						// fails the string stays "" and parsing is skipped.
						siteJsonString = mapper
								.writeValueAsString(map.get("sites"));
						editor.putString("siteJson", siteJsonString);

						storeJsons = mapper
								.writeValueAsString(map.get("stores"));
						editor.putString("storeJson", storeJsons);
					} catch (JsonProcessingException e) {
						e.printStackTrace();
					}
					if (IndexFragment.this.siteId == 0) {
						IndexFragment.this.siteId = 1;
					}
					editor.putInt("site_id", IndexFragment.this.siteId);
					// Preferences are committed before parsing, so the cache is saved even if
					// parsing below fails.
					editor.commit();
					if (!"".equals(siteJsonString)) {
						try {
							siteList = mapper.readValue(siteJsonString,
									new TypeReference<List<SiteBean>>() {
									});
						} catch (JsonParseException e) {
							e.printStackTrace();
						} catch (JsonMappingException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// As in onActivityCreated, the header and delivery time change only when more
					// than one site is known.
					if (siteList.size() > 1) {
						for (SiteBean bean : siteList) {
							if (IndexFragment.this.siteId == Integer.valueOf((bean
									.getId().trim()))) {
								locationName.setText(bean.getName());
								deliveryTime = bean.getDelivery_time();
							}
						}
					}

					if (!"".equals(storeJsons)) {
						try {
							storeList = mapper.readValue(storeJsons,
									new TypeReference<List<HashMap<String, String>>>() {
									});
						} catch (JsonParseException e) {
							e.printStackTrace();
						} catch (JsonMappingException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			// Runs for every reply, including the null case, so home content reloads even while
			// the retry dialog is open.
			loadHomeData();
		}
	}
	
	/**
	 * Handles the home content reply: fills banners, tiles and the product grid, or reports an
	 * empty region or a server error.
	 */
	class HomeDataCallback implements Callback<BasicBean> {

		@Override
		public void onResult(BasicBean basicBean) {
			// A null reply dismisses the loading dialog and shows a message dialog whose confirm
			// does nothing.
			if (basicBean == null) {
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				noticeDialog = new MessageDialog(hostActivity,
						"", "", new MessageDialog.ConfirmListener() {

							@Override
							public void onConfirm(String arg) {

							}
						});
				noticeDialog.show();
			} else {
				if (basicBean.getErr_no() == 0) {
					// 处理业务逻辑
					Map<String, Object> hashMap = new HashMap<String, Object>();
					// Results that are null, an empty JSON array or the text "null" mean the
					// region has no products yet, so a long toast is shown instead.
					if (basicBean.getResults() == null
							|| basicBean.getResults().toString().equals("[]")
							|| basicBean.getResults().equals("null")) {
						if (loadingDialog.isShowing()) {
							loadingDialog.dismiss();
						}
						Toast.makeText(hostActivity,
								"\u8be5\u5730\u533a\u4ea7\u54c1\u6682\u672a\u4e0a\u7ebf\uff0c\u656c\u8bf7\u671f\u5f85\uff01", Toast.LENGTH_LONG)
								.show();
					} else {
						hashMap = (Map<String, Object>) basicBean
								.getResults();
						// Content is only replaced when banners, entries and products are all
						// non-empty; otherwise the previous content stays on screen.
						if (!hashMap.toString().equals("[]")) {
							List<FragBean> tempBannerItems = new ArrayList<FragBean>();
							List<FragBean> tempEntryItems = new ArrayList<FragBean>();
							List<FragBean> tempProductItems = new ArrayList<FragBean>();
							if (!hashMap.isEmpty()) {
								List<HashMap<String, Object>> beanList = (List<HashMap<String, Object>>) hashMap
										.get("1");
								tempBannerItems = toFragBeans(beanList);
								beanList = (List<HashMap<String, Object>>) hashMap
										.get("2");
								tempEntryItems = toFragBeans(beanList);
								beanList = (List<HashMap<String, Object>>) hashMap
										.get("3");
								tempProductItems = toFragBeans(beanList);
							}

							if (tempBannerItems.size() > 0
									&& tempEntryItems.size() > 0
									&& tempProductItems.size() > 0) {
								bannerItems.clear();
								entryItems.clear();
								bannerItems.addAll(tempBannerItems);
								entryItems.addAll(tempEntryItems);
								productItems.clear();
								productItems.addAll(tempProductItems);
								// A new banner adapter is built for each successful load and bound
								// to the pager and indicator together.
								bannerAdapter = new FragmentAdapter(
										hostActivity.getSupportFragmentManager(),
										bannerItems);
								bannerPager.setAdapter(bannerAdapter);
								bannerIndicator.setViewPager(bannerPager);
								bannerIndicator
										.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

											@Override
											public void onPageSelected(int position) {
												// Syncing the counter with the user's swipe makes
												// auto-advance continue from the page now shown.
												bannerIndex = position;
											}

											@Override
											public void onPageScrolled(int position,
													float positionOffset, int positionOffsetPixels) {
											}

											@Override
											public void onPageScrollStateChanged(int value) {
											}
										});
								// Images and texts are filled only when at least four entries
								// exist; the tile click listeners are attached either way.
								if (entryItems.size() >= 4) {
									imageLoader.displayImage(entryItems
											.get(0).getImg(), entryImage1,
											displayOptions);
									imageLoader.displayImage(entryItems
											.get(1).getImg(), entryImage2,
											displayOptions);
									imageLoader.displayImage(entryItems
											.get(2).getImg(), entryImage3,
											displayOptions);
									imageLoader.displayImage(entryItems
											.get(3).getImg(), entryImage4,
											displayOptions);
									entryTitle1.setText(entryItems
											.get(0).getTitle());
									entryTitle2.setText(entryItems
											.get(1).getTitle());
									entryTitle3.setText(entryItems
											.get(2).getTitle());
									entryTitle4.setText(entryItems
											.get(3).getTitle());
									entryDesc1.setText(entryItems.get(0)
											.getDes());
									entryDesc2.setText(entryItems.get(1)
											.getDes());
									entryDesc3.setText(entryItems.get(2)
											.getDes());
									entryDesc4.setText(entryItems.get(3)
											.getDes());
								}
								entryLayout1
										.setOnClickListener(entryClickListener);
								entryLayout2
										.setOnClickListener(entryClickListener);
								entryLayout3
										.setOnClickListener(entryClickListener);
								entryLayout4
										.setOnClickListener(entryClickListener);

								productAdapter = new NewProductAdapter(
										hostActivity, productItems);
								productGrid.setAdapter(productAdapter);
								// Keeping the grid non-focusable stops the scroll view from
								// jumping to it when it gets data; the scroll then goes to 20
								// pixels from the top.
								productGrid.setFocusable(false);
								scrollView.smoothScrollTo(0, 20);
								productGrid
										.setOnItemClickListener(new AdapterView.OnItemClickListener() {

											@Override
											public void onItemClick(
													AdapterView<?> parent,
													View view, int position,
													long id) {
												FragBean fragBean = (FragBean) parent
														.getItemAtPosition(position);
												// Items whose url is empty or the text "null" (what
												// toFragBeans produces for a missing url) are not
												// clickable.
												if (!fragBean.getUrl()
														.toString()
														.equals("null")
														&& !fragBean.getUrl()
																.toString()
																.equals("")) {
													if (fragBean.getType()
															.equals("1")) {
														CategoryBean categoryBean = new CategoryBean();
														categoryBean
																.setId(fragBean
																		.getUrl());
														categoryBean
																.setName(fragBean
																		.getTitle());
														Intent intent = new Intent(
																hostActivity,
																ChildCategoryActivity.class);
														intent.putExtra(
																"categoryBean",
																categoryBean);
														startActivity(intent);
													} else if (fragBean
															.getType()
															.equals("2")) {
														Intent intent = new Intent(
																hostActivity,
																ProductDetailActivity.class);
														intent.putExtra(
																"fragBean",
																fragBean);
														hostActivity
																.startActivity(intent);
													} else if (fragBean
															.getType()
															.equals("3")) {
														Intent intent = new Intent(
																hostActivity,
																WebViewActivity.class);
														intent.putExtra(
																"url",
																fragBean.getUrl());
														hostActivity
																.startActivity(intent);
													} else if (fragBean
															.getType()
															.equals("4")) {
														Intent intent = new Intent(
																hostActivity,
																SpecialActivity.class);
														intent.putExtra(
																"url",
																fragBean.getUrl());
														hostActivity
																.startActivity(intent);
													}
												}
											}
										});

							}
							// The loading dialog is dismissed 2 seconds later on this path, giving
							// images time to appear.
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {

								@Override
								public void run() {
									if (loadingDialog.isShowing()) {
										loadingDialog.dismiss();
									}
								}
							}, 2000);
						}
					}
				} else {
					// A server error shows its message with a confirm dialog; confirming with
					// "true" calls loadHomeData again.
					if (loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					ConfirmDialog cDialog = new ConfirmDialog(hostActivity,
							basicBean.getErr_msg(), "", "",
							new ConfirmDialog.ConfirmListener() {

								@Override
								public void onConfirm(String arg) {
									if ("true".equals(arg)) {
										loadHomeData();
									}
								}
							});
					cDialog.show();
				}
			}

		}
	}

	/**
	 * Runs on the timer's background thread, so it only bumps the counter and hands the page
	 * switch to the main-thread handler.
	 */
	private class BannerTimerTask extends TimerTask {

		@Override
		public void run() {
			bannerIndex++;
			Message msg = Message.obtain();
			msg.what = MSG_SWITCH_BANNER;
			msg.arg1 = bannerIndex;
			bannerHandler.sendMessage(msg);
		}

	}

	@Override
	public void onStop() {
		// Cancelling and clearing the timer lets onResume start a fresh one, since a cancelled
		// Timer cannot be rescheduled.
		if (bannerTimer != null) {
			bannerTimer.cancel();
			bannerTimer = null;
		}
		super.onStop();
	}

	/**
	 * The only message type the banner handler acts on.
	 */
	private static final int MSG_SWITCH_BANNER = 0;

	/**
	 * Created with the fragment, so it posts to the looper of the thread that built the fragment,
	 * normally the main thread where views may be changed.
	 */
	@SuppressLint("HandlerLeak")
	private Handler bannerHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SWITCH_BANNER:
				if (bannerAdapter != null) {
					// The counter grows without bound, so it is reduced modulo the page count;
					// with 3 pages, a counter of 7 shows page 1.
					int newItem = msg.arg1 % bannerAdapter.getCount();
					bannerPager.setCurrentItem(newItem, false);/** false 表示立即切换 ，true表示平滑过渡 */
				}

				break;
			default:
				break;
			}
		}
	};
}
