/*
 * Displays the tracking history of the order passed as "orderBean": its id, a pay-type label and
 * the order's actions in a list driven by OrderTraceAdapter.
 */
package cn.com.hl.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.hl.R;
import cn.com.hl.adapter.OrderTraceAdapter;
import cn.com.hl.util.ApiUtils;
import cn.com.hl.model.OrderListBean;
import cn.com.hl.view.TitleView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OrderTraceActivity extends FragmentActivity {

    ListView listView;
    OrderTraceAdapter adapter;
    /**
     * Rows for the action list; stays empty when no order is passed, so the adapter still gets a
     * list.
     */
    List<HashMap<String, String>> actions = new ArrayList<HashMap<String, String>>();

    TitleView titleView;

    /**
     * Order taken from the launching intent; null when the extra is absent.
     */
    OrderListBean order;

    TextView orderIdView;
    TextView payTypeView;

    SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.order_trace);
        order = (OrderListBean) getIntent().getSerializableExtra("orderBean");
        titleView = (TitleView) findViewById(R.id.deliver_order_title);
        titleView.setTitle("");
        titleView.setLeftButton(R.drawable.btn_style_title_back, new TitleView.ClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        listView = (ListView) findViewById(R.id.deliver_listview);
        orderIdView = (TextView) findViewById(R.id.order_id);
        payTypeView = (TextView) findViewById(R.id.order_pay_type);
        if (order != null) {
            orderIdView.setText(order.getId());
            // Pay types "1", "2" and "3" each have their own branch for the label, and every other
            // value falls to the last branch.
            if (order.getPay_type().equals("1")) {
                payTypeView.setText("");
            } else if (order.getPay_type().equals("2")) {
                payTypeView.setText("");
            } else if (order.getPay_type().equals("3")) {
                payTypeView.setText("");
            } else {
                payTypeView.setText("");
            }
            // The order's actions are cast, unchecked, to the row type the adapter expects.
            actions = (List) order.getActions();
        }
        adapter = new OrderTraceAdapter(OrderTraceActivity.this, actions);
        listView.setAdapter(adapter);
        // The height is adjusted after the adapter is set, with or without an order.
        ApiUtils.adjustListViewHeight(listView);
    }

    /**
     * The back key finishes the screen without setting a result and still passes the event to the
     * superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

}
