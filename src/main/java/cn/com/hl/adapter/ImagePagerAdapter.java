/*
 * Pages through product images, building a new ProductImageFragment2 for each position that gets
 * the ImageBean at that position as the serializable argument "imageBean". The page count starts
 * at the list size and can be changed through setCount.
 */
package cn.com.hl.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cn.com.hl.fragment.ProductImageFragment2;
import cn.com.hl.model.ImageBean;

import java.util.List;

public class ImagePagerAdapter extends FragmentPagerAdapter {  
    
	List<ImageBean> images;
	private int count;
	
    public ImagePagerAdapter(FragmentManager fm,List<ImageBean> images) {
        super(fm);
        this.images = images;
        this.count = images.size();
    }  
  
    @Override  
    public Fragment getItem(int position) {  
        Fragment fragment = new ProductImageFragment2();  
        Bundle bundle = new Bundle();
		bundle.putSerializable("imageBean", images.get(position));
        fragment.setArguments(bundle);  
        return fragment;  
    }  
  
    @Override  
    public int getCount() {  
        return count;  
    }  
  
    /**
     * Only values from 1 to 10 are accepted. An accepted value should not exceed images.size(),
     * because getItem reads images.get(position) directly.
     */
    public void setCount(int count) {  
        if (count > 0 && count <= 10) {  
            this.count = count;  
            notifyDataSetChanged();  
        }  
    }  
}
