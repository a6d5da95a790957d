/*
 * Serves a fixed list of prebuilt views as pager pages. instantiateItem attaches the page's view
 * to the container and returns that same view as its key, which lets isViewFromObject compare by
 * identity, and destroyItem detaches it again by position.
 */
package cn.com.hl.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {
	
	private List<View> views;
	
	public ViewPagerAdapter(List<View> views) {
		this.views = views;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// A view can have only one parent at a time, so destroyItem must remove it before the same
		// position is instantiated again.
		container.addView(views.get(position), 0);
		return views.get(position);
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(views.get(position));
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Works because the key returned from instantiateItem is the page view itself.
		return view == object;
	}
	
	
	@Override
	public int getCount() {
		return views.size();
	}


}
