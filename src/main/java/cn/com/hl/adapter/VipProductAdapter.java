/*
 * Lists products from string-keyed maps, showing a thumbnail, the title, the spec in parentheses
 * and the price with a ￥ sign. setProducts replaces the list and notifies the view, and getView
 * reuses rows through a holder tag. On every bind the history button is set to open
 * VipHistoryPriceActivity with the row's "id" as the "product_id" extra. The Context must be an
 * Activity, since the click handler casts it to start that activity.
 */
package cn.com.hl.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.hl.R;
import cn.com.hl.activity.VipHistoryPriceActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;

public class VipProductAdapter extends BaseAdapter {

	Context context;
	SharedPreferences preferences;

	List<HashMap<String, Object>> products;
	private LayoutInflater inflater;

	DisplayImageOptions imageOptions;
	ImageLoader imageLoader;

	public VipProductAdapter(Context context,
			List<HashMap<String, Object>> products) {
		this.products = products;
		this.context = context;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		preferences = context.getSharedPreferences(context.getResources()
				.getString(R.string.preference_person), Context.MODE_PRIVATE);

		// An empty URI shows ic_empty while a failed load shows fenlei_suoyou; RGB_565 halves
		// memory per pixel compared with ARGB_8888, and images are cached on disk.
		imageOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.fenlei_suoyou)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.cacheOnDisk(true)
				.build();
		imageLoader = ImageLoader.getInstance();
	}

	public HashMap<String, Object> getProductAt(int position) {
		return this.products.get(position);
	}

	public void setProducts(List<HashMap<String, Object>> products) {
		this.products = products;
		notifyDataSetChanged();
	}
	

	@Override
	public int getCount() {
		return this.products.size();
	}

	@Override
	public Object getItem(int position) {
		return getProductAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final VipProductViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.vip_product__listview_item,
					null);
			holder = new VipProductViewHolder();

			// ui
			holder.thumbView = (ImageView) convertView
					.findViewById(R.id.vip_product_thumb);
			holder.specText = (TextView) convertView
					.findViewById(R.id.vip_product_spec);
			holder.priceText = (TextView) convertView
					.findViewById(R.id.vip_product_price);
			holder.titleText = (TextView) convertView
					.findViewById(R.id.vip_product_title);
			holder.historyButton = (Button) convertView
					.findViewById(R.id.vip_product_history_price_btn);

			convertView.setTag(holder);
		} else {
			holder = (VipProductViewHolder) convertView.getTag();
		}
		HashMap<String, Object> values = this.products.get(position);

		// data
		String thumb = values.get("thumb") == null ? null : String.valueOf(values.get("thumb"));
		imageLoader.displayImage(thumb, holder.thumbView, this.imageOptions);
		holder.titleText.setText(String.valueOf(values.get("title")));
		// Values are joined as text, so a spec of "500g" shows "(500g)" and a missing one shows
		// "(null)".
		holder.specText.setText("(" + values.get("spec") + ")");
		holder.priceText.setText("￥" + values.get("price"));

		// The listener is set again on each bind and reads the list only when clicked, so after
		// setProducts it uses the list current at that moment.
		holder.historyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String product_id = String
						.valueOf(getProductAt(position).get("id"));
				Intent intent = new Intent(context,
						VipHistoryPriceActivity.class);
				intent.putExtra("product_id", product_id);
				((Activity) context).startActivity(intent);
			}
		});
		return convertView;

	}

	/**
	 * Holds the row's views found once at inflation and kept in the row's tag.
	 */
	static class VipProductViewHolder {
		TextView titleText, priceText, specText;
		ImageView thumbView;
		Button historyButton;
	}
}
