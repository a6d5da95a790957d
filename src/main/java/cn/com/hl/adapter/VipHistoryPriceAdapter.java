/*
 * Lists past prices, where each row is a map whose "day" and "price" values are shown as text. The
 * list is held by reference; setHistoryItems swaps in a new list and notifies the view, and
 * getView reuses rows through a holder tag that keeps the two TextViews.
 */
package cn.com.hl.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.hl.R;

import java.util.HashMap;
import java.util.List;

public class VipHistoryPriceAdapter extends BaseAdapter {
	Context context;
	List<HashMap<String, Object>> historyItems;
	private LayoutInflater inflater;

	public VipHistoryPriceAdapter(Context context,
			List<HashMap<String, Object>> historyItems) {
		this.historyItems = historyItems;
		this.context = context;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public HashMap<String, Object> getHistoryAt(int position) {
		return historyItems.get(position);
	}

	/**
	 * Replaces the list reference without copying it, then triggers a redraw.
	 */
	public void setHistoryItems(List<HashMap<String, Object>> historyItems) {
		this.historyItems = historyItems;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return historyItems.size();
	}

	@Override
	public Object getItem(int position) {
		return getHistoryAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final VipHistoryPriceViewHolder holder;
		if (convertView == null) {
			convertView = inflater
					.inflate(R.layout.vip_history_price_item, null);
			holder = new VipHistoryPriceViewHolder();
			holder.priceText = (TextView) convertView
					.findViewById(R.id.vip_history_price);
			holder.dateText = (TextView) convertView
					.findViewById(R.id.vip_history_price_date);

			convertView.setTag(holder);
		} else {
			holder = (VipHistoryPriceViewHolder) convertView.getTag();
		}
		HashMap<String, Object> values = historyItems.get(position);
		// String.valueOf turns any value into text, so a missing key shows "null"; the price gets
		// a ￥ prefix, for example 12.5 becomes "￥12.5".
		holder.dateText.setText(String.valueOf(values.get("day")));
		holder.priceText.setText("￥"+String.valueOf(values.get("price")));

		return convertView;
	}

	static class VipHistoryPriceViewHolder {
		TextView priceText, dateText;

	}
}
