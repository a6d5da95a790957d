/*
 * Lets the user rate and comment on one product from an order, and submits that as a signed
 * request. onCreate reads the order id, product id, name and thumbnail URL from the launching
 * intent, shows the product, and wires the title buttons; the right button calls submitComment.
 * submitComment checks the text, maps the star rating to a score and level, and posts them.
 * SubmitCallback closes the loading dialog, then either returns RESULT_OK with the product id or
 * shows a message. A location client runs while the activity lives so the request carries the
 * latest position.
 */
package cn.com.hl.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.hl.MyApplication;
import cn.com.hl.R;
import cn.com.hl.model.BasicBean;
import cn.com.hl.model.CouponBean;
import cn.com.hl.service.Callback;
import cn.com.hl.service.LineEditText;
import cn.com.hl.service.MessageDialog;
import cn.com.hl.util.ApiUtils;
import cn.com.hl.util.HttpClient;
import cn.com.hl.util.NetworkUtil;
import cn.com.hl.util.SignUtil;
import cn.com.hl.view.TitleView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Map;

public class WriteCommentActivity extends FragmentActivity {

	ImageLoader imageLoader;
	DisplayImageOptions displayOptions;
	TitleView titleView;
	ImageView thumbView;
	TextView productNameView;
	LineEditText commentInput;
	RatingBar ratingBar;
	public SharedPreferences prefs;
	String orderId;
	String productId;
	String productName;
	String thumbUrl;
	
	/**
	 * Only defaults; submitComment sets both from the rating bar before each request.
	 */
	int score = 1;
	int level = 1;
	public LocationClient locationClient = null;
	public BDLocationListener locationListener = new LocationListener();
	String location = "0,0";
	CouponBean coupon ;
	Dialog loadingDialog = null;
	/**
	 * Set true only after a successful submit.
	 */
	boolean submitted = false;
	int siteId = 1;
	
	/**
	 * 初始化控件
	 * */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.write_comment);
		// Shows a placeholder for an empty or failed thumbnail URL, decodes in RGB_565 and caches
		// on disk.
		displayOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_empty).bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisk(true).build();
		locationClient = new LocationClient(this);
		locationClient.registerLocationListener(locationListener);
		locationClient.start();
		locationClient.requestLocation();
		prefs = getSharedPreferences(getResources().getString(R.string.preference_person), Context.MODE_PRIVATE);
		// The session id and site id used for signing come from these preferences.
		siteId = prefs.getInt("site_id", 1);

		imageLoader = ImageLoader.getInstance();
		orderId = getIntent().getStringExtra("order_id");
		productId = getIntent().getStringExtra("product_id");
		productName = getIntent().getStringExtra("product_name");
		thumbUrl = getIntent().getStringExtra("thumb");
		// 初始化控件
		titleView = (TitleView) findViewById(R.id.write_comment_title);
		thumbView = (ImageView) findViewById(R.id.commodity_item_imageview);
		productNameView = (TextView) findViewById(R.id.order_detail_content);
		commentInput = (LineEditText) findViewById(R.id.deliver_note);
		ratingBar = (RatingBar) findViewById(R.id.ratingBar);

		imageLoader.displayImage(thumbUrl, thumbView, displayOptions);
		productNameView.setText(productName);

		// 设置事件监听
		titleView.setTitle("");
		titleView.setLeftButton(R.drawable.btn_style_title_back, new TitleView.ClickListener() {
					@Override
					public void onClick(View view) {
						finish();
					}
				});
		titleView.setRightButton("", 0, new TitleView.ActionListener() {
					@Override
					public void onAction(View view) {
						submitComment();
					}
				});

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the location updates started in onCreate.
		locationClient.unRegisterLocationListener(locationListener);
		locationClient.stop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back finishes the activity and still passes the key on to the default handling.
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 百度地图定位监听器
	 * */
	public class LocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				// Saved as "longitude,latitude" in the field and under loc in prefs.
				WriteCommentActivity.this.location = "" + location.getLongitude() + "," + location.getLatitude();
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("loc", WriteCommentActivity.this.location);
				editor.commit();
			}

		}
	};
	
	// 提交评论
	void submitComment() {
		// With no network, the tap does nothing and shows no message.
		if (!NetworkUtil.isNetworkAvailable(this)) {
			return;
		}
		String content = commentInput.getText().toString();
		if(content.equals("")){
			Toast.makeText(this, "", Toast.LENGTH_SHORT).show();
			return;
		}else if(content.length()<10){
			Toast.makeText(this, "评论内容不得少于10个字！", Toast.LENGTH_SHORT).show();
			return ;
		}
		
		// Shown before the request; SubmitCallback cancels it whatever the result.
		loadingDialog = ApiUtils.createLoadingDialog(this, "");
		loadingDialog.show();

		String url = ApiUtils.commentAddUrl;
		Map<String, Object> params = new HashMap<String, Object>();
		ApiUtils.putCommonParams(this, params);
		String timeString = String.valueOf(System.currentTimeMillis() / 1000L);
		// Stars are floored, so 3.5 gives score 3 and level 2; 4 or 5 gives level 1, and 0 or 1
		// gives level 3.
		score = (int)Math.floor(ratingBar.getRating());
		if(score == 4 || score == 5){
			level = 1;
		}else if(score==2 || score==3){
			level = 2;
		}else{
			level = 3;
		}
		// Joined in a fixed order with no separators; content, level and score match the params
		// sent, and the sign is a digest of a digest.
		String signSource = ApiUtils.getIpAddress(this) + content
				+ "" + level + location + orderId +productId + score+ prefs.getString("sessionid", "null") 
				+ siteId + MyApplication.appVersion + ApiUtils.getAndroidVersion()+ timeString;
		String sign = SignUtil.digest(
				SignUtil.digest(signSource) + "");
		
		
		params.put("loc", location);
		params.put("sign", sign);
		params.put("timestamp", timeString);
		params.put("product_id", productId);
		params.put("order_id", orderId);
		params.put("content", content);
		params.put("score", score);
		params.put("level", level);
		params.put("site_id", siteId);

		HttpClient.getInstance().request(url, params, "POST", BasicBean.class, new SubmitCallback());
	}

	// 回调方法
	class SubmitCallback implements Callback<BasicBean> {
		@Override
		public void onResult(BasicBean result) {
			// loadingDialog is set before every request, so it exists by the time this runs.
			if(loadingDialog.isShowing()){
				loadingDialog.cancel();
			}
			// A null result keeps the screen open with a parse-failure message, so the user can
			// resubmit.
			if (result == null) {
				new MessageDialog(WriteCommentActivity.this, "解析对象失败！", "", new MessageDialog.ConfirmListener() {
					
					@Override
					public void onConfirm(String isBtn1Clicked) {
					}
				}).show();
				return;
			}
			if (result.getErr_no() == 0) {// 成功
				 // On success, the caller gets RESULT_OK with comment_productId, and this screen
				 // closes.
				 submitted = true;
				Intent intent=new Intent();
				intent.putExtra("comment_productId", productId);
				setResult(Activity.RESULT_OK, intent);
				finish();   

			} else {// 失败
				// A server error shows its message; the text stays in the input for another try.
				new MessageDialog(WriteCommentActivity.this, result.getErr_msg(), "", new MessageDialog.ConfirmListener() {
					
					@Override
					public void onConfirm(String isBtn1Clicked) {
					}
				}).show();
			}
		}
	}
}
