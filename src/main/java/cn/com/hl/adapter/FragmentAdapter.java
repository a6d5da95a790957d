/*
 * Pager adapter that creates a new ProductImageFragment for each page and passes the matching
 * FragBean in its arguments under "fragBean". The page count starts as the list size, and setCount
 * can change it within 1 to 10.
 */
package cn.com.hl.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cn.com.hl.fragment.ProductImageFragment;
import cn.com.hl.model.FragBean;

import java.util.List;

public class FragmentAdapter extends FragmentPagerAdapter {



	  private int count;
	  List<FragBean> fragBeans;
	  
	  public FragmentAdapter(FragmentManager fm, List<FragBean> fragBeans) {
	    super(fm);
	    this.fragBeans = fragBeans;
	    // The count is fixed here. Later changes to fragBeans do not affect it unless setCount is
	    // called.
	    count = fragBeans.size();
	  }
	  
	  
    /**
     * 返回指定位置的Fragment，并传入对应的FragBean。
     */
    @Override
    public Fragment getItem(int position) {
    	 //   实例化Fragment
        Fragment fragment = new ProductImageFragment();
        //初始化Bundle
        Bundle bundle = new Bundle();
        //添加要传入的值
        bundle.putSerializable("fragBean",fragBeans.get(position));
        //保存bundle到fragment
        fragment.setArguments(bundle);
        return fragment;
    }
   
    /**
     * 返回页数
     */
    @Override
    public int getCount() {
       return count;
    }


	/**
	 * 设置页数，只接受1到10之间的值，并刷新。
	 */
	public void setCount(int count) {
		// Values outside 1 to 10 are ignored; for example, setCount(0) or setCount(11) leaves the
		// count unchanged and triggers no refresh.
		if (count > 0 && count <= 10) {
			this.count = count;
			notifyDataSetChanged();
		}
	}
}
