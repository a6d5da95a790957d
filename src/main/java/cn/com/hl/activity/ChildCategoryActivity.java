/*
 * Shows one category as swipeable tabs, with one page per child category. onCreate reads the
 * CategoryBean from the Intent and turns its childs value into a typed list by writing it to JSON
 * and reading it back. When that gives nothing, the list falls back to the category itself.
 * CategoryPagerAdapter builds a CategoryChildFragment for each entry, and the TabPageIndicator
 * takes its tab titles from the same list.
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
import cn.com.hl.fragment.CategoryChildFragment;
import cn.com.hl.model.CategoryBean;
import cn.com.hl.view.TitleView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * 分类商品：每个子分类一页（CategoryChildFragment），没有子分类时只有分类本身一页
 */
public class ChildCategoryActivity extends FragmentActivity {
	private TitleView titleView;
	ObjectMapper mapper = new ObjectMapper();
	CategoryBean category;
	/**
	 * Backing list for the pager; it is never empty after onCreate, so the pager always has at
	 * least one page.
	 */
	List<CategoryBean> childCategories = new ArrayList<CategoryBean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.category_child);
		category = (CategoryBean) getIntent().getSerializableExtra("categoryBean");

		titleView = (TitleView) findViewById(R.id.category_child_title);
		titleView.setTitle(category.getName());
		titleView.setLeftButton(R.drawable.btn_style_title_back, new TitleView.ClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		// 子分类：childs 经 JSON 转为 CategoryBean 列表（同 CategoryAdapter.getChildren）
		try {
			// The JSON round trip turns whatever childs holds, such as a list of maps, into
			// CategoryBean objects. Any failure is printed and leaves the list empty, which
			// triggers the fallback below.
			String childsJson = mapper.writeValueAsString(category.getChilds());
			List<CategoryBean> list = mapper.readValue(childsJson, new TypeReference<List<CategoryBean>>() {
			});
			if (list != null) {
				childCategories = list;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (childCategories.isEmpty()) {
			// For example, a leaf category with no children gets a single tab titled with its own
			// name, and that page shows the category itself.
			childCategories.add(category);
		}

		CategoryPagerAdapter pagerAdapter = new CategoryPagerAdapter(getSupportFragmentManager());
		ViewPager viewPager = (ViewPager) findViewById(R.id.category_child_viewpager);
		viewPager.setAdapter(pagerAdapter);

		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.category_child_indicator);
		indicator.setViewPager(viewPager);
	}

	class CategoryPagerAdapter extends FragmentPagerAdapter {

		public CategoryPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = new CategoryChildFragment();
			Bundle args = new Bundle();
			// Each page receives its category under the key "grandChildCategory".
			// FragmentPagerAdapter calls getItem only when it has no existing fragment for that
			// position.
			args.putSerializable("grandChildCategory", childCategories.get(position));
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount() {
			return childCategories.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return childCategories.get(position).getName();
		}
	}
}
