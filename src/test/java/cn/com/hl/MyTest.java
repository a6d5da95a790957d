/*
 * Drives the personal-centre screens end to end against `ShopServer`. Each test resets or reseeds
 * the server, starts and logs in the app through `loggedIn`, and opens a screen with `open`, which
 * is a tap followed by `Host.follow`. It then waits until the list's texts or row counts match.
 * `seed` loads the stub seed file, lets the test change it, writes it under `target`, points
 * `hl.seed` at it and resets the server. `@After` clears that property and resets again, so no
 * test inherits another's data. Row counts leave out pull-to-refresh headers and footers, and
 * screens opened for a result report back through `returnResult`.
 */
package cn.com.hl;

import static cn.com.hl.Host.drag;
import static cn.com.hl.Host.pullUp;
import static cn.com.hl.Host.returnResult;
import static cn.com.hl.Host.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import cn.com.hl.activity.MainActivity;
import cn.com.hl.activity.ProductDetailActivity;
import cn.com.hl.fragment.FragmentIndicator;
import cn.com.hl.util.ApiUtils;

/** Jobs 14 and 15 (addresses, coupons, favourites, messages, points), each from the app's start, logged in. */
@RunWith(RobolectricTestRunner.class)
public class MyTest {
	/**
	 * The seed user's default address as the address list shows it, prefix included. The tests
	 * expect it as the first row.
	 */
	private static final String HOME = "[默认] 建国门外大街1号院2号楼301";

	@After
	public void seedBack() {
		// The property is cleared before the reset, so the reset does not pick up the file `seed`
		// wrote for this test.
		System.clearProperty("hl.seed");
		Host.server().reset();
	}

	@Test
	public void addressesListDefaultFirstAndSwipeDeletes() throws Exception {
		// Resets at the start as well, so that no address added or removed earlier changes the two
		// rows the test expects.
		Host.server().reset();
		MainActivity main = loggedIn();
		ListView rows = (ListView) open(main, R.id.personalcenter_my_address_layout).findViewById(R.id.my_address_list);
		waitForTexts(rows, R.id.my_address, HOME + "|中关村大街27号");
		// Swipes the second row. The assertion after it checks that the row's front part moved
		// left to uncover its actions.
		swipeLeft(rows, 1);
		assertTrue(rows.getChildAt(1).findViewById(R.id.front).getTranslationX() < 0);
		rows.getChildAt(1).findViewById(R.id.address_row_b_action_3).performClick();
		waitForTexts(rows, R.id.my_address, HOME);
		// Half a second of real time passes before the screen is opened again. The reload then
		// comes from the server, proving that the delete reached it.
		Thread.sleep(500);
		rows = (ListView) open(main, R.id.personalcenter_my_address_layout).findViewById(R.id.my_address_list);
		waitForTexts(rows, R.id.my_address, HOME);
	}

	/** The row view that showed the default address is bound again for the other one: its highlight goes. */
	@Test
	public void deletingTheDefaultAddressLeavesTheOtherRowPlain() throws Exception {
		Host.server().reset();
		ListView rows = (ListView) open(loggedIn(), R.id.personalcenter_my_address_layout).findViewById(R.id.my_address_list);
		waitForTexts(rows, R.id.my_address, HOME + "|中关村大街27号");
		swipeLeft(rows, 0);
		rows.getChildAt(0).findViewById(R.id.address_row_b_action_3).performClick();
		waitForTexts(rows, R.id.my_address, "中关村大街27号");
		View front = rows.getChildAt(0).findViewById(R.id.front);
		// The row view is reused for the remaining, non-default address, so its front must be back
		// to the plain `bg4` colour and not the default's highlight.
		assertEquals(rows.getResources().getColor(R.color.bg4), ((ColorDrawable) front.getBackground()).getColor());
	}

	@Test
	public void addressSetAsDefaultMovesToTheTop() throws Exception {
		Host.server().reset();
		Activity list = open(loggedIn(), R.id.personalcenter_my_address_layout);
		ListView rows = (ListView) list.findViewById(R.id.my_address_list);
		waitForTexts(rows, R.id.my_address, HOME + "|中关村大街27号");
		// Tapping a row's front opens that address's detail screen, which `Host.follow` then
		// launches.
		rows.getChildAt(1).findViewById(R.id.front).performClick();
		Activity detail = Host.follow(list);
		detail.findViewById(R.id.detail_default_or_modify_btn).performClick();
		// The set-default request is asynchronous; its success toast is the sign it finished.
		Host.waitFor(() -> "设置成功！".equals(ShadowToast.getTextOfLatestToast()));
		detail.findViewById(R.id.title_left_button).performClick();
		// The back button finishes the detail screen. The result handed to the list makes it
		// reload, with the new default first.
		returnResult(detail, list);
		waitForTexts(rows, R.id.my_address, "[默认] 中关村大街27号|建国门外大街1号院2号楼301");
	}

	@Test
	public void addressAddedWithAreaPickersShowsInTheList() throws Exception {
		Host.server().reset();
		Activity list = open(loggedIn(), R.id.personalcenter_my_address_layout);
		ListView rows = (ListView) list.findViewById(R.id.my_address_list);
		waitForTexts(rows, R.id.my_address, HOME + "|中关村大街27号");
		list.findViewById(R.id.title_right_button).performClick();
		Activity add = Host.follow(list);
		pickArea(add, R.id.add_address_prov_city, R.id.add_address_district, R.id.add_address_street);
		((EditText) add.findViewById(R.id.add_address_receiver)).setText("李四");
		((EditText) add.findViewById(R.id.add_address_mobile)).setText("13700000000");
		((EditText) add.findViewById(R.id.add_address_address)).setText("学院路5号");
		add.findViewById(R.id.title_right_button).performClick();
		// Saving is done once a message dialog with a button shows. Tapping that button closes the
		// add screen, which `returnResult` requires to be finishing.
		Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message_button) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message_button).performClick();
		returnResult(add, list);
		// The new address comes back as the default and is listed first, ahead of the two seed
		// addresses.
		waitForTexts(rows, R.id.my_address, "[默认] 学院路5号|建国门外大街1号院2号楼301|中关村大街27号");
		assertEquals("李四", ((TextView) rows.getChildAt(0).findViewById(R.id.my_address_receiver)).getText().toString());
	}

	@Test
	public void addressEditedWithAreaPickersIsSavedAndShownAgain() throws Exception {
		Host.server().reset();
		MainActivity main = loggedIn();
		Activity list = open(main, R.id.personalcenter_my_address_layout);
		ListView rows = (ListView) list.findViewById(R.id.my_address_list);
		waitForTexts(rows, R.id.my_address, HOME + "|中关村大街27号");
		rows.getChildAt(1).findViewById(R.id.front).performClick(); // not the default
		Activity detail = Host.follow(list);
		Spinner district = (Spinner) detail.findViewById(R.id.detail_address_district);
		// The detail screen loads area data asynchronously. Waiting for the saved district to be
		// selected makes sure the form holds the saved address before it is edited.
		Host.waitFor(() -> "海淀区".equals(String.valueOf(district.getSelectedItem())));
		// The first tap on the title's right button switches to editing; the second tap below
		// saves.
		detail.findViewById(R.id.title_right_button).performClick();
		pickArea(detail, R.id.detail_address_prov_city, R.id.detail_address_district, R.id.detail_address_street);
		((TextView) detail.findViewById(R.id.detail_address_address)).setText("学院路5号");
		detail.findViewById(R.id.title_right_button).performClick();
		// The detail screen finishes itself once the save succeeds.
		Host.waitFor(() -> detail.isFinishing());
		returnResult(detail, list);
		waitForTexts(rows, R.id.my_address, HOME + "|学院路5号"); // saved, and still not the default
		rows.getChildAt(1).findViewById(R.id.front).performClick();
		Activity again = Host.follow(list);
		Spinner street = (Spinner) again.findViewById(R.id.detail_address_street);
		Host.waitFor(() -> "学院路街道".equals(String.valueOf(street.getSelectedItem())));
		assertEquals("海淀区", String.valueOf(((Spinner) again.findViewById(R.id.detail_address_district)).getSelectedItem()));
		assertTrue(((RadioButton) again.findViewById(R.id.rdNotDefault)).isChecked());
	}

	@Test
	public void couponTabsShowEachStatusPaged() throws Exception {
		// The seed user has 2 unused coupons, and 10 copies of row 0 make 12. That is a full page
		// of 10 first and 2 more after a pull.
		seed(db -> copies(db, "coupons", 0, 10));
		final FragmentActivity coupons = (FragmentActivity) open(loggedIn(), R.id.presonalcenter_layout_replace_ticket);
		// The tab views are the children of the indicator's first child.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) coupons.findViewById(R.id.category_child_indicatord)).getChildAt(0);
		PullToRefreshListView unused = couponPage(coupons, 0);
		Host.waitFor(() -> rows(unused.getRefreshableView()) == 10);
		// Only the first row's button text is checked: the status the unused tab shows.
		assertEquals("未开始", texts(unused.getRefreshableView(), R.id.my_coupon_btn).split("\\|")[0]);
		pullUp(unused);
		Host.waitFor(() -> rows(unused.getRefreshableView()) == 12);
		assertEquals("已使用", ((TextView) tabs.getChildAt(1)).getText().toString());
		tabs.getChildAt(1).performClick();
		// Exactly one row is expected, because `texts` would join several with "|".
		Host.waitFor(() -> "已使用".equals(texts(couponPage(coupons, 1).getRefreshableView(), R.id.my_coupon_btn)));
		tabs.getChildAt(2).performClick();
		// The third page may not exist yet right after the tab click, so its fragment is checked
		// for null before its list is read.
		Host.waitFor(() -> couponPage(coupons, 2) != null
				&& "已过期".equals(texts(couponPage(coupons, 2).getRefreshableView(), R.id.my_coupon_btn)));
		// The one expired coupon shows its amount in this format.
		assertEquals("￥30.00", texts(couponPage(coupons, 2).getRefreshableView(), R.id.my_coupon_total));
	}

	@Test
	public void couponsOpenedOfflineLoadByPullingUp() throws Exception {
		Host.server().reset();
		MainActivity main = loggedIn();
		// The screen is opened while offline, so its first load fails and no adapter is set. That
		// is what the -1 below means.
		FragmentActivity coupons = Host.offline(() -> (FragmentActivity) open(main, R.id.presonalcenter_layout_replace_ticket));
		PullToRefreshListView unused = couponPage(coupons, 0);
		assertEquals(-1, rows(unused.getRefreshableView()));
		// The network is back by now, so the pull loads the seed user's 2 coupons.
		pullUp(unused);
		assertEquals(2, rows(unused.getRefreshableView()));
	}

	@Test
	public void favouritesPagedOpenAProductAndRemoveOne() throws Exception {
		// 2 seed favourites plus 10 copies make 12: 10 on the first page and 12 after a pull.
		seed(db -> copies(db, "favorites", 0, 10));
		MainActivity main = loggedIn();
		Activity favor = open(main, R.id.personalcenter_layout_my_favor);
		PullToRefreshListView list = (PullToRefreshListView) favor.findViewById(R.id.my_coupon_listview);
		ListView rows = list.getRefreshableView();
		Host.waitFor(() -> rows(rows) == 10);
		// The first row's product name is kept to check that the product screen opened from it
		// shows the same product.
		String name = ((TextView) row(rows, 0).findViewById(R.id.my_favor_product_name)).getText().toString();
		pullUp(list);
		Host.waitFor(() -> rows(rows) == 12);
		clickRow(rows, 0);
		Activity product = Host.follow(favor);
		assertTrue(product instanceof ProductDetailActivity);
		TextView productName = (TextView) product.findViewById(R.id.product_detail_name);
		Host.waitFor(() -> name.equals(productName.getText().toString()));
		// The delete below is done after this tap on the title's right button and an idle.
		favor.findViewById(R.id.title_right_button).performClick();
		Host.idle();
		row(rows, 0).findViewById(R.id.my_favor_delete_btn).performClick();
		// Confirms the removal in the dialog the delete button opened.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_positive).performClick();
		Host.idle();
		// The row leaves the list at once: 12 - 1 = 11.
		assertEquals(11, rows(rows));
		Thread.sleep(500);
		PullToRefreshListView again = (PullToRefreshListView) open(main, R.id.personalcenter_layout_my_favor).findViewById(R.id.my_coupon_listview);
		// The reopened list comes from the server: 10 rows, then 11 after a pull, so the removal
		// reached the server.
		Host.waitFor(() -> rows(again.getRefreshableView()) == 10);
		pullUp(again);
		Host.waitFor(() -> rows(again.getRefreshableView()) == 11);
	}

	@Test
	public void messagesPagedOpenOneAndItIsMarkedRead() throws Exception {
		// 3 seed messages plus 10 copies make 13: 10 first, all 13 after a pull.
		seed(db -> copies(db, "messages", 0, 10));
		MainActivity main = loggedIn();
		Activity msgs = open(main, R.id.personalcenter_layout_my_message);
		PullToRefreshListView list = (PullToRefreshListView) msgs.findViewById(R.id.my_coupon_listview);
		ListView rows = list.getRefreshableView();
		Host.waitFor(() -> rows(rows) == 10);
		// Checks the titles of the first two rows only, in that order.
		assertTrue(texts(rows, R.id.item_msg_title).startsWith("水果节开始啦|订单已送达|"));
		pullUp(list);
		Host.waitFor(() -> rows(rows) == 13);
		assertEquals(View.VISIBLE, unreadMark(rows, 0));
		clickRow(rows, 0);
		Activity detail = Host.follow(msgs);
		assertEquals("夏日水果节，水果满50减10。", ((TextView) detail.findViewById(R.id.msg_content)).getText().toString());
		assertEquals("2024年05月05日 09:00:00", ((TextView) detail.findViewById(R.id.msg_sendtime)).getText().toString());
		// Half a second of real time passes before the reload, which then shows whether the server
		// marked the opened message read.
		Thread.sleep(500);
		ListView again = ((PullToRefreshListView) open(main, R.id.personalcenter_layout_my_message).findViewById(R.id.my_coupon_listview)).getRefreshableView();
		Host.waitFor(() -> rows(again) == 10);
		// The first message, the one opened, is now read; the second still carries its unread
		// mark.
		assertEquals(View.INVISIBLE, unreadMark(again, 0));
		assertEquals(View.VISIBLE, unreadMark(again, 1));
	}

	@Test
	public void newMessageBadgeShowsAtStartUntilMessagesAreOpened() throws Exception {
		Host.server().reset();
		loggedIn();
		// A second start, now as a logged-in user, is where the new-message badge must appear.
		MainActivity main = Start.run(new ArrayList<File>());
		View tabBadge = FragmentIndicator.getTabViews()[3].findViewWithTag(FragmentIndicator.getBadgeTag3());
		assertTrue(badgeShown(tabBadge));
		FragmentIndicator.getTabViews()[3].performClick();
		Host.idle();
		// On the personal centre the messages row shows its own badge as well.
		assertTrue(badgeShown(main.findViewById(R.id.msg_badge)));
		open(main, R.id.personalcenter_layout_my_message);
		// Opening the messages screen hides both badges.
		assertFalse(badgeShown(tabBadge));
		assertFalse(badgeShown(main.findViewById(R.id.msg_badge)));
	}

	@Test
	public void pointsHistoryPagedWithTotal() throws Exception {
		// Copies row 2 of the scores table 10 times, so the seed user's 3 rows become 13.
		seed(db -> copies(db, "scores", 2, 10));
		Activity score = open(loggedIn(), R.id.personalcenter_my_score_layout);
		PullToRefreshListView list = (PullToRefreshListView) score.findViewById(R.id.my_coupon_listview);
		Host.waitFor(() -> rows(list.getRefreshableView()) == 10);
		// The total comes from the server, not from adding up the rows shown.
		assertEquals("320", ((TextView) score.findViewById(R.id.my_score_total)).getText().toString());
		assertTrue(texts(list.getRefreshableView(), R.id.score_reason).startsWith("积分抵扣运费|"));
		pullUp(list);
		Host.waitFor(() -> rows(list.getRefreshableView()) == 13);
	}

	// ---------------------------------------------------------------- rules and error paths

	@Test
	public void emptyListsShowTheEmptyView() throws Exception {
		// Removes every row with uid 1 from these three tables, leaving the seed user with empty
		// lists.
		seed(db -> {
			for (String table : new String[] { "addresses", "favorites", "scores" }) {
				((List<?>) db.get(table)).removeIf(row -> "1".equals(String.valueOf(((Map<?, ?>) row).get("uid"))));
			}
		});
		MainActivity main = loggedIn();
		int[] screens = { R.id.personalcenter_my_address_layout, R.id.personalcenter_layout_my_favor, R.id.personalcenter_my_score_layout };
		for (int row : screens) {
			Activity screen = open(main, row);
			// The address screen uses a plain `ListView`; the other two wrap theirs in a
			// `PullToRefreshListView`.
			View list = screen.findViewById(row == screens[0] ? R.id.my_address_list : R.id.my_coupon_listview);
			ListView rows = list instanceof ListView ? (ListView) list : ((PullToRefreshListView) list).getRefreshableView();
			// An adapter is set once the load finishes; before that, `rows` would give -1, not 0.
			Host.waitFor(() -> rows.getAdapter() != null);
			assertEquals(0, rows(rows));
			assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_list).getVisibility());
			// A positive height shows the empty view is really laid out, not only marked visible.
			assertTrue(screen.findViewById(R.id.empty_list).getHeight() > 0);
		}
	}

	@Test
	public void lastPagePullLoadsNothingMore() throws Exception {
		Host.server().reset();
		MainActivity main = loggedIn();
		for (int row : new int[] { R.id.personalcenter_layout_my_message, R.id.personalcenter_my_score_layout }) {
			PullToRefreshListView list = (PullToRefreshListView) open(main, row).findViewById(R.id.my_coupon_listview);
			// The default seed gives the user 3 messages and 3 score rows, less than one page.
			Host.waitFor(() -> rows(list.getRefreshableView()) == 3);
			pullUp(list);
			// Real time and an idle give any stray load the chance to add rows before the count is
			// checked again.
			Thread.sleep(500);
			Host.idle();
			assertEquals(3, rows(list.getRefreshableView()));
		}
	}

	@Test
	public void addressWithAMissingFieldIsNotSent() throws Exception {
		Host.server().reset();
		Activity list = open(loggedIn(), R.id.personalcenter_my_address_layout);
		ListView rows = (ListView) list.findViewById(R.id.my_address_list);
		waitForTexts(rows, R.id.my_address, HOME + "|中关村大街27号");
		list.findViewById(R.id.title_right_button).performClick();
		Activity add = Host.follow(list);
		// The receiver stays empty, and the mobile number is too short.
		pickArea(add, R.id.add_address_prov_city, R.id.add_address_district, R.id.add_address_street);
		((EditText) add.findViewById(R.id.add_address_mobile)).setText("1370000");
		((EditText) add.findViewById(R.id.add_address_address)).setText("学院路5号");
		add.findViewById(R.id.title_right_button).performClick();
		// Validation runs inside the click, so its toast is there without waiting.
		assertEquals("手机号码格式不正确！", ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.add_address_mobile)).setText("13700000000");
		add.findViewById(R.id.title_right_button).performClick();
		assertEquals("", ShadowToast.getTextOfLatestToast());
		// The receiver is still empty, so nothing was saved; leaving the form must leave the list
		// as it was.
		add.findViewById(R.id.title_left_button).performClick();
		returnResult(add, list);
		// Waits until the latest dialog closes before reading the list's rows.
		Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		Host.idle();
		assertEquals(HOME + "|中关村大街27号", texts(rows, R.id.my_address));
	}

	@Test
	public void favouritesReloadPageOneWhenAProductOpenedFromThemIsUnfavourited() throws Exception {
		for (int kept : new int[] { 12, 1 }) { // two pages; then one favourite, so the reload finds none left
			seed(db -> {
				copies(db, "favorites", 0, 10);
				((List<?>) db.get("favorites")).subList(kept, 12).clear();
			});
			MainActivity main = loggedIn();
			Activity favor = open(main, R.id.personalcenter_layout_my_favor);
			ListView rows = ((PullToRefreshListView) favor.findViewById(R.id.my_coupon_listview)).getRefreshableView();
			// The first page holds at most 10 rows.
			Host.waitFor(() -> rows(rows) == Math.min(kept, 10));
			clickRow(rows, 0);
			Activity product = Host.follow(favor);
			View heart = product.findViewById(R.id.product_detail_button_collect);
			// The heart gets its click listener only once the product has loaded, so the tap is
			// not lost.
			Host.waitFor(() -> heart.hasOnClickListeners());
			heart.performClick();
			Host.waitFor(() -> "取消收藏成功！".equals(Host.dialogText()));
			product.findViewById(R.id.title_left_button).performClick();
			returnResult(product, favor);
			Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
			// Page one is reloaded without the product: 12 - 1 = 11, capped at 10, gives 10; 1 - 1
			// = 0 gives an empty list.
			assertEquals(Math.min(kept - 1, 10), rows(rows));
			assertEquals(kept == 1, favor.findViewById(R.id.empty_list).getVisibility() == View.VISIBLE);
			main.findViewById(R.id.personalcenter_layout_loginout).performClick(); // for the next seed's login
			// Launches the screen that logging out started, so the next round starts from a
			// logged-out app.
			Host.follow(main);
		}
	}

	@Test
	public void listsLoadOnAPullAfterTheFirstLoadHadNoNetwork() throws Exception {
		seed(db -> ((List<?>) db.get("favorites")).clear()); // favourites: an empty page; messages, points: 3 rows
		MainActivity main = loggedIn();
		int[] screens = { R.id.personalcenter_layout_my_favor, R.id.personalcenter_layout_my_message, R.id.personalcenter_my_score_layout };
		for (int row : screens) {
			// The first load fails offline and shows the no-network toast checked below.
			Activity screen = Host.offline(() -> open(main, row));
			assertEquals("网络不可用,请检查网络设置！", ShadowToast.getTextOfLatestToast());
			PullToRefreshListView list = (PullToRefreshListView) screen.findViewById(R.id.my_coupon_listview);
			// Back online, the pull loads what the first load could not.
			pullUp(list);
			// Favourites were cleared, so 0; messages and points have their 3 seed rows.
			assertEquals(row == screens[0] ? 0 : 3, rows(list.getRefreshableView()));
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void areaDataFailureIsShownAndClosesTheAddressForms() throws Exception {
		seed(db -> ((Map<String, Object>) ((List<?>) db.get("sites")).get(0)).put("city", "110199")); // no such city: the area request fails
		Activity list = open(loggedIn(), R.id.personalcenter_my_address_layout);
		ListView rows = (ListView) list.findViewById(R.id.my_address_list);
		waitForTexts(rows, R.id.my_address, HOME + "|中关村大街27号");
		list.findViewById(R.id.title_right_button).performClick();
		Activity add = Host.follow(list);
		Host.waitFor(() -> Host.dialogText() != null); // its text is blank
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message_button).performClick();
		// Tapping the dialog's button closes the add form.
		assertTrue(add.isFinishing());
		// The detail screen needs the same area data, so it fails and closes in the same way.
		rows.getChildAt(0).findViewById(R.id.front).performClick();
		Activity detail = Host.follow(list);
		Host.waitFor(() -> "获取区域数据失败，请重试！".equals(Host.dialogText()));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message_button).performClick();
		assertTrue(detail.isFinishing());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void districtWithoutStreetsDropsTheStreetPickedBefore() throws Exception {
		seed(db -> {
			// Takes the first city of the first province in the areas table, the one the pickers
			// show, to add a district to it.
			Map<String, Object> beijing = (Map<String, Object>) ((List<?>) ((Map<String, Object>) ((List<?>) db.get("areas")).get(0)).get("cities")).get(0);
			((List<Object>) beijing.get("districts")).add(Map.of("id", "110101", "name", "东城区", "streets", List.of()));
		});
		Activity list = open(loggedIn(), R.id.personalcenter_my_address_layout);
		ListView rows = (ListView) list.findViewById(R.id.my_address_list);
		waitForTexts(rows, R.id.my_address, HOME + "|中关村大街27号");
		list.findViewById(R.id.title_right_button).performClick();
		Activity add = Host.follow(list);
		pickArea(add, R.id.add_address_prov_city, R.id.add_address_district, R.id.add_address_street);
		((Spinner) add.findViewById(R.id.add_address_district)).setSelection(2); // 东城区
		// A district with an empty street list leaves the street spinner with no selected view, so
		// `shown` gives null.
		Host.waitFor(() -> shown((Spinner) add.findViewById(R.id.add_address_street)) == null);
		((EditText) add.findViewById(R.id.add_address_receiver)).setText("李四");
		((EditText) add.findViewById(R.id.add_address_mobile)).setText("13700000000");
		((EditText) add.findViewById(R.id.add_address_address)).setText("东四十条1号");
		add.findViewById(R.id.title_right_button).performClick();
		assertEquals("", ShadowToast.getTextOfLatestToast()); // no street: not sent with 海淀区's
		// Leaves the unsent form; the list must still hold only the two seed addresses.
		add.findViewById(R.id.title_left_button).performClick();
		returnResult(add, list);
		waitForTexts(rows, R.id.my_address, HOME + "|中关村大街27号");

		rows.getChildAt(1).findViewById(R.id.front).performClick(); // 海淀区, 中关村街道
		Activity detail = Host.follow(list);
		Spinner street = (Spinner) detail.findViewById(R.id.detail_address_street);
		// The form must show the saved street before the district is changed.
		Host.waitFor(() -> "中关村街道".equals(String.valueOf(street.getSelectedItem())));
		detail.findViewById(R.id.title_right_button).performClick(); // 编辑
		((Spinner) detail.findViewById(R.id.detail_address_district)).setSelection(2);
		// Changing to the added district leaves no street selected.
		Host.waitFor(() -> street.getSelectedItem() == null);
		detail.findViewById(R.id.title_right_button).performClick(); // 保存: the street is optional here
		Host.waitFor(() -> detail.isFinishing());
	}

	@Test
	public void addressesRemovedElsewhereLeaveTheReloadedListEmpty() throws Exception {
		Host.server().reset();
		Activity list = open(loggedIn(), R.id.personalcenter_my_address_layout);
		ListView rows = (ListView) list.findViewById(R.id.my_address_list);
		waitForTexts(rows, R.id.my_address, HOME + "|中关村大街27号");
		// Reads the session id the app stored at login, so the requests below act as the same
		// user.
		String session = list.getSharedPreferences(list.getString(R.string.preference_person), 0).getString("sessionid", "");
		for (String id : new String[] { "1", "2" }) { // the user deletes both on another phone
			// The removal is posted straight to the server, outside the app, so the list on screen
			// is now out of date.
			HttpURLConnection remove = (HttpURLConnection) new URL(ApiUtils.addressRemoveUrl).openConnection();
			remove.setDoOutput(true);
			remove.getOutputStream().write(("sessionid=" + session + "&id=" + id).getBytes("UTF-8"));
			// Opening the response waits for the server to answer before the next removal or the
			// reload.
			remove.getInputStream().close();
		}
		list.findViewById(R.id.title_right_button).performClick(); // add, then back: the list reloads
		Activity add = Host.follow(list);
		add.findViewById(R.id.title_left_button).performClick();
		returnResult(add, list);
		// The reload finds no addresses left, and the empty view shows.
		Host.waitFor(() -> rows(rows) == 0);
		assertEquals(View.VISIBLE, list.findViewById(R.id.empty_list).getVisibility());
	}

	// ---------------------------------------------------------------- helpers

	/** Starts the app, opens "My" (which asks for a login), logs in as the seed user and shows the personal centre. */
	private static MainActivity loggedIn() throws Exception {
		// After the login the app is back on its home screen. The tap below opens the personal
		// centre, whose rows `open` taps.
		MainActivity main = Host.logIn(Start.run(new ArrayList<File>()));
		FragmentIndicator.getTabViews()[3].performClick();
		Host.idle();
		return main;
	}

	/** Taps a row of the personal centre and follows the screen it opens. */
	private static Activity open(MainActivity main, int row) throws Exception {
		// `row` is the id of one personal-centre row, such as the coupons or messages entry.
		main.findViewById(row).performClick();
		return Host.follow(main);
	}

	/** Waits for the server's area data, then picks 海淀区 and its second street. */
	private static void pickArea(Activity screen, int provCity, int districtId, int streetId) throws Exception {
		TextView area = (TextView) screen.findViewById(provCity);
		// The province-and-city text is filled once the area data arrives; the spinners are not
		// used before that.
		Host.waitFor(() -> "北京市北京市".equals(area.getText().toString()));
		Spinner district = (Spinner) screen.findViewById(districtId);
		Spinner street = (Spinner) screen.findViewById(streetId);
		// Index 1 is the district the tests pick. The wait shows its streets loaded with the first
		// one selected; then index 1 picks the second.
		district.setSelection(1);
		Host.waitFor(() -> "中关村街道".equals(shown(street)));
		street.setSelection(1);
		Host.waitFor(() -> "学院路街道".equals(shown(street)));
	}

	/** Drags the row's front to the left, as a finger does. */
	private static void swipeLeft(ListView list, int index) {
		View row = list.getChildAt(index);
		// Starts 10 px from the right edge and ends at x = 10, since (width - 10) + (20 - width) =
		// 10, at the row's vertical middle.
		drag(list, list.getWidth() - 10, row.getTop() + row.getHeight() / 2f, 20 - list.getWidth(), 0);
		Host.idle();
	}

	private static void clickRow(ListView list, int index) {
		// `performItemClick` takes adapter positions, which count the headers, so the position is
		// also passed as the id.
		int position = index + list.getHeaderViewsCount();
		list.performItemClick(row(list, index), position, position);
		Host.idle();
	}

	/** The text a spinner shows. */
	private static String shown(Spinner spinner) {
		// A spinner's only child is the view of its selected item; it has none while its adapter
		// is empty.
		return spinner.getChildCount() == 0 ? null : ((TextView) spinner.getChildAt(0)).getText().toString();
	}

	private static PullToRefreshListView couponPage(FragmentActivity coupons, int index) {
		android.support.v4.app.Fragment page = coupons.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.comment_child_viewpager + ":" + index);
		return page == null || page.getView() == null ? null
				: (PullToRefreshListView) page.getView().findViewById(R.id.comment_fragment_listview);
	}

	private static int unreadMark(ListView list, int index) {
		return row(list, index).findViewById(R.id.noReadMark).getVisibility();
	}

	private static boolean badgeShown(View target) {
		// The badge is the second child of the target's parent, so this depends on that layout
		// order.
		return ((ViewGroup) target.getParent()).getChildAt(1).getVisibility() == View.VISIBLE;
	}

	/** The list's rows from the app's adapter (pull-to-refresh adds a header and a footer). */
	private static int rows(ListView list) {
		// -1 tells "no adapter yet" apart from an empty list. For example, a count of 12 with one
		// header and one footer gives 10 rows.
		return list.getAdapter() == null ? -1 : list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static void waitForTexts(ListView list, int id, String expected) throws Exception {
		Host.waitFor(() -> expected.equals(texts(list, id)));
	}

	/** The texts of the shown rows' views with the id, joined by "|". */
	private static String texts(ListView list, int id) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Only laid-out rows are read. Rows without a view of this id, such as headers and
			// footers, are skipped.
			View view = list.getChildAt(i).findViewById(id);
			if (view != null) {
				texts.add(((TextView) view).getText().toString());
			}
		}
		return String.join("|", texts);
	}

	/** Lets the server start from the seed changed by the test (test data beyond one page, or none). */
	@SuppressWarnings("unchecked")
	private static void seed(Consumer<Map<String, Object>> change) throws Exception {
		ObjectMapper json = new ObjectMapper();
		// Always starts from the stub seed file, so changes from earlier calls do not pile up.
		Map<String, Object> db = json.readValue(new File("stubs/server/seed.json"), LinkedHashMap.class);
		change.accept(db);
		File file = new File("target/seed-mytest.json");
		json.writeValue(file, db);
		// The reset comes after the property is set, so the server starts from the file just
		// written.
		System.setProperty("hl.seed", file.getPath());
		Host.server().reset();
	}

	/** Adds n copies of the table's row (new ids), so the seed user has more than one page. */
	@SuppressWarnings("unchecked")
	private static void copies(Map<String, Object> db, String table, int row, int n) {
		List<Map<String, Object>> rows = (List<Map<String, Object>>) db.get(table);
		for (int i = 0; i < n; i++) {
			// Each copy is a shallow copy of the row with its own id, 100 up to 99 + n.
			Map<String, Object> copy = new LinkedHashMap<String, Object>(rows.get(row));
			copy.put("id", 100 + i);
			rows.add(copy);
		}
	}
}
