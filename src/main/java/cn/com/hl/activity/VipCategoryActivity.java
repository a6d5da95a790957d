/*
 * Shows a tabbed pager of categories handed over by the launching intent, one list fragment per
 * category, under a title bar whose right button logs the user out. While the screen is alive, a
 * Baidu location client runs and each fix is saved as "longitude,latitude" into the same private
 * preferences file that logout clears. onDestroy detaches the listener and stops the client.
 */
package cn.com.hl.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import cn.com.hl.R;
import cn.com.hl.fragment.CategoryListFragment;
import cn.com.hl.view.TitleView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VipCategoryActivity extends FragmentActivity {
	public SharedPreferences preferences;
	private TitleView titleView;
	public LocationClient locationClient = null;
	public BDLocationListener locationListener = new LocationReceiver();
	/**
	 * Holds "0,0" until the first non-null fix replaces it.
	 */
	String location = "0,0";
	Dialog dialog = null;
	ObjectMapper objectMapper = new ObjectMapper();
	List<HashMap<String, Object>> categoryList = new ArrayList<HashMap<String, Object>>();

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.category_child);
		// Replaces the empty default list, so the extra must be present: the adapter reads this
		// list for page count, titles and fragment arguments.
		categoryList = (List<HashMap<String, Object>>) getIntent().getSerializableExtra("categoryList");
		locationClient = new LocationClient(getApplicationContext());
		locationClient.registerLocationListener(locationListener);
		locationClient.start();
		locationClient.requestLocation();
		preferences = getSharedPreferences(getResources().getString(R.string.preference_person), Context.MODE_PRIVATE);

		titleView = (TitleView) findViewById(R.id.category_child_title);

		titleView.setTitle("大客户");

		titleView.setRightButton("注销", 0, new TitleView.ActionListener() {
			@Override
			public void onAction(View view) {
				// Clears the login flags and sets the session id to the string "null" rather than
				// removing it.
				Editor editor = preferences.edit();
				editor.putBoolean("login_state", false);
				editor.putString("sessionid", "null");
				editor.putBoolean("is_vip", false);
				editor.commit();
				Toast.makeText(VipCategoryActivity.this, "注销成功", Toast.LENGTH_SHORT).show();
				// Finishing after starting the login screen keeps Back from returning here.
				Intent intent = new Intent(VipCategoryActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();
			}
		});

		CategoryPagerAdapter pagerAdapter = new CategoryPagerAdapter(getSupportFragmentManager());
		ViewPager viewPager = (ViewPager) findViewById(R.id.category_child_viewpager);
		viewPager.setAdapter(pagerAdapter);

		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.category_child_indicator);
		indicator.setViewPager(viewPager);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering before stopping ensures no further fixes reach this activity's preferences
		// after destruction.
		if (null != locationClient) {
			locationClient.unRegisterLocationListener(locationListener);
			locationClient.stop();
		}
	}

	class CategoryPagerAdapter extends FragmentPagerAdapter {

		public CategoryPagerAdapter(FragmentManager fm) {
			super(fm);

		}

		@Override
		public Fragment getItem(int position) {

			// The pager calls this only when it holds no fragment for the position yet. Each
			// fragment receives its category's map under the key "category".
			Fragment fragment = new CategoryListFragment();
			Bundle args = new Bundle();
			args.putSerializable("category", categoryList.get(position));
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount() {
			return categoryList.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Each category map needs a "name" entry. With 3 categories, the pager asks only for
			// positions 0 to 2, so the modulo leaves the index unchanged.
			return categoryList.get(position % categoryList.size()).get("name").toString();
		}

	}

	public class LocationReceiver implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (null != location) {
				// Longitude comes first, so a fix at latitude 39.9 and longitude 116.4 is stored
				// as "116.4,39.9".
				VipCategoryActivity.this.location = location.getLongitude() + "," + location.getLatitude();
				Editor editor = preferences.edit();
				editor.putString("loc", VipCategoryActivity.this.location);
				editor.commit();
			}

		}
	}

}
