/*
 * Covers the VIP side of the app and its push hooks. That means the VIP login, the category pager
 * and its product lists, a product's history-price screen, loading by pulling up after a failed
 * first load, push binding, and the push service's message and notification-click broadcasts.
 * login and page are shared helpers, and vipLogin uses the account these tests expect to be
 * accepted as VIP, then follows to VipCategoryActivity. Each test resets the server first. Offline
 * cases wrap only the steps that must fail in Host.offline, so a later pull reaches the server.
 */
package cn.com.hl;

import static cn.com.hl.Host.pullUp;
import static cn.com.hl.Host.row;
import static cn.com.hl.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.com.hl.activity.LoginActivity;
import cn.com.hl.activity.VipCategoryActivity;
import cn.com.hl.activity.VipHistoryPriceActivity;
import cn.com.hl.activity.WelcomeActivity;
import cn.com.hl.service.MessageDialog;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

@RunWith(RobolectricTestRunner.class)
public class VipPushTest {
	/** The list of the category page the pager shows at the position. */
	private static PullToRefreshListView page(VipCategoryActivity vip, int position) {
		// The fragment is looked up by the tag form a FragmentPagerAdapter gives its pages, so the
		// page must already have been created by the pager; otherwise findFragmentByTag gives null
		// and this throws.
		ViewPager pager = (ViewPager) vip.findViewById(R.id.category_child_viewpager);
		return (PullToRefreshListView) vip.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + pager.getId() + ":" + position).getView()
				.findViewById(R.id.comment_fragment_listview);
	}

	/** Logs in on the login screen with "VIP" ticked; returns the login screen once its reply is handled. */
	private static LoginActivity login(String account) throws Exception {
		// The password is fixed and the VIP box is ticked, so only the account decides whether the
		// login is accepted.
		final LoginActivity login = Host.launch(LoginActivity.class, new Intent());
		((TextView) login.findViewById(R.id.username_1)).setText(account);
		((TextView) login.findViewById(R.id.password_1)).setText("123456");
		((CheckBox) login.findViewById(R.id.vip_check)).setChecked(true);
		login.findViewById(R.id.login).performClick();
		// Waits for either outcome, a started activity or a MessageDialog, so the same helper
		// serves an accepted and a refused account and the caller checks which one happened.
		Host.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null
				|| ShadowDialog.getLatestDialog() instanceof MessageDialog);
		return login;
	}

	private static VipCategoryActivity vipLogin() throws Exception {
		// The cast requires the accepted VIP login to open VipCategoryActivity next.
		return (VipCategoryActivity) Host.follow(login("13900000000"));
	}

	@Test
	public void vipLoginShowsCategoryTabsVipProductsAndHistoryPrices() throws Exception {
		Host.server().reset();
		final VipCategoryActivity vip = vipLogin();
		Application app = RuntimeEnvironment.getApplication();
		// A VIP login must leave is_vip set to true in the person preferences.
		assertTrue(app.getSharedPreferences(app.getString(R.string.preference_person), 0).getBoolean("is_vip", false));
		// The indicator's first child holds one tab view per category, in pager order.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) vip.findViewById(R.id.category_child_indicator)).getChildAt(0);
		assertEquals(2, tabs.getChildCount());
		assertEquals("生鲜", ((TextView) tabs.getChildAt(0)).getText().toString());
		assertEquals("粮油副食", ((TextView) tabs.getChildAt(1)).getText().toString());

		final ListView fresh = page(vip, 0).getRefreshableView();
		Host.waitFor(() -> fresh.getAdapter() != null);
		// Subtracting header and footer rows leaves the data rows, which must be the six products.
		assertEquals(6, fresh.getAdapter().getCount() - fresh.getHeaderViewsCount() - fresh.getFooterViewsCount());
		assertEquals("红富士苹果", text(row(fresh, 0), R.id.vip_product_title));
		assertEquals("￥11.52", text(row(fresh, 0), R.id.vip_product_price));
		// the first page is the last one: pulling up starts a refresh that asks for no more and ends
		pullUp(page(vip, 0));
		// Comparing the whole count, six plus the header and footer rows, shows that the pull
		// added no rows.
		assertEquals(6 + fresh.getHeaderViewsCount() + fresh.getFooterViewsCount(), fresh.getAdapter().getCount());

		// Clicking the second tab and idling lets the pager create page 1, which page(vip, 1)
		// needs in order to find its fragment.
		tabs.getChildAt(1).performClick();
		Host.idle();
		final ListView grain = page(vip, 1).getRefreshableView();
		Host.waitFor(() -> grain.getAdapter() != null);
		assertEquals("五常稻花香大米", text(row(grain, 0), R.id.vip_product_title));
		// The history-price button in a product row opens VipHistoryPriceActivity, which
		// Host.follow then returns.
		row(grain, 0).findViewById(R.id.vip_product_history_price_btn).performClick();
		VipHistoryPriceActivity history = (VipHistoryPriceActivity) Host.follow(vip);
		final ListView prices = ((PullToRefreshListView) history.findViewById(R.id.vip_history_price_listview)).getRefreshableView();
		Host.waitFor(() -> prices.getAdapter() != null);
		assertEquals(3, prices.getAdapter().getCount() - prices.getHeaderViewsCount() - prices.getFooterViewsCount());
		assertEquals("2024-05-01", text(row(prices, 0), R.id.vip_history_price_date));
		assertEquals("￥53.91", text(row(prices, 0), R.id.vip_history_price));
		// The first and third rows are checked, so the order in which the server's history prices
		// are listed is also tested.
		assertEquals("￥58.50", text(row(prices, 2), R.id.vip_history_price));
	}

	@Test
	public void vipLoginRefusesPlainAccountAndProductWithoutHistoryShowsBlankPage() throws Exception {
		Host.server().reset();
		// This account is refused, so login returns on the MessageDialog and no activity is
		// started.
		LoginActivity plain = login("13800000000");
		// The message is read from the dialog's decor view, because MessageDialog shows it in its
		// own layout.
		assertEquals("该账号不是大客户账号", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_message_text));
		assertNull(shadowOf(plain).getNextStartedActivity());

		VipCategoryActivity vip = vipLogin();
		final ListView fresh = page(vip, 0).getRefreshableView();
		Host.waitFor(() -> fresh.getAdapter() != null);
		// The first fresh product is one with no history prices, so the history screen must end on
		// its visible empty view.
		row(fresh, 0).findViewById(R.id.vip_product_history_price_btn).performClick();
		final VipHistoryPriceActivity history = (VipHistoryPriceActivity) Host.follow(vip);
		Host.waitFor(() -> history.findViewById(R.id.empty_list).getVisibility() == View.VISIBLE);
	}

	@Test
	public void historyPricesLoadOnAPullAfterTheFirstLoadHadNoNetwork() throws Exception {
		Host.server().reset();
		final VipCategoryActivity vip = vipLogin();
		((ViewGroup) ((ViewGroup) vip.findViewById(R.id.category_child_indicator)).getChildAt(0)).getChildAt(1).performClick();
		Host.idle();
		final ListView grain = page(vip, 1).getRefreshableView();
		Host.waitFor(() -> grain.getAdapter() != null);
		// Both the click and the follow run offline, so the history screen's first load fails; the
		// activity is passed out of the block for use afterwards.
		VipHistoryPriceActivity history = Host.offline(() -> {
			row(grain, 0).findViewById(R.id.vip_product_history_price_btn).performClick();
			return (VipHistoryPriceActivity) Host.follow(vip);
		});
		PullToRefreshListView pull = (PullToRefreshListView) history.findViewById(R.id.vip_history_price_listview);
		// Pulling up after the offline block is what fetches the three prices.
		pullUp(pull);
		ListView prices = pull.getRefreshableView();
		assertEquals(3, prices.getAdapter().getCount() - prices.getHeaderViewsCount() - prices.getFooterViewsCount());
	}

	@Test
	public void vipCategoriesOpenedOfflineLoadByPullingUp() throws Exception {
		Host.server().reset();
		final LoginActivity login = login("13900000000");
		// Only the follow runs offline, so the category lists' first loads fail and the adapter
		// stays null until the pull below.
		VipCategoryActivity vip = Host.offline(() -> (VipCategoryActivity) Host.follow(login));
		ListView fresh = page(vip, 0).getRefreshableView();
		assertNull(fresh.getAdapter());
		pullUp(page(vip, 0));
		assertEquals(6, fresh.getAdapter().getCount() - fresh.getHeaderViewsCount() - fresh.getFooterViewsCount());
		assertEquals("红富士苹果", text(row(fresh, 0), R.id.vip_product_title));
	}

	@Test
	public void pushBindStoresAndReportsTokenOnceMessageOpensNothingAndNotificationOpensApp() throws Exception {
		Host.server().reset();
		// the paths of the requests the app sends (the JDK asks the response cache before each one; it caches nothing)
		final List<String> sent = new ArrayList<String>();
		// ResponseCache.setDefault is global to the JVM, which is why the finally block puts back
		// null even when an assertion fails.
		ResponseCache.setDefault(new ResponseCache() {
			@Override
			public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
				// The lock is needed because requests can be sent from background threads while
				// the test thread reads the list.
				synchronized (sent) {
					sent.add(uri.getPath());
				}
				// A null answer means nothing is cached, so every request still goes to the
				// server.
				return null;
			}

			@Override
			public CacheRequest put(URI uri, URLConnection connection) {
				return null;
			}
		});
		try {
			Application app = RuntimeEnvironment.getApplication();
			// two starts: each binds through the push stand-in, only the first reports the token
			for (int start = 0; start < 2; start++) {
				final Activity welcome = Host.launch(WelcomeActivity.class, new Intent());
				Host.waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
				// Taking the started intent off the queue lets the second start's wait see only
				// its own started activity.
				shadowOf(welcome).getNextStartedActivity();
			}
			SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.preference_person), 0);
			SharedPreferences push = app.getSharedPreferences("push", 0);
			// The stored token must be built as userId=…&channelId=… from the values kept in the
			// push preferences.
			assertEquals("userId=" + push.getString("user_id", null) + "&channelId=" + push.getString("channel_id", null),
					prefs.getString("pushtoken", null));
			assertFalse(prefs.getBoolean("first_boot", true));
			synchronized (sent) {
				// Two starts but exactly one /clientInstall request: the token is reported only
				// while first_boot is still set.
				assertEquals(1, Collections.frequency(sent, "/clientInstall"));
			}

			// Setting the package limits the broadcast to the app's own receivers; a push message
			// with custom content must not start any activity.
			app.sendBroadcast(new Intent("com.baidu.android.pushservice.action.MESSAGE").setPackage(app.getPackageName())
					.putExtra("message", "hi").putExtra("custom_content", "{\"mykey\":\"v\"}"));
			Host.idle();
			assertNull(shadowOf(app).getNextStartedActivity());

			app.sendBroadcast(new Intent("com.baidu.android.pushservice.action.notification.CLICK")
					.setPackage(app.getPackageName()).putExtra("title", "t").putExtra("description", "d"));
			Host.idle();
			Intent open = shadowOf(app).getNextStartedActivity();
			assertEquals(WelcomeActivity.class.getName(), open.getComponent().getClassName());
			// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a receiver,
			// not from an activity context.
			assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		} finally {
			ResponseCache.setDefault(null);
		}
	}
}
