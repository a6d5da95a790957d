/*
 * Pager adapter over a prepared list of guide page views. Each page is added to the ViewPager when
 * instantiated and removed when destroyed. Tapping the last page opens WelcomeActivity with a
 * slide transition and finishes the host activity.
 */
package cn.com.hl.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import cn.com.hl.R;
import cn.com.hl.activity.WelcomeActivity;

import java.util.List;

public class GuidePagerAdapter extends PagerAdapter {
	private List<View> pages;
	Context context;
	/**
	 * context must be an Activity, because the last page's click handler casts it to call
	 * overridePendingTransition and finish.
	 */
	public GuidePagerAdapter(Context c, List<View> pages) {
		this.pages = pages;
		this.context=c;
	}
	
	@Override
	public Object instantiateItem(View container, final int position) {
		View page = pages.get(position);
		page.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Only the last page reacts to taps; with 3 pages, only position 2 navigates.
				if (position == (pages.size()-1)) {
					context.startActivity(new Intent(context,	WelcomeActivity.class));
					((Activity) context).overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					((Activity) context).finish();
				}
			}});
		((ViewPager) container).addView(page);
		return page;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView(pages.get(position));
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key, so an identity comparison is
		// enough.
		return view == object;
	}

	@Override
	public int getCount() {
		return pages.size();
	}
}
