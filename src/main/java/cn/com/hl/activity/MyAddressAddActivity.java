/*
 * Shows a form for adding a delivery address and posts it to the server. On creation it starts
 * location updates, reads the site id from the person preferences and requests area data.
 * AreaLoadCallback then fills the province/city label, the district spinner and the per-district
 * street spinner. The shared fields provId, cityId, districtId, streetId, isDefault and location
 * are filled by those callbacks and listeners and read by saveAddress. The area ids are only set
 * after the area request succeeds and spinner items are selected, so a save attempted earlier
 * fails the empty-field check.
 */
package cn.com.hl.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.hl.MyApplication;
import cn.com.hl.R;
import cn.com.hl.model.AreaBean;
import cn.com.hl.model.BasicBean;
import cn.com.hl.service.Callback;
import cn.com.hl.service.MessageDialog;
import cn.com.hl.util.ApiUtils;
import cn.com.hl.util.HttpClient;
import cn.com.hl.util.NetworkUtil;
import cn.com.hl.util.SignUtil;
import cn.com.hl.view.TitleView;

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

/**
 * 我的收货地址添加
 */
public class MyAddressAddActivity extends Activity {
	
	TitleView titleView;
	TextView provCityView;

	/**
	 * Starts as an empty list and is replaced by the list parsed from the area response; the
	 * district listener indexes it by spinner position, so it must be the same list given to
	 * districtAdapter.
	 */
	ArrayList<AreaBean> districts = new ArrayList<AreaBean>();
	/**
	 * Rebuilt on every district selection and stays null until the first one.
	 */
	ArrayList<AreaBean> streets;
	
	/**
	 * Supplies site_id and sessionid for signing and receives the latest "loc" from
	 * LocationReceiver.
	 */
	SharedPreferences preferences;	
	
	private TextView receiverView;
	private TextView mobileView;
	private TextView telView;
	private TextView zipView;
	private TextView addressView;
	
	private ArrayAdapter<AreaBean> districtAdapter;
	private ArrayAdapter<AreaBean> streetAdapter;
	RadioGroup isDefaultGroup = null;
	Spinner districtSpinner = null;
	Spinner streetSpinner = null;
	
	/**
	 * Keyed by district id; the values keep the raw shape from the response and are converted to
	 * AreaBean lists only when a district is picked.
	 */
	Map<String, ArrayList<AreaBean>> streetMap = new HashMap<String, ArrayList<AreaBean>>();
	
	/**
	 * Changed only by the radio group listener, so it stays 1 until the user toggles the group; it
	 * is both sent as is_default and included in the save signature.
	 */
	int isDefault = 1;
	/**
	 * These ids stay empty until the area response and spinner selections fill them; saveAddress
	 * refuses to send while any is empty.
	 */
	String provId = "";
	String cityId = "";
	String districtId = "";
	String streetId = "";
	
	private Dialog progressDialog = null;
	
	//定位
	public LocationClient locationClient = null;
    public BDLocationListener locationListener = new LocationReceiver();
    //经度,纬度
    String location = "0,0";	
    
    /**
     * Falls back to 1 when the preference has no site_id.
     */
    int siteId = 1;//站点id
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_address_add);	
		
		//定位初始化
		locationClient = new LocationClient(getApplicationContext());
		locationClient.registerLocationListener(locationListener);
		locationClient.start();
		locationClient.requestLocation();
		
		// Must be assigned before loadAreas, which reads sessionid from it, and before any
		// location fix, which writes to it.
		preferences = getSharedPreferences(this.getResources().getString(R.string.preference_person), Context.MODE_PRIVATE);
		siteId = preferences.getInt("site_id", 1);

		receiverView = (EditText) findViewById(R.id.add_address_receiver);
		mobileView = (EditText) findViewById(R.id.add_address_mobile);
		telView = (EditText) findViewById(R.id.add_address_tel);
		zipView = (EditText) findViewById(R.id.add_address_zip);
		addressView = (EditText) findViewById(R.id.add_address_address);
		
		districtSpinner = (Spinner)findViewById(R.id.add_address_district);
		streetSpinner = (Spinner)findViewById(R.id.add_address_street);
		
		isDefaultGroup = (RadioGroup)findViewById(R.id.add_address_is_default);
		
		provCityView = (TextView)findViewById(R.id.add_address_prov_city);
		
		titleView = (TitleView)findViewById(R.id.my_address_add_title);	
		titleView.setTitle("新增收货地址");
		// The back button reports RESULT_OK even when nothing was saved.
		titleView.setLeftButton(R.drawable.btn_style_title_back, new TitleView.ClickListener() {
			@Override
			public void onClick(View view) {
				MyAddressAddActivity.this.setResult(RESULT_OK);
				MyAddressAddActivity.this.finish();
			}
		});
		titleView.setRightButton("", 0, new TitleView.ActionListener() {
			@Override
			public void onAction(View view) {
				saveAddress();
			}
		});	
		
		//加载地区资料
		loadAreas();
		
		// Registered after loadAreas starts; isDefault becomes 1 only when the rdIsDefault button
		// is checked and 0 for any other checked id.
		isDefaultGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if( group.getCheckedRadioButtonId() == R.id.rdIsDefault ){
					MyAddressAddActivity.this.isDefault = 1;
				}else{
					MyAddressAddActivity.this.isDefault = 0;
				}
			}
        });
	}
	
	void loadAreas(){
		Boolean isNetConnect = NetworkUtil.isNetworkAvailable(getApplicationContext());
		
		// The loading dialog is only created and shown when the network is available;
		// AreaLoadCallback dismisses it.
		if(isNetConnect){
			progressDialog = ApiUtils.createLoadingDialog(this, "");
			progressDialog.show();
			
			String requestUrl = ApiUtils.dataAreaUrl;
			
			Map<String,Object> params = new HashMap<String, Object>();
			ApiUtils.putCommonParams(this, params);
			
			// Seconds since the epoch, so 1234567890123 ms becomes "1234567890".
			String timestamp = String.valueOf(System.currentTimeMillis()/1000);
			
			//计算签名
			String md5Params = ApiUtils.getIpAddress(this)+""+location+preferences.getString("sessionid", "null")+siteId+MyApplication.appVersion+ApiUtils.getAndroidVersion()+timestamp;
			md5Params = SignUtil.digest(md5Params);
			// The digest is applied twice, so the sign parameter is the digest of the first
			// digest; appending "" does not change the string.
			String sign = SignUtil.digest(md5Params+"");
			
			//添加附加参数
			params.put("loc", location);
			params.put("sign", sign);
			params.put("timestamp", timestamp);
			params.put("site_id", siteId);
			
			// Asynchronous; the reply is handled by AreaLoadCallback.
			HttpClient.getInstance().request(requestUrl, params, "POST", BasicBean.class, new AreaLoadCallback());
	    }else{
	    	Toast.makeText(this, "网络不可用,请检查网络设置！", Toast.LENGTH_SHORT).show();	
	    }				
	}
	
	/**
	 * Reads the form, validates it, then posts a signed request whose reply goes to
	 * SaveAddressCallback.
	 */
	public void saveAddress(){
		String receiver = receiverView.getText().toString();
		String mobile = mobileView.getText().toString();
		String tel = telView.getText().toString();
		String zip = zipView.getText().toString();
		String address = addressView.getText().toString();
		
		// The mobile number is checked first, and the other fields are only checked when it
		// passes; tel and zip are never checked.
		if(!ApiUtils.isValidPhone(mobile)){//验证手机号
			Toast.makeText(MyAddressAddActivity.this, "手机号码格式不正确！", Toast.LENGTH_SHORT).show();
		}
		else if("".equals(receiver) || "".equals(address) || "".equals(provId) || "".equals(cityId) || "".equals(districtId) || "".equals(streetId)){
			Toast.makeText(MyAddressAddActivity.this, "", Toast.LENGTH_SHORT).show();
		}
		else{
			Boolean isNetConnect = NetworkUtil.isNetworkAvailable(getApplicationContext());
			
			if(isNetConnect){
		    	progressDialog = ApiUtils.createLoadingDialog(this, "");
		    	progressDialog.show();
				
		    	String requestUrl = ApiUtils.addressAddUrl;
		    	
				Map<String,Object> params = new HashMap<String, Object>();
				ApiUtils.putCommonParams(this, params);
				
				String timestamp = String.valueOf(System.currentTimeMillis()/1000);
				
				//计算签名
				String md5Params = address+ApiUtils.getIpAddress(this)+cityId+districtId+isDefault+""+location+provId+receiver+preferences.getString("sessionid", "null")+siteId+streetId+MyApplication.appVersion+ApiUtils.getAndroidVersion()+timestamp;
				md5Params = SignUtil.digest(md5Params);
				String sign = SignUtil.digest(md5Params+"");
				
				//添加附加参数
				params.put("loc", location);		
				params.put("sign", sign);
				params.put("timestamp", timestamp);					
				params.put("is_default", this.isDefault);
				params.put("prov", this.provId);
				params.put("city", this.cityId);
				params.put("district", this.districtId);
				params.put("street", this.streetId);
				params.put("zip", zip);
				params.put("address", address);
				params.put("receiver", receiver);
				params.put("mobile", mobile);
				params.put("tel", tel);		
				params.put("site_id", siteId);
				
				HttpClient.getInstance().request(requestUrl, params, "POST", BasicBean.class, new SaveAddressCallback());
		    }else{
		    	Toast.makeText(this, "网络不可用,请检查网络设置！", Toast.LENGTH_SHORT).show();			    				
		    }	
		}
	}

	/**
	 * Dismisses the loading dialog, then shows a toast on a null reply or a server error message;
	 * on err_no 0 it shows a dialog whose confirm returns RESULT_OK and closes the form.
	 */
	class SaveAddressCallback implements Callback<BasicBean>{
		@Override
		public void onResult(BasicBean data) {
			if(progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			if( data == null ){
				Toast.makeText(MyAddressAddActivity.this, "", Toast.LENGTH_SHORT).show();
			}
			else if( data.getErr_no() == 0 ){
				new MessageDialog(MyAddressAddActivity.this, "", "", new MessageDialog.ConfirmListener() {
		    		@Override
		    		public void onConfirm(String result) {
		    			MyAddressAddActivity.this.setResult(RESULT_OK);
						MyAddressAddActivity.this.finish();  
		    		}
				}).show();				
			}
			else{			
				Toast.makeText(MyAddressAddActivity.this, data.getErr_msg(), Toast.LENGTH_SHORT).show();				
			}
		}
    }
	
	/**
	 * Any failure, whether a null reply or a non-zero err_no, ends in a dialog that closes the
	 * activity on confirm, since the form cannot be filled without area data.
	 */
	class AreaLoadCallback implements Callback<BasicBean>{
		@Override
		@SuppressWarnings("unchecked")
		public void onResult(BasicBean data) {
			if(progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			if( data == null ){
				new MessageDialog(MyAddressAddActivity.this, "", "", new MessageDialog.ConfirmListener() {
		    		@Override
		    		public void onConfirm(String result) {
		    			MyAddressAddActivity.this.finish();  
		    		}
				}).show();
			}
			else if( data.getErr_no() == 0 ){
				Map<String, Object> areas = new HashMap<String, Object>();
				// An empty result can arrive as a list, so its "[]" text is checked first; because
				// of short-circuiting, the Map cast only runs when that text differs.
				if( !data.getResults().toString().equals("[]") && !((Map<String,Object>) data.getResults()).isEmpty() ){
					Map<String,Object> results = (Map<String,Object>) data.getResults();
					// Province and city names are joined with no separator.
					provCityView.setText((String)((HashMap<String,Object>)results.get("prov")).get("name") + 
							(String)((HashMap<String,Object>)results.get("city")).get("name")
					);
					MyAddressAddActivity.this.provId = (String)((HashMap<String,Object>)results.get("prov")).get("id");
					MyAddressAddActivity.this.cityId = (String)((HashMap<String,Object>)results.get("city")).get("id");
				
					//获取存储区域信息
					ObjectMapper mapper = new ObjectMapper();
					try {
						// Results are round-tripped through JSON to obtain a HashMap; if this
						// fails, areas stays empty and neither spinner is set up.
						String areasStr = mapper.writeValueAsString(results.get("areas"));
						areas = mapper.readValue(areasStr,new TypeReference<HashMap<String,Object>>(){});
	            	} catch (JsonProcessingException e) {
	            		e.printStackTrace();
	            	} catch (IOException e) {
	            		e.printStackTrace();
	            	}
					if( !areas.isEmpty() ){
						//设置区县列表
						try {
							// If parsing fails, districts keeps its earlier value, which is the
							// initial empty list on the first load.
							MyAddressAddActivity.this.districts = mapper.readValue(
									mapper.writeValueAsString(areas.get("district")), new TypeReference<ArrayList<AreaBean>>(){});
        				} catch (JsonProcessingException e) {
        					e.printStackTrace();
        				} catch (IOException e) {
        					e.printStackTrace();
        				}
						// This cast is unchecked: the nested lists keep the generic shape Jackson
						// produced, so each one is converted again when its district is selected.
						streetMap = (Map<String,ArrayList<AreaBean>>)areas.get("street");    					
    					
						MyAddressAddActivity.this.districtAdapter = 
							new ArrayAdapter<AreaBean>(MyAddressAddActivity.this, android.R.layout.simple_spinner_item, MyAddressAddActivity.this.districts);
						districtAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		        		districtSpinner.setAdapter(MyAddressAddActivity.this.districtAdapter);							
			    		// A Spinner reports its initial selection after setAdapter, so the first
			    		// district and then its first street are selected without any user action.
			    		districtSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			    			@Override
			        		public void onItemSelected(AdapterView<?> parent, View view,
			        				int position, long rowId) {
			    				AreaBean districtArea = MyAddressAddActivity.this.districts.get(position);
			    				MyAddressAddActivity.this.districtId = districtArea.id;
			    				MyAddressAddActivity.this.streetId = "";
			    				
			    				// Selecting a district clears streetId and rebuilds the street
			    				// list, adapter and listener.
			    				MyAddressAddActivity.this.streets = new ArrayList<AreaBean>();
			    				ObjectMapper mapper = new ObjectMapper();
		    					try {
		    						// For a district id missing from streetMap, get returns null,
		    						// Jackson writes it as "null" and reads it back as null, and
		    						// the next check turns that into an empty list.
		    						MyAddressAddActivity.this.streets = (ArrayList<AreaBean>) mapper.readValue(
		    								mapper.writeValueAsString(streetMap.get(districtArea.id)), new TypeReference<List<AreaBean>>(){});
		            			} catch (JsonProcessingException e) {
		            				e.printStackTrace();
		            			} catch (IOException e) {
		            				e.printStackTrace();
		            			}
		    					if( MyAddressAddActivity.this.streets == null ){//区县没有街道
		    						MyAddressAddActivity.this.streets = new ArrayList<AreaBean>();
		    					}
		    					
		    					if( MyAddressAddActivity.this.streets != null ){
		    						MyAddressAddActivity.this.streetAdapter = 
		        			        	new ArrayAdapter<AreaBean>(MyAddressAddActivity.this, android.R.layout.simple_spinner_item,
		        			        			MyAddressAddActivity.this.streets);
		    						streetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    						streetSpinner.setAdapter(MyAddressAddActivity.this.streetAdapter);  			        	
		    						streetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
		    			        		@Override
		    			        		public void onItemSelected(AdapterView<?> parent, View view,
		    			        				int position, long rowId) {
		    			        			// With an empty street list no item can be used, so
		    			        			// streetId stays "".
		    			        			if( MyAddressAddActivity.this.streets.size() >0 ){
						        				AreaBean streetArea = MyAddressAddActivity.this.streets.get(position);
						        				MyAddressAddActivity.this.streetId = streetArea.id;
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
			else{			
				new MessageDialog(MyAddressAddActivity.this, data.getErr_msg(), "", new MessageDialog.ConfirmListener() {
		    		@Override
		    		public void onConfirm(String result) {
		    			MyAddressAddActivity.this.finish();  
		    		}
				}).show();
			}
		}		
	}	
	
    /**
     * Stores each fix as "longitude,latitude", both in the field and in the "loc" preference; null
     * fixes are ignored.
     */
    public class LocationReceiver implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location == null) { 
                return;
            }
            else{
            	MyAddressAddActivity.this.location = location.getLongitude()+","+location.getLatitude();
            	SharedPreferences.Editor editor = preferences.edit();
    			editor.putString("loc", MyAddressAddActivity.this.location);
            	// commit writes synchronously and returns only after the preference is stored.
            	editor.commit();
            }
        }
    }
	
    @Override
	protected void onDestroy() {
		super.onDestroy();
		locationClient.unRegisterLocationListener(locationListener);
		locationClient.stop();
	}
	/**
	 * 返回键关闭页面
	 */
	public boolean onKeyDown(int key, KeyEvent event) {
		 switch (key) {
		     case KeyEvent.KEYCODE_BACK: {  
		    	this.finish(); 
		    	break;
		     }
		 }
		 return super.onKeyDown(key, event);	   
	}
}
