/*
 * Shows the user's vouchers as three swipeable tabs: a ViewPager is fed by CouponPagerAdapter, and
 * a TabPageIndicator takes its tab titles from that adapter. Each tab is a CouponFragment that
 * learns which status to list from its arguments. The title bar's back button and the hardware
 * back key both close the screen.
 */
package cn.com.hl.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import cn.com.hl.R;
import cn.com.hl.fragment.CouponFragment;
import cn.com.hl.view.TitleView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.viewpagerindicator.TabPageIndicator;

public class MyCouponActivity extends FragmentActivity {

    private TitleView titleView;
    ObjectMapper mapper = new ObjectMapper();

    /**
     * Fixes the tab count. getPageTitle works modulo 3, so a fourth tab at position 3 would repeat
     * the title "未使用".
     */
    static final int PAGE_COUNT = 3;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.comment1);

        // 上方头部栏
        titleView = (TitleView) findViewById(R.id.comment_child_title);
        titleView.setTitle("我的代金券");

        titleView.setLeftButton(R.drawable.btn_style_title_back, new TitleView.ClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // 页面切换
        CouponPagerAdapter couponPagerAdapter = new CouponPagerAdapter(getSupportFragmentManager());
        ViewPager viewPager = (ViewPager) findViewById(R.id.comment_child_viewpager);
        viewPager.setAdapter(couponPagerAdapter);
        TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.category_child_indicatord);
        // TabPageIndicator reads the tab count and titles from the pager's adapter, so the adapter
        // must be set before this call.
        indicator.setViewPager(viewPager);

        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:// 返回键
                finish();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 碎片适配器
     */
    class CouponPagerAdapter extends FragmentPagerAdapter {
        public CouponPagerAdapter(FragmentManager fm) {
            super(fm);

        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when it holds no fragment for the position. The
            // status argument is the position itself, so the second tab gets status 1.
            Fragment fragment = new CouponFragment();

            Bundle bundle = new Bundle();
            bundle.putInt("status", position);

            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String text = "";
            // Keeps the order of the status values from getItem: position 0 is unused, 1 is used
            // and 2 is expired.
            if (position % 3 == 0) {
                text = "未使用";
            } else if (position % 3 == 1) {
                text = "已使用";
            } else if (position % 3 == 2) {
                text = "已过期";
            }
            return text;
        }
    }

}
