/*
 * Binds shopping cart rows for a swipeable list and sends row removals to the server. Each bind
 * reads the cart-edit flag, location and login state from shared preferences. Quantity taps change
 * the bean in place and, when logged out, persist it through CartDao. Both row buttons delete the
 * item locally when logged out, dismiss the row and call requestRemove. The signed POST's response
 * reaches ShoppingCartCallback, which rebuilds cartItems and the free-gift list, updates the
 * badge, summary and totals in the host activity, and passes cartItems to setDisplayedItems; the
 * Context must therefore be an Activity holding those views.
 */
package cn.com.hl.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.hl.MyApplication;
import cn.com.hl.R;
import cn.com.hl.activity.MainActivity;
import cn.com.hl.model.BasicBean;
import cn.com.hl.model.CartBean;
import cn.com.hl.service.Callback;
import cn.com.hl.service.CartDao;
import cn.com.hl.service.MessageDialog;
import cn.com.hl.swipelistview.SwipeListView;
import cn.com.hl.util.ApiUtils;
import cn.com.hl.util.HttpClient;
import cn.com.hl.util.NetworkUtil;
import cn.com.hl.util.SignUtil;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Adapter for the swipeable shopping cart rows. When logged out, the cart is mirrored in the local
 * CartDao. Every successful server response rebuilds cartItems and makes that same list the
 * displayed one.
 */
public class ShoppingCartAdapter extends BaseAdapter {
	Context context;
	/**
	 * Cleared and refilled in place by the callback, which then passes it to setDisplayedItems so
	 * the list view is notified.
	 */
	List<CartBean> cartItems = new ArrayList<CartBean>();
	private LayoutInflater inflater;
	private SwipeListView swipeListView;
	DisplayImageOptions imageOptions;
	ImageLoader imageLoader;
	/**
	 * Defaults to 1 and is overwritten from the "site_id" preference on each remove request.
	 */
	int siteId = 1;
	/**
	 * Assigned only in getView, so requestRemove depends on at least one row having been bound
	 * first.
	 */
	SharedPreferences preferences;
	boolean cartEditing;
	boolean loggedIn;
	ListView freeListView;
	CartAdapter freeAdapter;
	RelativeLayout summaryLayout, bottomLayout;
	View splitLine;
	String location = "0,0";
	/**
	 * Besides sumText, these are looked up from the activity in the row click handlers and written
	 * by the callback, so the callback relies on a click having set them first.
	 */
	TextView sumText, productSumText, priceSelectedText, priceSelectedSumTip;
	CartBean selectedBean;
	Dialog loadingDialog = null;
	MessageDialog messageDialog = null;
	CartDao cartService;
	boolean refreshing = false;
	/**
	 * Gift items parsed from the response's promotions and shown in a separate list through a new
	 * CartAdapter.
	 */
	List<CartBean> freeProducts = new ArrayList<CartBean>();
	/**
	 * The list the rows are read from: the constructor's list at first, then whatever
	 * setDisplayedItems receives.
	 */
	List<CartBean> displayedItems;

	/**
	 * Hold the last successful response's tips and totals as text for the summary views.
	 */
	String promotionTips = "";
	String totalPrice = "";
	String totalIntegral = "";
	String totalQuantity = "";

	public ShoppingCartAdapter(Context context,
			List<CartBean> displayedItems, SwipeListView swipeListView) {
		this.displayedItems = displayedItems;
		this.context = context;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.swipeListView = swipeListView;

		// An empty URI or a failed load shows ic_empty; RGB_565 stores two bytes per pixel instead
		// of four, and images are cached on disk.
		this.imageOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_empty)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisk(true).build();

		this.imageLoader = ImageLoader.getInstance();

		cartService = CartDao.getInstance(context);
	}

	public CartBean getCartBean(int position) {
		return displayedItems.get(position);
	}

	/**
	 * 商品数量减1
	 * 
	 */
	void decreaseAmount(int position, int step) {
		// The amount must parse as an integer, and it only drops while it is above 1; for example
		// "3" with step 1 becomes "2", while "1" is left as it is.
		CartBean bean = this.getCartBean(position);
		int amount = Integer.valueOf(bean.getAmount());
		if (amount > 1) {
			bean.setAmount(String.valueOf(amount - step));
			notifyDataSetChanged();

			// When logged in this method changes only the in-memory bean and sends nothing to the
			// server.
			if (!loggedIn) {

				cartService.updateAmount(bean);
			}
		}
	}

	/**
	 * Posts the given product id with a signed request; the response
	 * refreshes the cart.
	 */
	void requestRemove(String productId) {
		// Without a network nothing is sent and no callback runs, so the displayed cart is left as
		// it is.
		if (NetworkUtil.isNetworkAvailable(context)) {
			siteId = preferences.getInt("site_id", 1);
			String url = ApiUtils.cartRemoveUrl;
			Map<String, Object> params = new HashMap<String, Object>();
			ApiUtils.putCommonParams(context, params);
			// Seconds since the epoch, for example 12345678 ms gives "12345".
			String timestamp = String.valueOf(System
					.currentTimeMillis() / 1000);

			// The signature input joins IP address, a constant, location, product id, session id
			// (the text "null" when absent), site id, app version, Android version and timestamp
			// in that order; any change in order or values changes the sign.
			StringBuilder sb = new StringBuilder();
			sb.append(ApiUtils.getIpAddress(context)).append("SIGN_SALT_PLACEHOLDER")
					.append(location).append(productId)
					.append(preferences.getString("sessionid", "null"))
					.append(siteId).append(MyApplication.appVersion)
					.append(ApiUtils.getAndroidVersion()).append(timestamp);

			// The digest is applied twice, the second time over the first result with a key
			// appended.
			String encrypt = SignUtil.digest(sb.toString());
			String sign = SignUtil.digest(encrypt + "SIGN_KEY_PLACEHOLDER");

			// The loc, products, site_id and timestamp sent here are the same values that were
			// hashed into the signature.
			params.put("loc", location);
			params.put("sign", sign);
			params.put("timestamp", timestamp);
			params.put("products", productId);
			params.put("site_id", siteId);
			HttpClient.getInstance().request(url, params, "POST", BasicBean.class,
					new ShoppingCartCallback());
		}
	}

	/**
	 * Keeps the given list by reference rather than copying it, then asks the list view to redraw.
	 */
	public void setDisplayedItems(List<CartBean> items) {
		this.displayedItems = items;
		notifyDataSetChanged();
	}

	/**
	 * 商品数量加1
	 * 
	 */
	void increaseAmount(int position, int step) {
		// There is no upper limit; for example "2" with step 1 becomes "3".
		CartBean bean = this.getCartBean(position);
		int amount = Integer.valueOf(bean.getAmount());
		bean.setAmount(String.valueOf(amount + step));
		notifyDataSetChanged();

		if (!loggedIn) {

			cartService.updateAmount(bean);
		}
	}

	@Override
	public int getCount() {
		return this.displayedItems.size();
	}

	@Override
	public Object getItem(int position) {
		return this.getCartBean(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		final ShoppingCartViewHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_shoppingcart_item, null);
			holder = new ShoppingCartViewHolder();
			holder.imageView = (ImageView) view
					.findViewById(R.id.commodity_item_imageview);
			holder.titleText = (TextView) view
					.findViewById(R.id.commodity_item_title_text);
			holder.priceText = (TextView) view
					.findViewById(R.id.cart_item_price_text);
			holder.amountText = (TextView) view
					.findViewById(R.id.commodity_item_buy_num_text);
			holder.actionButton = (Button) view
					.findViewById(R.id.cart_row_b_action_3);
			holder.deleteButton = (Button) view
					.findViewById(R.id.cart_row_delete_btn);
			holder.decreaseText = (TextView) view
					.findViewById(R.id.fragmentshopping_cart_count_decrease);
			holder.decreaseAltText = (TextView) view
					.findViewById(R.id.fragmentshopping_cart_count_decrease1);
			holder.increaseText = (TextView) view
					.findViewById(R.id.fragmentshopping_cart_count_increase);
			holder.couponText = (TextView) view
					.findViewById(R.id.cart_itemt_free_coupon);
			holder.scoreText = (TextView) view
					.findViewById(R.id.cart_itemt_free_score);
			holder.productText = (TextView) view
					.findViewById(R.id.cart_itemt_free_product);

			view.setTag(holder);
		} else {
			holder = (ShoppingCartViewHolder) view.getTag();
		}
		// The cast requires this adapter to be attached to a SwipeListView.
		SwipeListView slv = (SwipeListView) parent;
		slv.recycleView(view, position);

		CartBean bean = this.displayedItems.get(position);

		String thumb = bean.getThumb();
		String title = bean.getTitle();
		String price = bean.getPrice();
		String integral = bean.getIntegral();
		String type = bean.getType();
		String amount = bean.getAmount();
		String coupon = bean.getCoupon();
		String score = bean.getScore();
		String products = bean.getProducts();

		// show product image
		imageLoader.displayImage(thumb, holder.imageView, this.imageOptions);
		holder.titleText.setText(title);
		// The type is trimmed before comparing: "2" shows integral points and "1" shows a yuan
		// price; any other value leaves priceText as it was.
		if (type.trim().equals("2")) {
			holder.priceText.setText(integral + "积分");
		} else if (type.trim().equals("1")) {
			holder.priceText.setText("￥" + price);
		}

		holder.amountText.setText(amount);

		// 优惠券相关
		if (coupon != null && !coupon.equals("")) {
			holder.couponText.setText("[赠优惠券]" + coupon);
			holder.couponText.setVisibility(View.VISIBLE);
		} else {
			holder.couponText.setVisibility(View.GONE);
		}
		if (score != null && !"".equals(score)) {
			holder.scoreText.setText("[赠积分]" + score);
			holder.scoreText.setVisibility(View.VISIBLE);
		} else {
			holder.scoreText.setVisibility(View.GONE);
		}
		if (products != null && !"".equals(products)) {
			holder.productText.setText("[赠品]" + products);
			holder.productText.setVisibility(View.VISIBLE);
		} else {
			holder.productText.setVisibility(View.GONE);
		}

		// Preferences are re-read on every bind. The editing flag, location and login state used
		// by the click handlers and requestRemove come from the most recent bind.
		preferences = context.getSharedPreferences(context.getResources()
				.getString(R.string.preference_person), Context.MODE_PRIVATE);
		this.cartEditing = preferences.getBoolean("cart_edit", false);
		location = preferences.getString("loc", "0,0");
		loggedIn = preferences.getBoolean("login_state", false);

		// In edit mode the alternate decrease view and the increase view, the two that get click
		// handlers below, are visible; otherwise only the plain decrease view shows.
		if (cartEditing) {// edit status
			holder.decreaseText.setVisibility(View.GONE);
			holder.decreaseAltText.setVisibility(View.VISIBLE);
			holder.increaseText.setVisibility(View.VISIBLE);
		} else {
			holder.decreaseText.setVisibility(View.VISIBLE);
			holder.decreaseAltText.setVisibility(View.GONE);
			holder.increaseText.setVisibility(View.GONE);

		}

		// Listeners are set again on every bind, so the captured position always matches the row
		// currently bound to this view.
		holder.decreaseAltText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				decreaseAmount(position, 1);
			}
		});

		holder.increaseText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				increaseAmount(position, 1);
			}
		});

		// The action button and the delete button run the same removal steps.
		holder.actionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// These lookups fill the summary fields that the callback writes once the server
				// responds.
				productSumText = (TextView) ((Activity) context)
						.findViewById(R.id.fragment_shoppingcart_product_sum);
				priceSelectedSumTip = (TextView) ((Activity) context)
						.findViewById(R.id.price_selected_sum_tip);
				priceSelectedText = (TextView) ((Activity) context)
						.findViewById(R.id.price_selected_text);

				// The local CartDao copy is deleted only for a logged-out user.
				if (!loggedIn) {
					CartDao.getInstance(context).deleteCart(
							getCartBean(position).getProduct_id());
				}
				// remove from list view
				swipeListView.closeItem(position);
				swipeListView.dismissItem(position);

				// getCartBean still finds the item here because displayedItems is not changed
				// until the callback rebuilds the cart.
				requestRemove(getCartBean(position).getProduct_id());

			}
		});

		holder.deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				productSumText = (TextView) ((Activity) context)
						.findViewById(R.id.fragment_shoppingcart_product_sum);
				priceSelectedSumTip = (TextView) ((Activity) context)
						.findViewById(R.id.price_selected_sum_tip);
				priceSelectedText = (TextView) ((Activity) context)
						.findViewById(R.id.price_selected_text);

				if (!loggedIn) {
					CartDao.getInstance(context).deleteCart(
							getCartBean(position).getProduct_id());
				}
				// remove from list view
				swipeListView.closeItem(position);
				swipeListView.dismissItem(position);

				requestRemove(getCartBean(position).getProduct_id());

			}
		});

		return view;
	}

	/**
	 * Handles the remove response by rebuilding the cart from its "products", "promotions",
	 * "price", "integral" and "amount" entries and then updating the activity's views.
	 */
	class ShoppingCartCallback implements Callback<BasicBean> {
		@SuppressWarnings("rawtypes")
		@Override
		public void onResult(BasicBean result) {

			// A null result or a non-zero err_no changes nothing, so the shown cart stays.
			if (result != null) {
				if (result.getErr_no() == 0) {
					ObjectMapper objectMapper = new ObjectMapper();
					Map<String, Object> values;
					@SuppressWarnings("unchecked")
					Map<String, Object> cartMap = (Map<String, Object>) result
							.getResults();

					// An empty product set is detected by its string form "[]"; only cartItems is
					// cleared then, and freeProducts, promotionTips and totals keep their old
					// values, which the zero count below hides.
					if (cartMap.get("products").toString().equals("[]")) {
						// empty
						if (!cartItems.isEmpty()) {
							cartItems.clear();
						}

					} else {

						try {

							if (!freeProducts.isEmpty()) {
								freeProducts.clear();
							}
							// clear Carts
							if (loggedIn) {
								// For a logged-in user the local CartDao contents are emptied.
								CartDao.getInstance(context).clearCarts();
							}

							totalPrice = String.valueOf(cartMap.get("price"));
							totalIntegral = String.valueOf(cartMap
									.get("integral"));
							totalQuantity = String.valueOf(cartMap
									.get("amount"));

							// net data
							String productsJson = objectMapper
									.writeValueAsString(cartMap.get("products"));
							String promotionsJson = objectMapper
									.writeValueAsString(cartMap
											.get("promotions"));

							Map<String, Object> products = objectMapper
									.readValue(
											productsJson,
											new TypeReference<Map<String, Object>>() {
											});
							// Empty promotions arrive as "[]", like empty products, and read as none.
							Map<String, Object> promotions = promotionsJson.equals("[]") ? new HashMap<String, Object>()
									: objectMapper.readValue(
											promotionsJson,
											new TypeReference<Map<String, Object>>() {
											});
							// Tips are joined with two leading spaces each, so ["A", "B"] gives "
							// A  B".
							promotionTips = "";
							if (!promotions.isEmpty()) {
								@SuppressWarnings("unchecked")
								ArrayList<String> tipList = (ArrayList<String>) promotions
										.get("tips");
								for (String tip : tipList) {

									promotionTips += "  " + tip;
								}

								String promotionProductJson = objectMapper
										.writeValueAsString(promotions
												.get("products"));

								// Promotion products use the same "[]" check; each entry becomes a
								// gift CartBean with amount, price, product id, thumb and title
								// only.
								if (!promotionProductJson.equals("[]")) {
									Map<String, Object> promotionProductMap = objectMapper
											.readValue(
													promotionProductJson,
													new TypeReference<Map<String, Object>>() {
													});
									Set<Map.Entry<String, Object>> entrySet = promotionProductMap
											.entrySet();
									for (Map.Entry<String, Object> entry : entrySet) {
										// Jackson builds nested objects as LinkedHashMap, a
										// HashMap subclass, so this cast holds and entries keep
										// their JSON order.
										values = (HashMap<String, Object>) entry
												.getValue();

										CartBean cartBean = new CartBean();

										cartBean.setAmount(String.valueOf(values.get("amount")));
										cartBean.setPrice(String.valueOf(values.get("price")));
										cartBean.setProduct_id(String.valueOf(values.get("product_id")));
										cartBean.setThumb(String.valueOf(values.get("thumb")));
										cartBean.setTitle(String.valueOf(values.get("title")));
										freeProducts.add(cartBean);
									}
								}

							}
							// cartItems is cleared only after the promotions were parsed, so an
							// earlier parse failure leaves the old items in place.
							if (!cartItems.isEmpty()) {
								cartItems.clear();
							}

							Set<Map.Entry<String, Object>> entrySet = products
									.entrySet();
							for (Map.Entry<String, Object> entry : entrySet) {
								values = (HashMap<String, Object>) entry
										.getValue();

								// Each product copies eight fields, all turned to text by
								// String.valueOf.
								CartBean cartBean = new CartBean();

								cartBean.setAmount(String.valueOf(values.get("amount")));
								cartBean.setIs_stock(String.valueOf(values.get("is_stock")));
								cartBean.setPrice(String.valueOf(values.get("price")));
								cartBean.setProduct_id(String.valueOf(values.get("product_id")));
								cartBean.setThumb(String.valueOf(values.get("thumb")));
								cartBean.setTitle(String.valueOf(values.get("title")));
								cartBean.setIntegral(String.valueOf(values.get("integral")));
								cartBean.setType(String.valueOf(values.get("type")));
								cartItems.add(cartBean);
							}
						}

						catch (JsonParseException e) {
							Toast.makeText(context, "解析对象失败！", Toast.LENGTH_SHORT)
									.show();
							e.printStackTrace();
						} catch (JsonMappingException e) {
							Toast.makeText(context, "解析对象失败！", Toast.LENGTH_SHORT)
									.show();
							e.printStackTrace();
						} catch (IOException e) {
							Toast.makeText(context, "解析对象失败！", Toast.LENGTH_SHORT)
									.show();
							e.printStackTrace();
						}
					}

				} else {
					return;
				}

				// The shared cart count drives the badge: hidden at zero, otherwise set to the
				// count and shown.
				MainActivity.cartCount = cartItems.size();

				// The layouts are looked up from the activity on every response rather than
				// cached.
				summaryLayout = (RelativeLayout) ((Activity) context)
						.findViewById(R.id.fragment_shoppingcart_sum_layout);
				bottomLayout = (RelativeLayout) ((Activity) context)
						.findViewById(R.id.fragment_shoppingcart_bottom_relativelayout);
				splitLine = ((Activity) context)
						.findViewById(R.id.fragment_shoppingcart_split_line1);
				freeListView = (ListView) ((Activity) context)
						.findViewById(R.id.free_listview);
				if (MainActivity.cartCount == 0) {
					if (MainActivity.cartBadge.isShown()) {
						MainActivity.cartBadge.hide();
					}
					summaryLayout.setVisibility(View.GONE);
					bottomLayout.setVisibility(View.GONE);
					splitLine.setVisibility(View.GONE);
					freeListView.setVisibility(View.GONE);

				} else {
					MainActivity.cartBadge.setText(String
							.valueOf(MainActivity.cartCount));
					MainActivity.cartBadge.show(true);

					// 赠品为空，隐藏赠品列表
					if (freeProducts.isEmpty()) {
						freeListView.setVisibility(View.GONE);

					} else {
						// A new CartAdapter is made on freeProducts for each response, and the
						// list height is adjusted after the adapter is set.
						freeAdapter = new CartAdapter(context, freeProducts);
						freeListView.setAdapter(freeAdapter);
						ApiUtils.adjustListViewHeight(freeListView);
						freeListView.setVisibility(View.VISIBLE);

					}

					// The summary and its split line are shown only when at least one promotion
					// tip arrived.
					if ("".equals(promotionTips)) {
						summaryLayout.setVisibility(View.GONE);
						splitLine.setVisibility(View.GONE);

					} else {
						productSumText.setText(promotionTips);
						summaryLayout.setVisibility(View.VISIBLE);
						splitLine.setVisibility(View.VISIBLE);
					}
					// For example price "20", integral "5" and amount "3" give "￥20,  5积分" and "一共
					// 3 件".
					priceSelectedText.setText("￥" + totalPrice + ",  "
							+ totalIntegral + "积分");
					priceSelectedSumTip.setText("一共 " + totalQuantity + " 件");
					bottomLayout.setVisibility(View.VISIBLE);

				}

				setDisplayedItems(cartItems);
			}
		}
	}

	/**
	 * Caches the views found once per inflated row, so a recycled row skips the findViewById
	 * calls.
	 */
	static class ShoppingCartViewHolder {
		ImageView imageView;
		TextView titleText, priceText, amountText, decreaseText,
				decreaseAltText, increaseText, couponText, scoreText,
				productText;
		Button deleteButton, actionButton;
	}
}
