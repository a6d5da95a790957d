/*
 * Fills grid cells with a product image and title from FragBean items, recycling cells through a
 * ProductHolder tag. Images load through the shared ImageLoader instance with fixed display
 * options built once in the constructor, and setProducts swaps the list and redraws.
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
import cn.com.hl.model.FragBean;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class NewProductAdapter extends BaseAdapter{
	
	Context context;
	List<FragBean> products;
	ImageLoader imageLoader;
	DisplayImageOptions imageOptions;
	
	public NewProductAdapter(Context context, List<FragBean> products){
		this.products = products;
		this.context = context;
		
		// Both an empty URI and a failed load fall back to ic_empty. RGB_565 stores two bytes per
		// pixel instead of four, and disk caching lets repeated cells reuse downloaded images.
		imageOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_empty)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.cacheOnDisk(true).build();
		imageLoader = ImageLoader.getInstance();
	}
	
	public void setProducts(List<FragBean> products){
		this.products = products;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return products.size();
	}

	@Override
	public Object getItem(int position) {
		return products.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = convertView;
		ProductHolder holder;
		
		// A null convertView means no cell can be reused, so one is inflated and its two child
		// views are cached in the tag.
		if(convertView == null){
			view = LayoutInflater.from(context).inflate(R.layout.index_new_product_gridview_item, null);
			holder = new ProductHolder();
			holder.image = (ImageView) view.findViewById(R.id.fragment_index_new_product_gridview_item_img);
			holder.titleText = (TextView) view.findViewById(R.id.fragment_index_new_product_gridview_item_title);
			view.setTag(holder);
		}else{
			holder = (ProductHolder) view.getTag();
		}
		
		String imgUrl = products.get(position).getImg();
		String title = products.get(position).getTitle();
		
		// displayImage runs on every bind, including recycled cells, so the loader replaces a
		// reused cell's old image with this position's image.
		imageLoader.displayImage(imgUrl, holder.image, imageOptions);
		holder.titleText.setText(title);
		
		return view;
		
	}
	
	class ProductHolder{
		ImageView image;
		TextView titleText;
	}

}
