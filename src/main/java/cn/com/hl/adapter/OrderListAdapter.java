/*
 * Shows a list of orders, each row with up to three product thumbnails, the creation time, a ￥
 * price, the number of detail entries and a status description. getView reuses rows through a
 * ViewHolder and picks how many thumbnail slots are visible from the size of the order's details
 * list. It also wires two click handlers: the row opens OrderDetailActivity for a result, and the
 * follow button opens OrderTraceActivity, both carrying the OrderListBean as the extra
 * "orderBean". setOrders swaps in a new list and redraws.
 */
package cn.com.hl.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.hl.R;
import cn.com.hl.activity.OrderDetailActivity;
import cn.com.hl.activity.OrderTraceActivity;
import cn.com.hl.model.OrderListBean;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;
import java.util.Map;

public class OrderListAdapter extends BaseAdapter{
	List<OrderListBean> orders;
	Context context;
	private LayoutInflater inflater;
	DisplayImageOptions options;
	ImageLoader imageLoader;
	ObjectMapper mapper;
	
	public OrderListAdapter(Context context, List<OrderListBean> orders) {
		this.orders = orders;
		this.context = context;
		this.mapper = new ObjectMapper();
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		options = new DisplayImageOptions.Builder()
        .showImageForEmptyUri(R.drawable.ic_empty)
			.showImageOnFail(R.drawable.ic_empty)
        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .cacheOnDisk(true)
        .build();
		imageLoader =ImageLoader.getInstance();
	}
	
	public OrderListBean getOrder(int position)
	{
		return orders.get(position);
	}

	/**
	 * Replaces the held list reference and calls notifyDataSetChanged, so the list view asks
	 * getCount and getView again.
	 */
	public void setOrders(List<OrderListBean> orders) {
		this.orders = orders;
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return orders.size();
	}

	@Override
	public Object getItem(int position) {
		return getOrder(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids equal positions, so they change whenever the list is replaced.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.order_listview_item,
					null);
			holder = new ViewHolder();
			holder.image1 = (ImageView) convertView.findViewById(R.id.commodity_item_imageview1);
			holder.image2 = (ImageView) convertView.findViewById(R.id.commodity_item_imageview2);
			holder.image3 = (ImageView) convertView.findViewById(R.id.commodity_item_imageview3);
			holder.timeView = (TextView) convertView.findViewById(R.id.order_time);
			holder.priceView = (TextView) convertView.findViewById(R.id.order_price);
			holder.countView = (TextView) convertView.findViewById(R.id.order_product_count);
			holder.statusView = (TextView) convertView.findViewById(R.id.order_status);
			holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.order_item_linearLayout);
			holder.layout2 = (LinearLayout) convertView.findViewById(R.id.commodity_item_imageview2_layout);
			holder.layout3 = (LinearLayout) convertView.findViewById(R.id.commodity_item_imageview3_layout);
			holder.followButton = (Button) convertView.findViewById(R.id.order_follow);
			convertView.setTag(holder);
		} else {

			holder = (ViewHolder) convertView.getTag();
		}
		
		OrderListBean order = orders.get(position);
		// getDetails is cast to a list of string maps, and each map's "thumb" value is passed as
		// an image URI.
		@SuppressWarnings("unchecked")
		List<Map<String,String>> details = (List<Map<String, String>>) order.getDetails();
		// Slots 2 and 3 sit inside layout2 and layout3, which are shown or hidden as a whole. For
		// example, 5 details show the first three thumbnails while the count text reads 5.
		if( details.size()==1)
		{
			imageLoader.displayImage(details.get(0).get("thumb"), holder.image1, options);
			holder.image1.setVisibility(View.VISIBLE);
			holder.layout2.setVisibility(View.GONE);
			holder.layout3.setVisibility(View.GONE);
		}
		else if(details.size()==2)
		{
			imageLoader.displayImage(details.get(0).get("thumb"), holder.image1, options);
			imageLoader.displayImage(details.get(1).get("thumb"), holder.image2, options);
			holder.image1.setVisibility(View.VISIBLE);
			holder.layout2.setVisibility(View.VISIBLE);
			holder.layout3.setVisibility(View.GONE);
		}
		else if(details.size()>=3)
		{
			imageLoader.displayImage(details.get(0).get("thumb"), holder.image1, options);
			imageLoader.displayImage(details.get(1).get("thumb"), holder.image2, options);
			imageLoader.displayImage(details.get(2).get("thumb"), holder.image3, options);
			holder.layout2.setVisibility(View.VISIBLE);
			holder.layout3.setVisibility(View.VISIBLE);
		}
		holder.timeView.setText(order.getCreate_time());
		holder.priceView.setText("￥"+order.getPrice());
		// The count is the number of detail entries. Appending "" turns the int into text, since
		// setText(int) would treat the value as a resource id.
		holder.countView.setText(details.size()+"");
		holder.statusView.setText(order.getOrder_status_des());
		// Listeners are set on every bind so that the captured position belongs to the row now
		// shown, and the order is fetched again when clicked.
		holder.itemLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				OrderListBean order = getOrder(position);
				Intent intent = new Intent(context,OrderDetailActivity.class);
				// Request code 1 lets the hosting Activity react when the detail screen returns;
				// context must be an Activity for this cast.
				intent.putExtra("orderBean", order);
				((Activity)context).startActivityForResult(intent, 1);
			}
			
		});
		holder.followButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				OrderListBean order = getOrder(position);
				Intent intent = new Intent(context,OrderTraceActivity.class);
				intent.putExtra("orderBean", order);
				// The trace screen is started without asking for a result.
				context.startActivity(intent);
			}
			
		});
		return convertView;
	}
	
	/**
	 * The holder caches the child views found once per inflated row, so recycled rows skip
	 * findViewById.
	 */
	class ViewHolder {
		ImageView image1,image2,image3;
		TextView timeView,priceView,countView,statusView;
		LinearLayout itemLayout,layout2,layout3;
		Button followButton;
	}

}
