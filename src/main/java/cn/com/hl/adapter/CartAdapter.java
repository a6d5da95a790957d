/*
 * List adapter that renders each CartBean as one promotion row. Each row has a sentence naming the
 * promotion, the free products, and one line joining the yen-prefixed discount, the score and the
 * coupon. Rows are recycled through CartViewHolder tags.
 */
package cn.com.hl.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.hl.R;
import cn.com.hl.model.CartBean;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

public class CartAdapter extends BaseAdapter {

	List<CartBean> carts;
	Context context;
	ObjectMapper mapper;
	private LayoutInflater inflater;

	public CartAdapter(Context c, List<CartBean> carts) {
		super();
		this.carts = carts;
		this.context = c;
		mapper = new ObjectMapper();
		inflater = (LayoutInflater) c
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Typed accessor behind getItem. A position outside the list throws IndexOutOfBoundsException.
	 */
	public CartBean getCart(int position) {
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
		// Ids are plain positions, so they shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CartViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.cart_free_product_item,
					null);
			holder = new CartViewHolder();
			holder.productView = (TextView) convertView
					.findViewById(R.id.commodity_item_product);
			holder.reduceView = (TextView) convertView
					.findViewById(R.id.commodity_item_reduce);
			holder.titleView = (TextView) convertView
					.findViewById(R.id.commodity_item_title_text);
			convertView.setTag(holder);
		} else {
			holder = (CartViewHolder) convertView.getTag();
		}
		//购物车活动
		CartBean bean = carts.get(position);
		String title="您购买的商品符合 \"" + bean.getTitle() + "\" 优惠活动";
		holder.titleView.setText(title);
		String productText="[可获得赠品]: " + bean.getProducts();
		holder.productView.setText(productText);
		// Values are joined exactly as the getters return them. For example, price 20, score 5 and
		// coupon 0 give "¥20", then ":5", then ":0", separated by runs of spaces.
		String reduceText="[可获得满减优惠]: \u00a5" + bean.getPrice()+"     [可获得积分]:"+bean.getScore()+"     [可获得优惠券]:"+bean.getCoupon();
		holder.reduceView.setText(reduceText);
		return convertView;
	}

	class CartViewHolder {
		TextView titleView;
		TextView productView;
		TextView reduceView;
	}
}
