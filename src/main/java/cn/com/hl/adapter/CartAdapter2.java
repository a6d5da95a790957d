/*
 * Shows cart entries as list rows, one CartBean per row. getView inflates a row only when no
 * recycled view is passed in, keeps the row's child views in a ViewHolder stored as the view's
 * tag, and then fills the thumbnail, title, amount and price from the bean at that position.
 * Thumbnails load through the shared ImageLoader instance, using display options built once in the
 * constructor. The list passed in is held as is, so its size and order define the rows.
 */
package cn.com.hl.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.hl.R;
import cn.com.hl.model.CartBean;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class CartAdapter2 extends BaseAdapter{
	List<CartBean> carts;
	Context context;
	private LayoutInflater inflater;
	DisplayImageOptions options;
	ImageLoader imageLoader;
	ObjectMapper mapper;
	
	public CartAdapter2(Context context, List<CartBean> carts) {
		this.carts = carts;
		this.context = context;
		this.mapper = new ObjectMapper();
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Empty or failing image URIs show ic_empty. RGB_565 uses 2 bytes per pixel instead of the
		// 4 of ARGB_8888, and loaded images are also kept in the disk cache.
		options = new DisplayImageOptions.Builder()
        .showImageForEmptyUri(R.drawable.ic_empty)
			.showImageOnFail(R.drawable.ic_empty)
        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .cacheOnDisk(true)
        .build();
		imageLoader =ImageLoader.getInstance();
	}
	
	public CartBean getCart(int position)
	{
		return carts.get(position);
	}

	@Override
	public int getCount() {
		return carts.size();
	}

	@Override
	public Object getItem(int position) {
		return getCart(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow positions and shift if entries are
		// inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_deliver_order_product_item,
					null);
			holder = new ViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.commodity_item_imageview);
			holder.amountView = (TextView) convertView.findViewById(R.id.commodity_item_buy_num_text);
			holder.priceView = (TextView) convertView.findViewById(R.id.cart_item_price_text);
			holder.titleView = (TextView) convertView.findViewById(R.id.commodity_item_title_text);
			convertView.setTag(holder);
		} else {

			holder = (ViewHolder) convertView.getTag();
		}
		
		CartBean cart = carts.get(position);
		String thumb = cart.getThumb();
		imageLoader.displayImage(thumb, holder.imageView, options);
		holder.titleView.setText(cart.getTitle());
		holder.amountView.setText(cart.getAmount());
		// This is the default price text. A type of "2" replaces it with the integral count
		// followed by 积分, and a type other than "1" or "2" keeps this ￥ price.
		holder.priceView.setText("￥"+cart.getPrice());
		if(cart.getType().trim().equals("2"))//type 2：积分
		{
			holder.priceView.setText(cart.getIntegral()+"积分");
		}
		else if(cart.getType().trim().equals("1"))//type 1：价格
		{
			holder.priceView.setText("￥"+cart.getPrice());
		}
		
		return convertView;
	}
	
	class ViewHolder {
		ImageView imageView;
		TextView titleView,amountView,priceView;
	}

}
