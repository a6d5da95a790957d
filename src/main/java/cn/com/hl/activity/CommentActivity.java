/*
 * Shows a product's reviews in three tabs: good, middle and bad. The product id and the three
 * counts come from the Intent, and the counts default to 0 when absent. CommentPagerAdapter
 * creates a CommentFragment for each tab with that tab's level and the product id. The counts are
 * used only in the tab titles.
 */
package cn.com.hl.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;

import cn.com.hl.R;
import cn.com.hl.fragment.CommentFragment;
import cn.com.hl.view.TitleView;

import com.viewpagerindicator.TabPageIndicator;

/**
 * 商品评价：好评、中评、差评三页（CommentFragment，level 1/2/3）
 */
public class CommentActivity extends FragmentActivity {

	private TitleView titleView;
	String productId;
	long goodCount;
	long middleCount;
	long badCount;

	/**
	 * Fixed tab count. getItem maps positions 0–2 to levels 1–3, and getPageTitle covers exactly
	 * these positions.
	 */
	static final int PAGE_COUNT = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.comment1);

		productId = getIntent().getStringExtra("product_id");
		goodCount = getIntent().getLongExtra("good_count", 0);
		middleCount = getIntent().getLongExtra("middle_count", 0);
		badCount = getIntent().getLongExtra("bad_count", 0);

		titleView = (TitleView) findViewById(R.id.comment_child_title);
		titleView.setTitle("商品评价");
		titleView.setLeftButton(R.drawable.btn_style_title_back, new TitleView.ClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		CommentPagerAdapter commentPagerAdapter = new CommentPagerAdapter(getSupportFragmentManager());
		ViewPager viewPager = (ViewPager) findViewById(R.id.comment_child_viewpager);
		viewPager.setAdapter(commentPagerAdapter);
		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.category_child_indicatord);
		indicator.setViewPager(viewPager);
	}

	class CommentPagerAdapter extends FragmentPagerAdapter {
		public CommentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// A new fragment is built per position, so each tab's level and product id come from
			// its own arguments Bundle.
			Fragment fragment = new CommentFragment();
			Bundle bundle = new Bundle();
			// level 1 好评，2 中评，3 差评
			bundle.putInt("level", position + 1);
			bundle.putString("product_id", productId);
			fragment.setArguments(bundle);
			return fragment;
		}

		@Override
		public int getCount() {
			return PAGE_COUNT;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Any position outside 0–2 gets an empty title. For example, position 0 with goodCount
			// 12 gives "好评(12)".
			String text = "";
			if (position == 0) {
				text = "好评(" + goodCount + ")";
			} else if (position == 1) {
				text = "中评(" + middleCount + ")";
			} else if (position == 2) {
				text = "差评(" + badCount + ")";
			}
			return text;
		}
	}
}
