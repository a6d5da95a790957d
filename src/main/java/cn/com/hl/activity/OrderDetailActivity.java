/*
 * Shows one order passed in the launching intent as "orderBean" and lets the user pay or cancel it
 * while it is unpaid. onCreate fills the views and the detail list. The pay button either opens
 * CardPayActivity or runs payWithAlipay, which builds and signs an order string, hands it to the
 * payment SDK on a worker thread and posts the result to handler on the main thread. A success
 * code there calls submitPayInfo, which reuses the orderId, payNo, payPrice, payTime and payType
 * fields set during payWithAlipay, so those two must run in that order. Cancel and payment reports
 * send signed POST requests answered in the inner callback classes, and a location listener keeps
 * the location field current for those signatures.
 */
package cn.com.hl.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.hl.MyApplication;
import cn.com.hl.R;
import cn.com.hl.adapter.OrderDetailAdapter;
import cn.com.hl.util.ApiUtils;
import cn.com.hl.util.HttpClient;
import cn.com.hl.util.NetworkUtil;
import cn.com.hl.util.SignUtil;
import cn.com.hl.model.BasicBean;
import cn.com.hl.model.CartBean;
import cn.com.hl.model.OrderListBean;
import cn.com.hl.service.Callback;
import cn.com.hl.service.ConfirmDialog;
import cn.com.hl.service.MessageDialog;
import cn.com.hl.view.TitleView;

import com.alipay.android.a.d;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * desc 订单详情
 *  cn.com.hl.activity.OrderDetailActivity
 */
public class OrderDetailActivity extends FragmentActivity {

    ListView listView;
    OrderDetailAdapter adapter;
    List<CartBean> cartItems = new ArrayList<CartBean>();
    /**
     * Rows for the detail list; replaced by the order's details in onCreate and left empty when no
     * order was passed.
     */
    List<HashMap<String, String>> details = new ArrayList<HashMap<String, String>>();

    TitleView titleView;

    OrderListBean order;

    TextView orderIdView;
    TextView orderPriceView;
    Button payButton;
    Button cancelButton;
    TextView receiverView;
    TextView mobileView;
    TextView addressView;
    TextView payMethodView;
    TextView deliverMethodView;
    TextView noteView;

    TextView priceTotalView;
    TextView priceCashView;
    TextView priceShippingView;
    TextView priceMinusView;

    RelativeLayout addressLayout;
    TextView siteNameView;
    TextView addressLabelView;
    TextView deliverDateView;

    /**
     * Loading dialog created anew by cancelOrder and submitPayInfo and dismissed by whichever
     * callback answers that request.
     */
    private Dialog progressDialog = null;
    String orderId;
    /**
     * Payment fields filled by payWithAlipay (payNo through buildOrderInfo) and read by
     * submitPayInfo once the payment reports success.
     */
    String payNo;
    String payPrice;
    String payTime;
    int payType;

    SharedPreferences preferences;

    ConfirmDialog cancelDialog = null;
    /**
     * Becomes true once a comment screen returns RESULT_OK; leaving this screen then reports
     * RESULT_OK to the caller.
     */
    boolean commented = false;
    /**
     * Longitude,latitude string included in every signature and request; stays "0,0" until the
     * first location fix.
     */
    String location = "0,0";
    /**
     * Replaced in onCreate by the stored site_id, with 1 as the fallback.
     */
    int siteId = 1;

    public LocationClient locationClient = null;
    public BDLocationListener locationListener = new LocationListener();

    /**
     * what code of the message that carries the payment result from the worker thread to handler.
     */
    private static final int PAY_RESULT = 1;
    /**
     * Created on the main thread, so dialogs and submitPayInfo run there even though the payment
     * call runs on a worker thread. The result string in msg.obj is wrapped, and only status
     * values 1 and 2 lead to any action; any other status is ignored.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            com.alipay.android.a.c payResult = new com.alipay.android.a.c((String) msg.obj);

            switch (msg.what) {
                case PAY_RESULT:
                    int status = payResult.d();
                    if (status == 2) {
                        // The code is parsed as an int. The success code goes on to report the
                        // payment. 4000 and every other code show a dialog whose confirmation
                        // opens LoginActivity and closes this screen.
                        int orderStatus = Integer.parseInt(payResult.b());
                        // 返回码为9000则代表支付成功
                        if (9000 == orderStatus) {
                            submitPayInfo();
                        } else if (4000 == orderStatus) {
                            new MessageDialog(OrderDetailActivity.this, "", "", new MessageDialog.ConfirmListener() {
                                @Override
                                public void onConfirm(String input) {
                                    Intent intent = new Intent(OrderDetailActivity.this, LoginActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }).show();
                        } else {
                            // 支付不成功
                            new MessageDialog(OrderDetailActivity.this, "" + orderStatus, "", new MessageDialog.ConfirmListener() {
                                @Override
                                public void onConfirm(String input) {
                                    Intent intent = new Intent(OrderDetailActivity.this, LoginActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }).show();
                        }
                    } else if (status == 1) {
                        // Status 1 shows a tamper message and, like the failure branches, sends
                        // the user to LoginActivity on confirm.
                        new MessageDialog(OrderDetailActivity.this, "您的订单信息已被非法篡改！", "", new MessageDialog.ConfirmListener() {
                            @Override
                            public void onConfirm(String input) {
                                Intent intent = new Intent(OrderDetailActivity.this, LoginActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }).show();
                    }
                    break;
            }
        }

    };

    // 提交支付结果
    class PayResultCallback implements Callback<BasicBean> {
        /**
         * Handles the reply to submitPayInfo. The loading dialog is closed first. A null reply or
         * a nonzero err_no shows a message and keeps the screen open, while err_no 0 returns
         * RESULT_OK to the caller and finishes.
         */
        @Override
        public void onResult(BasicBean basic) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (basic == null) {
                new MessageDialog(OrderDetailActivity.this, "", "", new MessageDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(String input) {

                    }
                }).show();
            } else {
                if (basic.getErr_no() == 0) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    new MessageDialog(OrderDetailActivity.this, basic.getErr_msg(), "", new MessageDialog.ConfirmListener() {
                        @Override
                        public void onConfirm(String input) {

                        }
                    }).show();
                }
            }
        }
    }

    /**
     * Builds the unsigned order string as key="value" pairs joined by &, with the order id as
     * subject, the order price as total fee and a URL-encoded notify URL. Each call draws a new
     * payNo, so the number sent to the SDK is the one later reported by submitPayInfo.
     */
    private String buildOrderInfo() {
        payNo = generateOutTradeNo();
        StringBuilder builder = new StringBuilder();
        builder.append("partner=\"").append("").append("\"");
        builder.append("&out_trade_no=\"").append(payNo).append("\"");
        builder.append("&subject=\"").append(String.valueOf(order.getId())).append("\"");
        builder.append("&body=\"").append("").append("\"");
        builder.append("&total_fee=\"").append(String.valueOf(order.getPrice())).append("\"");
        builder.append("&notify_url=\"").append(URLEncoder.encode(ApiUtils.alipayNotifyUrl)).append("\"");
        builder.append("&service=\"mobile.securitypay.pay").append("\"");
        builder.append("&_input_charset=\"UTF-8").append("\"");
        builder.append("&return_url=\"").append(URLEncoder.encode("http://m.alipay.com")).append("\"");
        builder.append("&payment_type=\"1").append("\"");
        builder.append("&seller_id=\"").append("").append("\"");
        builder.append("&it_b_pay=\"3m").append("\"");
        return new String(builder);
    }

    /**
     * Takes the current time as ten digits (month, day, hour, minute, second), appends the decimal
     * text of a random int and keeps the first 15 characters. For example "0305140307" plus
     * "1234567890" gives "030514030712345"; a negative random int puts a minus sign in the
     * eleventh character.
     */
    private String generateOutTradeNo() {
        SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss");
        String time = format.format(new Date());
        Random r = new Random();
        time += r.nextInt();
        return time.substring(0, 15);
    }

    /**
     * Trailing parameter appended after the sign in payWithAlipay.
     */
    private String getSignType() {
        return "sign_type=\"RSA\"";
    }

    /**
     * Sends a signed POST that cancels this order, and CancelOrderCallback handles the reply.
     * Without a network only a message dialog appears and nothing is sent.
     */
    void cancelOrder() {
        if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            orderId = order.getId().trim();
            progressDialog = ApiUtils.createLoadingDialog(this, "");
            progressDialog.show();
            String url = ApiUtils.cancelOrderUrl;
            Map<String, Object> params = new HashMap<String, Object>();
            ApiUtils.putCommonParams(this, params);
            // Timestamp in whole seconds; the same string is both signed and sent, so it is
            // computed once.
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            // The signed string joins IP address, location, order id, session id (the text "null"
            // when none is stored), site id, app version, Android version and timestamp in this
            // order. It is digested, then that digest is digested again. Changing the order or the
            // fields changes the sign value.
            String signParams = ApiUtils.getIpAddress(this) + ""
                    + location + orderId + preferences.getString("sessionid", "null") + siteId + MyApplication.appVersion + ApiUtils.getAndroidVersion() + timestamp;
            String key = SignUtil.digest(signParams);
            String sign = SignUtil.digest(key + "");
            params.put("loc", location);
            params.put("sign", sign);
            params.put("timestamp", timestamp);
            params.put("order_id", orderId);
            params.put("site_id", siteId);
            HttpClient.getInstance().request(url, params, "POST", BasicBean.class, new CancelOrderCallback());
        } else {
            new MessageDialog(this, "", "", new MessageDialog.ConfirmListener() {
                @Override
                public void onConfirm(String input) {

                }
            }).show();
        }
    }

    /**
     * Fills the payment fields, builds and signs the order string, and starts a worker thread that
     * passes the string to the payment SDK and posts the returned string to handler as PAY_RESULT.
     * Only failures while building the string or starting the thread reach the toast; errors
     * inside the thread are not caught here.
     */
    void payWithAlipay() {
        if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            orderId = order.getId().trim();
            payPrice = order.getPrice();
            // The pay_type text is trimmed and parsed into the int later reported as pay_type.
            payType = Integer.valueOf(order.getPay_type().trim());
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Payment time is taken here, when the payment starts, not when it is confirmed.
            payTime = format.format(new Date());
            try {
                // 订单
                String orderInfo = buildOrderInfo();

                // 对订单做RSA 签名
                String sign = d.b(orderInfo, "");
                // The sign is URL-encoded before it is wrapped in quotes in the final string.
                sign = URLEncoder.encode(sign);

                // 完整的符合支付宝参数规范的订单信息
                final String payInfo = orderInfo + "&sign=\"" + sign + "\"&" + getSignType();

                Runnable payRunnable = new Runnable() {

                    @Override
                    public void run() {
                        com.alipay.android.app.sdk.a alipay = new com.alipay.android.app.sdk.a(OrderDetailActivity.this, handler);
                        // 调用支付接口
                        String result = alipay.a(payInfo);

                        // A Message is used because this code runs off the main thread; handler
                        // receives it on the main thread.
                        Message msg = new Message();
                        msg.what = PAY_RESULT;
                        msg.obj = result;
                        handler.sendMessage(msg);
                    }
                };
                Thread pay = new Thread(payRunnable);
                pay.start();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "远程调用失败", Toast.LENGTH_SHORT).show();
            }
        } else {
            new MessageDialog(this, "", "", new MessageDialog.ConfirmListener() {
                @Override
                public void onConfirm(String input) {

                }
            }).show();
        }

    }

    /**
     * Reports a completed payment with a signed POST, using the fields set in payWithAlipay, and
     * PayResultCallback handles the reply. Offline, the dialog's confirm calls this method again,
     * so each confirmation retries the report.
     */
    void submitPayInfo() {
        if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            progressDialog = ApiUtils.createLoadingDialog(this, "");
            progressDialog.show();
            String url = ApiUtils.paySuccessUrl;
            Map<String, Object> params = new HashMap<String, Object>();
            ApiUtils.putCommonParams(this, params);
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            // Same signing scheme as cancelOrder, with pay number, price, time and type inserted
            // after the order id.
            String signParams = ApiUtils.getIpAddress(this) + ""
                    + location + orderId + payNo + payPrice + payTime + payType + preferences.getString("sessionid", "null") + siteId + MyApplication.appVersion + ApiUtils.getAndroidVersion() + timestamp;
            String key = SignUtil.digest(signParams);
            String sign = SignUtil.digest(key + "");
            params.put("loc", location);
            params.put("sign", sign);
            params.put("timestamp", timestamp);
            params.put("order_id", orderId);
            params.put("pay_no", payNo);
            params.put("pay_price", payPrice);
            params.put("pay_time", payTime);
            // pay_type is sent as an int, while the other payment values are strings.
            params.put("pay_type", payType);
            params.put("site_id", siteId);
            HttpClient.getInstance().request(url, params, "POST", BasicBean.class, new PayResultCallback());
        } else {
            new MessageDialog(this, "", "", new MessageDialog.ConfirmListener() {
                @Override
                public void onConfirm(String input) {
                    submitPayInfo();
                }
            }).show();
        }
    }

    // 取消订单
    class CancelOrderCallback implements Callback<BasicBean> {
        /**
         * Closes the loading dialog, then shows a message. Confirming that message returns
         * RESULT_OK and closes the screen only when err_no is 0.
         */
        @Override
        public void onResult(BasicBean basic) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (basic == null) {
                new MessageDialog(OrderDetailActivity.this, "", "", new MessageDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(String input) {

                    }
                }).show();
            } else {
                if (basic.getErr_no() == 0) {
                    new MessageDialog(OrderDetailActivity.this, "订单取消成功", "", new MessageDialog.ConfirmListener() {
                        @Override
                        public void onConfirm(String input) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    }).show();
                } else {
                    new MessageDialog(OrderDetailActivity.this, basic.getErr_msg(), "", new MessageDialog.ConfirmListener() {
                        @Override
                        public void onConfirm(String input) {

                        }
                    }).show();
                }
            }
        }
    }

    /**
     * A RESULT_OK reply is treated as coming from a comment screen. Its comment_productId extra is
     * passed to the adapter, and commented stays true for the rest of this screen. Other results
     * go to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            commented = true;
            String commentProductId = data.getStringExtra("comment_productId");
            adapter.setPendingComment(commentProductId, commented);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.order_detail);

        // 定位
        locationClient = new LocationClient(this.getApplicationContext());
        // The listener is registered before start so that the first fix updates location;
        // onDestroy undoes both.
        locationClient.registerLocationListener(locationListener);
        locationClient.start();
        locationClient.requestLocation();

        preferences = getSharedPreferences(getResources().getString(R.string.preference_person), Context.MODE_PRIVATE);
        siteId = preferences.getInt("site_id", 1);
        // The order arrives serialized in the intent; without it the views stay unfilled.
        order = (OrderListBean) getIntent().getSerializableExtra("orderBean");

        titleView = (TitleView) findViewById(R.id.deliver_order_title);
        titleView.setTitle("");
        // The back arrow behaves like the back key: RESULT_OK is set only after a comment was
        // made.
        titleView.setLeftButton(R.drawable.btn_style_title_back, new TitleView.ClickListener() {
            @Override
            public void onClick(View v) {
                if (commented) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    finish();
                }
            }
        });
        listView = (ListView) findViewById(R.id.deliver_listview);
        orderIdView = (TextView) findViewById(R.id.order_id);
        orderPriceView = (TextView) findViewById(R.id.order_price);
        payButton = (Button) findViewById(R.id.order_pay_btn);
        cancelButton = (Button) findViewById(R.id.order_cancel_btn);
        receiverView = (TextView) findViewById(R.id.my_address_receiver);
        mobileView = (TextView) findViewById(R.id.my_address_mobile);
        addressView = (TextView) findViewById(R.id.my_address);
        payMethodView = (TextView) findViewById(R.id.order_pay_method_value);
        deliverMethodView = (TextView) findViewById(R.id.deliver_method_value);
        noteView = (TextView) findViewById(R.id.order_note);

        priceTotalView = (TextView) findViewById(R.id.order_price_total);
        priceCashView = (TextView) findViewById(R.id.order_price_cash);
        priceShippingView = (TextView) findViewById(R.id.order_price_shipping);
        priceMinusView = (TextView) findViewById(R.id.order_price_minus);

        addressLayout = (RelativeLayout) findViewById(R.id.order_detail_address_layout);
        siteNameView = (TextView) findViewById(R.id.order_detail_sitename);
        addressLabelView = (TextView) findViewById(R.id.order_address_label);
        deliverDateView = (TextView) findViewById(R.id.deliver_date_value);

        if (order != null) {
            orderIdView.setText(order.getId());
            orderPriceView.setText("" + order.getPrice());
            final String payTypeValue = order.getPay_type();
            String status = order.getOrder_status();
            // Pay and cancel are offered only for status "0" with pay type "2" or "3"; every other
            // order hides both buttons.
            if (status.equals("0") && (payTypeValue.trim().equals("2") || payTypeValue.trim().equals("3"))) {
                payButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                payButton.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Type "3" opens CardPayActivity with the price and order id, and type "2"
                        // goes through payWithAlipay.
                        if (payTypeValue.trim().equals("3")) {
                            // 银联
                            Intent intent = new Intent(OrderDetailActivity.this, CardPayActivity.class);
                            intent.putExtra("price", order.getPrice());
                            intent.putExtra("order_id", order.getId());
                            startActivity(intent);
                        } else {
                            payWithAlipay();
                        }
                    }
                });
                cancelButton.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelDialog = new ConfirmDialog(OrderDetailActivity.this, "", "", "", new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void onConfirm(String input) {
                                // The cancel request is sent only when the dialog reports "true".
                                if ("true".equals(input)) {
                                    cancelOrder();
                                }
                            }
                        });
                        cancelDialog.show();
                    }
                });
            } else {
                payButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
            }

            // Delivery type "0" is store pickup: the store name replaces the receiver address
            // block. Any other type shows receiver, mobile and an address built from province,
            // city, district and street text joined without separators.
            if (order.getDelivery_type().equals("0")) {
                addressLabelView.setText("自提门店地址");
                siteNameView.setVisibility(View.VISIBLE);
                siteNameView.setText(order.getStore_name());
                addressLayout.setVisibility(View.GONE);
                deliverMethodView.setText("");
            } else {
                addressLabelView.setText("");
                siteNameView.setVisibility(View.GONE);
                addressLayout.setVisibility(View.VISIBLE);
                deliverMethodView.setText("示例商城官方配送");
                receiverView.setText(order.getReceiver());
                mobileView.setText(order.getMobile());
                addressView.setText(order.getProv() + order.getCity() + order.getDistrict() + order.getAddress());
            }
            if (order.getPay_type().equals("1")) {
                payMethodView.setText("");
            } else if (order.getPay_type().equals("2")) {
                payMethodView.setText("");
            } else if (order.getPay_type().equals("3")) {
                payMethodView.setText("");
            }
            noteView.setText(order.getNote());
            // The raw list from the order is cast, unchecked, to the row type the adapter expects.
            details = (List) order.getDetails();

            priceTotalView.setText("" + order.getPrice_total());
            priceCashView.setText("" + order.getPrice_cash());
            priceShippingView.setText("" + order.getPrice_shipping());
            priceMinusView.setText("" + order.getPrice_minus());

            deliverDateView.setText(order.getDate_type());
        }
        // The adapter also receives the order status, and the list height is adjusted after the
        // adapter is set.
        adapter = new OrderDetailAdapter(OrderDetailActivity.this, details, order.getOrder_status());
        listView.setAdapter(adapter);
        ApiUtils.adjustListViewHeight(listView);
    }

    /**
     * Releases the location client that onCreate registered and started.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        locationClient.unRegisterLocationListener(locationListener);
        locationClient.stop();
    }

    /**
     * Saves each non-null fix as "longitude,latitude", both in the location field and under "loc"
     * in preferences; for example 116.4 and 39.9 give "116.4,39.9". A null fix keeps the previous
     * value.
     */
    public class LocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // 保存定位结果
            if (location != null) {
                OrderDetailActivity.this.location = location.getLongitude() + "," + location.getLatitude();
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("loc", OrderDetailActivity.this.location);
                editor.commit();
            }
        }
    }

    /**
     * The back key mirrors the title back arrow, and the event is still passed to the superclass
     * after finish.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (commented) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    finish();
                }
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
}
