package cn.com.hl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.com.hl.activity.LoginActivity;
import cn.com.hl.activity.MainActivity;
import cn.com.hl.activity.ProductDetailActivity;
import cn.com.hl.fragment.FragmentIndicator;
import cn.com.hl.model.FragBean;

/** Jobs 9-11: the cart tab, checkout and my orders, from the app's screens against the shop server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CartOrderTest {

	@Test
	public void cartTabChangesAmountsAndDeletesRowsOnTheServer() throws Exception {
		Host.server().reset();
		MainActivity main = cartTab(login(Host.launch(LoginActivity.class, new Intent())));
		waitText(main, R.id.price_selected_sum_tip, "一共 1 件");
		ListView list = (ListView) main.findViewById(R.id.cart_list);
		assertEquals("砀山酥梨", text(row(list, 0), R.id.commodity_item_title_text));
		assertEquals("￥6.50,  0积分", text(main, R.id.price_selected_text));
		titleButton(main, R.id.shoppingcart_title).performClick(); // 编辑
		row(list, 0).findViewById(R.id.fragmentshopping_cart_count_increase).performClick();
		row(list, 0).findViewById(R.id.fragmentshopping_cart_count_increase).performClick();
		row(list, 0).findViewById(R.id.fragmentshopping_cart_count_decrease1).performClick();
		titleButton(main, R.id.shoppingcart_title).performClick(); // 完成: the server sums the amounts
		waitText(main, R.id.price_selected_sum_tip, "一共 2 件");
		assertEquals("￥13.00,  0积分", text(main, R.id.price_selected_text));
		row(list, 0).findViewById(R.id.cart_row_b_action_3).performClick(); // swipe action: delete
		Host.waitFor(() -> list.getAdapter().getCount() == 0);
		assertEquals(View.VISIBLE, main.findViewById(R.id.empty_cart_list).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.fragment_shoppingcart_bottom_relativelayout).getVisibility());
	}

	@Test
	public void guestCartGetsFreeProductAndMergesIntoServerCartAtLogin() throws Exception {
		Host.server().reset();
		MainActivity main = Host.launch(MainActivity.class, new Intent());
		FragBean product = new FragBean();
		product.setUrl("9");
		ProductDetailActivity detail = Host.launch(ProductDetailActivity.class,
				new Intent().putExtra("fragBean", product));
		Host.waitFor(() -> "鲁花5S压榨花生油".equals(text(detail, R.id.product_detail_name)));
		detail.findViewById(R.id.product_detail_button_buy).performClick();
		dialogButton(R.id.dialog_confirm_negative); // keep shopping
		detail.findViewById(R.id.product_detail_button_buy).performClick();
		dialogButton(R.id.dialog_confirm_positive); // to the cart
		Intent toCart = shadowOf(detail).getNextStartedActivity();
		new android.app.Instrumentation().callActivityOnNewIntent(main, toCart);
		waitText(main, R.id.price_selected_sum_tip, "一共 2 件");
		ListView free = (ListView) main.findViewById(R.id.free_listview);
		assertEquals("[可获得赠品]: 陶瓷碗四只装  ", text(row(free, 0), R.id.commodity_item_product));
		main.findViewById(R.id.selected_count).performClick(); // 结算 as a guest: log in first
		main = cartTab(login(Host.follow(main)));
		waitText(main, R.id.price_selected_sum_tip, "一共 3 件");
		ListView list = (ListView) main.findViewById(R.id.cart_list);
		assertEquals("砀山酥梨", text(row(list, 0), R.id.commodity_item_title_text));
		assertEquals("鲁花5S压榨花生油", text(row(list, 1), R.id.commodity_item_title_text));
		assertEquals("￥266.30,  0积分", text(main, R.id.price_selected_text));
	}

	// ------------------------------------------------------------------ steps a user takes

	/** Logs the seed user in on the login screen and follows the app to the screen it opens next. */
	private static Activity login(Activity login) throws Exception {
		((EditText) login.findViewById(R.id.username_1)).setText("13800000000");
		((EditText) login.findViewById(R.id.password_1)).setText("123456");
		login.findViewById(R.id.login).performClick();
		Host.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		return Host.follow(login);
	}

	private static MainActivity cartTab(Activity main) {
		FragmentIndicator.getTabViews()[2].performClick();
		Host.idle();
		return (MainActivity) main;
	}

	private static View titleButton(Activity activity, int titleId) {
		return activity.findViewById(titleId).findViewById(R.id.title_right_button);
	}

	private static void dialogButton(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(id).performClick();
		Host.idle();
	}

	private static View row(ListView list, int position) {
		Host.idle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static String text(Object parent, int id) {
		View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	private static void waitText(Activity activity, int id, String expected) throws Exception {
		Host.waitFor(() -> expected.equals(text(activity, id)));
	}
}
