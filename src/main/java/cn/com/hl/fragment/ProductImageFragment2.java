/*
 * Shows one product image described by an ImageBean passed in the fragment arguments. The
 * lifecycle order sets it up: onAttach builds the display options and takes the shared
 * ImageLoader, onCreateView finds the ImageView and reads the bean, and onActivityCreated, which
 * runs after both, loads the bean's thumb URL into the view.
 */
package cn.com.hl.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.com.hl.R;
import cn.com.hl.model.ImageBean;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ProductImageFragment2 extends Fragment {
	
	ImageView imageView;
	DisplayImageOptions displayOptions;
	ImageLoader imageLoader;
	ImageBean imageBean;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.product_image, container,
				false);
		imageView= (ImageView) root.findViewById(R.id.product_detail_image);
		imageBean = (ImageBean) getArguments().getSerializable("imageBean");
		return root;
	}
	@Override
	public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A missing or failing URL shows ic_empty; RGB_565 uses two bytes per pixel instead of
        // four, and downloaded images are kept on disk.
        displayOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_empty)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.cacheOnDisk(true)
				.build();
        imageLoader= ImageLoader.getInstance();
    }
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		imageLoader.displayImage(imageBean.getThumb(),imageView,displayOptions);
	}

}
