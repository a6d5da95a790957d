/*
 * Builds a bottom bar of four equal-width tabs in code and moves the highlight between them. The
 * layout constructor selects index 0 and calls initTabs, which creates each tab with createTabView
 * and tags it with its position. onClick reads that tag, notifies the registered listener, then
 * calls setSelectedTab to grey the old tab and redden the new one. tabViews and currentIndex are
 * static, so the static methods act on the most recently built bar. The personal tab opens only
 * when a login flag is set in preferences.
 */
package cn.com.hl.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.hl.R;
import cn.com.hl.activity.LoginActivity;

/**
 * 主界面四个tab按钮，即底部标签栏
 */
@SuppressLint("ResourceAsColor")
public class FragmentIndicator extends LinearLayout implements View.OnClickListener
{
    /**
     * Told of a tab change before the bar restyles itself; id is the tab position, 0 to 3.
     */
    public interface OnTabSelectListener
    {   
        public void onTabSelected (View view, int id);
    }

    
    //初始化各变量
    private OnTabSelectListener tabListener;
    /**
     * Static, so all instances share one array and the last bar built replaces it; setSelectedTab
     * and getTabViews rely on this.
     */
    private static View[] tabViews;
    /**
     * Position of the highlighted tab; onClick ignores clicks on it.
     */
    private static int currentIndex;
    private int defaultIndex = 0;     //默认为首页
	/**
	 * These tags let setSelectedTab and callers find a tab's icon, text or badge with
	 * findViewWithTag without keeping references to them.
	 */
	private static final String ICON_TAG_0 = "icon_tag_0";
	private static final String ICON_TAG_1 = "icon_tag_1";
	private static final String ICON_TAG_2 = "icon_tag_2";
	private static final String ICON_TAG_3 = "icon_tag_3";
	private static final String TEXT_TAG_0 = "text_tag_0";
	private static final String TEXT_TAG_1 = "text_tag_1";
	private static final String TEXT_TAG_2 = "text_tag_2";
	private static final String TEXT_TAG_3 = "text_tag_3";
	private static final String BADGE_TAG_0 = "badge_tag_0";
	private static final String BADGE_TAG_1 = "badge_tag_1";
	private static final String BADGE_TAG_2 = "badge_tag_2";
	private static final String BADGE_TAG_3 = "badge_tag_3";
	private static final int GRAY_COLOR = Color.GRAY;
	private static final int RED_COLOR = Color.RED;
	private SharedPreferences prefs;    //共享首选项  
	private Context context;
	private boolean isLogined = false;
	
	
	
	//初始化FragmentIndicator
	private FragmentIndicator(Context context)
	{
		// This constructor builds no tabs and leaves the static fields as they are.
		super(context);
		this.context = context;
	}


	//初始化FragmentIndicator
	public FragmentIndicator(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// currentIndex must be set before initTabs, because tab 0 is created with the active icon
		// and red text to match it.
		currentIndex = defaultIndex;
		this.setOrientation(HORIZONTAL);
		initTabs();
		this.context = context;  //用于弹出提示和跳转登录页
	}

	
	//创建，构造tabView
    private View createTabView(int iconResId, int textResId, int textColor,String iconTag, String textTag, String badgeTag) 
    {
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // initTabs later replaces these params with a zero-width, weight-1 set.
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT, 1));
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        
        RelativeLayout relativeLayout = new RelativeLayout(getContext());
        relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        
        LinearLayout iconTextLayout = new LinearLayout(getContext());
        iconTextLayout.setOrientation(LinearLayout.VERTICAL);
        iconTextLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT, 1));
        iconTextLayout.setGravity(Gravity.CENTER_HORIZONTAL);
       
        ImageView icon = new ImageView(getContext());
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,1);
        // Margins are raw pixels, not dp: 7 px above and below the icon and 7 px under the text.
        iconParams.setMargins(0, 7, 0, 7);
        icon.setTag(iconTag);
        icon.setLayoutParams(iconParams);
        icon.setImageResource(iconResId);

        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        textParams.setMargins(0, 0, 0, 7);
        TextView text = new TextView(getContext());
        text.setTag(textTag);
        text.setLayoutParams(textParams);
        text.setTextColor(textColor);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        text.setText(textResId);
          
        RelativeLayout.LayoutParams badgeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        badgeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        badgeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        badgeParams.rightMargin = 2;
        // The cart badge sits 25 px from the right edge instead of 2 px.
        if(badgeTag.equals(BADGE_TAG_2))
        {
        	badgeParams.rightMargin = 25;
        }
        
        // The badge is an empty View; it stays blank until a caller finds it by tag and styles it.
        View badge = new View(getContext());
        badge.setTag(badgeTag);
        badge.setLayoutParams(badgeParams);
        
        iconTextLayout.addView(icon);
        iconTextLayout.addView(text);
        
        // The badge is added before iconTextLayout, so the icon and text layout draws over it where
        // they overlap.
        relativeLayout.addView(badge);
        relativeLayout.addView(iconTextLayout);
        linearLayout.addView(relativeLayout);
        
        return linearLayout;
    }

    
    //切换选中的tab：还原当前tab，高亮新tab
	public static void setSelectedTab(int index)
	{
		// Color.alpha(Color.TRANSPARENT) is 0, which as a color value is fully transparent.
		tabViews[currentIndex].setBackgroundColor(Color.alpha(Color.TRANSPARENT));
		// The first switch resets the old tab to its normal icon and grey text, and the second
		// gives the new tab its active icon and red text; selecting 2 from 0 greys home and
		// reddens the cart tab.
		switch(currentIndex)
		{
			case 0:
				((ImageView) tabViews[currentIndex].findViewWithTag(ICON_TAG_0)).setImageResource(R.drawable.tab_home_normal);
				((TextView) tabViews[currentIndex].findViewWithTag(TEXT_TAG_0)).setTextColor(GRAY_COLOR);
				break;
			case 1:
				((ImageView) tabViews[currentIndex].findViewWithTag(ICON_TAG_1)).setImageResource(R.drawable.tab_fenlei_normal);
				((TextView) tabViews[currentIndex].findViewWithTag(TEXT_TAG_1)).setTextColor(GRAY_COLOR);
				break;
			case 2:
				((ImageView) tabViews[currentIndex].findViewWithTag(ICON_TAG_2)).setImageResource(R.drawable.tab_cart_normal);
				((TextView) tabViews[currentIndex].findViewWithTag(TEXT_TAG_2)).setTextColor(GRAY_COLOR);
				break;
			case 3:
				((ImageView) tabViews[currentIndex].findViewWithTag(ICON_TAG_3)).setImageResource(R.drawable.tab_my_normal);
				((TextView) tabViews[currentIndex].findViewWithTag(TEXT_TAG_3)).setTextColor(GRAY_COLOR);
				break;
			default:
				break;
        }
		
		// index is expected to be 0 to 3, since it also indexes tabViews directly.
		switch (index)
		{
			case 0:
				((ImageView) tabViews[index].findViewWithTag(ICON_TAG_0)).setImageResource(R.drawable.tab_home_active);
				((TextView) tabViews[index].findViewWithTag(TEXT_TAG_0)).setTextColor(RED_COLOR);
				break;
			case 1:
				((ImageView) tabViews[index].findViewWithTag(ICON_TAG_1)).setImageResource(R.drawable.tab_fenlei_advice);
				((TextView) tabViews[index].findViewWithTag(TEXT_TAG_1)).setTextColor(RED_COLOR);
				break;
			case 2:
				((ImageView) tabViews[index].findViewWithTag(ICON_TAG_2)).setImageResource(R.drawable.tab_cart_adive);
				((TextView) tabViews[index].findViewWithTag(TEXT_TAG_2)).setTextColor(RED_COLOR);
				break;
			case 3:
				((ImageView) tabViews[index].findViewWithTag(ICON_TAG_3)).setImageResource(R.drawable.tab_my_active);
				((TextView) tabViews[index].findViewWithTag(TEXT_TAG_3)).setTextColor(RED_COLOR);
				break;
			default:
				break;
        }
		// Recorded last, so the next call knows which tab to reset.
		currentIndex = index;
	}

    //标签图标，文字，视图
	public static View[] getTabViews()
	{
		// Returns the shared array itself, so callers can reach a tab's badge with findViewWithTag
		// and the badge tags.
		return tabViews;
	}

    
    //购物车标签角标的tag
	public static String getBadgeTag2()
	{
		return BADGE_TAG_2;
	}

    
    //个人中心标签角标的tag
	public static String getBadgeTag3()
	{
		return BADGE_TAG_3;
	}

	
    //初始化标签页
	private void initTabs()
	{
		// Each call replaces the shared array, dropping the views of any earlier bar.
		tabViews = new View[4];
		// Zero width with weight 1 splits the bar's width evenly among the four tabs; this one
		// params object is shared by all of them.
		LinearLayout.LayoutParams params = new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
		
		tabViews[0] = createTabView(R.drawable.tab_home_active, R.string.tab_index, RED_COLOR,ICON_TAG_0, TEXT_TAG_0, BADGE_TAG_0);
		// The Integer tag is the position that onClick switches on.
		tabViews[0].setTag(0);
		tabViews[0].setOnClickListener(this);
		tabViews[0].setLayoutParams(params);
		addView(tabViews[0]);
		
		tabViews[1] = createTabView(R.drawable.tab_fenlei_normal, R.string.tab_category, GRAY_COLOR, ICON_TAG_1, TEXT_TAG_1,BADGE_TAG_1);
		// Color.alpha(0) is 0, a fully transparent background, matching what setSelectedTab sets
		// on a deselected tab.
		tabViews[1].setBackgroundColor(Color.alpha(0));
		tabViews[1].setTag(1);
		tabViews[1].setOnClickListener(this);
		tabViews[1].setLayoutParams(params);
		addView(tabViews[1]);

		tabViews[2] = createTabView(R.drawable.tab_cart_normal, R.string.tab_shoppingCart, GRAY_COLOR, ICON_TAG_2, TEXT_TAG_2,BADGE_TAG_2);
		tabViews[2].setBackgroundColor(Color.alpha(0));
		tabViews[2].setTag(2);
		tabViews[2].setOnClickListener(this);
		tabViews[2].setLayoutParams(params);
		addView(tabViews[2]);

		tabViews[3] = createTabView(R.drawable.tab_my_normal, R.string.tab_personalCenter, GRAY_COLOR, ICON_TAG_3, TEXT_TAG_3,BADGE_TAG_3);
		tabViews[3].setBackgroundColor(Color.alpha(0));
		tabViews[3].setTag(3);
		tabViews[3].setOnClickListener(this);
		tabViews[3].setLayoutParams(params);
		addView(tabViews[3]);
	}

	
    //控制按钮监听
	public void setTabListener(OnTabSelectListener listener)
	{
		this.tabListener = listener;
	}

	
	@Override
	public void onClick(View v)  //点击，重写
	{
		// Without a listener no tab changes, not even the highlight.
		if(tabListener!=null)
		{
			// The tag is the Integer set in initTabs, unboxed for the switch.
			switch((int)v.getTag())
			{
				case 0:
					if(currentIndex != 0)
					{
						// The listener runs before the highlight moves, so during the callback
						// currentIndex still names the old tab.
						tabListener.onTabSelected(v, 0);
						setSelectedTab(0);
					}
					break;
				case 1:
					if(currentIndex != 1)
					{
						tabListener.onTabSelected(v, 1);
						setSelectedTab(1);
					}
					break;
				case 2:
					if(currentIndex != 2)
					{
						tabListener.onTabSelected(v, 2);
						setSelectedTab(2);
					}
					break;
				case 3:
					if(currentIndex != 3)
					{
						//个人中心需要先登录
						prefs = context.getSharedPreferences(context.getResources().getString(R.string.preference_person), Context.MODE_PRIVATE);
						// Only a true login_state in the person preferences opens the tab;
						// otherwise a toast is shown, LoginActivity is started and context, which
						// must be the host Activity, is finished.
						isLogined = prefs.getBoolean("login_state", false);
						if(isLogined)
						{
							tabListener.onTabSelected(v, 3);
							setSelectedTab(3);
							// This break leaves the switch and skips the login redirect below.
							break;
						}
						Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(context, LoginActivity.class);
						context.startActivity(intent);
						((Activity) context).finish();
					}
					break;
				default:
					break;
			}
		}
	}	
}
