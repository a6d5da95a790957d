/*
 * Builds the personal-center screen: it reads the user name and site id from a private preferences
 * file, wires each row to open another activity, and runs logout, cache clearing and an update
 * check. A location client is started in onActivityCreated and stopped in onDestroy;
 * LocationReceiver keeps the latest "longitude,latitude" string in a field and in the preferences,
 * and the update check signs that string into its request. Version results come back through
 * VersionCheckCallback, which opens the update screen or shows a dialog. The new-message badge
 * follows the static MainActivity.newFlag, which this fragment clears on logout and when messages
 * are opened. The views exist only after onActivityCreated, so setUserVisibleHint does nothing
 * until activity is set.
 */
package cn.com.hl.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.hl.MyApplication;
import cn.com.hl.R;
import cn.com.hl.activity.AboutUsActivity;
import cn.com.hl.activity.LoginActivity;
import cn.com.hl.activity.MainActivity;
import cn.com.hl.activity.ModifyPasswordActivity;
import cn.com.hl.activity.MyAddressActivity;
import cn.com.hl.activity.MyCouponActivity;
import cn.com.hl.activity.MyFavorActivity;
import cn.com.hl.activity.MyMsgActivity;
import cn.com.hl.activity.MyOrderActivity;
import cn.com.hl.activity.MyScoreActivity;
import cn.com.hl.activity.PersonalInfoActivity;
import cn.com.hl.activity.UpdateEditionActivity;
import cn.com.hl.util.ApiUtils;
import cn.com.hl.util.CacheUtils;
import cn.com.hl.util.HttpClient;
import cn.com.hl.util.SignUtil;
import cn.com.hl.model.BasicBean;
import cn.com.hl.service.CartDao;
import cn.com.hl.service.Callback;
import cn.com.hl.service.MessageDialog;
import cn.com.hl.view.BadgeView;
import cn.com.hl.view.TitleView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Map;

/**
 * Every view lookup and listener is set up in onActivityCreated rather than onCreateView, so
 * fields stay null until the host activity is created.
 */
public class PersonalCenterFragment extends Fragment  {

	RelativeLayout loginoutLayout;
	private View rootView;
	private FragmentActivity activity;
	private TitleView titleView;
	RelativeLayout modifyPasswordLayout;
	LinearLayout userLayout;
	RelativeLayout ticketLayout,scoreLayout,messageLayout,addressLayout, favorLayout, ordersLayout, clearCacheLayout, updateLayout;
	RelativeLayout  aboutUsLayout;
	TextView userIdText;
	/**
	 * Refilled from the "avatar" preference in setUserVisibleHint; an empty string means no image
	 * is loaded.
	 */
	String avatarUrl = "";
	ImageView userPicView;
	// 创建 ImageLoader、DisplayImageOptions
	ImageLoader imageLoader;
	DisplayImageOptions displayOptions;
	SharedPreferences preferences;
	String username;
	View badgeAnchor;
	/**
	 * Anchored to the msg_badge view and shown only while MainActivity.newFlag is set; the message
	 * row and logout hide it.
	 */
	public BadgeView badge = null;
	
    public LocationClient locationClient = null;
    public BDLocationListener locationListener = new LocationReceiver();//监听函数，有更新位置的时候，格式化成字符串并保存
    /**
     * Holds "0,0" until the first fix arrives, and this value is what goes into the update
     * signature before then.
     */
    String location = "0,0";
	MessageDialog messageDialog = null;

	/**
	 * The index travels in the arguments bundle so it survives recreation; getIndex relies on
	 * those arguments having been set here, and reads 0 if the key is absent.
	 */
	public static PersonalCenterFragment newInstance(int index) {
		PersonalCenterFragment personalCenterFragment = new PersonalCenterFragment();

		Bundle bundle = new Bundle();
		bundle.putInt("index", index);
		personalCenterFragment.setArguments(bundle);
		return personalCenterFragment;
	}

	public int getIndex() {
		return getArguments().getInt("index", 0);
	}

	/**
	 * Default of 1 is replaced by the "site_id" preference (also defaulting to 1) in
	 * onActivityCreated.
	 */
	int siteId = 1;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated without attaching to the container, as the fragment manager adds the view
		// itself.
		return inflater.inflate(R.layout.fragment_personalcenter, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	
		// Cached so the click listeners and callbacks below can reach the activity and views
		// without calling getActivity each time.
		activity = this.getActivity();
		rootView = this.getView();
		
        // 声明LocationClient类
        locationClient = new LocationClient(this.activity);
        // 注册监听函数
        locationClient.registerLocationListener(locationListener);
        // start must come before requestLocation; fixes are delivered to locationListener, not
        // returned here.
        locationClient.start();
        locationClient.requestLocation();
        //**UniversalImageLoader Start**//		
		// 使用DisplayImageOptions.Builder()创建DisplayImageOptions
		displayOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.defaut_user_head)// 设置图片Uri为空或是错误的时候显示的图片
		.showImageOnFail(R.drawable.defaut_user_head)// 设置图片加载/解码过程中错误时候显示的图片
		.bitmapConfig(Bitmap.Config.RGB_565)// 设置图片的解码类型
		.cacheOnDisk(true)// 设置下载的图片是否缓存在SD卡中
		.build();// 构建完成

		// 使用ImageLoader.getInstance()获取ImageLoader实例
		imageLoader = ImageLoader.getInstance();
		//**UniversalImageLoader End**//		
		
		preferences = this.activity.getSharedPreferences(getResources()
				.getString(R.string.preference_person), Context.MODE_PRIVATE);
        // This same preferences file is written by logout and by LocationReceiver, and reread in
        // setUserVisibleHint.
        siteId = preferences.getInt("site_id",1);
		username = preferences.getString("username", "");
		titleView = (TitleView) rootView.findViewById(R.id.personalcenter_title);
		titleView.setTitle(R.string.tab_personalCenter);
		loginoutLayout = (RelativeLayout) rootView.findViewById(R.id.personalcenter_layout_loginout);
		modifyPasswordLayout = (RelativeLayout) rootView.findViewById(R.id.personalcenter_layout_modify_password);
		userLayout = (LinearLayout) rootView.findViewById(R.id.personalcenter_user_layout);
		ticketLayout = (RelativeLayout) rootView.findViewById(R.id.presonalcenter_layout_replace_ticket);
		scoreLayout =  (RelativeLayout) rootView.findViewById(R.id.personalcenter_my_score_layout);
		messageLayout =  (RelativeLayout) rootView.findViewById(R.id.personalcenter_layout_my_message);
		addressLayout =  (RelativeLayout) rootView.findViewById(R.id.personalcenter_my_address_layout);
		favorLayout =  (RelativeLayout) rootView.findViewById(R.id.personalcenter_layout_my_favor);
		ordersLayout =  (RelativeLayout) rootView.findViewById(R.id.personalcenter_my_orders_layout);
		clearCacheLayout =  (RelativeLayout) rootView.findViewById(R.id.clear_cache_layout);
		updateLayout =  (RelativeLayout) rootView.findViewById(R.id.update_layout);
		aboutUsLayout =  (RelativeLayout) rootView.findViewById(R.id.about_us_layout);
		badgeAnchor = rootView.findViewById(R.id.msg_badge);
		
		userIdText = (TextView) rootView.findViewById(R.id.personalcenter_userid);
		userIdText.setText(username);
		userPicView = (ImageView) rootView.findViewById(R.id.imageUserPic);
        badge = new BadgeView(this.activity, badgeAnchor);
        badge.setBadgePosition(5);
        badge.setText("New!");
        badge.setTextSize(10);
        badge.setTextColor(Color.WHITE);
        // The badge state is read once when the view is built, so a flag change afterwards only
        // shows up through the message row or logout.
        if(MainActivity.newFlag) {
        	badge.show(true);
        } else {
        	if(badge.isShown())
        		badge.hide();
        }
		// 为按钮添加监听器 
		loginoutLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				//注销，删除 session
				SharedPreferences.Editor editor = preferences.edit();
				// commit writes synchronously, so the logged-out state is on disk before
				// LoginActivity starts; the session id becomes the literal "null", the same
				// default the update signature reads.
				editor.putBoolean("login_state", false);
				editor.putString("sessionid", "null");
				editor.putBoolean("is_vip", false);
				editor.commit();
				
				//清空购物车
				CartDao.getInstance(activity).clearCarts();
				
				Toast.makeText(activity, "注销成功", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(activity, LoginActivity.class);
				activity.startActivity(intent);
				// Finishing the host activity keeps the back button from returning to the
				// logged-in screens.
				activity.finish();
				// Clears the shared flag and the main badge too, so a later login does not show a
				// stale "New!" marker.
				MainActivity.newFlag = false;
				if(MainActivity.newBadge.isShown())
					MainActivity.newBadge.hide();
			}
		});
		
		modifyPasswordLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(activity, ModifyPasswordActivity.class);
				activity.startActivity(intent);
			}
		});
		
		userLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(activity, PersonalInfoActivity.class);
				activity.startActivity(intent);
				
			}
		});
		
		ticketLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(activity, MyCouponActivity.class);
				activity.startActivity(intent);
			}
		});
		
		scoreLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(activity, MyScoreActivity.class);
				activity.startActivity(intent);
				
			}
		});
		
		messageLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//consume new flag
				MainActivity.newFlag = false;
				if(badge.isShown())
					badge.hide();
				if(MainActivity.newBadge.isShown())
					MainActivity.newBadge.hide();
				
				Intent intent = new Intent(activity, MyMsgActivity.class);
				activity.startActivity(intent);
				
			}
		});
		
		addressLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(activity, MyAddressActivity.class);
				activity.startActivity(intent);
				
			}
		});
		
		favorLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(activity, MyFavorActivity.class);
				activity.startActivity(intent);
				
				
			}
		});
		
		ordersLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(activity, MyOrderActivity.class);
				activity.startActivity(intent);
				
				
			}
		});

		clearCacheLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
                final Dialog dialog = ApiUtils.createLoadingDialog(activity, "清除中，请稍候...");  
                dialog.show();  
                // The clear runs on the main thread 1500 ms after the dialog appears; the dialog
                // is dismissed and the toast shown only after clearCache returns.
                new Handler().postDelayed(new Runnable() {  
	            	@Override
					public void run() {
	                	CacheUtils.clearCache(getActivity(), false);
	                	dialog.dismiss();
	                	Toast.makeText(activity, "清除成功！", Toast.LENGTH_SHORT).show();
	                }
                }, 1500);

			}
		});
		
		updateLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Map<String, Object> data = new HashMap<String, Object>();
				ApiUtils.putCommonParams(activity, data);
				// Seconds, not milliseconds: 1700000000123 ms becomes "1700000000".
				String timeStamp = String.valueOf(System.currentTimeMillis()/1000);
				String tempIP = ApiUtils.getIpAddress(activity);
				// Inner digest over ip, the first constant, location, session id, site id, app
				// version, Android version and timestamp, in that order; the outer digest hashes
				// that result plus the second constant, so reordering any part changes the sign.
				String sign = SignUtil.digest ( 
						 SignUtil.digest ( tempIP + "SIGN_KEY_1_PLACEHOLDER" + location + preferences.getString("sessionid", "null") + siteId + MyApplication.appVersion + ApiUtils.getAndroidVersion() + timeStamp ) 
						 + "SIGN_KEY_2_PLACEHOLDER" );
				// The location and timestamp sent are the same strings that went into the digest.
				data.put("loc", location);
				data.put("sign", sign);
				data.put("timestamp", timeStamp);
				data.put("site_id",siteId);
				
				// The reply is parsed into BasicBean and handed to VersionCheckCallback.
				HttpClient.getInstance().request(ApiUtils.clientUpdateUrl, data, "POST", BasicBean.class, new VersionCheckCallback());
				
			}
		});
		
		aboutUsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(activity, AboutUsActivity.class);
				activity.startActivity(intent);
				
				
			}
		});
		
		
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// When the fragment stops being visible, the avatar and name are reloaded from
		// preferences, once onActivityCreated has set up the views (a pager may call this
		// earlier). An empty avatar URL skips loading and leaves the current image in place.
		if(!isVisibleToUser && activity != null) {
			//更新头像
			preferences = this.activity.getSharedPreferences(getResources()
					.getString(R.string.preference_person), Context.MODE_PRIVATE);
			avatarUrl = preferences.getString("avatar", "");
			
			if(!avatarUrl.equals(""))
				imageLoader.displayImage(avatarUrl, userPicView,
					displayOptions);
			userIdText.setText(preferences.getString("username", ""));
		}
		super.setUserVisibleHint(isVisibleToUser);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters the listener and stops the client that onActivityCreated started, so no
		// further fixes reach LocationReceiver.
		this.locationClient.unRegisterLocationListener(locationListener);
        locationClient.stop();
	}

    /**
     * Receives fixes from the location client; a null fix is ignored and the previous location
     * string stays.
     */
    public class LocationReceiver implements BDLocationListener {  
  
        @Override  
        public void onReceiveLocation(BDLocation location) {  
  
            if (location == null)  
                return;  
  
            // 格式为 "经度,纬度"
            PersonalCenterFragment.this.location = String.valueOf(location.getLongitude()) + "," + String.valueOf(location.getLatitude());

			// Persisted under "loc" so the last known position outlives this fragment.
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("loc",PersonalCenterFragment.this.location);
			editor.commit();

        }
    }
    
	/**
	 * Nothing happens for a null result; err_no 0 leads to the version logic, any other code shows
	 * err_msg.
	 */
	class VersionCheckCallback implements Callback<BasicBean> {

		@Override
		public void onResult(BasicBean result) {
			if(result != null) {
				if(result.getErr_no() == 0) {
					// An empty JSON list serialises as "[]", so that case is treated like no
					// results and nothing is shown.
					if(result.getResults() != null && !result.getResults().toString().equals("[]")) {
						// Expects results to be a map with keys "update", "current", "lastest" and
						// "url".
						Map<String, Object> item = (Map<String, Object>) result.getResults();
						Boolean showUpdate = false;
						String currentVersion = "", lastestVersion = "", url = "";
						if(item != null) {
							showUpdate = (Boolean)item.get("update");
							currentVersion = (String)item.get("current");
							lastestVersion = (String)item.get("lastest");
							url = (String)item.get("url");
						}
						// Opens the update screen only when both version strings are non-empty and
						// update is true; with update true but a version missing, nothing is
						// shown.
						if(!currentVersion.equals("") && !lastestVersion.equals("") && showUpdate){
							
			    			Intent intent = new Intent();
			    			intent.setClass(activity, UpdateEditionActivity.class);
			    			intent.putExtra("update_url", url);
			    			intent.putExtra("update_version", lastestVersion);
			    			intent.putExtra("current_version", currentVersion);
			    			startActivity(intent);
		
						} else {

							// Only an explicit false from the server produces the "already latest"
							// dialog.
							if(!showUpdate) {
								new MessageDialog(activity, "当前已是最新版本！", "确定", new MessageDialog.ConfirmListener() {
									@Override
									public void onConfirm(String data) {
										
									}
								}).show();
							}		
						}
					}
				} else {
					// On a server error, confirming the dialog finishes the host activity.
					new MessageDialog(activity, result.getErr_msg(), "确定", new MessageDialog.ConfirmListener() {
						@Override
						public void onConfirm(String data) {
							activity.finish();
						}
					}).show();
				}
				
			}
		}
		
	}	
	
}
