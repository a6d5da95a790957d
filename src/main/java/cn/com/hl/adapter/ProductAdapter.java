/*
 * Grid adapter for product results showing a thumbnail, title and yen-prefixed price. The search
 * keyword is copied from SearchResultActivity's static field at construction. When the keyword is
 * non-empty and the title contains its trimmed form, the first occurrence is colored red.
 * setProducts replaces the list and redraws.
 */
package cn.com.hl.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.hl.R;
import cn.com.hl.activity.SearchResultActivity;
import cn.com.hl.model.ProductBean;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ProductAdapter extends BaseAdapter {
	List<ProductBean> products;
	Context context;
	DisplayImageOptions options;
	ImageLoader imageLoader;
	String keyword;

	public ProductAdapter(Context c, List<ProductBean> products) {
		super();
		this.products = products;
		this.context = c;
		// Read once here, so a later keyword change applies only to a new adapter. The value must
		// be non-null, because getView calls equals on it.
		this.keyword=SearchResultActivity.keyword;
		// 初始化图片下载组件
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_empty)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisk(true).build();
		// The options above show ic_empty for empty URIs or failed loads, decode as RGB_565 and
		// cache on disk. No scale type is set.
		imageLoader = ImageLoader.getInstance();
	}
	
	public void setProducts(List<ProductBean> products) {
		this.products = products;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return products.size();
	}

	@Override
	public Object getItem(int position) {
		return this.products.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ProductViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.child_category_product_gridview_item, null);
			holder = new ProductViewHolder();
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.fragment_index_new_product_gridview_item_img);
			holder.titleView = (TextView) convertView
					.findViewById(R.id.fragment_index_new_product_gridview_item_title);
			holder.priceView = (TextView) convertView
					.findViewById(R.id.fragment_index_new_product_gridview_item_price);
			convertView.setTag(holder);
		} else {
			holder = (ProductViewHolder) convertView.getTag();
		}
		// 首先要获取图片URL和标题
		String uri = products.get(position).getThumb();
		String title = products.get(position).getTitle();
		String price = products.get(position).getPrice();
		imageLoader.displayImage(uri, holder.imageView, options);
		if(keyword.equals("")){
			holder.titleView.setText(title);
		}else{
			//定义高亮关键字
			if(title.contains(keyword.trim())){
				String highlight = keyword.trim();
				SpannableStringBuilder spannable = new SpannableStringBuilder(title);
				ForegroundColorSpan span = new ForegroundColorSpan(Color.RED);
				// Only the first match is colored. For the title "Green Tea Gift" and keyword
				// "Tea", indexOf returns 6 and the span covers 6 to 9.
				spannable.setSpan(span, title.indexOf(highlight), title.indexOf(highlight)+highlight.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.titleView.setText(spannable);
			}else{
				holder.titleView.setText(title);
			}
		}
		// The price is shown as received after a full-width yen sign, with no number formatting.
		holder.priceView.setText("￥"+price);
		return convertView;
	}

	/**
	 * Caches a cell's image, title and price views so lookups run only when a cell is inflated.
	 */
	class ProductViewHolder {
		ImageView imageView;
		TextView titleView;
		TextView priceView;
	}

}
