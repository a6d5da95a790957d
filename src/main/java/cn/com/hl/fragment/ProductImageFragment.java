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
	FragBean fragBean = null;
	@Override
	public View a(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.product_image,
				container, false);
		imageView = (ImageView) fragmentView.findViewById(R.id.product_detail_image);
		Bundle bundle = m(); //获得传递的参数包
		if(bundle != null){
			fragBean = (FragBean) bundle.getSerializable("fragBean");
		}
		return fragmentView;
	}
	@Override
	public void a(Activity activity) {
		super.a(activity);
		options = new DisplayImageOptions.Builder()
				 .showImageForEmptyUri(R.drawable.ic_empty)
				 .showImageOnFail(R.drawable.ic_empty)
				 .bitmapConfig(Bitmap.Config.RGB_565) 
				 .cacheOnDisk(true)
				 .build(); 
				 imageLoader = ImageLoader.getInstance();
	}
	@Override
	public void d(Bundle savedInstanceState) {
		super.d(savedInstanceState);
		if(fragBean != null) {
			imageLoader.displayImage(fragBean.getImg(), imageView, options);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (fragBean.getType().equals("1")) { // 分类
						CategoryBean catlogCategoryBean = new CategoryBean();
						catlogCategoryBean.setId(fragBean.getUrl());
						catlogCategoryBean.setName(fragBean.getTitle());
						Intent intent = new Intent(p(), ChildCategoryActivity.class);
						intent.putExtra("categoryBean", catlogCategoryBean);
						ProductImageFragment.this.a(intent);
					} else if (fragBean.getType().equals("2")) { // 商品
						Intent intent = new Intent(p(), ProductDetailActivity.class);
						intent.putExtra("fragBean", fragBean);
						p().startActivity(intent);
					} else if (fragBean.getType().equals("3")) { // 推广网页
						Intent intent = new Intent(p(), WebViewActivity.class);
						intent.putExtra("url", fragBean.getUrl());
						p().startActivity(intent);
					} else if (fragBean.getType().equals("4")) {// 专题
						Intent intent = new Intent(p(), SpecialActivity.class);
						intent.putExtra("url", fragBean.getUrl());
						p().startActivity(intent);
					}
				}
			});
		}
	}
}
