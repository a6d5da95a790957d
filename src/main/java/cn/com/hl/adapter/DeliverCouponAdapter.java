/*
 * Lists coupons given as string maps so one can be picked for an order. Each row shows the "des"
 * entry, and tapping its button hands the row's "id" and "balance" back to the activity that
 * started the current one. The result is written into the current activity's own starting intent,
 * set with RESULT_OK, and the activity then finishes, so the Context passed in must be that
 * Activity.
 */
package cn.com.hl.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.hl.R;

import java.util.HashMap;
import java.util.List;

public class DeliverCouponAdapter extends BaseAdapter{
	
	Context context;
	List<HashMap<String,String>> items;
	private LayoutInflater inflater;

	public DeliverCouponAdapter(Context context,List<HashMap<String,String>> items){
		this.items = items;
		this.context = context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	
	public HashMap<String, String> getItemMap(int position){
		return items.get(position);
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getItemMap(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = convertView;
		DeliverCouponHolder holder;
		if(view == null){
			view = inflater.inflate(R.layout.activity_deliver_order_coupon_item, null);
			holder = new DeliverCouponHolder();
			holder.desText = (TextView) view.findViewById(R.id.my_coupon_des);
			holder.button = (TextView)view.findViewById(R.id.my_coupon_btn);
			view.setTag(holder);
		}else{
			holder = (DeliverCouponHolder) view.getTag();
		}
		// The map is read by key only, so each item needs "des", "id" and "balance" entries to
		// fill the row and the result.
		final HashMap<String,String> map = items.get(position);
		holder.desText.setText(map.get("des"));
		final String id = map.get("id");
		// String.valueOf turns a missing "balance" entry into the text "null", while a missing
		// "id" is put into the intent as a null extra.
		final String balance = String.valueOf(map.get("balance"));
		
		// The listener is set again on every bind, so a recycled button always returns the values
		// of the row it shows at that moment.
		holder.button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = ((Activity)context).getIntent();
				intent.putExtra("cash_id", id);
				intent.putExtra("balance", balance);
				((Activity)context).setResult(Activity.RESULT_OK, intent);
				((Activity)context).finish();
			}
		});
		return view;
	}

	class DeliverCouponHolder{
		TextView desText;
		TextView button;
	}
}
