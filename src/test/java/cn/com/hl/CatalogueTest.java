/*
 * Drives the catalogue screens end to end under Robolectric. Each test resets the server, starts
 * MainActivity, clicks views and reads the Intent that the shadow activity records to check which
 * screen would open and with which extras. Host.follow moves on to the activity that was started.
 * Conditions passed to Host.waitFor hold the assertions back until asynchronous loads have filled
 * the views. Two tests write a changed copy of stubs/server/seed.json under target/, point the
 * hl.seed property at it, and clear the property and reset again in finally, so later tests get
 * the default seed back.
 */
package cn.com.hl;

import static cn.com.hl.Host.pullUp;
import static cn.com.hl.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;

import cn.com.hl.activity.ChildCategoryActivity;
import cn.com.hl.activity.CommentActivity;
import cn.com.hl.activity.MainActivity;
import cn.com.hl.activity.ProductDetailActivity;
import cn.com.hl.activity.SearchResultActivity;
import cn.com.hl.activity.SpecialActivity;
import cn.com.hl.activity.WebViewActivity;
import cn.com.hl.fragment.FragmentIndicator;
import cn.com.hl.model.CategoryBean;
import cn.com.hl.model.FragBean;
import cn.com.hl.model.ProductBean;
import cn.com.hl.service.CartDao;

/** Jobs 4-8: home, search, special offers, categories and product detail, from the home tab against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

	@Test
	public void homeBannersTilesNewProductsScanSearchAndSiteChoice() throws Exception {
		// Every test resets first, so carts, favourites, sessions and search keywords from an
		// earlier test cannot change the counts asserted here.
		Host.server().reset();
		// This test starts through Start.run instead of home(), so CartDao's instance is not
		// cleared and loaded() does not wait for the grid here.
		MainActivity home = Start.run(new ArrayList<File>());
		ViewPager banners = (ViewPager) home.findViewById(R.id.viewpager);
		assertEquals(4, banners.getAdapter().getCount());
		Class<?>[] bannerOpens = { SpecialActivity.class, ProductDetailActivity.class, WebViewActivity.class,
				ChildCategoryActivity.class };
		// peekNextStartedActivity reads the class without consuming the Intent. The
		// getNextStartedActivity or Host.follow that comes after it still finds the same Intent.
		for (int i = 0; i < 4; i++) {
			tapBanner(home, i);
			assertEquals(bannerOpens[i].getName(), shadowOf(home).peekNextStartedActivity().getComponent().getClassName());
			// Banner 2 opens WebViewActivity, so its target is checked through the URL the WebView
			// loaded. Slot 2 of the expected array is never read.
			if (i == 2) {
				WebView web = (WebView) Host.follow(home).findViewById(R.id.index_webview);
				assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/page/notice?noredirect=1"));
			} else {
				Intent opened = shadowOf(home).getNextStartedActivity();
				// The extra that holds the target depends on the screen: a url string for the
				// special offer, the FragBean's url for a product and the CategoryBean's id for a
				// child category.
				String target = i == 0 ? opened.getStringExtra("url") : i == 1 ? ((FragBean) opened.getSerializableExtra("fragBean")).getUrl()
						: ((CategoryBean) opened.getSerializableExtra("categoryBean")).getId();
				assertEquals(new String[] { "1", "7", "", "11" }[i], target);
			}
		}
		int[] tiles = { R.id.layout_1, R.id.layout_2, R.id.layout_3, R.id.layout_4 };
		String[] tileOpens = { "11", "21", "2", "31" };
		// Tile index 2 (layout_3) carries a url extra and the others carry a CategoryBean.
		// getNextStartedActivity consumes each Intent, so each pass sees only its own tile's
		// launch.
		for (int i = 0; i < 4; i++) {
			home.findViewById(tiles[i]).performClick();
			Intent opened = shadowOf(home).getNextStartedActivity();
			assertEquals(tileOpens[i], i == 2 ? opened.getStringExtra("url")
					: ((CategoryBean) opened.getSerializableExtra("categoryBean")).getId());
		}
		AdapterView<?> grid = (AdapterView<?>) home.findViewById(R.id.fragment_index_gridview);
		assertEquals(6, grid.getCount());
		// The view argument is null and the position doubles as the id, so the grid's click
		// listener must work from the position alone.
		grid.performItemClick(null, 0, 0);
		assertEquals("12", ((FragBean) shadowOf(home).getNextStartedActivity().getSerializableExtra("fragBean")).getUrl());

		home.findViewById(R.id.index_search_layout).performClick();
		// The scanner activity is checked by its class name as a string because its class is not
		// on this file's imports.
		assertEquals("com.mining.app.zxing.MipcaActivityCapture", shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		// After the search, a new home() still offers the searched keyword as the first suggestion
		// in the box, so the keyword outlives the first activity.
		assertEquals("苹果", search(home, "苹果").getIntent().getStringExtra("searchKey"));
		AutoCompleteTextView box = (AutoCompleteTextView) home().findViewById(R.id.filter_edit);
		assertEquals("苹果", box.getAdapter().getItem(0));

		TextView site = (TextView) home.findViewById(R.id.fragment_index_location_name);
		assertEquals("北京", site.getText().toString());
		// Picking site position 1 reloads the home data. The wait on the first tile's title holds
		// the checks until the new site's content has arrived, and after that the banner count
		// falls from 4 to 2.
		home.findViewById(R.id.index_location_layout).performClick();
		AdapterView<?> sites = (AdapterView<?>) home.findViewById(R.id.index_location_gridview);
		assertEquals(2, sites.getCount());
		sites.performItemClick(null, 1, 1);
		final TextView tile1 = (TextView) home.findViewById(R.id.fragment_index_title1);
		Host.waitFor(() -> "时令蔬菜".equals(tile1.getText().toString()));
		assertEquals("上海", site.getText().toString());
		assertEquals(2, banners.getAdapter().getCount());
	}

	@Test
	public void searchResultsPageByPullingUpUntilTheLastPage() throws Exception {
		Host.server().reset();
		SearchResultActivity results = search(home(), "惠生活");
		PullToRefreshAdapterViewBase<?> grid = (PullToRefreshAdapterViewBase<?>) results.findViewById(R.id.search_gridview);
		// The first page holds 10 rows. One pull-up brings the total to 17, and a second pull-up
		// leaves it at 17, which shows the last page was already loaded.
		waitForCount(grid, 10);
		assertEquals("惠生活", ((TextView) results.findViewById(R.id.title_text)).getText().toString());
		pullUp(grid);
		assertEquals(17, count(grid));
		pullUp(grid);
		assertEquals(17, count(grid));
		// Position 16 is the last of the 17 rows, so the click reaches a product that came from
		// the second page.
		grid.getRefreshableView().performItemClick(null, 16, 16);
		Intent opened = shadowOf(results).getNextStartedActivity();
		assertEquals(ProductDetailActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("不粘煎锅", ((ProductBean) opened.getSerializableExtra("productBean")).getTitle());
	}

	@Test
	public void aSearchWithoutNetworkLoadsByPullingUpOnceTheNetworkIsBack() throws Exception {
		Host.server().reset();
		MainActivity home = home();
		// Host.offline runs the search with the network down. The exact dialog text is checked,
		// the dialog is dismissed, and the first pull-up then loads the first page of 10.
		SearchResultActivity results = Host.offline(() -> search(home, "惠生活"));
		assertEquals("无网络，请检查网络连接后上拉刷新！", Host.dialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message_button).performClick();
		PullToRefreshAdapterViewBase<?> grid = (PullToRefreshAdapterViewBase<?>) results.findViewById(R.id.search_gridview);
		pullUp(grid);
		assertEquals(10, count(grid));
	}

	@Test
	public void anEmptySearchShowsTheNoDataText() throws Exception {
		Host.server().reset();
		final SearchResultActivity results = search(home(), "榴莲");
		final PullToRefreshAdapterViewBase<?> grid = (PullToRefreshAdapterViewBase<?>) results.findViewById(R.id.search_gridview);
		// The wait is on a non-null adapter rather than on a count, because count() also returns 0
		// before any adapter is set.
		Host.waitFor(() -> grid.getRefreshableView().getAdapter() != null);
		assertEquals(0, count(grid));
		assertEquals(View.VISIBLE, results.findViewById(R.id.empty).getVisibility());
	}

	@Test
	public void specialOfferPageShowsItsProducts() throws Exception {
		Host.server().reset();
		MainActivity home = home();
		// layout_3 is the tile whose Intent carries a url extra, as checked in the first test, and
		// it leads to the special offer page.
		home.findViewById(R.id.layout_3).performClick();
		final Activity special = Host.follow(home);
		final AdapterView<?> grid = (AdapterView<?>) special.findViewById(R.id.special_gridview);
		Host.waitFor(() -> grid.getCount() == 4);
		assertEquals("粮油特惠", ((TextView) special.findViewById(R.id.title_text)).getText().toString());
		grid.performItemClick(null, 0, 0);
		Intent opened = shadowOf(special).getNextStartedActivity();
		assertEquals("五常稻花香大米", ((ProductBean) opened.getSerializableExtra("productBean")).getTitle());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aSpecialOfferWithNoProductsShowsAnEmptyGrid() throws Exception {
		ObjectMapper json = new ObjectMapper();
		// The seed is read as plain maps. Clearing product_ids of the second special gives that
		// offer no products without touching the file under stubs.
		Map<String, Object> db = json.readValue(new File("stubs/server/seed.json"), LinkedHashMap.class);
		((List<Map<String, Object>>) db.get("specials")).get(1).put("product_ids", new ArrayList<Object>());
		File seed = new File("target/seed-catalogue.json");
		json.writeValue(seed, db);
		// The hl.seed property only matters once the reset below reads it. The finally block
		// removes the property and resets again so the next test gets the original seed.
		System.setProperty("hl.seed", seed.getPath());
		try {
			Host.server().reset();
			MainActivity home = home();
			home.findViewById(R.id.layout_3).performClick();
			Activity special = Host.follow(home);
			AdapterView<?> grid = (AdapterView<?>) special.findViewById(R.id.special_gridview);
			// As with search, a non-null adapter marks the end of loading, since an empty grid and
			// an unloaded grid both count 0.
			Host.waitFor(() -> grid.getAdapter() != null);
			assertEquals(0, grid.getCount());
			// The page must stay open when the offer has no products.
			assertFalse(special.isFinishing());
		} finally {
			System.clearProperty("hl.seed");
			Host.server().reset();
		}
	}

	@Test
	public void categoryTreeOpensSubCategoryTabsWithPagedProducts() throws Exception {
		Host.server().reset();
		MainActivity home = home();
		// getTabViews is static, so the tab bar is reached without going through the activity. Tab
		// 1 is the one that holds the R.id.list tree.
		FragmentIndicator.getTabViews()[1].performClick();
		final ExpandableListView tree = (ExpandableListView) home.findViewById(R.id.list);
		Host.waitFor(() -> tree.getExpandableListAdapter() != null);
		assertEquals(3, tree.getExpandableListAdapter().getGroupCount());
		tree.expandGroup(2);
		// getFlatListPosition only maps group 2, child 0 to a list row once expandGroup(2) has
		// run, so the order of these two lines matters.
		tree.performItemClick(null, tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 0)), 0);
		FragmentActivity child = (FragmentActivity) Host.follow(home);
		assertEquals("生活用品", ((TextView) child.findViewById(R.id.title_text)).getText().toString());
		ViewPager tabs = (ViewPager) child.findViewById(R.id.category_child_viewpager);
		assertEquals("厨具餐具", tabs.getAdapter().getPageTitle(0));
		// page() looks up the fragment the pager created for position 0, and the grid comes from
		// that fragment's view.
		PullToRefreshAdapterViewBase<?> grid = (PullToRefreshAdapterViewBase<?>) page(child, R.id.category_child_viewpager, 0)
				.getView().findViewById(R.id.category_child_fragment_gridview);
		waitForCount(grid, 10);
		// The category has 10 rows on its first page and 11 in all. Position 10 below is the
		// single row the pull-up added.
		pullUp(grid);
		assertEquals(11, count(grid));
		grid.getRefreshableView().performItemClick(null, 10, 10);
		assertEquals(ProductDetailActivity.class.getName(), shadowOf(child).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void productDetailShowsTheProductAndAGuestAddsToTheLocalCart() throws Exception {
		Host.server().reset();
		// Grid position 3 is the product whose fields, price and two images are checked below.
		final ProductDetailActivity detail = fromHomeGrid(home(), 3);
		assertEquals("鲁花5S压榨花生油", text(detail, R.id.product_detail_name));
		assertEquals("129.90", text(detail, R.id.product_detail_price));
		assertEquals("鲁花花生油买二赠碗", text(detail, R.id.product_detail_promotion));
		assertEquals("鲁花", text(detail, R.id.product_detail_brand));
		assertEquals(2, ((ViewPager) detail.findViewById(R.id.product_detail_viewpager)).getAdapter().getCount());

		// A guest has no session, so buying adds to the local cart. With the cart database cleared
		// in home(), the badge reads 1.
		detail.findViewById(R.id.product_detail_button_buy).performClick();
		Dialog added = ShadowDialog.getLatestDialog();
		assertEquals("已添加至购物车！", ((TextView) added.findViewById(R.id.dialog_confirm_text)).getText().toString());
		added.findViewById(R.id.dialog_confirm_negative).performClick();
		assertEquals("1", MainActivity.cartBadge.getText().toString());

		detail.findViewById(R.id.title_right_button).performClick();
		// The share button starts a chooser. The send Intent it wraps carries text that begins
		// with the product name.
		Intent share = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		Intent send = (Intent) share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("鲁花5S压榨花生油"));
	}

	@Test
	public void loggedInUserAddsToTheServerCartAndRemovesAndAddsAFavourite() throws Exception {
		Host.server().reset();
		// logIn returns the activity, and loaded waits for the home grid again before a product is
		// opened.
		MainActivity home = loaded(Host.logIn(home()));
		ProductDetailActivity detail = fromHomeGrid(home, 3);
		// The Intent is kept so the same product can be relaunched later and its favourite state
		// read again from the server.
		Intent reopen = detail.getIntent();
		detail.findViewById(R.id.product_detail_button_buy).performClick();
		Dialog added = waitForDialog();
		added.findViewById(R.id.dialog_confirm_negative).performClick();
		assertEquals("2", MainActivity.cartBadge.getText().toString()); // the seed cart's line and this one

		ImageView heart = (ImageView) detail.findViewById(R.id.product_detail_button_collect);
		// getCreatedFromResId tells which drawable the heart shows. shoucang means this product
		// starts as a favourite in the seed, so the click removes it.
		assertEquals(R.drawable.shoucang, shadowOf(heart.getDrawable()).getCreatedFromResId());
		heart.performClick();
		assertEquals("取消收藏成功！", ((TextView) waitForDialog().findViewById(R.id.dialog_message_text)).getText().toString());

		// A new detail activity for the same product shows the removal as shoucang_no. A second
		// click adds the favourite back and switches the heart to shoucang.
		detail = detailLoaded(Host.launch(ProductDetailActivity.class, reopen));
		heart = (ImageView) detail.findViewById(R.id.product_detail_button_collect);
		assertEquals(R.drawable.shoucang_no, shadowOf(heart.getDrawable()).getCreatedFromResId());
		heart.performClick();
		// The returned dialog is not used. The wait only makes sure the server has answered before
		// the drawable is checked.
		waitForDialog();
		assertEquals(R.drawable.shoucang, shadowOf(heart.getDrawable()).getCreatedFromResId());
		assertFalse(detail.isFinishing());
	}

	@Test
	public void aFavouriteAddedOnTheProductPageIsRemovedThereToo() throws Exception {
		Host.server().reset();
		// Product 0 starts as a non-favourite for the logged-in user, so the add and then the
		// remove both happen on one page without relaunching it.
		ProductDetailActivity detail = fromHomeGrid(loaded(Host.logIn(home())), 0);
		ImageView heart = (ImageView) detail.findViewById(R.id.product_detail_button_collect);
		assertEquals(R.drawable.shoucang_no, shadowOf(heart.getDrawable()).getCreatedFromResId());
		heart.performClick();
		// The confirmation is dismissed so the next waitForDialog can only match the newer dialog
		// that the removal opens.
		waitForDialog().findViewById(R.id.dialog_message_button).performClick();
		heart.performClick();
		assertEquals("取消收藏成功！", ((TextView) waitForDialog().findViewById(R.id.dialog_message_text)).getText().toString());
		assertEquals(R.drawable.shoucang_no, shadowOf(heart.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aGuestWhoLogsInFromTheFavouriteButtonThenBuysIntoTheServerCart() throws Exception {
		Host.server().reset();
		ProductDetailActivity detail = fromHomeGrid(home(), 3);
		// For a guest, tapping the favourite button opens the login screen instead of changing the
		// favourite.
		detail.findViewById(R.id.product_detail_button_collect).performClick();
		Activity login = Host.follow(detail);
		((TextView) login.findViewById(R.id.username_1)).setText("13800000000");
		((TextView) login.findViewById(R.id.password_1)).setText("123456");
		login.findViewById(R.id.login).performClick();
		// Once login has finished, Host.returnResult hands its result to the detail page, which
		// then acts for the logged-in user.
		Host.waitFor(() -> login.isFinishing());
		Host.returnResult(login, detail);
		// detailLoaded is called again so the buy click happens only when the name is filled in
		// and no dialog is showing.
		detailLoaded(detail).findViewById(R.id.product_detail_button_buy).performClick();
		// The condition requires the confirm button, so a progress or message dialog does not
		// satisfy it.
		Host.waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_negative) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_negative).performClick();
		assertEquals("2", MainActivity.cartBadge.getText().toString()); // the seed cart's line and this one
	}

	@Test
	public void aServerErrorIsShownWhenTheSessionIsLost() throws Exception {
		Host.server().reset();
		ProductDetailActivity detail = fromHomeGrid(loaded(Host.logIn(home())), 3);
		Host.server().reset(); // the server forgets every session
		detail.findViewById(R.id.product_detail_button_buy).performClick();
		Dialog error = waitForDialog();
		// The exact message is checked.
		assertEquals("登录已失效，请重新登录", ((TextView) error.findViewById(R.id.dialog_message_text)).getText().toString());
		error.findViewById(R.id.dialog_message_button).performClick();
		// Dismissing the lost-session message closes the detail page.
		assertTrue(detail.isFinishing());
	}

	@Test
	public void commentSummaryOpensCommentTabsPagedUntilTheLastPage() throws Exception {
		Host.server().reset();
		final ProductDetailActivity detail = specialProduct(home());
		// The comment count text is compared exactly, so this wait ends only when the comment
		// summary for this product has loaded.
		Host.waitFor(() -> text(detail, R.id.product_comment_number).equals("(11"));
		assertEquals("100%", text(detail, R.id.product_comment_stat));
		assertEquals(3, ((AdapterView<?>) detail.findViewById(R.id.product_detail_listview)).getCount());

		detail.findViewById(R.id.product_comment_layout1).performClick();
		CommentActivity comments = (CommentActivity) Host.follow(detail);
		ViewPager tabs = (ViewPager) comments.findViewById(R.id.comment_child_viewpager);
		// Tab titles carry their counts. The first tab's 11 comments load as 10 rows and then one
		// more, and a further pull-up adds nothing.
		assertEquals("好评(11)", tabs.getAdapter().getPageTitle(0));
		assertEquals("差评(0)", tabs.getAdapter().getPageTitle(2));
		PullToRefreshAdapterViewBase<?> list = (PullToRefreshAdapterViewBase<?>) page(comments, R.id.comment_child_viewpager, 0)
				.getView().findViewById(R.id.comment_fragment_listview);
		waitForCount(list, 10);
		pullUp(list);
		assertEquals(11, count(list));
		pullUp(list);
		assertEquals(11, count(list));
	}

	@Test
	public void categorySearchBarComesBackAndSubCategoryOpenedOfflineLoadsByPullingUp() throws Exception {
		Host.server().reset();
		MainActivity home = home();
		FragmentIndicator.getTabViews()[1].performClick();
		final ExpandableListView tree = (ExpandableListView) home.findViewById(R.id.list);
		Host.waitFor(() -> tree.getExpandableListAdapter() != null);
		View bar = home.findViewById(R.id.fragment_category_layout_search_normal);
		// Focusing the search field hides the normal search bar. Moving focus to the tree shows it
		// again, and Host.idle runs pending work before the visibility is checked.
		home.findViewById(R.id.fragment_category_search).requestFocus();
		Host.waitFor(() -> bar.getVisibility() == View.GONE);
		tree.requestFocus(); // the D-pad moves on from the field to the list
		Host.idle();
		assertEquals(View.VISIBLE, bar.getVisibility());

		tree.expandGroup(2);
		tree.performItemClick(null, tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 0)), 0);
		// The child category opened offline starts with an empty grid. The pull-up after the
		// network returns loads the first page of 10.
		FragmentActivity child = Host.offline(() -> (FragmentActivity) Host.follow(home));
		PullToRefreshAdapterViewBase<?> grid = (PullToRefreshAdapterViewBase<?>) page(child, R.id.category_child_viewpager, 0)
				.getView().findViewById(R.id.category_child_fragment_gridview);
		assertEquals(0, count(grid));
		pullUp(grid);
		assertEquals(10, count(grid));
	}

	@Test
	public void productImagesKeepTheirColoursAndCommentsOpenedOfflineLoadByPullingUp() throws Exception {
		Host.server().reset();
		final ProductDetailActivity detail = specialProduct(home());
		// The first image page of the product's pager is looked up by its tag, so page 0 must
		// already exist.
		Host.assertLoadedInColour((ImageView) page(detail, R.id.product_detail_viewpager, 0).getView().findViewById(R.id.product_detail_image));

		detail.findViewById(R.id.product_comment_layout1).performClick();
		// The comments opened offline show no rows until a pull-up, after the network returns,
		// loads the first 10.
		CommentActivity comments = Host.offline(() -> (CommentActivity) Host.follow(detail));
		PullToRefreshAdapterViewBase<?> list = (PullToRefreshAdapterViewBase<?>) page(comments, R.id.comment_child_viewpager, 0)
				.getView().findViewById(R.id.comment_fragment_listview);
		assertEquals(0, count(list));
		pullUp(list);
		assertEquals(10, count(list));
	}

	@Test
	public void homeWithTwoTilesOpensThemAndTheEmptyTilesDoNothing() throws Exception {
		ObjectMapper json = new ObjectMapper();
		@SuppressWarnings("unchecked")
		Map<String, Map<String, Map<String, List<?>>>> db = json.readValue(new File("stubs/server/seed.json"), LinkedHashMap.class);
		// subList(2, 4).clear() removes the third and fourth tiles of site "1". layout_2 still
		// opens its category, while layout_3 and layout_4 start nothing, so getNextStartedActivity
		// returns null.
		db.get("home").get("1").get("tiles").subList(2, 4).clear();
		File seed = new File("target/seed-two-tiles.json");
		json.writeValue(seed, db);
		System.setProperty("hl.seed", seed.getPath());
		try {
			Host.server().reset();
			MainActivity home = home();
			home.findViewById(R.id.layout_2).performClick();
			assertEquals("21", ((CategoryBean) shadowOf(home).getNextStartedActivity().getSerializableExtra("categoryBean")).getId());
			home.findViewById(R.id.layout_3).performClick();
			home.findViewById(R.id.layout_4).performClick();
			assertNull(shadowOf(home).getNextStartedActivity());
		} finally {
			System.clearProperty("hl.seed");
			Host.server().reset();
		}
	}

	/** The home tab of a freshly started MainActivity, with its data from the server. */
	private static MainActivity home() throws Exception {
		Field cart = CartDao.class.getDeclaredField("instance"); // a new process has no open cart database
		// setAccessible lets the reflective write pass Java's access checks, and setting the
		// static field to null drops any cart database held from an earlier test.
		cart.setAccessible(true);
		cart.set(null, null);
		// The empty Intent starts the activity with no extras.
		return loaded(Host.launch(MainActivity.class, new Intent()));
	}

	private static MainActivity loaded(final Activity home) throws Exception {
		// A non-empty home grid shows that the home data has arrived from the server.
		Host.waitFor(() -> ((AdapterView<?>) home.findViewById(R.id.fragment_index_gridview)).getCount() > 0);
		return (MainActivity) home;
	}

	private static void tapBanner(MainActivity home, int position) {
		((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(position, false);
		Host.idle();
		// The banner's image view is the one with the click listener.
		page(home, R.id.viewpager, position).getView().findViewById(R.id.product_detail_image).performClick();
	}

	/** Types the keyword into the home search box, presses search and opens the results. */
	private static SearchResultActivity search(MainActivity home, String keyword) throws Exception {
		AutoCompleteTextView box = (AutoCompleteTextView) home.findViewById(R.id.filter_edit);
		box.requestFocus();
		shadowOf(home).setCurrentFocus(box); // Robolectric keeps the activity's focus apart from the view's
		box.setText(keyword);
		// onEditorAction with IME_ACTION_SEARCH acts as pressing the keyboard's search key on the
		// box.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		return (SearchResultActivity) Host.follow(home);
	}

	private static ProductDetailActivity fromHomeGrid(MainActivity home, int position) throws Exception {
		((AdapterView<?>) home.findViewById(R.id.fragment_index_gridview)).performItemClick(null, position, position);
		return detailLoaded((ProductDetailActivity) Host.follow(home));
	}

	/** The first banner's special offer, then its second product's detail page. */
	private static ProductDetailActivity specialProduct(MainActivity home) throws Exception {
		tapBanner(home, 0);
		Activity special = Host.follow(home);
		final AdapterView<?> products = (AdapterView<?>) special.findViewById(R.id.special_gridview);
		// The wait for all four products makes position 1, the second product, a real row before
		// it is clicked.
		Host.waitFor(() -> products.getCount() == 4);
		products.performItemClick(null, 1, 1);
		return detailLoaded((ProductDetailActivity) Host.follow(special));
	}

	private static ProductDetailActivity detailLoaded(final ProductDetailActivity detail) throws Exception {
		// Both conditions are needed. The name shows the data has arrived, and no dialog may still
		// be showing so that clicks reach the page.
		Host.waitFor(() -> !text(detail, R.id.product_detail_name).isEmpty() && !ShadowDialog.getLatestDialog().isShowing());
		return detail;
	}

	private static Dialog waitForDialog() throws Exception {
		// The dialog shown before is recorded so the wait needs a newer one. Progress dialogs are
		// excluded so a loading spinner cannot match.
		final Dialog before = ShadowDialog.getLatestDialog();
		Host.waitFor(() -> ShadowDialog.getLatestDialog() != before && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
				&& ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private static Fragment page(FragmentActivity activity, int pager, int position) {
		// FragmentPagerAdapter tags its pages "android:switcher:" plus the pager's view id and the
		// position. The lookup gives null for a page that has not been created yet.
		return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager + ":" + position);
	}

	/** Rows shown, without the pull-to-refresh list's own header and footer. */
	private static int count(PullToRefreshAdapterViewBase<?> view) {
		// The pull-to-refresh list wraps its adapter in a HeaderViewListAdapter, whose count
		// includes the header and footer. Unwrapping it counts only the data rows.
		ListAdapter adapter = (ListAdapter) view.getRefreshableView().getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		// With no adapter set yet, the count is 0, so loading and empty cannot be told apart here.
		return adapter == null ? 0 : adapter.getCount();
	}

	private static void waitForCount(final PullToRefreshAdapterViewBase<?> view, final int rows) throws Exception {
		// The wait needs exactly this number of rows, not just a non-empty list.
		Host.waitFor(() -> count(view) == rows);
	}
}
