/*
 * Shows one special's title, banner and product grid, loaded by a single signed POST with no
 * paging. onCreate reads the "url" extra as the special id and the site id from preferences,
 * starts location updates, finds the views, and then calls loadSpecial(). SpecialCallback fills
 * the title, banner and grid from the response's name, banner and products entries, and a tap on a
 * product opens ProductDetailActivity. LocationReceiver keeps the location string current and
 * saves it to preferences; loadSpecial both signs and sends it.
 */
package cn.com.hl.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 专题详情
 *
 */
public class SpecialActivity extends Activity{
	// intent传入的专题id或url
	String specialUrl;
	TitleView titleView;
	ImageView bannerView;
	GridView gridView;
	// 产品列表适配器
	ProductAdapter adapter;
	// 产品列表
	List<ProductBean> products=new ArrayList<ProductBean>();
	DisplayImageOptions imageOptions;
	ImageLoader imageLoader;
	public SharedPreferences preferences;
	// 服务商id
	int siteId=1;
	// 专题id
	String specialId="null";
	
	// 位置定位
	public LocationClient locationClient = null;
	public BDLocationListener locationListener = new LocationReceiver();
	String location="0,0";
	
	/**
	 * Created in loadSpecial and dismissed in SpecialCallback; it stays null when loadSpecial
	 * skips the request.
	 */
	Dialog loadingDialog = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.special_product);
		// Empty or failing image URIs show ic_empty, bitmaps are decoded as RGB_565, and downloads
		// are cached on disk.
		imageOptions = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.ic_empty)
		.showImageOnFail(R.drawable.ic_empty)
		.bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisk(true).build();
		imageLoader=ImageLoader.getInstance();
		// 开启定位
		locationClient = new LocationClient(this);
		// The listener is registered before start and requestLocation, so the requested fix
		// reaches LocationReceiver.
		locationClient.registerLocationListener(locationListener);
		locationClient.start();
		locationClient.requestLocation();
		preferences=getSharedPreferences(getResources().getString(R.string.preference_person), Context.MODE_PRIVATE);
		// Falls back to site 1 when no site_id is stored.
		siteId=preferences.getInt("site_id", 1);
		// 从intent获取专题id或url
		specialUrl = (String) this.getIntent().getSerializableExtra("url");
		// When this test passes, the extra becomes specialId. Otherwise the default text "null" is
		// signed and sent as special_id.
		if(specialUrl!=""){
			// 获取了url
			specialId=specialUrl;
		}
		// 专题标题
		titleView=(TitleView)findViewById(R.id.special_title);
		bannerView=(ImageView)findViewById(R.id.special_banner);
		gridView=(GridView)findViewById(R.id.special_gridview);
		titleView.setLeftButton(R.drawable.btn_style_title_back, new TitleView.ClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}			
		});
		// Called last, because its callback uses the title, banner and grid views found above.
		loadSpecial();
	}
	/**
	 * 加载专题
	 */
	void loadSpecial(){
		// Without network, no request is made and no message is shown, so the screen stays empty.
		if (NetworkUtil.isNetworkAvailable(this)) {
			// 网络
			loadingDialog = ApiUtils.createLoadingDialog(this, "");
			loadingDialog.show();
			String url = ApiUtils.specialDetailUrl;
			Map<String, Object> params = new HashMap<String, Object>();
			ApiUtils.putCommonParams(this, params);
			String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
			// 请求签名
			String sign = SignUtil.digest(SignUtil.digest(ApiUtils.getIpAddress(this)+""
					+location+preferences.getString("sessionid", "null")+siteId+specialId+MyApplication.appVersion
					+ ApiUtils.getAndroidVersion() + timestamp)+"");
			// The signature here joins IP, location, session id, site id, special id, app version,
			// Android version and timestamp, in that order, and digests the result twice.
			params.put("loc", location);
			params.put("sign", sign);
			params.put("timestamp", timestamp);
			params.put("special_id", specialId);
			params.put("site_id", siteId);
			HttpClient.getInstance().request(url, params, "POST", 
					BasicBean.class, new SpecialCallback());
		}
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
     * 加载专题数据的回调
     */
    class SpecialCallback implements Callback<BasicBean>{
		@Override
		public void onResult(BasicBean result) {
			// 请求数据获取完毕隐藏加载框
			loadingDialog.dismiss();
			// A null result does nothing beyond hiding the dialog above.
			if (result != null) {
					// 有数据显示列表
					if (result.getErr_no() == 0) {
						// Results whose text is "[]" count as empty and leave the screen
						// unchanged.
						if(result.getResults()!=null&&!result.getResults().toString().equals("[]")){
							ObjectMapper objMapper = new ObjectMapper();
							Map<String, Object> resultMap = (Map<String, Object>) result.getResults();
							// Products that are missing (the text "null") or empty bind an adapter
							// over the current list; the title and banner are then not set.
							if(String.valueOf(resultMap.get("products")).equals("[]")||String.valueOf(resultMap.get("products")).equals("null")){
								// 没有产品，绑定现有列表
								adapter=new ProductAdapter(SpecialActivity.this, products);
								gridView.setAdapter(adapter);
							}else{
							try {
								// The title and banner are set only when products exist, and an
								// empty banner string skips image loading.
								titleView.setTitle((String)resultMap.get("name"));
								String banner = (String)resultMap.get("banner");
								if(!"".equals(banner)){
									imageLoader.displayImage(banner, bannerView, imageOptions);
								}
								List<ProductBean> productsTemp = new ArrayList<ProductBean>();
								List<HashMap<String, Object>> productMaps = new ArrayList<HashMap<String, Object>>();
								// No pager is read from this response, so only the product count
								// decides the binding below.
								PagerBean pagerTemp=new PagerBean();
								if (!resultMap.isEmpty()) {
									String listString = objMapper.writeValueAsString(resultMap
											.get("products"));
									productMaps = objMapper.readValue(listString,
											new TypeReference<List<HashMap<String, Object>>>() {
											});
									productsTemp=toProducts(productMaps);
								}
								// 检查列表和分页对象都不为空
								if (productsTemp.size()>0&&pagerTemp!=null) {
									// The field is pointed at the new list, so the previous list
									// object is no longer used by the grid.
									products=productsTemp;
									// 给产品列表绑定适配
									adapter = new ProductAdapter(SpecialActivity.this,
											products);
									gridView.setAdapter(adapter);	
								}
							} catch (JsonParseException e) {
								// Each parse failure shows a dialog and leaves the earlier grid in
								// place.
								new MessageDialog(SpecialActivity.this, "解析对象失败！", "", new MessageDialog.ConfirmListener() {
									
									@Override
									public void onConfirm(String input) {
									}
								}).show();
							} catch (JsonMappingException e) {
								new MessageDialog(SpecialActivity.this, "解析对象失败！", "", new MessageDialog.ConfirmListener() {
									
									@Override
									public void onConfirm(String input) {
									}
								}).show();
							} catch (IOException e) {
								new MessageDialog(SpecialActivity.this, "解析对象失败！", "", new MessageDialog.ConfirmListener() {
									
									@Override
									public void onConfirm(String input) {
									}
								}).show();
							}
							// 产品列表点击监听
							gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								// Set only when the products branch ran, even if parsing then
								// failed. It passes the tapped ProductBean as the "productBean"
								// extra.
								public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
									ProductBean product=(ProductBean)parent.getItemAtPosition(position);
									Intent intent=new Intent(SpecialActivity.this,ProductDetailActivity.class);
									intent.putExtra("productBean", product);
									SpecialActivity.this.startActivity(intent);
								}
				            });
							}
						}
					}else {
						// 错误码不为0
						new MessageDialog(SpecialActivity.this, result.getErr_msg(), "", 
								new MessageDialog.ConfirmListener() {
									// Confirming a server error message closes this activity.
									public void onConfirm(String input) {
										finish();
									}
						}).show();
					}
					
			}
		}
    	
    }
    /**
	 * 将map转成product对象
	 * @param maps 接口返回的产品数据
	 * @return 产品列表
	 */
	private List<ProductBean> toProducts(List<HashMap<String, Object>> maps){
		// Copies ten fields with String.valueOf, so a missing key becomes the text "null". Input
		// order is kept, and an empty input gives an empty list.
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
    
    @Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes the registration and the start done in onCreate.
		locationClient.unRegisterLocationListener(locationListener);
    	locationClient.stop();
	}  
    /** 
	 * 定义位置接收器 
	 */ 
	public class LocationReceiver implements BDLocationListener {

	    @Override
	    public void onReceiveLocation(BDLocation location) {
	        // Stores longitude then latitude joined by a comma, such as "116.4,39.9", for the next
	        // request and under "loc" in preferences.
	        if (location != null) {
	            // 获取经纬度
	            SpecialActivity.this.location = location.getLongitude() + "," 
	            		+ location.getLatitude();
	            // 保存经纬度
	            SharedPreferences.Editor editor = SpecialActivity.this.preferences.edit();
	            editor.putString("loc", SpecialActivity.this.location);
	        	editor.commit();
	        }
	    }
	}
}
