/*
 * Shows one saved delivery address passed in by the caller, lets the user switch into an edit mode
 * to change it, and sends either a set-as-default request or a full update to the server. On
 * creation it starts a one-shot location request, reads site and login state from preferences,
 * fills the fields from the passed AddressBean and asks the server for province, city, district
 * and street data. AreaCallback then builds the district spinner, and each district selection
 * rebuilds the street spinner. Every request is signed the same way: a digest over a fixed-order
 * string of values and a key, digested again with a second key. The region ids, isDefault and
 * location are filled in by listeners and callbacks and read when saving, while editMode and
 * resultChanged decide what both back actions do.
 */
package cn.com.hl.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.hl.MyApplication;
import cn.com.hl.R;
import cn.com.hl.service.Callback;
import cn.com.hl.service.MessageDialog;
import cn.com.hl.model.AddressBean;
import cn.com.hl.model.AreaBean;
import cn.com.hl.model.BasicBean;
import cn.com.hl.util.ApiUtils;
import cn.com.hl.util.HttpClient;
import cn.com.hl.util.NetworkUtil;
import cn.com.hl.util.SignUtil;
import cn.com.hl.view.TitleView;
import cn.com.hl.view.TitleView.ActionListener;
import cn.com.hl.view.TitleView.ClickListener;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyAddressDetailActivity extends FragmentActivity {

	/**
	 * Read from the intent extra "addressBean" in onCreate and dereferenced right after, so the
	 * caller must always supply it.
	 */
	AddressBean address;
	TitleView titleView ;
	TextView provCityView;
	private TextView receiverView ;
	private TextView mobileView ;
	private TextView telView ;
	private TextView zipView ;
	private TextView addressView ;
	RadioButton defaultRadio ;
	RadioButton notDefaultRadio ;
	Button defaultOrModifyButton ;
	RadioGroup defaultGroup = null ;
    Spinner districtSpinner = null ;
    Spinner streetSpinner = null ;
	private ArrayAdapter<AreaBean> districtAdapter ;
	private ArrayAdapter<AreaBean> streetAdapter ;
	/**
	 * Replaced wholesale by AreaCallback with the server's district list; the district spinner's
	 * adapter is backed by that new list.
	 */
	ArrayList<AreaBean> districts = new ArrayList<AreaBean>();
	ArrayList<AreaBean> streets;
	/**
	 * Keyed by district id; the values still hold generic JSON data until a district is selected
	 * and its entry is converted to AreaBean objects.
	 */
	Map<String,ArrayList<AreaBean>> streetMap = new HashMap<String,ArrayList<AreaBean>>();
	/**
	 * 1 for default, 0 otherwise; the radio group listener keeps it in step with the checked
	 * button and it is sent as is_default.
	 */
	int isDefault = 1 ; 
	/**
	 * The region ids start empty and are only filled by AreaCallback and the spinner listeners;
	 * saveAddress refuses to send while provId, cityId or districtId is empty, whereas streetId
	 * may stay empty.
	 */
	String provId = "" ;
	String cityId = "" ;
	String districtId = "";
	String streetId = "";
	
	private Dialog progressDialog = null;
	public LocationClient locationClient = null;
	public BDLocationListener locationListener = new AddressLocationListener();
	/**
	 * Holds "longitude,latitude" and stays "0,0" until a fix arrives; it is appended to every
	 * signature source and sent as loc, so both must use the same value.
	 */
	String location = "0,0";
	/**
	 * True while the inputs are enabled; both back actions check it to leave edit mode instead of
	 * closing.
	 */
	boolean editMode = false ;
	/**
	 * Set only after a successful set-default call, so that closing the page later reports
	 * RESULT_OK to the caller.
	 */
	boolean resultChanged = false ;
	SharedPreferences prefs ;
	/**
	 * Both flags start true and are cleared by the first position-0 event of their spinner, which
	 * is used as the cue to preselect the saved street or district.
	 */
	boolean streetInitialized = true ;
	boolean districtInitialized = true ;
	/**
	 * Default 1 is replaced in onCreate by the "site_id" preference, which also falls back to 1.
	 */
	int siteId = 1 ;
	
	/**
	 * Each fix updates the activity's location field and also stores it under "loc" in the same
	 * preferences file the activity reads.
	 */
	public class AddressLocationListener implements BDLocationListener{


		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null)
			{
				// A fix at longitude 116.4 and latitude 39.9 produces "116.4,39.9", longitude
				// first.
				MyAddressDetailActivity.this.location = new StringBuilder().append(location.getLongitude()).append(",").append(location.getLatitude()).toString() ;
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("loc", MyAddressDetailActivity.this.location);
				editor.commit(); // 应用持久化数据
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
      	requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐藏应用的 title bar
        this.setContentView(R.layout.my_address_detail);
        // The client is started and asked for a single fix here; onDestroy unregisters the
        // listener and stops it.
        locationClient = new LocationClient( getApplicationContext() );
		locationClient.registerLocationListener(locationListener);
		locationClient.start();
		locationClient.requestLocation(); //获取一次地址
		prefs = getSharedPreferences(
		      getResources().getString(R.string.preference_person),MODE_PRIVATE);
		siteId = prefs.getInt("site_id", 1);
		// Setup below continues whether or not the login check starts LoginActivity, because this
		// activity is not finished here.
		Boolean login_state = prefs.getBoolean("login_state", false);

		//判断是否登录
		if (!login_state)
	    {
			Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
	        Intent intent = new Intent();
	        intent.setClass(this, LoginActivity.class);
	        startActivity(intent);
	    }
		
        address = (AddressBean)this.getIntent().getSerializableExtra("addressBean");
		
		titleView = (TitleView)findViewById(R.id.my_address_detail_title);
		receiverView = (TextView)findViewById(R.id.detail_address_receiver) ;
		mobileView = (TextView)findViewById(R.id.detail_address_mobile) ;
		telView = (TextView)findViewById(R.id.detail_address_tel) ;
		zipView = (TextView)findViewById(R.id.detail_address_zip) ;
		addressView = (TextView)findViewById(R.id.detail_address_address) ;
		districtSpinner = (Spinner)findViewById(R.id.detail_address_district);
		streetSpinner = (Spinner)findViewById(R.id.detail_address_street);
		
		defaultGroup = (RadioGroup)findViewById(R.id.detail_address_is_default);
        defaultRadio = (RadioButton)findViewById(R.id.rdIsDefault) ;
        notDefaultRadio = (RadioButton)findViewById(R.id.rdNotDefault) ;
        defaultOrModifyButton = (Button)findViewById(R.id.detail_default_or_modify_btn);
		provCityView = (TextView)findViewById(R.id.detail_address_prov_city);
		
		titleView.setTitle("地址详情");
		// In edit mode the back button only returns to view mode without sending anything;
		// otherwise it closes, reporting RESULT_OK only if a set-default call succeeded.
		titleView.setLeftButton(R.drawable.btn_style_title_back, new ClickListener() {

			@Override
			public void onClick(View v) {
			     if (editMode)
			     {
			    	 setEditMode(false);
			     }
			     else
			     {
			    	 if (resultChanged)
			    	 {
				    	 setResult(RESULT_OK);
			    	 }
		    		 finish();
			     }
				
			}}) ;
		
		// setEditMode(false) below installs the same right button again, so this one is replaced
		// during onCreate.
		titleView.setRightButton("编辑", 0, new ActionListener(){

			@Override
			public void onAction(View v) {
				setEditMode(true);
			}
			
		}) ;
		
        // 从parent接收数据
        receiverView.setText(address.getReceiver());
        mobileView.setText(address.getMobile());
        telView.setText(address.getTel());
        zipView.setText(address.getZip());
        addressView.setText(address.getAddress());
        
        defaultOrModifyButton.setVisibility(View.VISIBLE);
        //事件监听
        defaultGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (group.getCheckedRadioButtonId()==R.id.rdIsDefault) {
					isDefault = 1 ;
				} else {
				    isDefault = 0 ;
				}
			}
		});
        
        // "0".equals also copes with a null is_default, which is treated like any other value as
        // default: "0" gives isDefault 0, anything else gives 1.
        if ("0".equals(address.getIs_default()))
        {
        	defaultGroup.check(R.id.rdNotDefault);
        }
        else
        {
        	defaultGroup.check(R.id.rdIsDefault);
        }
        
        //Init the widgets
        setEditMode(false);
        
        // load the area data from server
        loadAreas();
        
        
        // 不论是设为默认按钮或是修改按钮，在此页面只做设置默认地址使用(进入编辑模式的方法是title bar的编辑按钮)
        defaultOrModifyButton.setOnClickListener(new OnClickListener() {
			// The radios can only change in edit mode, where this button is hidden, so here the
			// checked radio reflects the saved state of the address.
			public void onClick(View v) {
				if (defaultRadio.isChecked()) {
						Toast.makeText(MyAddressDetailActivity.this, "该地址已经是默认地址", Toast.LENGTH_SHORT).show();
				} else {
					if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
						progressDialog = ApiUtils.createLoadingDialog(MyAddressDetailActivity.this, "设置中，请稍候...");
						progressDialog.show();
						
						// Sent below as an Integer via Integer.valueOf, so a non-numeric id throws
						// NumberFormatException here; saveAddress sends the same id as a string.
						String addressId = address.getId() ;
					
						//API processing
						String api = ApiUtils.SET_DEFAULT_ADDRESS_URL ;
						Map<String,Object> params = new HashMap<String, Object>() ;
						ApiUtils.putCommonParams(MyAddressDetailActivity.this,params);
				        // currentTimeMillis()/1000 is already long integer division, so the value
				        // is whole seconds, e.g. 12345678 ms gives "12345".
				        String timestamp = String.valueOf(System.currentTimeMillis()/1000);
				        String privateKey = "YOUR_SIGN_KEY";
				        // Source order is IP, address id, key, location, session id (the literal
				        // "null" when none is stored), site id, app version, Android version and
				        // timestamp; the server must rebuild the same string for the sign to
				        // match.
				        String sourceText =  new StringBuilder().append(ApiUtils.getIpAddress(MyAddressDetailActivity.this)).append(addressId).append(privateKey).append(location)
				        		  .append(prefs.getString("sessionid","null")).append(siteId).append(MyApplication.appVersion).append(ApiUtils.getAndroidVersion()).append(timestamp).toString()  ;
				        // The final sign hashes it again with the second key.
				        String firstHash = SignUtil.digest(sourceText);
				        String secondKey = "YOUR_SIGN_SALT";
				        String sign = SignUtil.digest(new StringBuilder().append(firstHash).append(secondKey).toString()) ;
						params.put("loc", location);
				        params.put("sign", sign);
				        params.put("timestamp", timestamp);
				        params.put("site_id",siteId);
				        params.put("id", Integer.valueOf(addressId));
						
						HttpClient client = HttpClient.getInstance() ;
						// The reply is handled by SetDefaultCallback, which dismisses the progress
						// dialog stored just above.
						client.request(api, params, "POST", BasicBean.class, new SetDefaultCallback());
					} else {
						Toast.makeText(MyAddressDetailActivity.this, "网络不可用,请检查网络设置！", Toast.LENGTH_SHORT)
						.show();
					}
				}
			}});
        
	}
    
    //onDestroy的时候释放资源
    @Override
    protected void onDestroy() {
        // Unregistering before stopping matches the register-then-start order used in onCreate.
        super.onDestroy();
        //注销LocationListener
        locationClient.unRegisterLocationListener(locationListener); //(注册同理)
        locationClient.stop();
    }
	
	/**
	 * Switches title, right button and enabled state of every input in one place; each call
	 * creates a new right-button listener that replaces the previous one.
	 */
	private void setEditMode(Boolean editMode)
	{
		this.editMode = editMode ;
		
		//将界面修改为编辑模式
		if (this.editMode)
		{
			 titleView.setTitle("修改地址");
		     titleView.setRightButton("保存", 0, new ActionListener(){

				@Override
				public void onAction(View v) {
					saveAddress();
				}
				
			}) ;

		     receiverView.setEnabled(true);
		     mobileView.setEnabled(true);
		     telView.setEnabled(true);
		     zipView.setEnabled(true);
		     addressView.setEnabled(true);
		     defaultGroup.setEnabled(true);
		     streetSpinner.setEnabled(true);
		     districtSpinner.setEnabled(true);
			 defaultRadio.setEnabled(true);
			 notDefaultRadio.setEnabled(true);
		 	 // Hidden in edit mode because the default choice is then made with the radio group
		 	 // and sent by saveAddress.
		 	 defaultOrModifyButton.setVisibility(View.GONE);
		}
		else
		{
			 titleView.setTitle("地址详情");
			 titleView.setRightButton("编辑", 0, new ActionListener(){

				@Override
				public void onAction(View v) {
					setEditMode(true);
				}
				
			}) ;
				 
			receiverView.setEnabled(false);
		    mobileView.setEnabled(false);
		    telView.setEnabled(false);
		    zipView.setEnabled(false);
		    addressView.setEnabled(false);
		    defaultGroup.setEnabled(false);
			streetSpinner.setEnabled(false);
			districtSpinner.setEnabled(false);
			defaultRadio.setEnabled(false);
			notDefaultRadio.setEnabled(false);
		 	defaultOrModifyButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Requests the area data for the current site; the signature is built like the set-default one
	 * but without an address id. Without a network only a toast is shown, the spinners stay empty
	 * and the region ids stay empty, so saving is refused.
	 */
	void loadAreas()
	{
		 if (NetworkUtil.isNetworkAvailable(getApplicationContext()))
	     {
			 // Overwrites the shared progressDialog field; each callback dismisses whichever
			 // dialog was stored last.
			 progressDialog = ApiUtils.createLoadingDialog(this, "请稍候...");
			 progressDialog.show();
			 
				//API processing
				String api = ApiUtils.dataAreaUrl ;
				Map<String,Object> params = new HashMap<String, Object>() ;
				ApiUtils.putCommonParams(this,params);

	        	String timestamp = String.valueOf(System.currentTimeMillis()/1000);
		        String privateKey = "YOUR_SIGN_KEY";
		        String sourceText =  new StringBuilder().append(ApiUtils.getIpAddress(this)).append(privateKey).append(location)
		        		  .append(prefs.getString("sessionid","null")).append(siteId).append(MyApplication.appVersion).append(ApiUtils.getAndroidVersion()).append(timestamp).toString()  ;
		        String firstHash = SignUtil.digest(sourceText) ;
		        String secondKey = "YOUR_SIGN_SALT";
		        String sign = SignUtil.digest(firstHash + secondKey) ;
	        	params.put("loc", location);
				params.put("sign", sign);
				params.put("timestamp", timestamp);
				params.put("site_id",siteId);

				HttpClient client = HttpClient.getInstance() ;
				client.request(api, params, "POST", BasicBean.class, new AreaCallback());
	    } else {
		    Toast.makeText(this, "网络不可用,请检查网络设置！", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Checks the mobile number first and then the required fields, showing one toast per failed
	 * check; tel, zip and streetId are optional.
	 */
	void saveAddress()
	{
		String receiver = receiverView.getText().toString();
		String mobile = mobileView.getText().toString();
		String tel = telView.getText().toString();
		String zip = zipView.getText().toString();
		String addressTxt = addressView.getText().toString();
		String addressId = address.getId() ;
		
	    if (!ApiUtils.isValidPhone(mobile))
	    {
	    	Toast.makeText(this, "手机号码格式不正确", Toast.LENGTH_SHORT).show();
	    }
		else if ("".equals(receiver) || "".equals(addressTxt) || "".equals(provId) || "".equals(cityId) || "".equals(districtId))
		{
				 Toast.makeText(this, "请将信息填写完整", Toast.LENGTH_SHORT).show();
		}
		else
		{
			 if (NetworkUtil.isNetworkAvailable(getApplicationContext()))
			     {
					 progressDialog = ApiUtils.createLoadingDialog(this, "更新中，请稍候...");
					 progressDialog.show();
					 
						//API processing
						String api = ApiUtils.UPDATE_ADDRESS_URL ;
						Map<String,Object> params = new HashMap<String, Object>() ;
						ApiUtils.putCommonParams(this,params);

			        	String timestamp = String.valueOf(System.currentTimeMillis()/1000);
				        String privateKey = "YOUR_SIGN_KEY";
				        // Covers address text, IP, city, district, address id, isDefault, key,
				        // location, province, receiver, session id, site id, street, app and
				        // Android versions and timestamp in that order; zip, mobile and tel are
				        // sent but not signed.
				        String sourceText =  new StringBuilder().append(addressTxt).append(ApiUtils.getIpAddress(this)).append(cityId).append(districtId)
				        		  .append(addressId).append(isDefault).append(privateKey).append(location).append(provId).append(receiver)
				        		  .append(prefs.getString("sessionid","null")).append(siteId).append(streetId).append(MyApplication.appVersion).append(ApiUtils.getAndroidVersion()).append(timestamp).toString()  ;
				        String firstHash = SignUtil.digest(sourceText) ;
				        String secondKey = "YOUR_SIGN_SALT";
				        String sign = SignUtil.digest(firstHash + secondKey) ;
	
						params.put("loc", location);
						params.put("sign", sign);
						params.put("timestamp", timestamp);
						// Sent as the raw string here, unlike the set-default request.
						params.put("id", addressId);  //地址ID
						params.put("is_default", isDefault); //是否为默认地址
						params.put("prov", provId);
						params.put("city", cityId);
						params.put("street", streetId);
						params.put("district", districtId);
						params.put("zip", zip);
						params.put("address", addressTxt);
						params.put("receiver", receiver);
						params.put("mobile", mobile);
						params.put("tel", tel);
						params.put("site_id",siteId);
	
						HttpClient client = HttpClient.getInstance() ;
						client.request(api, params, "POST", BasicBean.class, new UpdateCallback());
			    } else {
				    Toast.makeText(this, "网络不可用,请检查网络设置！", Toast.LENGTH_SHORT).show();
				}
		}
	}
	
	/**
	 * A null result means the request failed and gives a failure toast; err_no 0 checks the
	 * default radio, whose listener then sets isDefault to 1, and marks resultChanged; any other
	 * err_no shows the server's message.
	 */
	class SetDefaultCallback implements Callback<BasicBean>
	{
		@Override
		public void onResult(BasicBean result) {
			// Dismissed before any outcome is shown, so the dialog never stays up after a reply.
			if( progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
			
			if (null == result)
			{
				Toast.makeText(MyAddressDetailActivity.this, "设置失败！", Toast.LENGTH_SHORT).show();
			}
			else
			{
				if (result.getErr_no()==0)
				{
					Toast.makeText(MyAddressDetailActivity.this, "设置成功！", Toast.LENGTH_SHORT).show();
					if (notDefaultRadio.isChecked())
					{
						defaultGroup.check(R.id.rdIsDefault);
					}
					resultChanged = true;
				}
				else
				{
					Toast.makeText(MyAddressDetailActivity.this, result.getErr_msg(), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * On success reports RESULT_OK and closes the page at once; on failure the user stays in edit
	 * mode with the entered values.
	 */
	class UpdateCallback implements Callback<BasicBean>
	{
		@SuppressWarnings("unchecked")
		@Override
		public void onResult(BasicBean result) {
			if( progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
			
			if (null == result)
			{
				Toast.makeText(MyAddressDetailActivity.this, "更新失败！", Toast.LENGTH_SHORT).show();
			}
			else
			{
				if (result.getErr_no()==0)
				{
					setResult(RESULT_OK);
					finish();
				}
				else
				{
					Toast.makeText(MyAddressDetailActivity.this, result.getErr_msg(), Toast.LENGTH_SHORT).show();
				}
			}
			
		}
	}
	
	/**
	 * Expects results to be a map with "prov" and "city" entries, each carrying name and id, and
	 * an "areas" entry holding a "district" list and a "street" map keyed by district id. A null
	 * result or a non-zero err_no shows a dialog whose confirm closes the page, since nothing can
	 * be edited without region data.
	 */
	class AreaCallback implements Callback<BasicBean>
	{
		@Override
		public void onResult(BasicBean result) {
			if( progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
			
			if (null == result)
			{
				new MessageDialog(MyAddressDetailActivity.this, "获取区域数据失败，请重试！", "确定", new MessageDialog.ConfirmListener() {

					@Override
					public void onConfirm(String text) {
						MyAddressDetailActivity.this.finish();
					}
					
				}).show();

			}
			else
			{
				if (result.getErr_no()==0)
				{
					
					// An empty result can arrive as an empty JSON array rather than an object; the
					// toString check runs first so a list never reaches the Map cast. For results
					// [] the whole block is skipped and the spinners stay empty.
					if (!(result.getResults().toString().equals("[]")) && !(((Map)result.getResults()).isEmpty()))
					{
						Map map = (Map)result.getResults();
						// The label is the province name directly followed by the city name, with
						// no separator.
						provCityView.setText(new StringBuilder().append((String)((HashMap)map.get("prov")).get("name")).append((String)((HashMap)map.get("city")).get("name")).toString());
						provId = (String)((HashMap)map.get("prov")).get("id");
						cityId = (String)((HashMap)map.get("city")).get("id");
						
						ObjectMapper objectMapper = new ObjectMapper();
						HashMap<String,Object> areaMap = new HashMap<String,Object>() ;
						try {
							// The write-then-read round trip turns the generic "areas" value into
							// a typed HashMap; if either step throws, areaMap stays empty and the
							// district setup below is skipped.
							String rawAreas = objectMapper.writeValueAsString(map.get("areas")) ;
							try {
								areaMap = objectMapper.readValue(rawAreas, new TypeReference<HashMap<String,Object>>(){});
							} catch (IOException e) {
								e.printStackTrace();
							}
						} catch (JsonProcessingException e) {
							e.printStackTrace();
						}
							
						if (!(areaMap.isEmpty())) {
							try {
								// The list really holds maps until
								// readValue converts it.
								String rawDistricts = objectMapper.writeValueAsString(areaMap.get("district")) ;
								districts = objectMapper.readValue(rawDistricts, new TypeReference<ArrayList<AreaBean>>(){});
							} catch (JsonProcessingException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							
							// Unchecked cast; the street lists inside still hold generic maps and
							// are converted per district when one is selected.
							streetMap = (Map<String,ArrayList<AreaBean>>)areaMap.get("street") ;
							
							//将可选项内容展示给 ArrayAdapter
							districtAdapter = new ArrayAdapter<AreaBean>(MyAddressDetailActivity.this, android.R.layout.simple_spinner_item, districts);
							//设置下拉列表的风格
							districtAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							//将adapter添加到spinner中
							districtSpinner.setAdapter(districtAdapter);
							//加入事件监听
							districtSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
	
								// The spinner fires once with position 0 when its adapter is
								// attached. The first such event scans districts for the address's
								// saved district and calls setSelection, which fires again with
								// that position, e.g. a match at index 3 leads to a later event
								// taking districts.get(3). If nothing matches, districtTmp stays a
								// fresh AreaBean.
								@Override
								public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
									AreaBean districtTmp = new AreaBean() ;
									if (position==0) {
										if (districtInitialized) {
											districtInitialized = false ;
											//Spinner一被创建就会被执行一次OnItemSelectedListener ，不执行就不会初始化一个值(position=0)，所以加一条判断
											for(int i=0; i<districts.size(); i++){
												AreaBean area = districts.get(i);
											    if (area.id.equals(address.getDistrict())){
													//设置默认值
													districtSpinner.setSelection(i);
													districtTmp = area ;
											    }
											}
										} else {
											districtTmp = districts.get(position);
										}
									} else {
										districtTmp = districts.get(position);
									}
									
									//赋予选中的区域值
									districtId = districtTmp.id;
									// Remains empty until the street spinner reports a selection,
									// and may stay empty if the district has no streets.
									streetId = "";
									
									streets = new ArrayList<AreaBean>();
									
									ObjectMapper objectMapper = new ObjectMapper();
									try {
										// streetMap is keyed by district id. Its values came from
										// generic JSON, so the write-then-read round trip turns
										// them into AreaBean objects. A district with no entry
										// serialises as "null" and reads back as null, which
										// becomes an empty street list below.
										String rawStreets = objectMapper.writeValueAsString(streetMap.get(districtTmp.id)) ;
										streets = (ArrayList<AreaBean>)objectMapper.readValue(rawStreets, new TypeReference<List<AreaBean>>(){});
									} catch (JsonProcessingException e) {
										e.printStackTrace();
									} catch (IOException e) {
										e.printStackTrace();
									}
									// Covers a district with no street entry as well as a failed
									// conversion, so the street spinner gets an empty adapter
									// instead of a null list.
									if (streets == null) {
										streets = new ArrayList<AreaBean>();
									}
									
							        // A new street adapter and listener are built for each
							        // district change; streetInitialized is cleared by the first
							        // street list's position-0 event, so the saved street is
							        // preselected at most once.
							        if (streets != null) {
										//将可选项内容展示给 ArrayAdapter
										streetAdapter = new ArrayAdapter<AreaBean>(MyAddressDetailActivity.this, android.R.layout.simple_spinner_item, streets);
										//设置下拉列表的风格
										streetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
										//将adapter添加到spinner中
										streetSpinner.setAdapter(streetAdapter);
										//加入事件监听
										streetSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
				
											@Override
											public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
												// An empty street list leaves streetId empty rather
												// than reading from a list with nothing in it.
												if (streets.size() > 0)
												{
													AreaBean streetTmp = new AreaBean() ;
													if (position==0) {
														// Same pattern as the district spinner: the first
														// position-0 event selects the saved street by id,
														// and later events take the street at the reported
														// position.
														if (streetInitialized) {
															streetInitialized = false ;
															//Spinner一被创建就会被执行一次OnItemSelectedListener ，不执行就不会初始化一个值(position=0)，所以加一条判断
															for(int i=0; i<streets.size(); i++){
																AreaBean area = streets.get(i);
															    if (area.id.equals(address.getStreet())){
																	//设置默认值
																	streetSpinner.setSelection(i);
																	streetTmp = area ;
															    }
															}
														} else {
															streetTmp = streets.get(position);
														}
													} else {
														streetTmp = streets.get(position);
													}
													
													//赋予选中的区域值
													streetId = streetTmp.id;
												}
											}
				
											@Override
											public void onNothingSelected(AdapterView<?> parent) {}
											
										});
							        }
								}
	
								@Override
								public void onNothingSelected(AdapterView<?> parent) {}
								
							});
						}
					}
				}
				else
				{
					new MessageDialog(MyAddressDetailActivity.this, result.getErr_msg(), "确定", new MessageDialog.ConfirmListener() {

						@Override
						public void onConfirm(String text) {
							MyAddressDetailActivity.this.finish();
						}
						
					}).show();
				}
			}
		}
	}

	/**
	 * Back mirrors the title back button: it leaves edit mode, or closes the page with RESULT_OK
	 * when a set-default call succeeded. Returning true consumes the back key, while other keys
	 * fall through to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean success = true ;
		switch (keyCode)
		{
		    case KeyEvent.KEYCODE_BACK:
		       if (!editMode)
		       {
		    	   if (resultChanged)
		    	   {
			    	   setResult(RESULT_OK);

		    	   }
		    	   finish();
		       }
		       else
		       {
		    	   setEditMode(false);
		       }
		       break;
		    default:
		       success = super.onKeyDown(keyCode, event);
		}
		return success;
	}

}
