/*
 * Runs a bank-card payment for one order and then reports the result to the server. onCreate
 * starts a location client, reads site_id from the person preferences, and reads the order id and
 * price from the Intent. The pay button calls CardPayGateway.pay, and only when that returns true
 * does it create a pay number and time and call submitPayInfo. LocationListener updates the shared
 * location field, which the signature and the "loc" parameter both read, so a payment made before
 * the first fix sends "0,0". PayResultCallback closes the loading dialog and, on err_no 0, returns
 * RESULT_OK and finishes.
 */
package cn.com.hl.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import cn.com.hl.MyApplication;
import cn.com.hl.R;
import cn.com.hl.model.BasicBean;
import cn.com.hl.service.Callback;
import cn.com.hl.service.MessageDialog;
import cn.com.hl.util.ApiUtils;
import cn.com.hl.util.HttpClient;
import cn.com.hl.util.NetworkUtil;
import cn.com.hl.util.SignUtil;
import cn.com.hl.view.TitleView;

import cardpay.CardPayGateway;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * 银行卡支付：支付成功后向服务器提交支付结果（同 OrderDetailActivity.submitPayInfo）
 */
public class CardPayActivity extends Activity {

	TitleView titleView;
	TextView priceView;
	Button payButton;

	private Dialog progressDialog = null;
	String orderId;
	String payNo;
	String payPrice;
	String payTime;
	/**
	 * Pay type sent to the server; 3 matches the value DeliverOrderActivity.getPayType returns for
	 * the card option.
	 */
	int payType = 3;

	SharedPreferences preferences;
	/**
	 * Holds "longitude,latitude" once LocationListener gets a fix; until then the default "0,0" is
	 * signed and sent.
	 */
	String location = "0,0";
	/**
	 * Falls back to 1 when the preferences have no site_id.
	 */
	int siteId = 1;

	public LocationClient locationClient = null;
	public BDLocationListener locationListener = new LocationListener();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_card_pay);

		locationClient = new LocationClient(getApplicationContext());
		locationClient.registerLocationListener(locationListener);
		locationClient.start();
		// The client is started here and stopped in onDestroy, and its results reach
		// locationListener.
		locationClient.requestLocation();

		preferences = getSharedPreferences(getResources().getString(R.string.preference_person), Context.MODE_PRIVATE);
		siteId = preferences.getInt("site_id", 1);
		// Both extras are kept as strings and passed unchanged to the gateway, the price label and
		// the request.
		orderId = getIntent().getStringExtra("order_id");
		payPrice = getIntent().getStringExtra("price");

		titleView = (TitleView) findViewById(R.id.card_pay_title);
		titleView.setTitle("银行卡支付");
		titleView.setLeftButton(R.drawable.btn_style_title_back, new TitleView.ClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		priceView = (TextView) findViewById(R.id.card_pay_price);
		priceView.setText("￥" + payPrice);
		payButton = (Button) findViewById(R.id.card_pay_btn);
		payButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a true result from the gateway leads to a server submission; on false the
				// activity shows a message and stays open so the user can pay again.
				if (CardPayGateway.pay(orderId, payPrice)) {
					payNo = generateOutTradeNo();
					// Second-precision local time; the same string goes into both the signature
					// and pay_time.
					payTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
					submitPayInfo();
				} else {
					new MessageDialog(CardPayActivity.this, "支付未完成", "确定", new MessageDialog.ConfirmListener() {
						@Override
						public void onConfirm(String input) {
						}
					}).show();
				}
			}
		});
	}

	/**
	 * Builds a 15-character trade number from the time and a zero-padded random part. For example,
	 * at 03-07 14:05:09 with a random value of 42 it returns "0307140509" + "00042" =
	 * "030714050900042".
	 */
	private String generateOutTradeNo() {
		SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss");
		String time = format.format(new Date());
		// 10位时间 + 5位随机数，共15位
		return time + String.format("%05d", new Random().nextInt(100000));
	}

	// 提交支付结果
	void submitPayInfo() {
		if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
			progressDialog = ApiUtils.createLoadingDialog(this, "");
			progressDialog.show();
			String url = ApiUtils.paySuccessUrl;
			Map<String, Object> params = new HashMap<String, Object>();
			ApiUtils.putCommonParams(this, params);
			// Timestamp in whole seconds; it goes into both the signature and the timestamp
			// parameter, so the two always agree.
			String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
			// The fields are joined in a fixed order: IP, location, order id, pay number, price,
			// time, type, session id ("null" when none is stored), site, app and Android versions,
			// and timestamp. The values must be the same ones placed in params below, so any
			// parameter change needs a matching change here. The result is digested twice.
			String signParams = ApiUtils.getIpAddress(this) + ""
					+ location + orderId + payNo + payPrice + payTime + payType + preferences.getString("sessionid", "null") + siteId + MyApplication.appVersion + ApiUtils.getAndroidVersion() + timestamp;
			String sign = SignUtil.digest(SignUtil.digest(signParams) + "");
			params.put("loc", location);
			params.put("sign", sign);
			params.put("timestamp", timestamp);
			params.put("order_id", orderId);
			params.put("pay_no", payNo);
			params.put("pay_price", payPrice);
			params.put("pay_time", payTime);
			params.put("pay_type", payType);
			params.put("site_id", siteId);
			// The response is parsed as a BasicBean and delivered to PayResultCallback.
			HttpClient.getInstance().request(url, params, "POST", BasicBean.class, new PayResultCallback());
		} else {
			new MessageDialog(this, "网络不可用,请检查网络设置！", "重试", new MessageDialog.ConfirmListener() {
				@Override
				public void onConfirm(String input) {
					// Retry runs submitPayInfo again, which checks the network again; payNo and
					// payTime are kept, so the retried request carries the same payment values.
					submitPayInfo();
				}
			}).show();
		}
	}

	class PayResultCallback implements Callback<BasicBean> {
		@Override
		public void onResult(BasicBean basic) {
			// The dialog is created in submitPayInfo before the request is sent, so it is set when
			// this runs.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// A null bean means the request or parsing failed. The gateway payment has already
			// completed at this point, but the activity stays open and sets no result.
			if (basic == null) {
				new MessageDialog(CardPayActivity.this, "提交支付结果失败", "确定", new MessageDialog.ConfirmListener() {
					@Override
					public void onConfirm(String input) {
					}
				}).show();
			} else if (basic.getErr_no() == 0) {
				// RESULT_OK tells the caller that the server accepted the payment record.
				setResult(RESULT_OK);
				finish();
			} else {
				new MessageDialog(CardPayActivity.this, basic.getErr_msg(), "确定", new MessageDialog.ConfirmListener() {
					@Override
					public void onConfirm(String input) {
					}
				}).show();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the listener and client set up in onCreate.
		locationClient.unRegisterLocationListener(locationListener);
		locationClient.stop();
	}

	public class LocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				// Each fix overwrites both the field and the "loc" preference with the
				// "longitude,latitude" text.
				CardPayActivity.this.location = location.getLongitude() + "," + location.getLatitude();
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("loc", CardPayActivity.this.location);
				editor.commit();
			}
		}
	}
}
