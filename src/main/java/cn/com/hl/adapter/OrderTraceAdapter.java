/*
 * Lists the steps of an order trace, with one map per row holding the text under "des" and the
 * time under "create_time". Rows are recycled through a ViewHolder, and the first row gets a
 * different icon from all the others.
 */
package cn.com.hl.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.hl.R;

import java.util.HashMap;
import java.util.List;

public class OrderTraceAdapter extends BaseAdapter{
	List<HashMap<String, String>> items;
	Context context;
	private LayoutInflater inflater;
	
	public OrderTraceAdapter(Context context, List<HashMap<String, String>> items) {
		this.items = items;
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public HashMap<String, String> getItemMap(int position)
	{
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
		// Ids are plain positions.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.order_trace_listview_item,
					null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.order_trace_img);
			holder.contentView = (TextView) convertView.findViewById(R.id.order_trace_content);
			holder.timeView = (TextView) convertView.findViewById(R.id.order_trace_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Both branches set the background because a recycled row may come from any position. For
		// example, a view last used at row 0 and reused at row 3 must switch from star1 to star2.
		if(position==0)
		{
			holder.icon.setBackgroundResource(R.drawable.star1);
		}
		else
		{
			holder.icon.setBackgroundResource(R.drawable.star2);
		}
		HashMap<String, String> item = items.get(position);
		holder.contentView.setText(item.get("des"));
		holder.timeView.setText(item.get("create_time"));
		return convertView;
	}
	
	class ViewHolder {
		ImageView icon;
		TextView contentView;
		TextView timeView;
	}

}
