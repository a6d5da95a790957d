/*
 * Shows a list of store entries, each a map of strings, as rows whose only text is the entry's
 * "name" value. getView inflates store_item only for new rows and keeps its TextView in a
 * StoreViewHolder tag, so recycled rows skip the lookup.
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

/**
 * 营业厅列表Adapter
 * 
 */
public class StoreAdapter extends BaseAdapter {
	Context context;
	/**
	 * Kept by reference and with no setter, so changes go into this list followed by
	 * notifyDataSetChanged.
	 */
	List<HashMap<String, String>> stores;
	private LayoutInflater inflater;

	public StoreAdapter(Context context, List<HashMap<String, String>> stores) {
		this.stores = stores;
		this.context = context;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public HashMap<String, String> getStoreAt(int position) {
		return stores.get(position);
	}

	@Override
	public int getCount() {
		return stores.size();
	}

	@Override
	public Object getItem(int position) {
		return getStoreAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final StoreViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.store_item, null);
			holder = new StoreViewHolder();
			holder.nameText = (TextView) convertView
					.findViewById(R.id.store_name);
			convertView.setTag(holder);
		} else {
			holder = (StoreViewHolder) convertView.getTag();
		}
		// A map without "name" yields null, which the TextView shows as empty text.
		holder.nameText.setText(stores.get(position).get("name"));
		return convertView;
	}

	static class StoreViewHolder {
		TextView nameText;
	}

}
