/*
 * Confirms an order before it is created. onCreate starts location updates, reads the site and
 * shipping settings from the person preferences, takes buyLists, count, price and integral from
 * the Intent, and parses the pickup stores from the storeJson preference. The user picks an
 * address and a coupon through OrderAddressActivity and OrderCouponActivity, whose results arrive
 * in onActivityResult, and chooses the delivery and pay methods with radio groups. showTotals
 * recomputes the amounts after each change. createOrder validates, signs and posts the order, and
 * OrderCreateCallback turns the result into an OrderListBean and opens OrderDetailActivity.
 */
package cn.com.hl.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.hl.MyApplication;
import cn.com.hl.R;
import cn.com.hl.adapter.CartAdapter2;
import cn.com.hl.adapter.StoreAdapter;
import cn.com.hl.model.AddressBean;
import cn.com.hl.model.BasicBean;
import cn.com.hl.model.CartBean;
import cn.com.hl.model.OrderListBean;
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
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 确认订单：商品、收货地址、代金券、配送或门店自提、支付方式、备注，提交生成订单
 */
public class DeliverOrderActivity extends Activity {

	/**
	 * Request codes that tell onActivityResult which picker returned.
	 */
	static final int REQUEST_ADDRESS = 1;
	static final int REQUEST_COUPON = 2;

	TitleView titleView;
	ListView listView;
	ListView storeListView;
	TextView receiverView;
	TextView mobileView;
	TextView addressView;
	TextView storeView;
	TextView couponView;
	TextView priceView;
	TextView shippingView;
	TextView couponMinusView;
	TextView totalView;
	RadioGroup deliverGroup;
	RadioGroup payGroup;
	LineEditText noteEdit;
	Button submitButton;

	/**
	 * Replaced by the Intent's list; it is shown through CartAdapter2 and serialized into the
	 * products parameter.
	 */
	List<CartBean> buyLists = new ArrayList<CartBean>();
	/**
	 * Each store map is read for its "id" and "name" keys when a row is tapped.
	 */
	List<HashMap<String, String>> stores = new ArrayList<HashMap<String, String>>();
	String count;
	String price;
	String integral;

	/**
	 * Stays null until the address picker returns one; createOrder refuses to submit while it is
	 * null.
	 */
	AddressBean address;
	/**
	 * An empty value means no coupon; it is set from the coupon picker's cash_id extra.
	 */
	String cashId = "";
	/**
	 * Coupon value subtracted in showTotals; it is reset to 0 when the returned balance cannot be
	 * parsed.
	 */
	float balance = 0;
	/**
	 * Empty until a store row is tapped; it is required only when pickup is checked.
	 */
	String storeId = "";
	float shippingFee = 0;
	/**
	 * Orders at or above this amount ship free. With the default of 0, any non-negative price
	 * meets the limit, so shipping is always 0.
	 */
	float shippingFreeLimit = 0;

	private Dialog progressDialog = null;
	SharedPreferences preferences;
	String location = "0,0";
	int siteId = 1;

	public LocationClient locationClient = null;
	public BDLocationListener locationListener = new LocationListener();

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_deliver_order);

		locationClient = new LocationClient(getApplicationContext());
		locationClient.registerLocationListener(locationListener);
		locationClient.start();
		locationClient.requestLocation();

		preferences = getSharedPreferences(getResources().getString(R.string.preference_person), Context.MODE_PRIVATE);
		siteId = preferences.getInt("site_id", 1);
		shippingFee = preferences.getFloat("shipping_fee", 0);
		shippingFreeLimit = preferences.getFloat("shipping_freelimit", 0);

		Bundle bundle = getIntent().getExtras();
		// The list arrives as a Serializable and is cast without a check.
		buyLists = (List<CartBean>) bundle.getSerializable("buyLists");
		count = bundle.getString("count");
		price = bundle.getString("price");
		integral = bundle.getString("integral");

		// 自提门店（clientRun 的 stores）
		String storeJson = preferences.getString("storeJson", "");
		// An empty storeJson leaves stores empty. A parse error is printed and also leaves it
		// empty, so the pickup list shows no rows.
		if (!"".equals(storeJson)) {
			try {
				List<HashMap<String, String>> list = new ObjectMapper().readValue(storeJson, new TypeReference<List<HashMap<String, String>>>() {
				});
				if (list != null) {
					stores = list;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		titleView = (TitleView) findViewById(R.id.deliver_order_title);
		titleView.setTitle("确认订单");
		titleView.setLeftButton(R.drawable.btn_style_title_back, new TitleView.ClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		listView = (ListView) findViewById(R.id.deliver_listview);
		storeListView = (ListView) findViewById(R.id.deliver_store_listview);
		receiverView = (TextView) findViewById(R.id.deliver_address_receiver);
		mobileView = (TextView) findViewById(R.id.deliver_address_mobile);
		addressView = (TextView) findViewById(R.id.deliver_address);
		storeView = (TextView) findViewById(R.id.deliver_store_selected);
		couponView = (TextView) findViewById(R.id.deliver_coupon_value);
		priceView = (TextView) findViewById(R.id.deliver_price);
		shippingView = (TextView) findViewById(R.id.deliver_shipping);
		couponMinusView = (TextView) findViewById(R.id.deliver_coupon_minus);
		totalView = (TextView) findViewById(R.id.deliver_total);
		deliverGroup = (RadioGroup) findViewById(R.id.deliver_method_group);
		payGroup = (RadioGroup) findViewById(R.id.deliver_pay_group);
		noteEdit = (LineEditText) findViewById(R.id.deliver_note);
		submitButton = (Button) findViewById(R.id.deliver_submit_btn);

		((TextView) findViewById(R.id.deliver_count)).setText("共" + count + "件");
		((TextView) findViewById(R.id.deliver_integral)).setText(integral + "积分");

		listView.setAdapter(new CartAdapter2(this, buyLists));
		ApiUtils.adjustListViewHeight(listView);

		storeListView.setAdapter(new StoreAdapter(this, stores));
		storeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap records the store id for submission and shows the store name; tapping
				// another row overwrites both.
				HashMap<String, String> store = stores.get(position);
				storeId = store.get("id");
				storeView.setText(store.get("name"));
			}
		});

		findViewById(R.id.deliver_address_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(DeliverOrderActivity.this, OrderAddressActivity.class), REQUEST_ADDRESS);
			}
		});
		findViewById(R.id.deliver_coupon_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(DeliverOrderActivity.this, OrderCouponActivity.class), REQUEST_COUPON);
			}
		});
		deliverGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Only pickup shows the store list. Totals are recomputed because pickup removes
				// the shipping fee. A chosen store stays stored after switching back to delivery,
				// but createOrder sends it only for pickup.
				boolean pickup = checkedId == R.id.deliver_method_pickup;
				findViewById(R.id.deliver_store_layout).setVisibility(pickup ? View.VISIBLE : View.GONE);
				if (pickup) {
					ApiUtils.adjustListViewHeight(storeListView);
				}
				showTotals();
			}
		});
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createOrder();
			}
		});

		// First totals, with no coupon applied (balance 0).
		showTotals();
	}

	/**
	 * Reads the radio state at call time, so showTotals and createOrder both use whichever method
	 * is checked at that moment.
	 */
	boolean isPickup() {
		return deliverGroup.getCheckedRadioButtonId() == R.id.deliver_method_pickup;
	}

	// 合计：商品金额 + 运费（满 shipping_freelimit 免运费，自提无运费）- 代金券
	void showTotals() {
		float sum = 0;
		try {
			sum = Float.valueOf(price);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Example with shippingFee 10 and limit 199: a delivery order of price "100" with a coupon
		// balance of 20 gets shipping 10 and a total of 90. A price of "250" gets shipping 0 and a
		// total of 230. A coupon larger than the sum is clamped to 0 by max.
		float shipping = (isPickup() || sum >= shippingFreeLimit) ? 0 : shippingFee;
		double total = ApiUtils.roundToCents(Math.max(0, sum + shipping - balance));
		// The labels show the raw price string, even when parsing failed and the sum was treated
		// as 0.
		priceView.setText("￥" + price);
		shippingView.setText("￥" + shipping);
		couponMinusView.setText("-￥" + balance);
		totalView.setText("￥" + total);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick keeps the previous address or coupon.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		if (requestCode == REQUEST_ADDRESS) {
			address = (AddressBean) data.getSerializableExtra("addressBean");
			if (address != null) {
				receiverView.setText(address.getReceiver());
				mobileView.setText(address.getMobile());
				addressView.setText(address.getAddress());
			}
		} else if (requestCode == REQUEST_COUPON) {
			// cash_id may be null here; createOrder sends "" in that case.
			cashId = data.getStringExtra("cash_id");
			try {
				balance = Float.valueOf(data.getStringExtra("balance"));
			} catch (Exception e) {
				balance = 0;
			}
			couponView.setText("-￥" + balance);
			showTotals();
		}
	}

	/**
	 * Any other state, including no checked button, returns "1".
	 */
	String getPayType() {
		int checkedId = payGroup.getCheckedRadioButtonId();
		if (checkedId == R.id.deliver_pay_alipay) {
			return "2";
		} else if (checkedId == R.id.deliver_pay_card) {
			return "3";
		}
		return "1";
	}

	// 提交订单
	void createOrder() {
		// Both checks return before the loading dialog is created, so no dialog is left showing.
		if (address == null) {
			Toast.makeText(this, "请选择收货地址", Toast.LENGTH_SHORT).show();
			return;
		}
		if (isPickup() && "".equals(storeId)) {
			Toast.makeText(this, "请选择自提门店", Toast.LENGTH_SHORT).show();
			return;
		}
		if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
			progressDialog = ApiUtils.createLoadingDialog(this, "");
			progressDialog.show();
			// 商品：同购物车同步的格式 [{"product_id":..,"amount":..},...]
			String products = "";
			// Joins each CartBean's toString with commas inside brackets. For example, two items
			// give "[a,b]", and an empty list gives "[]".
			for (int i = 0; i < buyLists.size(); i++) {
				if ("".equals(products)) {
					products = buyLists.get(i).toString();
				} else {
					products = products + "," + buyLists.get(i);
				}
			}
			products = "[" + products + "]";
			String addressId = address.getId();
			String cash = cashId == null ? "" : cashId;
			// 配送方式：1 送货上门，0 门店自提（OrderDetailActivity 以 "0" 为自提）
			String deliveryType = isPickup() ? "0" : "1";
			String store = isPickup() ? storeId : "";
			String payType = getPayType();
			String note = noteEdit.getText().toString();

			Map<String, Object> params = new HashMap<String, Object>();
			ApiUtils.putCommonParams(this, params);
			String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
			// The fields are joined in a fixed order: address id, coupon, IP, delivery type,
			// location, note, pay type, session id ("null" when none is stored), site, store, app
			// and Android versions, and timestamp. Each must equal what is put in params. products
			// is sent but is not part of the signed string. The result is digested twice.
			String signParams = addressId + cash + ApiUtils.getIpAddress(this) + deliveryType + "" + location + note + payType
					+ preferences.getString("sessionid", "null") + siteId + store + MyApplication.appVersion + ApiUtils.getAndroidVersion() + timestamp;
			String sign = SignUtil.digest(SignUtil.digest(signParams) + "");
			params.put("loc", location);
			params.put("sign", sign);
			params.put("timestamp", timestamp);
			params.put("products", products);
			params.put("address_id", addressId);
			params.put("cash_id", cash);
			params.put("delivery_type", deliveryType);
			params.put("store_id", store);
			params.put("pay_type", payType);
			params.put("note", note);
			params.put("site_id", siteId);
			HttpClient.getInstance().request(ApiUtils.orderCreateUrl, params, "POST", BasicBean.class, new OrderCreateCallback());
		} else {
			new MessageDialog(this, "网络不可用,请检查网络设置！", "确定", new MessageDialog.ConfirmListener() {
				@Override
				public void onConfirm(String input) {
				}
			}).show();
		}
	}

	class OrderCreateCallback implements Callback<BasicBean> {
		@SuppressWarnings("unchecked")
		@Override
		public void onResult(BasicBean basic) {
			// The dialog is created in createOrder before the request, so it is set here.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (basic == null) {
				new MessageDialog(DeliverOrderActivity.this, "提交订单失败", "确定", new MessageDialog.ConfirmListener() {
					@Override
					public void onConfirm(String input) {
					}
				}).show();
			} else if (basic.getErr_no() == 0) {
				// The results map is wrapped in a one-element list so MyOrderActivity.toOrderBeans
				// can convert it; the single converted order is taken.
				OrderListBean order = MyOrderActivity.toOrderBeans(Collections.singletonList((HashMap<String, Object>) basic.getResults())).get(0);
				// 购物车页重新加载（同 ProductDetailActivity）
				preferences.edit().putBoolean("from_productdetail", true).commit();
				// MainActivity starts first and OrderDetailActivity second, so the detail page is
				// on top. After this activity finishes, going back from the detail page leads to
				// the main page.
				startActivity(new Intent(DeliverOrderActivity.this, MainActivity.class).putExtra("from", "productDetail"));
				Intent intent = new Intent(DeliverOrderActivity.this, OrderDetailActivity.class);
				intent.putExtra("orderBean", order);
				startActivity(intent);
				finish();
			} else {
				new MessageDialog(DeliverOrderActivity.this, basic.getErr_msg(), "确定", new MessageDialog.ConfirmListener() {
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
		locationClient.unRegisterLocationListener(locationListener);
		locationClient.stop();
	}

	public class LocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				// Each fix overwrites both the location field and the "loc" preference.
				DeliverOrderActivity.this.location = location.getLongitude() + "," + location.getLatitude();
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("loc", DeliverOrderActivity.this.location);
				editor.commit();
			}
		}
	}
}
