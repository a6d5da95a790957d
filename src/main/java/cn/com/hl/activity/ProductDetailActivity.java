/*
 * Shows one product's details, comments and cart and favorite actions, using asynchronous requests
 * whose callbacks fill the views. onCreate derives the product id from intent extras and sends the
 * detail request and the request for the first page of comments; ProductDetailCallback then fills
 * the text views, description WebView, image pager and favorite state, while CommentListCallback
 * fills the comment list and rating counts. Buying goes to the server cart through
 * CartSyncCallback when logged in, or to the on-device CartDao store otherwise, and both paths
 * update MainActivity's static cart badge. The collect button adds or removes a server favorite,
 * or sends a user without a session to LoginActivity, whose OK result reloads the detail. Each
 * request is signed with a double SignUtil digest over a timestamp, site and session values and
 * the current location, which LocationReceiver updates as fixes arrive.
 */
package cn.com.hl.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.hl.MyApplication;
import cn.com.hl.R;
import cn.com.hl.adapter.CommentAdapter;
import cn.com.hl.adapter.ImagePagerAdapter;
import cn.com.hl.model.BasicBean;
import cn.com.hl.model.BrandBean;
import cn.com.hl.model.CartBean;
import cn.com.hl.model.CommentBean;
import cn.com.hl.model.FragBean;
import cn.com.hl.model.ImageBean;
import cn.com.hl.model.PagerBean;
import cn.com.hl.model.ProductBean;
import cn.com.hl.model.ProductDetailBean;
import cn.com.hl.service.CartDao;
import cn.com.hl.service.Callback;
import cn.com.hl.service.ConfirmDialog;
import cn.com.hl.service.MessageDialog;
import cn.com.hl.util.ApiUtils;
import cn.com.hl.util.AsyncLoader;
import cn.com.hl.util.HttpClient;
import cn.com.hl.util.ImageCache;
import cn.com.hl.util.NetworkUtil;
import cn.com.hl.util.SignUtil;
import cn.com.hl.view.TitleView;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Product screen activity; it extends FragmentActivity so the image pager can pass
 * getSupportFragmentManager to its ImagePagerAdapter. All network callbacks below are inner
 * classes that read and write this activity's fields directly.
 */
public class ProductDetailActivity extends FragmentActivity {

    public static Fragment[] fragments;

    TextView numberText;

    TextView brandText;
    TextView deliverTimeText;

    TextView desText;

    TextView specialText;

    TextView promotionText;

    TextView commentCountText;

    TextView commentStatText;

    TextView badCommentCountText;

    ListView commentListView;

    TextView integralText;

    LinearLayout goodCommentLayout;
    LinearLayout badCommentLayout;

    CommentAdapter commentAdapter;

    /**
     * Image list shown in the pager; it starts empty and is replaced by the product's image list
     * when the detail reply is handled.
     */
    List<ImageBean> images;
    ViewPager imagePager;
    CirclePageIndicator indicator;
    ImagePagerAdapter imageAdapter;

    SharedPreferences prefs;
    /**
     * Identifier sent as product_id in detail, comment, cart-add and favorite-add requests and
     * passed to CommentActivity; taken from the first present extra among productBean, fragBean
     * and favor_id.
     */
    String productId;
    /**
     * Boxed flag read from login_state; it chooses the server cart over the local cart on buy and
     * is read again from prefs after a RESULT_OK from another activity.
     */
    Boolean loggedIn;
    /**
     * fromCart makes leaving the screen reopen MainActivity; cartFree marks a free gift, which
     * blocks buying and gives the buy button the out-of-stock background.
     */
    boolean fromCart, cartFree;
    CartDao cartService;
    /**
     * Row built for the local cart store by addToLocalCart.
     */
    CartBean cartItem;
    private AsyncLoader imageLoader;

    ProductBean productBean;
    FragBean fragBean;
    TitleView titleView;
    TextView priceText;
    TextView sideSpecText;
    Button buyButton;
    ImageView collectButton;
    TextView nameText;
    WebView descWebView = null;
    TextView extraText;
    /**
     * Favorite id handed in by the opener; when it is non-empty and the product is not favorited
     * on exit, the screen reports RESULT_OK.
     */
    String favorId = "";

    /**
     * Holds the parsed product; it is an empty bean until the detail reply replaces it through
     * toProductDetail, and FavoriteAddCallback updates its fav id.
     */
    ProductDetailBean productDetail = new ProductDetailBean();
    public LocationClient locationClient = null;
    public BDLocationListener locationListener = new LocationReceiver();
    /**
     * Longitude,latitude text sent as loc and mixed into every sign; it stays "0,0" until
     * LocationReceiver gets a fix.
     */
    String location = "0,0";

    /**
     * One dialog field shared by every request: each request method overwrites it before sending,
     * and each callback cancels whatever dialog it holds at that moment.
     */
    private Dialog loadingDialog = null;

    /**
     * Quantity for the server cart add; sent as amount and placed first in that request's sign
     * input.
     */
    String amount = "1";
    /**
     * True while the product is in the user's favorites; set from fav_id on load and flipped by
     * the favorite callbacks, it picks add or remove on the collect button and decides the result
     * sent on exit.
     */
    boolean favorited = false;

    List<CommentBean> comments = new ArrayList<CommentBean>();
    /**
     * Only the first page of three comments is requested here; pageNumber is not advanced anywhere
     * in this class.
     */
    int pageNumber = 1;
    int pageSize = 3;
    /**
     * Comment counts by rating group, filled from the comment reply and passed to CommentActivity;
     * they stay zero if that reply fails or has an empty list.
     */
    long totalCount = 0;
    long goodCount = 0;
    long middleCount = 0;
    long badCount = 0;

    /**
     * Site id from prefs, default 1, sent as site_id and mixed into each sign.
     */
    int siteId = 1;
    /**
     * Delivery text from prefs, shown when the product reply has no delivery time of its own.
     */
    String deliveryTime = "";

    /**
     * Server cart rows rebuilt on each successful cart reply; its size becomes the cart badge
     * count.
     */
    List<CartBean> cartItems = new ArrayList<CartBean>();
    List<CartBean> promotionItems = new ArrayList<CartBean>();
    /**
     * Promotion tips joined into one string, each preceded by two spaces.
     */
    String promotionTips = "";
    String priceValue = "";
    /**
     * Cart totals from the last server cart reply, kept as text.
     */
    String integralValue = "";
    String amountValue = "";

    /**
     * Sets up the window, starts location updates, reads stored settings and the product id, sends
     * the detail and comment requests, then binds views and listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; Android rejects window features requested after content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.product_detail);
        // Paired with ShareSDK.stopSDK in onDestroy.
        ShareSDK.initSDK(this);

        locationClient = new LocationClient(getApplicationContext()); // 实例化LocationClient类
        locationClient.registerLocationListener(locationListener); // 注册监听函数
        // Fixes arrive later through LocationReceiver, so requests sent during onCreate may still
        // carry the default location.
        locationClient.start();
        locationClient.requestLocation();

        // Preference file named by a string resource; it also holds sessionid, loc and
        // from_productdetail, which are used below.
        prefs = getSharedPreferences(getResources().getString(R.string.preference_person), MODE_PRIVATE);
        siteId = prefs.getInt("site_id", 1);
        deliveryTime = prefs.getString("delivery_time", "00:00-12:00下单，次日11:00前送达；\n12:00-24:00下单，次日18:00前送达。");
        loggedIn = prefs.getBoolean("login_state", false);

        imageLoader = new AsyncLoader();
        productBean = (ProductBean) getIntent().getSerializableExtra("productBean");
        fragBean = (FragBean) getIntent().getSerializableExtra("fragBean");
        favorId = getIntent().getStringExtra("favor_id");
        fromCart = getIntent().getBooleanExtra("fromCart", false);
        cartFree = getIntent().getBooleanExtra("cartFree", false);

        // Order of precedence: product bean id, then fragment bean url, then favor id.
        if (productBean != null) {
            productId = productBean.getId().toString();
        } else if (fragBean != null) {
            productId = fragBean.getUrl().toString();
        } else if (favorId != "") {
            productId = favorId;
        }

        images = new ArrayList<ImageBean>();
        // Both requests are sent before the views are looked up below; their callbacks write to
        // those view fields, so this order relies on replies being delivered after onCreate
        // returns.
        loadProductDetail();
        loadComments();

        titleView = (TitleView) findViewById(R.id.product_detail_title);
        priceText = (TextView) findViewById(R.id.product_detail_price);
        sideSpecText = (TextView) findViewById(R.id.product_detail_price_side_spec);
        buyButton = (Button) findViewById(R.id.product_detail_button_buy);
        collectButton = (ImageView) findViewById(R.id.product_detail_button_collect);
        nameText = (TextView) findViewById(R.id.product_detail_name);
        descWebView = (WebView) findViewById(R.id.product_detail_description);

        numberText = (TextView) findViewById(R.id.product_detail_number);

        deliverTimeText = (TextView) findViewById(R.id.product_detail_deliver_time);

        brandText = (TextView) findViewById(R.id.product_detail_brand);

        desText = (TextView) findViewById(R.id.product_detail_des);

        specialText = (TextView) findViewById(R.id.product_detail_special);

        promotionText = (TextView) findViewById(R.id.product_detail_promotion);

        commentCountText = (TextView) findViewById(R.id.product_comment_number);

        commentStatText = (TextView) findViewById(R.id.product_comment_stat);

        badCommentCountText = (TextView) findViewById(R.id.product_comment_bad_number);

        commentListView = (ListView) findViewById(R.id.product_detail_listview);

        goodCommentLayout = (LinearLayout) findViewById(R.id.product_comment_layout1);

        badCommentLayout = (LinearLayout) findViewById(R.id.product_comment_layout2);

        integralText = (TextView) findViewById(R.id.product_detail_integrate);

        imagePager = (ViewPager) findViewById(R.id.product_detail_viewpager);

        indicator = (CirclePageIndicator) findViewById(R.id.product_detail_indicator);

        titleView.setTitle("");
        // The title bar back button does the same as the hardware back key in onKeyDown.
        titleView.setLeftButton(R.drawable.btn_style_title_back, new TitleView.ClickListener() {
            @Override
            public void onClick(View view) {
                // Opened from the cart: start MainActivity with from=productDetail before
                // finishing.
                if (fromCart) {
                    Intent intent = new Intent(ProductDetailActivity.this, MainActivity.class);
                    intent.putExtra("from", "productDetail");
                    startActivity(intent);
                }
                // Opened with a favorite id and no longer favorited: report RESULT_OK
                if (favorited == false && "".equals(favorId) == false) {
                    setResult(Activity.RESULT_OK);
                }
                finish();
            }
        });
        titleView.setRightButton("", 0, new TitleView.ActionListener() {
            @Override
            public void onAction(View view) {
                if (productDetail != null) {
                    shareProduct();
                }
            }
        });

        // Checks run in order: out of stock, then free gift, then login. is_stock is compared as
        // the text "false" because toProductDetail turns every field into a string.
        buyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (productDetail.getIs_stock().equals("false")) {
                    new MessageDialog(ProductDetailActivity.this, "当前产品暂时缺货！", "", new MessageDialog.ConfirmListener() {
                        @Override
                        public void onConfirm(String value) {
                        }
                    }).show();
                } else if (cartFree) {
                    new MessageDialog(ProductDetailActivity.this, "免费赠品，不能添加！", "", new MessageDialog.ConfirmListener() {
                        @Override
                        public void onConfirm(String value) {
                        }
                    }).show();
                } else if (loggedIn) {
                    addToServerCart();
                } else {
                    // The field is false on this branch, so addToLocalCart shows its loading
                    // dialog.
                    addToLocalCart(loggedIn);
                }
            }
        });
        priceText.setFocusableInTouchMode(true);
        // Both comment summary rows open CommentActivity with the same extras; the counts are
        // those set by the comment reply, or zero if it has not arrived.
        goodCommentLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(ProductDetailActivity.this, CommentActivity.class);
                i.putExtra("total_count", totalCount);
                i.putExtra("good_count", goodCount);
                i.putExtra("middle_count", middleCount);
                i.putExtra("bad_count", badCount);
                i.putExtra("product_id", productId);
                startActivity(i);
            }
        });

        badCommentLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(ProductDetailActivity.this, CommentActivity.class);
                i.putExtra("total_count", totalCount);
                i.putExtra("good_count", goodCount);
                i.putExtra("middle_count", middleCount);
                i.putExtra("bad_count", badCount);
                i.putExtra("product_id", productId);
                startActivity(i);
            }
        });
    }

    /**
     * Copies the detail reply map into a bean. Every scalar goes through String.valueOf, so a
     * missing key becomes the text "null" rather than null, and checks elsewhere compare strings
     * such as "0", "false" and "". A missing brand leaves an empty BrandBean, and missing imgs
     * give an empty image list.
     */
    private ProductDetailBean toProductDetail(Map<String, Object> map) {
        ProductDetailBean pro = new ProductDetailBean();
        Map<String, Object> brand = (HashMap<String, Object>) map.get("brand");
        List<HashMap<String, Object>> imgs = (ArrayList<HashMap<String, Object>>) map.get("imgs");
        BrandBean brandBean = new BrandBean();
        List<ImageBean> imgBeans = new ArrayList<ImageBean>();
        pro.setBook_date(String.valueOf(map.get("book_date")));
        pro.setBook_time(String.valueOf(map.get("book_time")));
        if (brand != null) {
            brandBean.setId(String.valueOf(brand.get("id")));
            brandBean.setLogo(String.valueOf(brand.get("logo")));
            brandBean.setName(String.valueOf(brand.get("name")));
        }
        pro.setBrand(brandBean);
        if (imgs != null) {
            // Each image entry contributes its full image url and thumbnail url, kept in reply
            // order.
            for (HashMap<String, Object> img : imgs) {
                ImageBean imgBean = new ImageBean();
                imgBean.setImg(String.valueOf(img.get("img")));
                imgBean.setThumb(String.valueOf(img.get("thumb")));
                imgBeans.add(imgBean);
            }
        }
        pro.setImgs(imgBeans);
        pro.setCategory_id(String.valueOf(map.get("category_id")));
        pro.setClick(String.valueOf(map.get("click")));
        pro.setComment(String.valueOf(map.get("comment")));
        pro.setContent(String.valueOf(map.get("content")));
        pro.setContent_view(String.valueOf(map.get("content_view")));
        pro.setFav(String.valueOf(map.get("fav")));
        pro.setFav_id(String.valueOf(map.get("fav_id")));
        pro.setId(String.valueOf(map.get("id")));
        pro.setIs_stock(String.valueOf(map.get("is_stock")));
        pro.setPrice(String.valueOf(map.get("price")));
        pro.setPrice_market(String.valueOf(map.get("price_market")));
        pro.setSold(String.valueOf(map.get("sold")));
        pro.setSpec(String.valueOf(map.get("spec")));
        pro.setSpec_packing(String.valueOf(map.get("spec_packing")));
        pro.setThumb(String.valueOf(map.get("thumb")));
        pro.setTitle(String.valueOf(map.get("title")));
        pro.setType(String.valueOf(map.get("type")));
        pro.setSpecial_id(String.valueOf(map.get("special_id")));
        pro.setSpecial(String.valueOf(map.get("special")));
        pro.setPromotion(String.valueOf(map.get("promotion")));
        pro.setDes(String.valueOf(map.get("des")));
        pro.setIntegral(String.valueOf(map.get("integral")));
        pro.setDelivery_time(String.valueOf(map.get("delivery_time")));
        return pro;

    }

    /**
     * Converts comment maps in list order; as in toProductDetail, missing keys become the text
     * "null". A null list would throw here, so callers pass the parsed list.
     */
    private List<CommentBean> toCommentList(List<HashMap<String, Object>> list) {
        List<CommentBean> comments = new ArrayList<CommentBean>();
        for (HashMap<String, Object> map : list) {
            CommentBean comm = new CommentBean();
            comm.setBuy_time(String.valueOf(map.get("buy_time")));
            comm.setContent(String.valueOf(map.get("content")));
            comm.setCreate_time(String.valueOf(map.get("create_time")));
            comm.setId(String.valueOf(map.get("id")));
            comm.setLevel(String.valueOf(map.get("level")));
            comm.setScore(String.valueOf(map.get("score")));
            comm.setSite_id(String.valueOf(map.get("site_id")));
            comm.setUsername(String.valueOf(map.get("username")));
            comments.add(comm);
        }
        return comments;
    }

    /**
     * Opens the one-key share panel with the product title as text and the thumbnail url as both
     * the image and the link.
     */
    private void shareProduct() {
        OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();
        oks.setTitle(getString(R.string.share));
        oks.setText(productDetail.getTitle() + "");
        oks.setImageUrl(productDetail.getThumb());
        oks.setUrl(productDetail.getThumb());
        oks.show(this);
    }

    /**
     * Adds one unit to the on-device cart. The parameter shadows the field, and the loading dialog
     * is shown and cancelled only when it is false. An existing entry for productId has its amount
     * raised; otherwise a new row is inserted with amount "1".
     */
    void addToLocalCart(boolean loggedIn) {
        cartService = CartDao.getInstance(ProductDetailActivity.this);
        if (!loggedIn) {
            loadingDialog = ApiUtils.createLoadingDialog(this, "");
            loadingDialog.show();
        }
        cartItem = new CartBean(productDetail.getId(), productDetail.getTitle(), productDetail.getThumb(), "1", "true",
                productDetail.getPrice(), productDetail.getType(), productDetail.getIntegral());
        if (cartService.containsProduct(productId)) {
            cartService.increaseAmount(cartItem);
        } else {
            cartService.insertCart(cartItem);
        }
        if (!loggedIn) {
            loadingDialog.cancel();
        }
        // After the store is updated, the confirm dialog refreshes MainActivity's badge from the
        // stored cart count; a "true" answer jumps to MainActivity and closes this screen, and
        // either answer records from_productdetail in prefs.
        new ConfirmDialog(ProductDetailActivity.this, "已添加至购物车！", "", "", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(String value) {
                // 设置购物车数值
                MainActivity.cartCount = (int) CartDao.getInstance(ProductDetailActivity.this).countCarts();
                // The badge shows the count and is hidden at zero; for example, 3 rows show "3"
                // and 0 rows hide it.
                MainActivity.cartBadge.setText(String.valueOf(MainActivity.cartCount));
                if (MainActivity.cartCount == 0) {
                    if (MainActivity.cartBadge.isShown()) {
                        MainActivity.cartBadge.hide();
                    }
                } else {
                    MainActivity.cartBadge.show(true);
                }
                if ("true".equals(value) == true) {
                    Intent intent = new Intent(ProductDetailActivity.this, MainActivity.class);
                    intent.putExtra("from", "productDetail");
                    startActivity(intent);
                    ProductDetailActivity.this.finish();
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("from_productdetail", true);
                editor.commit();
            }
        }).show();
    }

    // 获取评论列表
    void loadComments() {
        // Without a network this returns quietly, unlike the other requests, which show a dialog.
        if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            String url = ApiUtils.commentListsUrl;
            Map<String, Object> params = new HashMap<String, Object>();
            ApiUtils.putCommonParams(this, params);
            // Seconds since the epoch; the same string goes into the sign and into the timestamp
            // parameter.
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            // Sign input concatenates ApiUtils.getIpAddress, location, productId, the stored
            // sessionid (or the text "null"), siteId, app version, OS version and timestamp, then
            // digests twice.
            String sign = SignUtil.digest(SignUtil.digest(ApiUtils.getIpAddress(this) + "" + location + productId
                    + prefs.getString("sessionid", "null") + siteId + MyApplication.appVersion
                    + ApiUtils.getAndroidVersion() + timestamp)
                    + "");
            params.put("loc", location);
            params.put("sign", sign);
            params.put("timestamp", timestamp);
            params.put("product_id", productId);
            params.put("level", 1);
            params.put("page", pageNumber);
            params.put("size", pageSize);
            params.put("site_id", siteId);
            HttpClient.getInstance().request(url, params, "POST", BasicBean.class, new CommentListCallback());
        }

    }

    /**
     * Adds amount units of the product to the server cart; the reply is handled by
     * CartSyncCallback, which also closes the loading dialog.
     */
    void addToServerCart() {
        if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            loadingDialog = ApiUtils.createLoadingDialog(ProductDetailActivity.this, "");
            loadingDialog.show();
            String url = ApiUtils.cartAddUrl;
            Map<String, Object> params = new HashMap<String, Object>();
            ApiUtils.putCommonParams(this, params);
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            // Same sign recipe as the other requests, with amount placed in front.
            String sign = SignUtil.digest(SignUtil.digest(amount + ApiUtils.getIpAddress(this) + "" + location + productId
                    + prefs.getString("sessionid", "null") + siteId + MyApplication.appVersion
                    + ApiUtils.getAndroidVersion() + timestamp)
                    + "");
            params.put("loc", location);
            params.put("sign", sign);
            params.put("timestamp", timestamp);
            params.put("product_id", productId);
            params.put("amount", amount);
            params.put("site_id", siteId);
            HttpClient.getInstance().request(url, params, "POST", BasicBean.class, new CartSyncCallback());
        } else {
            new MessageDialog(ProductDetailActivity.this, "网络不可用,请检查网络设置！", "", new MessageDialog.ConfirmListener() {
                @Override
                public void onConfirm(String value) {
                }
            }).show();
        }

    }

    /**
     * Removes the favorite by its fav id rather than the product id; that id comes from the detail
     * reply or from FavoriteAddCallback after an add.
     */
    void removeFavorite() {
        if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            loadingDialog = ApiUtils.createLoadingDialog(ProductDetailActivity.this, "");
            loadingDialog.show();
            String url = ApiUtils.favRemoveUrl;
            Map<String, Object> params = new HashMap<String, Object>();
            ApiUtils.putCommonParams(this, params);
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            // Here the fav id follows the address and takes the place productId has in the other
            // signs.
            String sign = SignUtil.digest(SignUtil.digest(ApiUtils.getIpAddress(this) + productDetail.getFav_id() + ""
                    + location + prefs.getString("sessionid", "null") + siteId + MyApplication.appVersion
                    + ApiUtils.getAndroidVersion() + timestamp)
                    + "");
            params.put("loc", location);
            params.put("sign", sign);
            params.put("timestamp", timestamp);
            params.put("id", productDetail.getFav_id());
            params.put("site_id", siteId);

            HttpClient.getInstance().request(url, params, "POST", BasicBean.class, new FavoriteRemoveCallback());
        } else {
            new MessageDialog(ProductDetailActivity.this, "网络不可用,请检查网络设置！", "", new MessageDialog.ConfirmListener() {
                @Override
                public void onConfirm(String value) {
                }
            }).show();
        }

    }

    /**
     * Adds the product to favorites; FavoriteAddCallback stores the returned id so a later remove
     * can use it.
     */
    void addFavorite() {
        if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            loadingDialog = ApiUtils.createLoadingDialog(ProductDetailActivity.this, "");
            loadingDialog.show();
            String url = ApiUtils.favAddUrl;
            Map<String, Object> params = new HashMap<String, Object>();
            ApiUtils.putCommonParams(this, params);
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            String sign = SignUtil.digest(SignUtil.digest(ApiUtils.getIpAddress(this) + "" + location + productId
                    + prefs.getString("sessionid", "null") + siteId + MyApplication.appVersion
                    + ApiUtils.getAndroidVersion() + timestamp)
                    + "");
            params.put("loc", location);
            params.put("sign", sign);
            params.put("timestamp", timestamp);
            params.put("product_id", productId);
            params.put("site_id", siteId);
            HttpClient.getInstance().request(url, params, "POST", BasicBean.class, new FavoriteAddCallback());
        } else {
            new MessageDialog(ProductDetailActivity.this, "网络不可用,请检查网络设置！", "", new MessageDialog.ConfirmListener() {
                @Override
                public void onConfirm(String value) {
                }
            }).show();
        }

    }

    /**
     * Requests the product detail; called on create, on retry, and after another activity returns
     * RESULT_OK, which refreshes fav_id and favorited.
     */
    public void loadProductDetail() {
        if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            loadingDialog = ApiUtils.createLoadingDialog(ProductDetailActivity.this, "");
            loadingDialog.show();
            String url = ApiUtils.mainDetailUrl;
            Map<String, Object> params = new HashMap<String, Object>();
            ApiUtils.putCommonParams(this, params);
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            String sign = SignUtil.digest(SignUtil.digest(ApiUtils.getIpAddress(this) + "" + location + productId
                    + prefs.getString("sessionid", "null") + siteId + MyApplication.appVersion
                    + ApiUtils.getAndroidVersion() + timestamp)
                    + "");
            params.put("loc", location);
            params.put("sign", sign);
            params.put("timestamp", timestamp);
            params.put("product_id", productId);
            params.put("site_id", siteId);

            HttpClient.getInstance().request(url, params, "POST", BasicBean.class, new ProductDetailCallback());
        } else {
            // Offline: confirming retries by calling this method again, and any other answer
            // closes the screen.
            new ConfirmDialog(ProductDetailActivity.this, "网络不可用，请检查网络设置", "", "", new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm(String value) {
                    if ("true".equals(value) == true) {
                        loadProductDetail();
                    } else {
                        ProductDetailActivity.this.finish();
                    }
                }
            }).show();
        }

    }

    /**
     * Handles the detail reply: on success it fills every product view, the description page and
     * the image pager; on a server error it closes the screen after a message; with no reply it
     * offers a retry.
     */
    class ProductDetailCallback implements Callback<BasicBean> {
        @Override
        public void onResult(BasicBean basicBean) {
            // A null reply is treated as a failed request and gets the same retry-or-close choice
            // as the offline case.
            if (basicBean == null) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.cancel();
                }
                new ConfirmDialog(ProductDetailActivity.this, "", "", "", new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(String value) {
                        if ("true".equals(value) == true) {
                            loadProductDetail();
                        } else {
                            ProductDetailActivity.this.finish();
                        }
                    }
                }).show();
            } else {
                if (basicBean.getErr_no() == 0) {
                    Map<String, Object> resultMap;
                    // An empty product comes back as an empty list ("[]") instead of a map, so the
                    // cast below is made only when the results are not empty; otherwise the views
                    // keep their layout defaults.
                    if (!basicBean.getResults().toString().equals("[]")) {
                        resultMap = (HashMap<String, Object>) basicBean.getResults();

                        productDetail = toProductDetail(resultMap);
                        // The special link shows only when special_id is not "0" and the special
                        // text is non-empty; tapping it opens SpecialActivity with the special id
                        // as url.
                        if (!productDetail.getSpecial_id().equals("0")
                                && !productDetail.getSpecial().equals("")) {
                            specialText.setVisibility(View.VISIBLE);
                            specialText.setText("" + productDetail.getSpecial() + "【查看更多】");
                            specialText.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Intent i = new Intent(ProductDetailActivity.this, SpecialActivity.class);
                                    i.putExtra("url", productDetail.getSpecial_id());
                                    startActivity(i);
                                }
                            });
                        } else {
                            specialText.setVisibility(View.GONE);
                        }

                        // Optional rows are hidden when their text is empty.
                        if ("".equals(productDetail.getDes())) {
                            desText.setVisibility(View.GONE);
                        } else {
                            desText.setVisibility(View.VISIBLE);
                            desText.setText(productDetail.getDes());
                        }

                        if (productDetail.getPromotion().equals("")) {
                            promotionText.setVisibility(View.GONE);
                        } else {
                            promotionText.setVisibility(View.VISIBLE);
                            promotionText.setText("" + productDetail.getPromotion());
                        }

                        // The description page is the content_view url with noredirect=1 appended;
                        // for example, a url ending in /view becomes /view?noredirect=1.
                        final String url = productDetail.getContent_view() + "?noredirect=1";
                        WebSettings webSetting = descWebView.getSettings();
                        // 设置支持javascript
                        webSetting.setJavaScriptEnabled(true);
                        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                        // Returning true after loadUrl keeps followed links inside this WebView
                        // instead of handing them to another app.
                        descWebView.setWebViewClient(new WebViewClient() {
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                view.loadUrl(url);
                                return true;
                            }
                        });
                        // An empty onShowCustomView ignores full-screen requests from the page.
                        descWebView.setWebChromeClient(new WebChromeClient() {
                            @Override
                            public void onShowCustomView(View view, CustomViewCallback callback) {
                            }
                        });
                        descWebView.loadUrl(url);

                        integralText.setText(productDetail.getIntegral() + "");
                        priceText.setText("" + productDetail.getPrice());
                        sideSpecText.setText(productDetail.getSpec());
                        nameText.setText(productDetail.getTitle());

                        // The product number shown is the requested id, not the id in the reply.
                        numberText.setText(productId);
                        brandText.setText(productDetail.getBrand().getName());
                        // Uses the stored delivery text when the reply had no delivery time or an
                        // empty one.
                        if (productDetail.getDelivery_time() == "null"
                                || "".equals(productDetail.getDelivery_time())) {
                            deliverTimeText.setText(deliveryTime);
                        } else {
                            deliverTimeText.setText(productDetail.getDelivery_time());
                        }

                        // Same conditions as the buy handler: out of stock or free gift gets the
                        // out-of-stock background.
                        if (productDetail.getIs_stock().equals("false") || cartFree) {
                            buyButton.setBackgroundResource(R.drawable.quehuo);
                        } else {
                            buyButton.setBackgroundResource(R.drawable.btn_style_red_corner);
                        }

                        // A fav_id of "0" means not favorited; the flag drives the collect button
                        // and the result sent on exit.
                        if (productDetail.getFav_id().equals("0")) {
                            collectButton.setImageResource(R.drawable.shoucang_no);
                            collectButton.setBackgroundResource(R.drawable.btn_style_cancel_fav);
                            favorited = false;
                        } else {
                            collectButton.setImageResource(R.drawable.shoucang);
                            collectButton.setBackgroundResource(R.drawable.btn_style_fav);
                            favorited = true;
                        }

                        collectButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Requires both the login flag and a stored session id; otherwise
                                // it opens LoginActivity for a result, and onActivityResult
                                // reloads the detail on RESULT_OK.
                                if (prefs.getBoolean("login_state", false)
                                        && prefs.getString("sessionid", "null").equals("null") == false) {
                                    if (favorited) {
                                        removeFavorite();
                                    } else {
                                        addFavorite();
                                    }
                                } else {
                                    Toast.makeText(ProductDetailActivity.this, "", Toast.LENGTH_SHORT).show();
                                    Intent i = new Intent(ProductDetailActivity.this, LoginActivity.class);
                                    i.putExtra("productDetail", true);
                                    ProductDetailActivity.this.startActivityForResult(i, 1);
                                }
                            }
                        });

                        // The pager gets a new adapter on each successful load, and the indicator
                        // is rebound to it.
                        images = productDetail.getImgs();

                        if (productDetail != null) {
                            imageAdapter = new ImagePagerAdapter(getSupportFragmentManager(), images);
                            imagePager.setAdapter(imageAdapter);
                            indicator.setViewPager(imagePager);
                        }
                    }
                    // Schedules a cancel one second later; isShowing keeps it from acting on a
                    // dialog that is already closed.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (loadingDialog.isShowing()) {
                                loadingDialog.cancel();
                            }
                        }
                    }, 1000);
                } else {
                    // Server error: show its message and close the screen when the user confirms.
                    if (loadingDialog.isShowing()) {
                        loadingDialog.cancel();
                    }
                    new MessageDialog(ProductDetailActivity.this, basicBean.getErr_msg(), "",
                            new MessageDialog.ConfirmListener() {
                                @Override
                                public void onConfirm(String value) {
                                    ProductDetailActivity.this.finish();
                                }
                            }).show();
                }
                // Runs after both the success branch and the error branch.
                if (loadingDialog.isShowing()) {
                    loadingDialog.cancel();
                }
            }
        }
    }

    /**
     * Fills the first page of comments and the rating counts; a null or error reply is ignored,
     * and the section stays as laid out.
     */
    class CommentListCallback implements Callback<BasicBean> {
        @Override
        public void onResult(BasicBean basicBean) {
            if (basicBean != null && basicBean.getErr_no() == 0) {
                ObjectMapper mapper = new ObjectMapper();
                Map<String, Object> resultMap = (Map<String, Object>) basicBean.getResults();
                // Empty list: the adapter wraps the existing comments and the counts are not read,
                // so on a first load they stay zero.
                if (resultMap.get("list").toString().equals("[]")) {
                    commentAdapter = new CommentAdapter(ProductDetailActivity.this, comments);
                    commentAdapter.setComments(comments);
                } else {
                    try {
                        List<HashMap<String, Object>> commentMaps = new ArrayList<HashMap<String, Object>>();
                        List<CommentBean> commentList = new ArrayList<CommentBean>();
                        PagerBean pager = new PagerBean();

                        // Round-trips the list through JSON so Jackson returns it as a list of
                        // maps for toCommentList.
                        String bufferString = mapper.writeValueAsString(resultMap.get("list"));
                        if (!resultMap.isEmpty()) {
                            TypeReference<List<HashMap<String, Object>>> listType = new TypeReference<List<HashMap<String, Object>>>() {
                            };
                            commentMaps = mapper.readValue(bufferString, listType);
                            commentList = toCommentList(commentMaps);
                        }

                        // 更新数据
                        if (commentList.size() > 0 && pager != null) {
                            // Replaces rather than appends, so this list only ever holds the
                            // latest page.
                            comments = commentList;
                            commentAdapter = new CommentAdapter(ProductDetailActivity.this, comments);
                            commentListView.setAdapter(commentAdapter);
                            ApiUtils.adjustListViewHeight(commentListView);
                        }
                        // num maps each rating group to its count as a digit string: "1" good, "2"
                        // middle, "3" bad. For example, {"1":"8","2":"1","3":"1"} gives a total of
                        // 10. Non-string values fail the cast, which none of the catch clauses
                        // below handle.
                        badCount = Long.valueOf((String) ((Map<String, Object>) resultMap.get("num")).get("3"));
                        middleCount = Long.valueOf((String) ((Map<String, Object>) resultMap.get("num")).get("2"));
                        goodCount = Long.valueOf((String) ((Map<String, Object>) resultMap.get("num")).get("1"));
                        totalCount = goodCount + middleCount + badCount;

                        // The stat entry "1" is shown as-is as the summary text.
                        String commentStat = (String) ((Map<String, Object>) resultMap.get("stat")).get("1");

                        commentCountText.setText("(" + totalCount + "");
                        badCommentCountText.setText("" + badCount);
                        commentStatText.setText(commentStat);
                    } catch (JsonParseException e) {
                        Toast.makeText(ProductDetailActivity.this, "解析对象失败！", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    } catch (JsonMappingException e) {
                        Toast.makeText(ProductDetailActivity.this, "解析对象失败！", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    } catch (IOException e) {
                        Toast.makeText(ProductDetailActivity.this, "解析对象失败！", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            }

        }

    }

    /**
     * Handles the server cart add: it closes the loading dialog, rebuilds cartItems and
     * promotionItems from the returned cart, then offers to go to the cart.
     */
    class CartSyncCallback implements Callback<BasicBean> {
        @Override
        public void onResult(BasicBean basicBean) {
            if (loadingDialog.isShowing()) {
                loadingDialog.cancel();
            }
            // No reply: tell the user the item did not reach the server; nothing is retried.
            if (basicBean == null) {
                new MessageDialog(ProductDetailActivity.this, "未同步至服务端！", "",
                        new MessageDialog.ConfirmListener() {
                            @Override
                            public void onConfirm(String value) {
                            }
                        }).show();
            } else if (basicBean.getErr_no() == 0) {
                ObjectMapper mapper = new ObjectMapper();
                Map<String, Object> resultMap = (Map<String, Object>) basicBean.getResults();
                // An empty products list skips parsing; cartItems keeps its previous rows and the
                // dialog below still runs.
                if (resultMap.get("products").toString().equals("[]")) {

                } else {
                    try {
                        // 清空本地购物车缓存
                        if (loggedIn) {
                            CartDao.getInstance(ProductDetailActivity.this).clearCarts();
                        }

                        // Totals are kept as text; a missing key gives "null".
                        priceValue = String.valueOf(resultMap.get("price"));
                        integralValue = String.valueOf(resultMap.get("integral"));
                        amountValue = String.valueOf(resultMap.get("amount"));
                        // products and promotions are re-serialised and read back as maps keyed by
                        // entry, each value being one product's map.
                        String bufferString = mapper.writeValueAsString(resultMap.get("products"));
                        String promotionString = mapper.writeValueAsString(resultMap.get("promotions"));
                        TypeReference<Map<String, Object>> productsType = new TypeReference<Map<String, Object>>() {
                        };
                        Map<String, Object> productCarts = mapper.readValue(bufferString, productsType);
                        TypeReference<Map<String, Object>> promotionsType = new TypeReference<Map<String, Object>>() {
                        };
                        // 无促销时服务器返回"[]"
                        Map<String, Object> promotions = promotionString.equals("[]") ? new HashMap<String, Object>()
                                : mapper.readValue(promotionString, promotionsType);
                        // Tips are concatenated; for example, ["A", "B"] gives "  A  B". The tips
                        // value must be a list of strings.
                        if (promotions.isEmpty() == false) {
                            promotionTips = "";
                            for (String str : (ArrayList<String>) promotions.get("tips")) {
                                promotionTips += "  " + str;
                            }

                            String promotionCarts = mapper.writeValueAsString(promotions.get("products"));
                            if (!promotionCarts.equals("[]")) {
                                TypeReference<Map<String, Object>> promotionProductsType = new TypeReference<Map<String, Object>>() {
                                };
                                Map<String, Object> promotionProducts = mapper.readValue(promotionCarts, promotionProductsType);
                                // Promotion rows are cleared before refilling, so they reflect
                                // only this reply.
                                if (!promotionItems.isEmpty()) {
                                    promotionItems.clear();
                                }
                                for (Map.Entry<String, Object> entry : promotionProducts.entrySet()) {
                                    Map<String, Object> productMap = (HashMap<String, Object>) entry.getValue();
                                    CartBean cartItem = new CartBean();
                                    cartItem.setAmount(String.valueOf(productMap.get("amount")));
                                    cartItem.setPrice(String.valueOf(productMap.get("price")));
                                    cartItem.setProduct_id(String.valueOf(productMap.get("product_id")));
                                    cartItem.setThumb(String.valueOf(productMap.get("thumb")));
                                    cartItem.setTitle(String.valueOf(productMap.get("title")));
                                    promotionItems.add(cartItem);
                                }
                            }
                        }

                        // Cleared and refilled so the badge counts only rows from this reply.
                        if (!cartItems.isEmpty()) {
                            cartItems.clear();
                        }
                        for (Map.Entry<String, Object> entry : productCarts.entrySet()) {
                            Map<String, Object> productMap = (HashMap<String, Object>) entry.getValue();
                            CartBean cartItem = new CartBean();
                            cartItem.setAmount(String.valueOf(productMap.get("amount")));
                            cartItem.setIs_stock(String.valueOf(productMap.get("is_stock")));
                            cartItem.setPrice(String.valueOf(productMap.get("price")));
                            cartItem.setProduct_id(String.valueOf(productMap.get("product_id")));
                            cartItem.setThumb(String.valueOf(productMap.get("thumb")));
                            cartItem.setTitle(String.valueOf(productMap.get("title")));
                            cartItem.setIntegral(String.valueOf(productMap.get("integral")));
                            cartItem.setType(String.valueOf(productMap.get("type")));
                            cartItems.add(cartItem);
                        }
                    } catch (JsonParseException e) {
                        Toast.makeText(ProductDetailActivity.this, "解析对象失败！", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    } catch (JsonMappingException e) {
                        Toast.makeText(ProductDetailActivity.this, "解析对象失败！", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    } catch (IOException e) {
                        Toast.makeText(ProductDetailActivity.this, "解析对象失败！", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }

                // The badge counts distinct product rows, not units: two of one product and one of
                // another shows 2. A "true" answer opens MainActivity and closes this screen.
                new ConfirmDialog(ProductDetailActivity.this, "已添加至购物车！", "", "", new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(String value) {
                        // 设置购物车数值
                        MainActivity.cartCount = cartItems.size();
                        MainActivity.cartBadge.setText(String.valueOf(MainActivity.cartCount));
                        if (MainActivity.cartCount == 0) {
                            if (MainActivity.cartBadge.isShown()) {
                                MainActivity.cartBadge.hide();
                            }
                        } else {
                            MainActivity.cartBadge.show(true);
                        }
                        if ("true".equals(value) == true) {
                            Intent intent = new Intent(ProductDetailActivity.this, MainActivity.class);
                            intent.putExtra("from", "productDetail");
                            startActivity(intent);
                            ProductDetailActivity.this.finish();
                        }
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("from_productdetail", true);
                        editor.commit();
                    }
                }).show();

            } else {
                new MessageDialog(ProductDetailActivity.this, basicBean.getErr_msg(), "",
                        new MessageDialog.ConfirmListener() {
                            @Override
                            public void onConfirm(String value) {
                                ProductDetailActivity.this.finish();
                            }
                        }).show();
            }
        }

    }

    /**
     * Any RESULT_OK is taken as a finished login, whatever the request code; the detail is
     * reloaded with the new session so fav_id and the favorite icon update.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // 登录页返回后重新读取登录状态，登录后加入服务端购物车
            loggedIn = prefs.getBoolean("login_state", false);
            loadProductDetail();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Undoes the listener registration, location updates and ShareSDK init made in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        locationClient.unRegisterLocationListener(locationListener); // 注销掉监听
        locationClient.stop(); // 停止定位服务
        ShareSDK.stopSDK(this);
    }

    /**
     * Back does the same as the title back button, and after finish it still falls through to the
     * default key handling. Other keys go straight to the default.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            if (fromCart) {
                Intent intent = new Intent(ProductDetailActivity.this, MainActivity.class);
                intent.putExtra("from", "productDetail");
                startActivity(intent);
            }
            if (favorited == false && "".equals(favorId) == false) {
                setResult(Activity.RESULT_OK);
            }
            finish();
            break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stores each fix as "longitude,latitude" in the field used by later signs and in prefs under
     * loc; for example, 120.5 and 30.2 give "120.5,30.2". Null fixes are ignored.
     */
    public class LocationReceiver implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // Receive Location
            if (location != null) {
                ProductDetailActivity.this.location = location.getLongitude() + "," + location.getLatitude();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("loc", ProductDetailActivity.this.location);
                editor.commit();
            }
        }

    }

    /**
     * Handles a favorite add: success switches the collect button to the favorited look and keeps
     * the new favorite id, and a server error closes the screen after its message.
     */
    class FavoriteAddCallback implements Callback<BasicBean> {
        @Override
        public void onResult(BasicBean basicBean) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }

            if (basicBean == null) {
                new MessageDialog(ProductDetailActivity.this, "", "", new MessageDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(String value) {
                    }
                }).show();
            } else if (basicBean.getErr_no() == 0) {
                collectButton.setImageResource(R.drawable.shoucang);
                collectButton.setBackgroundResource(R.drawable.btn_style_fav);
                favorited = true;
                // 新收藏的id，取消收藏时使用
                productDetail.setFav_id(String.valueOf(((Map<String, Object>) basicBean.getResults()).get("id")));
                new MessageDialog(ProductDetailActivity.this, "", "", new MessageDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(String value) {
                    }
                }).show();
            } else {
                new MessageDialog(ProductDetailActivity.this, basicBean.getErr_msg(), "",
                        new MessageDialog.ConfirmListener() {
                            @Override
                            public void onConfirm(String value) {
                                ProductDetailActivity.this.finish();
                            }
                        }).show();
            }
        }
    }

    /**
     * Handles a favorite remove: success restores the unfavorited look and clears the flag, so
     * leaving a screen opened with a favor id then reports RESULT_OK.
     */
    class FavoriteRemoveCallback implements Callback<BasicBean> {
        @Override
        public void onResult(BasicBean basicBean) {
            if (loadingDialog.isShowing()) {
                loadingDialog.cancel();
            }

            if (basicBean == null) {
                new MessageDialog(ProductDetailActivity.this, "", "", new MessageDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(String value) {
                    }
                }).show();
            } else if (basicBean.getErr_no() == 0) {
                collectButton.setImageResource(R.drawable.shoucang_no);
                collectButton.setBackgroundResource(R.drawable.btn_style_cancel_fav);
                favorited = false;
                new MessageDialog(ProductDetailActivity.this, "取消收藏成功！", "", new MessageDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(String value) {
                    }
                }).show();
            } else {
                new MessageDialog(ProductDetailActivity.this, basicBean.getErr_msg(), "",
                        new MessageDialog.ConfirmListener() {
                            @Override
                            public void onConfirm(String value) {
                                ProductDetailActivity.this.finish();
                            }
                        }).show();
            }
        }
    }

    /**
     * Image source for Html.fromHtml: it looks up a cache file named by the url's hashCode in
     * ImageCache's directory. A file that decodes is returned at its intrinsic size; a missing or
     * undecodable file starts a download and returns null, so that image is skipped this time. The
     * hash can be negative, giving names such as "-123".
     */
    final Html.ImageGetter imageGetter = new Html.ImageGetter() {

        @Override
        public Drawable getDrawable(String url) {
            Drawable d = null;
            String fileName = ImageCache.getCacheDir() + "/" + String.valueOf(url.hashCode());
            if (new File(fileName).exists()) {
                d = Drawable.createFromPath(fileName);
                if (d == null) {
                    imageLoader.downloadFile(url, ImageCache.getCacheDir(), String.valueOf(url.hashCode()));
                } else {
                    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                }
            } else {
                imageLoader.downloadFile(url, ImageCache.getCacheDir(), String.valueOf(url.hashCode()));
            }
            return d;
        }
    };
}
