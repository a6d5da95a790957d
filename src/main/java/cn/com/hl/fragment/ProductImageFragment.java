/*
 * Shows one promotional image whose URL comes from the fragment's arguments and, when tapped,
 * opens a screen chosen by the item's type. The view and argument bean are taken in onCreateView,
 * loader options are built in onAttach, and the image is bound in onActivityCreated, which uses
 * both. Without a fragBean argument the image stays empty and gets no click handler.
 */
package cn.com.hl.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.com.hl.R;
import cn.com.hl.activity.ChildCategoryActivity;
import cn.com.hl.activity.ProductDetailActivity;
import cn.com.hl.activity.SpecialActivity;
import cn.com.hl.activity.WebViewActivity;
import cn.com.hl.model.CategoryBean;
import cn.com.hl.model.FragBean;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ProductImageFragment extends Fragment {

	ImageView imageView;
	ImageLoader imageLoader;
	DisplayImageOptions options;
	/**
	 * Stays null when no arguments were given.
	 */
	FragBean fragBean = null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.product_image,
				container, false);
		imageView = (ImageView) fragmentView.findViewById(R.id.product_detail_image);
		Bundle bundle = getArguments(); //获得传递的参数包
		if(bundle != null){
			fragBean = (FragBean) bundle.getSerializable("fragBean");
		}
		return fragmentView;
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// An empty URL or a failed load shows ic_empty; RGB_565 stores 2 bytes per pixel instead
		// of 4, and downloads are cached on disk.
		options = new DisplayImageOptions.Builder()
				 .showImageForEmptyUri(R.drawable.ic_empty)
				 .showImageOnFail(R.drawable.ic_empty)
				 .bitmapConfig(Bitmap.Config.RGB_565) 
				 .cacheOnDisk(true)
				 .build(); 
				 imageLoader = ImageLoader.getInstance();
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(fragBean != null) {
			imageLoader.displayImage(fragBean.getImg(), imageView, options);
			// FIT_XY stretches the image to fill the view, ignoring its aspect ratio.
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Type "1" builds a category from the url as id and the title as name, "2"
					// passes the whole bean to the product detail screen, "3" and "4" pass only
					// the url; any other type does nothing.
					if (fragBean.getType().equals("1")) { // 分类
						CategoryBean catlogCategoryBean = new CategoryBean();
						catlogCategoryBean.setId(fragBean.getUrl());
						catlogCategoryBean.setName(fragBean.getTitle());
						Intent intent = new Intent(getActivity(), ChildCategoryActivity.class);
						intent.putExtra("categoryBean", catlogCategoryBean);
						ProductImageFragment.this.startActivity(intent);
					} else if (fragBean.getType().equals("2")) { // 商品
						Intent intent = new Intent(getActivity(), ProductDetailActivity.class);
						intent.putExtra("fragBean", fragBean);
						getActivity().startActivity(intent);
					} else if (fragBean.getType().equals("3")) { // 推广网页
						Intent intent = new Intent(getActivity(), WebViewActivity.class);
						intent.putExtra("url", fragBean.getUrl());
						getActivity().startActivity(intent);
					} else if (fragBean.getType().equals("4")) {// 专题
						Intent intent = new Intent(getActivity(), SpecialActivity.class);
						intent.putExtra("url", fragBean.getUrl());
						getActivity().startActivity(intent);
					}
				}
			});
		}
	}
}
