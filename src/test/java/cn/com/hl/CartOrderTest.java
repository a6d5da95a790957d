/*
 * Robolectric tests of the cart tab, checkout and my orders, each driven through the app's views
 * against the shop server that Host resets before every test. A test starts at WelcomeActivity as
 * a guest and may log in through Host. It switches tabs by FragmentIndicator index (2 is the cart,
 * 3 is "My") and waits for server replies by polling the text of a view. Screens opened from the
 * order form return their choice through Host.returnResult. Payment outcomes are set through
 * static test hooks on the card gateway and PayResult, and these are always cleared in a finally.
 */
package cn.com.hl;

import static cn.com.hl.Host.dialogText;
import static cn.com.hl.Host.drag;
import static cn.com.hl.Host.pullUp;
import static cn.com.hl.Host.returnResult;
import static cn.com.hl.Host.row;
import static cn.com.hl.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.alipay.android.app.sdk.PayResult;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import cn.com.hl.activity.MainActivity;
import cn.com.hl.activity.ProductDetailActivity;
import cn.com.hl.activity.WelcomeActivity;
import cn.com.hl.fragment.FragmentIndicator;
import cn.com.hl.model.CartBean;
import cn.com.hl.model.FragBean;
import cn.com.hl.service.CartDao;

/** Jobs 9-11: the cart tab, checkout and my orders, from the app's screens against the shop server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CartOrderTest {

	/** Server seed state, and a fresh local cart: CartDao's static instance would keep the last test's database. */
	@Before
	public void freshServerAndApp() throws Exception {
		Host.server().reset();
		// Setting the static field to null makes the next getInstance build a new instance.
		Field cartDao = CartDao.class.getDeclaredField("instance");
		cartDao.setAccessible(true);
		cartDao.set(null, null);
	}

	@Test
	public void cartTabChangesAmountsAndDeletesRowsOnTheServer() throws Exception {
		MainActivity main = cartTab(Host.logIn(start()));
		// One seed row of 砀山酥梨 at 6.50.
		waitText(main, R.id.price_selected_sum_tip, "一共 1 件");
		ListView list = (ListView) main.findViewById(R.id.cart_list);
		assertEquals("砀山酥梨", text(row(list, 0), R.id.commodity_item_title_text));
		assertEquals("￥6.50,  0积分", text(main, R.id.price_selected_text));
		row(list, 0).findViewById(R.id.front).performClick(); // a row opens its product
		Activity product = Host.follow(main);
		Host.waitFor(() -> "砀山酥梨".equals(text(product, R.id.product_detail_name)));
		titleButton(main, R.id.shoppingcart_title).performClick(); // 编辑
		// Two increases and one decrease: 1 + 2 - 1 = 2, sent when editing ends.
		row(list, 0).findViewById(R.id.fragmentshopping_cart_count_increase).performClick();
		row(list, 0).findViewById(R.id.fragmentshopping_cart_count_increase).performClick();
		row(list, 0).findViewById(R.id.fragmentshopping_cart_count_decrease1).performClick();
		titleButton(main, R.id.shoppingcart_title).performClick(); // 完成: the server sums the amounts
		waitText(main, R.id.price_selected_sum_tip, "一共 2 件");
		// 2 × 6.50 = 13.00.
		assertEquals("￥13.00,  0积分", text(main, R.id.price_selected_text));
		deleteRow(list, 0);
		Host.waitFor(() -> list.getAdapter().getCount() == 0 // the row goes at once, the bar with the server's reply
				&& main.findViewById(R.id.fragment_shoppingcart_bottom_relativelayout).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, main.findViewById(R.id.empty_cart_list).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.fragment_shoppingcart_bottom_relativelayout).getVisibility());
	}

	@Test
	public void guestCartGetsFreeProductDeletesARowAndMergesIntoServerCartAtLogin() throws Exception {
		MainActivity main = start();
		// Product 4 once and product 9 twice, so the guest cart holds 1 + 2 = 3 items.
		productDetail("4", "海南香蕉").findViewById(R.id.product_detail_button_buy).performClick();
		dialogButton(R.id.dialog_confirm_negative); // keep shopping
		ProductDetailActivity detail = productDetail("9", "鲁花5S压榨花生油");
		detail.findViewById(R.id.product_detail_button_buy).performClick();
		dialogButton(R.id.dialog_confirm_negative); // keep shopping
		detail.findViewById(R.id.product_detail_button_buy).performClick();
		dialogButton(R.id.dialog_confirm_positive); // to the cart
		Intent toCart = shadowOf(detail).getNextStartedActivity();
		// Delivers the started intent to the running MainActivity through onNewIntent instead of
		// launching a second one.
		new android.app.Instrumentation().callActivityOnNewIntent(main, toCart);
		waitText(main, R.id.price_selected_sum_tip, "一共 3 件");
		ListView free = (ListView) main.findViewById(R.id.free_listview);
		// The two bottles of oil earn the free bowl row.
		assertEquals("[可获得赠品]: 陶瓷碗四只装  ", text(row(free, 0), R.id.commodity_item_product));
		ListView guestList = (ListView) main.findViewById(R.id.cart_list);
		assertEquals("海南香蕉", text(row(guestList, 0), R.id.commodity_item_title_text));
		deleteRow(guestList, 0);
		waitText(main, R.id.price_selected_sum_tip, "一共 2 件"); // the server's reply: the guest's other rows
		assertEquals(1, guestList.getAdapter().getCount());
		assertEquals("鲁花5S压榨花生油", text(row(guestList, 0), R.id.commodity_item_title_text));
		// The two bottles of oil at 129.90 each: 259.80.
		assertEquals("￥259.80,  0积分", text(main, R.id.price_selected_text));
		main.findViewById(R.id.selected_count).performClick(); // 结算 as a guest: log in first
		// Host.signIn returns the main screen after logging in, which is then switched to the cart
		// tab.
		main = cartTab(Host.signIn(Host.follow(main)));
		// The server cart now holds the seed pear plus the guest's two bottles of oil: 1 + 2 = 3
		// items, and 6.50 + 259.80 = 266.30.
		waitText(main, R.id.price_selected_sum_tip, "一共 3 件");
		ListView list = (ListView) main.findViewById(R.id.cart_list);
		assertEquals("砀山酥梨", text(row(list, 0), R.id.commodity_item_title_text));
		assertEquals("鲁花5S压榨花生油", text(row(list, 1), R.id.commodity_item_title_text));
		assertEquals("￥266.30,  0积分", text(main, R.id.price_selected_text));
	}

	/** Each removal's reply brings the promotion tips anew: a reply with none hides the last reply's tips. */
	@Test
	public void cartRowDeletionsShowThePromotionTipsOfTheLatestReply() throws Exception {
		MainActivity main = start();
		// Spinach, banana and one bottle of oil, then a second bottle below: four items in total.
		for (String[] product : new String[][] { { "5", "有机菠菜" }, { "4", "海南香蕉" }, { "9", "鲁花5S压榨花生油" } }) {
			productDetail(product[0], product[1]).findViewById(R.id.product_detail_button_buy).performClick();
			dialogButton(R.id.dialog_confirm_negative); // keep shopping
		}
		ProductDetailActivity detail = productDetail("9", "鲁花5S压榨花生油");
		detail.findViewById(R.id.product_detail_button_buy).performClick();
		dialogButton(R.id.dialog_confirm_positive); // to the cart
		new android.app.Instrumentation().callActivityOnNewIntent(main, shadowOf(detail).getNextStartedActivity());
		waitText(main, R.id.price_selected_sum_tip, "一共 4 件");
		ListView list = (ListView) main.findViewById(R.id.cart_list);
		// Rows are found by title rather than by position.
		deleteRow(list, rowTitled(list, "海南香蕉"));
		waitText(main, R.id.price_selected_sum_tip, "一共 3 件");
		// Two bottles of oil still meet the buy-two bowl promotion.
		assertEquals("  鲁花花生油买二赠碗：赠送陶瓷碗四只装 x1", text(main, R.id.fragment_shoppingcart_product_sum));
		assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_shoppingcart_sum_layout).getVisibility());
		deleteRow(list, rowTitled(list, "鲁花5S压榨花生油"));
		waitText(main, R.id.price_selected_sum_tip, "一共 1 件"); // only 有机菠菜: no promotion
		assertEquals(View.GONE, main.findViewById(R.id.fragment_shoppingcart_sum_layout).getVisibility());
	}

	@Test
	public void cartBadgeShowsTheStoredCartSizeWhenTheMainScreenOpensAgain() throws Exception {
		MainActivity main = start();
		// Two rows are stored only in the phone's database, never sent to the server.
		for (String id : new String[] { "1", "4" }) { // a guest cart kept on the phone
			CartBean row = new CartBean();
			row.setProduct_id(id);
			row.setAmount("1");
			CartDao.getInstance(main).insertCart(row);
		}
		Host.offline(() -> { // offline: the cart tab can't recount from the server
			FragmentIndicator.getTabViews()[3].performClick(); // "My" asks for a login; back opens the main screen again
			Activity login = Host.follow(main);
			login.findViewById(R.id.title_left_button).performClick();
			return Host.follow(login);
		});
		// The badge counts the two stored rows.
		assertEquals("2", MainActivity.cartBadge.getText().toString());
		assertTrue(MainActivity.cartBadge.isShown());
	}

	@Test
	public void cartAmountStaysAtOneAndServerPromotionLowersTheTotal() throws Exception {
		MainActivity main = cartTab(Host.logIn(start()));
		waitText(main, R.id.price_selected_sum_tip, "一共 1 件");
		ListView list = (ListView) main.findViewById(R.id.cart_list);
		titleButton(main, R.id.shoppingcart_title).performClick();
		// Decreasing at amount 1 leaves it at 1.
		row(list, 0).findViewById(R.id.fragmentshopping_cart_count_decrease1).performClick();
		assertEquals("1", text(row(list, 0), R.id.commodity_item_buy_num_text));
		// Seven increases: 1 + 7 = 8.
		tapIncrease(list, 7);
		titleButton(main, R.id.shoppingcart_title).performClick();
		// 8 × 6.50 = 52.00, which reaches the 50.00 threshold.
		waitText(main, R.id.price_selected_sum_tip, "一共 8 件");
		assertEquals("￥42.00,  0积分", text(main, R.id.price_selected_text)); // 52.00 less 水果满50减10
		assertEquals("￥6.50  \n 满50.00减10.00 ", text(row(list, 0), R.id.cart_item_price_text));
		View promotion = row((ListView) main.findViewById(R.id.free_listview), 0);
		assertEquals("您购买的商品符合 \"水果满50减10\" 优惠活动", text(promotion, R.id.commodity_item_title_text));
	}

	@Test
	public void checkoutWithAddressCouponAndNoteCreatesTheOrderShownInMyOrders() throws Exception {
		MainActivity main = cartTab(Host.logIn(start()));
		waitText(main, R.id.price_selected_sum_tip, "一共 1 件");
		ListView list = (ListView) main.findViewById(R.id.cart_list);
		titleButton(main, R.id.shoppingcart_title).performClick();
		// Nine increases bring the amount to 10.
		tapIncrease(list, 9);
		titleButton(main, R.id.shoppingcart_title).performClick();
		waitText(main, R.id.price_selected_sum_tip, "一共 10 件"); // 65.00 less 10.00
		main.findViewById(R.id.selected_count).performClick(); // 结算
		Activity deliver = Host.follow(main);
		assertEquals("共10件", text(deliver, R.id.deliver_count));
		// Address row 1 is the one at 中关村大街27号.
		pickAddress(deliver, 1);
		assertEquals("中关村大街27号", text(deliver, R.id.deliver_address));
		pickCoupon(deliver);
		assertEquals("￥45.0", text(deliver, R.id.deliver_total)); // 55.00 + 10.00 shipping - 20.00 coupon
		deliver.findViewById(R.id.deliver_pay_alipay).performClick();
		((EditText) deliver.findViewById(R.id.deliver_note)).setText("请放门口");
		deliver.findViewById(R.id.deliver_submit_btn).performClick();
		Host.waitFor(() -> deliver.isFinishing());
		Activity detail = Host.follow(deliver);
		assertEquals("45.00", text(detail, R.id.order_price));
		Intent toCart = shadowOf(deliver).getNextStartedActivity(); // below the order detail, the main screen's cart tab
		assertEquals(MainActivity.class.getName(), toCart.getComponent().getClassName());
		new android.app.Instrumentation().callActivityOnNewIntent(main, toCart);
		Host.waitFor(() -> list.getAdapter().getCount() == 0); // reloaded: the server's cart is empty now
		assertEquals(View.VISIBLE, main.findViewById(R.id.empty_cart_list).getVisibility());
		// Kept so the same order can be matched when reopened from my orders.
		String orderId = text(detail, R.id.order_id);
		Activity orders = myOrders(main, 10);
		// The new order heads the list and is unpaid.
		assertEquals("待付款", text(orderRow(orders, 0), R.id.order_status));
		orderRow(orders, 0).findViewById(R.id.order_item_linearLayout).performClick();
		detail = Host.follow(orders);
		assertEquals(orderId, text(detail, R.id.order_id));
		assertEquals("北京市北京市海淀区中关村街道中关村大街27号", text(detail, R.id.my_address));
		// The coupon's 20.00 and the 10.00 shipping come back in the detail.
		assertEquals("20.00", text(detail, R.id.order_price_cash));
		assertEquals("10.00", text(detail, R.id.order_price_shipping));
		assertEquals("请放门口", text(detail, R.id.order_note));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.order_pay_btn).getVisibility());
	}

	@Test
	public void checkoutNeedsAnAddressAndStoreAndShowsTheServersRefusal() throws Exception {
		MainActivity main = cartTab(Host.logIn(start()));
		waitText(main, R.id.price_selected_sum_tip, "一共 1 件");
		main.findViewById(R.id.selected_count).performClick();
		Activity deliver = Host.follow(main);
		// The first submit has no address and is refused with a toast.
		deliver.findViewById(R.id.deliver_submit_btn).performClick();
		assertEquals("请选择收货地址", ShadowToast.getTextOfLatestToast());
		pickAddress(deliver, 0);
		// Pick-up with no store chosen is refused next.
		deliver.findViewById(R.id.deliver_method_pickup).performClick();
		deliver.findViewById(R.id.deliver_submit_btn).performClick();
		assertEquals("请选择自提门店", ShadowToast.getTextOfLatestToast());
		deliver.findViewById(R.id.deliver_method_delivery).performClick();
		pickCoupon(deliver);
		deliver.findViewById(R.id.deliver_submit_btn).performClick(); // 6.50 is under the coupon's 50.00
		Host.waitFor(() -> "订单金额未达到优惠券使用条件".equals(dialogText()));
		// The server's refusal leaves the form open.
		assertEquals(false, deliver.isFinishing());
	}

	@Test
	public void cardPaymentOfAPickUpOrderIsUnpaidUntilTheGatewaySaysPaid() throws Exception {
		MainActivity main = cartTab(Host.logIn(start()));
		waitText(main, R.id.price_selected_sum_tip, "一共 1 件");
		main.findViewById(R.id.selected_count).performClick();
		Activity deliver = Host.follow(main);
		pickAddress(deliver, 0);
		deliver.findViewById(R.id.deliver_method_pickup).performClick();
		ListView stores = (ListView) deliver.findViewById(R.id.deliver_store_listview);
		// Clicks the first store as the list would, passing its row view.
		stores.performItemClick(row(stores, 0), 0, 0);
		assertEquals("北京朝阳门店", text(deliver, R.id.deliver_store_selected));
		deliver.findViewById(R.id.deliver_pay_card).performClick();
		deliver.findViewById(R.id.deliver_submit_btn).performClick();
		Host.waitFor(() -> deliver.isFinishing());
		Activity detail = Host.follow(deliver);
		assertEquals("自提门店地址", text(detail, R.id.order_address_label));
		assertEquals("北京朝阳门店", text(detail, R.id.order_detail_sitename));
		// Card payment happens from the order detail's pay button, which opens the card screen.
		detail.findViewById(R.id.order_pay_btn).performClick();
		Activity card = Host.follow(detail);
		assertEquals("￥6.50", text(card, R.id.card_pay_price));
		// The gateway's paid flag is static, so the finally resets it to false for later tests.
		try {
			card.findViewById(R.id.card_pay_btn).performClick();
			// First attempt, made while the gateway still reports unpaid.
			assertEquals("支付未完成", dialogText());
			ShadowDialog.getLatestDialog().dismiss();
			cardpay.CardPayGateway.setPaidForTest(true);
			card.findViewById(R.id.card_pay_btn).performClick();
			Host.waitFor(() -> card.isFinishing());
		} finally {
			cardpay.CardPayGateway.setPaidForTest(false);
		}
		// The paid pick-up order shows its new status in the list.
		assertEquals("已付款，待自提", text(orderRow(myOrders(main, 10), 0), R.id.order_status));
	}

	@Test
	public void alipayIsUnpaidUntilItsResultSaysPaidThenTheOrderShowsPaid() throws Exception {
		MainActivity main = Host.logIn(start());
		Activity orders = myOrders(main, 10);
		// Row 1 of the seed orders is unpaid.
		assertEquals("待付款", text(orderRow(orders, 1), R.id.order_status)); // seed order 202405080002
		orderRow(orders, 1).findViewById(R.id.order_item_linearLayout).performClick();
		Activity detail = Host.follow(orders);
		try {
			detail.findViewById(R.id.order_pay_btn).performClick();
			Host.waitFor(() -> "6001".equals(dialogText())); // the stand-in's "not paid"
			ShadowDialog.getLatestDialog().cancel();
			// PayResult's result data is static. It is set only for the second attempt and cleared
			// again in the finally.
			PayResult.setResultData(PayResult.buildResultString(9000, "", ""));
			detail.findViewById(R.id.order_pay_btn).performClick();
			Host.waitFor(() -> detail.isFinishing());
		} finally {
			PayResult.setResultData(null);
		}
		// Hands the detail screen's result back to the orders list, whose row then changes to
		// paid.
		returnResult(detail, orders);
		Host.waitFor(() -> "已付款，待配送".equals(text(orderRow(orders, 1), R.id.order_status)));
	}

	@Test
	public void cancellingAnUnpaidOrderLeavesACancelledOrderWithoutPayOrCancel() throws Exception {
		MainActivity main = Host.logIn(start());
		Activity orders = myOrders(main, 10);
		orderRow(orders, 1).findViewById(R.id.order_item_linearLayout).performClick();
		Activity detail = Host.follow(orders);
		detail.findViewById(R.id.order_cancel_btn).performClick();
		// Confirms the cancel.
		dialogButton(R.id.dialog_confirm_positive);
		Host.waitFor(() -> "订单取消成功".equals(dialogText()));
		dialogButton(R.id.dialog_message_button);
		returnResult(detail, orders);
		Host.waitFor(() -> "已取消".equals(text(orderRow(orders, 1), R.id.order_status)));
		orderRow(orders, 1).findViewById(R.id.order_item_linearLayout).performClick();
		Activity cancelled = Host.follow(orders);
		// A cancelled order shows neither the pay nor the cancel button.
		assertEquals(View.GONE, cancelled.findViewById(R.id.order_pay_btn).getVisibility());
		assertEquals(View.GONE, cancelled.findViewById(R.id.order_cancel_btn).getVisibility());
	}

	@Test
	public void myOrdersPullsUpTheNextPageAndStopsAtTheLast() throws Exception {
		Activity orders = myOrders(Host.logIn(start()), 10); // 11 orders, 10 a page
		PullToRefreshListView pull = (PullToRefreshListView) orders.findViewById(R.id.my_coupon_listview);
		// Pulling up loads page two, which holds the eleventh order.
		pullUp(pull);
		Host.waitFor(() -> orderCount(orders) == 11);
		assertEquals("2024-04-10 09:00:00", text(orderRow(orders, 10), R.id.order_time));
		pullUp(pull); // the last page: a refresh that loads nothing more
		assertEquals(11, orderCount(orders));
	}

	@Test
	public void myOrdersLoadOnAPullAfterTheFirstLoadHadNoNetwork() throws Exception {
		MainActivity main = Host.logIn(start());
		// Passing -1 makes myOrders wait for a missing adapter, the value orderCount gives before
		// any list loads.
		Activity orders = Host.offline(() -> myOrders(main, -1)); // no list yet
		// With the network back, one pull loads the first page of 10.
		pullUp((PullToRefreshListView) orders.findViewById(R.id.my_coupon_listview));
		assertEquals(10, orderCount(orders));
	}

	@Test
	public void orderTraceShowsTheOrdersSteps() throws Exception {
		Activity orders = myOrders(Host.logIn(start()), 10);
		orderRow(orders, 2).findViewById(R.id.order_follow).performClick(); // seed order 202405010001
		Activity trace = Host.follow(orders);
		assertEquals("202405010001", text(trace, R.id.order_id));
		ListView steps = (ListView) trace.findViewById(R.id.deliver_listview);
		// Four trace steps; the last one marks the order as done.
		assertEquals(4, steps.getAdapter().getCount());
		assertEquals("订单已送达，交易完成", text(row(steps, 3), R.id.order_trace_content));
	}

	@Test
	public void commentOnAProductOfACompletedOrder() throws Exception {
		Activity orders = myOrders(Host.logIn(start()), 10);
		orderRow(orders, 2).findViewById(R.id.order_item_linearLayout).performClick(); // seed order 202405010001
		Activity detail = Host.follow(orders);
		ListView items = (ListView) detail.findViewById(R.id.deliver_listview);
		// Row 0 is already commented; row 1 can still take a comment.
		assertEquals("已评论", text(row(items, 0), R.id.order_detail_comment));
		assertEquals("五常稻花香大米", text(row(items, 1), R.id.order_detail_content));
		row(items, 1).findViewById(R.id.order_detail_comment).performClick(); // 添加评论
		Activity write = Host.follow(detail);
		Host.assertLoadedInColour((ImageView) write.findViewById(R.id.commodity_item_imageview));
		((android.widget.RatingBar) write.findViewById(R.id.ratingBar)).setRating(5);
		((EditText) write.findViewById(R.id.deliver_note)).setText("太香了");
		titleButton(write, R.id.write_comment_title).performClick();
		// "太香了" is only 3 characters, below the minimum of 10, so the title button just shows a
		// toast.
		assertEquals("评论内容不得少于10个字！", ShadowToast.getTextOfLatestToast());
		((EditText) write.findViewById(R.id.deliver_note)).setText("米粒饱满，煮出来很香，会再买。");
		titleButton(write, R.id.write_comment_title).performClick();
		Host.waitFor(() -> write.isFinishing());
		returnResult(write, detail);
		// After the result returns, row 1 shows the commented label.
		assertEquals("已评论", text(row(items, 1), R.id.order_detail_comment));
	}

	// ------------------------------------------------------------------ steps a user takes

	/** The app from WelcomeActivity (where the guide leads) to the home screen, as a guest. */
	private static MainActivity start() throws Exception {
		// Launches WelcomeActivity directly with an empty intent, waits for its next screen and
		// returns that as MainActivity.
		Activity welcome = Host.launch(WelcomeActivity.class, new Intent());
		Host.waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
		return (MainActivity) Host.follow(welcome);
	}

	private static MainActivity cartTab(MainActivity main) {
		// Tab index 2 is the cart.
		FragmentIndicator.getTabViews()[2].performClick();
		Host.idle();
		return main;
	}

	private static void tapIncrease(ListView list, int times) {
		for (int i = 0; i < times; i++) {
			// Always row 0, because these tests keep a single cart row.
			row(list, 0).findViewById(R.id.fragmentshopping_cart_count_increase).performClick();
		}
	}

	/** A product's detail screen, as a banner or a list opens it, once loaded. */
	private static ProductDetailActivity productDetail(String id, String title) throws Exception {
		FragBean product = new FragBean();
		product.setUrl(id);
		// The product id travels in FragBean's url field, under the "fragBean" extra.
		ProductDetailActivity detail = Host.launch(ProductDetailActivity.class, new Intent().putExtra("fragBean", product));
		Host.waitFor(() -> title.equals(text(detail, R.id.product_detail_name)));
		return detail;
	}

	private static int rowTitled(ListView list, String title) {
		// There is no upper bound, so callers must pass a title that is shown in the list.
		for (int i = 0;; i++) {
			if (title.equals(text(row(list, i), R.id.commodity_item_title_text))) {
				return i;
			}
		}
	}

	/** Swipes the cart row open, as a finger does, and taps its delete button. */
	private static void deleteRow(ListView list, int position) {
		View row = row(list, position);
		// Drags from 10 px inside the right edge at the row's vertical centre, leftwards by 80% of
		// the list width. On a 480 px list that is 384 px.
		drag(list, list.getWidth() - 10, row.getTop() + row.getHeight() / 2f, -list.getWidth() * 0.8f, 0);
		Host.idle();
		assertTrue(row.findViewById(R.id.front).getTranslationX() < 0); // the row opened on its delete button
		row.findViewById(R.id.cart_row_b_action_3).performClick();
	}

	/** On the order form: picks an address in OrderAddressActivity and brings the choice back. */
	private static void pickAddress(Activity deliver, int position) throws Exception {
		deliver.findViewById(R.id.deliver_address_layout).performClick();
		Activity addresses = Host.follow(deliver);
		ListView list = (ListView) addresses.findViewById(R.id.my_order_address_list);
		// Waits until both addresses have loaded.
		Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		// The position is passed as both the position and the id.
		list.performItemClick(row(list, position), position, position);
		returnResult(addresses, deliver);
	}

	/** On the order form: uses the one usable coupon (20.00 off from 50.00) in OrderCouponActivity. */
	private static void pickCoupon(Activity deliver) throws Exception {
		deliver.findViewById(R.id.deliver_coupon_layout).performClick();
		Activity coupons = Host.follow(deliver);
		ListView list = (ListView) coupons.findViewById(R.id.my_order_address_list);
		// Exactly one coupon must be offered.
		Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		row(list, 0).findViewById(R.id.my_coupon_btn).performClick();
		returnResult(coupons, deliver);
	}

	/** The "My" tab's "my orders", once the list shows `count` orders. */
	private static Activity myOrders(MainActivity main, int count) throws Exception {
		FragmentIndicator.getTabViews()[3].performClick();
		Host.idle();
		main.findViewById(R.id.personalcenter_my_orders_layout).performClick();
		Activity orders = Host.follow(main);
		// A count of -1 waits for the list to have no adapter at all.
		Host.waitFor(() -> orderCount(orders) == count);
		return orders;
	}

	private static int orderCount(Activity orders) {
		ListView list = ((PullToRefreshListView) orders.findViewById(R.id.my_coupon_listview)).getRefreshableView();
		// Header and footer views are subtracted so that only orders count. For example, 10 orders
		// with one header and one footer give 12 - 1 - 1 = 10. With no adapter the result is -1.
		return list.getAdapter() == null ? -1 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static View orderRow(Activity orders, int position) {
		return row(((PullToRefreshListView) orders.findViewById(R.id.my_coupon_listview)).getRefreshableView(), position);
	}

	private static View titleButton(Activity activity, int titleId) {
		// Finds the right button inside the given title bar.
		return activity.findViewById(titleId).findViewById(R.id.title_right_button);
	}

	private static void dialogButton(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(id).performClick();
		// Runs pending work so the click's effects show before the next step.
		Host.idle();
	}

	private static void waitText(Activity activity, int id, String expected) throws Exception {
		// Polls until the view's text equals the expected string.
		Host.waitFor(() -> expected.equals(text(activity, id)));
	}
}
