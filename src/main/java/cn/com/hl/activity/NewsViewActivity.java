/*
 * Shows three full-screen images in a swipeable pager with a row of dot indicators that follows
 * the selected page. onCreate inflates the layout, fills guideImages and then calls initViews,
 * which builds one image page and one dot per image and hands the pages to GuidePagerAdapter. On
 * each page change, onPageSelected marks the matching dot as current and resets the others.
 */
package cn.com.hl.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.com.hl.R;
import cn.com.hl.adapter.GuidePagerAdapter;
import cn.com.hl.service.ActivityHelper;

import java.util.ArrayList;

public class NewsViewActivity extends Activity  implements ViewPager.OnPageChangeListener {
	/**
	 * 引导页视图
	 */
	View guideView;
	private ViewPager viewPager; // 左右滑动
	private LinearLayout indicatorLayout; // 点
	private ArrayList<View> pages; // 页面
	private PagerAdapter pagerAdapter;	// 适配器
	private int[] guideImages;
	private ImageView[] indicators = null; // 指示器
	/**
	 * 当前界面上下文
	 */
	private Context context;
	private void initViews() {
		viewPager = (ViewPager) findViewById(R.id.viewpage);
		indicatorLayout = (LinearLayout)findViewById(R.id.indicator);
		
		// 界面中添加的图片列表
		pages = new ArrayList<View>();
		// Sized from guideImages, so initViews must run after that array is set.
		indicators = new ImageView[guideImages.length];	
		for (int i = 0; i < guideImages.length; i++) {
			ImageView imageView = new ImageView(context);
			imageView.setBackgroundResource(guideImages[i]);	// 设置图片背景
			pages.add(imageView);
			// 创建指示器
			indicators[i] = new ImageView(context);
			indicators[i].setBackgroundResource(R.drawable.indicators_default);
			// The first dot starts selected because the pager opens on page 0.
			if(i == 0) {
				indicators[i].setBackgroundResource(R.drawable.indicators_now);// 选中指示器
			}
			indicatorLayout.addView(indicators[i]);
		}
		// pagerAdapter 加载数据适配器
		pagerAdapter = new GuidePagerAdapter(this, pages);
		viewPager.setAdapter(pagerAdapter);
		// 事件响应者
		viewPager.setOnPageChangeListener(this);
	}

	/* ViewPager.OnPageChangeListener 需要重写的方法 */
	// 事件响应回调 设置当前选择项
	@Override
	public void onPageSelected(int position) {
		// For example, with three pages and position 2, dot 2 becomes current and dots 0 and 1 go
		// back to default.
		for (int i = 0; i < indicators.length; i++) {
			indicators[position].setBackgroundResource(R.drawable.indicators_now); // 设置选中状态的图片 
			if (position != i) {
				indicators[i].setBackgroundResource(R.drawable.indicators_default); // 设置非选中状态的图片
			}
		}
	}

	// 事件响应回调
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		guideView = View.inflate(this, R.layout.whatsnew_viewpager, null);
		setContentView(guideView);
		
		context = this;
		new ActivityHelper(this);
		// 初始化界面资源
		guideImages = new int[] {  R.drawable.hl2,	R.drawable.hl3,	R.drawable.hl4 };
		initViews();
	}

}
