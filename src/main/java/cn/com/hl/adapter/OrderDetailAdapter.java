/*
 * Lists the products of one order, each row backed by a map of strings read by keys such as
 * product_name, thumb, product_id and is_comment. When the order status is "20", each row shows a
 * comment button. The button is enabled and opens WriteCommentActivity for a result when
 * is_comment is "0", and is grey and disabled when it is "1"; for any other status the button is
 * hidden. After a comment is written, the caller passes the product id to setPendingComment, and
 * the next redraw marks that row as commented in its backing map, so later redraws keep the grey
 * state.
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
import android.widget.TextView;

import cn.com.hl.R;
import cn.com.hl.activity.WriteCommentActivity;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.HashMap;
import java.util.List;

public class OrderDetailAdapter extends BaseAdapter{
	List<HashMap<String, String>> items;
	Context context;
	private LayoutInflater inflater;
	DisplayImageOptions options;
	ImageLoader imageLoader;
	ObjectMapper mapper;
	/**
	 * Product id and flag set by setPendingComment. Both are cleared once the matching row is
	 * drawn, so the mark is applied only once.
	 */
	String pendingProductId="";
	boolean pending=false;
	String orderStatus;
	
	public OrderDetailAdapter(Context context, List<HashMap<String, String>> items,String orderStatus) {
		this.items = items;
		this.context = context;
		this.mapper = new ObjectMapper();
		this.orderStatus = orderStatus;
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
	
	public HashMap<String, String> getItemMap(int position)
	{
		return items.get(position);
	}
	
	/**
	 * Calls notifyDataSetChanged so that getView runs again for the shown rows and can apply the
	 * pending mark to the matching one.
	 */
	public void setPendingComment(String pendingProductId,boolean pending)
	{
		this.pendingProductId = pendingProductId;
		this.pending = pending;
		this.notifyDataSetChanged();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.order_detail_listview_item,
					null);
			holder = new ViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.commodity_item_imageview);
			holder.nameView = (TextView) convertView.findViewById(R.id.order_detail_content);
			holder.commentButton = (Button) convertView.findViewById(R.id.order_detail_comment);
			convertView.setTag(holder);
		} else {

			holder = (ViewHolder) convertView.getTag();
		}
		
		HashMap<String, String> map = items.get(position);
		String isComment = map.get("is_comment");
		String thumb = map.get("thumb");
		imageLoader.displayImage(thumb, holder.imageView, options);
		holder.nameView.setText(map.get("product_name"));
		// Visibility is set in both branches because holders are reused across rows.
		if(this.orderStatus.equals("20")){
			holder.commentButton.setVisibility(View.VISIBLE);
			if(isComment.equals("0"))
			{
				// Both the id match and the flag are required. Writing "1" into the backing map
				// keeps the commented state after the flags are cleared, on every later redraw.
				if(this.pendingProductId.equals(map.get("product_id"))&&this.pending)
				{
					this.pendingProductId="";
					this.pending=false;
					items.get(position).put("is_comment", "1");
					holder.commentButton.setText("已评论");
					holder.commentButton.setBackgroundResource(R.drawable.btn_style_gray);
					holder.commentButton.setEnabled(false);
				}
				else
				{
					// Text, background and enabled state are set again because this holder may be
					// reused from a row that was already commented.
					holder.commentButton.setText("添加评论");
					holder.commentButton.setBackgroundResource(android.R.drawable.btn_default);
					holder.commentButton.setEnabled(true);
					// The listener reads the map when clicked and sends the order id, product id,
					// name and thumb to WriteCommentActivity with request code 1. context must be
					// an Activity for the cast used here.
					holder.commentButton.setOnClickListener(new View.OnClickListener(){
	
						@Override
						public void onClick(View v) {
							String orderId = items.get(position).get("order_id");
							String productId = items.get(position).get("product_id");
							String productName =  items.get(position).get("product_name");
							String itemThumb = items.get(position).get("thumb");
							Intent intent = new Intent(context,WriteCommentActivity.class);
							intent.putExtra("order_id", orderId);
							intent.putExtra("product_id", productId);
							intent.putExtra("product_name", productName);
							intent.putExtra("thumb", itemThumb);
							((Activity)context).startActivityForResult(intent, 1);
						}
						
					});
				}
			}
			else if(isComment.equals("1"))
			{
				holder.commentButton.setText("已评论");
				holder.commentButton.setBackgroundResource(R.drawable.btn_style_gray);
				holder.commentButton.setEnabled(false);
			}
		}else{
			holder.commentButton.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	class ViewHolder {
		ImageView imageView;
		TextView nameView;
		Button commentButton;
	}

}
