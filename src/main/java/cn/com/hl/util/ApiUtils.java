/*
 * Holds the server endpoint strings and the static helpers that requests and screens share. Every
 * endpoint is BASE plus a fixed path, resolved once when the class loads, so hl.server takes
 * effect only if it is set before first use. putCommonParams fills the fields sent with each
 * request, including the sessionid kept in preferences, and the other helpers cover dialogs, list
 * height, device info, rounding and phone checks.
 */
package cn.com.hl.util;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Pattern;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.com.hl.MyApplication;
import cn.com.hl.R;
import cn.com.hl.model.LoginBean;

/**
 * 接口地址及公共方法
 */
public final class ApiUtils {

	/**
	 * 服务器地址：系统属性 hl.server，默认本机
	 */
	private static final String BASE = System.getProperty("hl.server", "http://localhost:8080");

	/**
	 * These are built from a BASE that is not a compile-time constant, so they are computed at
	 * class initialization instead of being inlined into callers.
	 */
	public static final String accountDetailUrl = BASE + "/accountDetail";
	public static final String addressAddUrl = BASE + "/addressAdd";
	public static final String addressListsUrl = BASE + "/addressLists";
	public static final String addressRemoveUrl = BASE + "/addressRemove";
	public static final String alipayNotifyUrl = BASE + "/alipayNotify";
	public static final String cancelOrderUrl = BASE + "/cancelOrder";
	public static final String cartAddUrl = BASE + "/cartAdd";
	public static final String cartDetailUrl = BASE + "/cartDetail";
	public static final String cartRemoveUrl = BASE + "/cartRemove";
	public static final String cartSyncUrl = BASE + "/cartSync";
	public static final String categoryUrl = BASE + "/category";
	public static final String clientInstallUrl = BASE + "/clientInstall";
	public static final String clientRunUrl = BASE + "/clientRun";
	public static final String clientUpdateUrl = BASE + "/clientUpdate";
	public static final String commentAddUrl = BASE + "/commentAdd";
	public static final String commentListsUrl = BASE + "/commentLists";
	public static final String couponListsUrl = BASE + "/couponLists";
	public static final String couponUsableUrl = BASE + "/couponUsable";
	public static final String dataAreaUrl = BASE + "/dataArea";
	public static final String favAddUrl = BASE + "/favAdd";
	public static final String favListsUrl = BASE + "/favLists";
	public static final String favRemoveUrl = BASE + "/favRemove";
	public static final String fragListsUrl = BASE + "/fragLists";
	public static final String loginUrl = BASE + "/login";
	public static final String mainDetailUrl = BASE + "/mainDetail";
	public static final String mainListsUrl = BASE + "/mainLists";
	public static final String modifyAccountUrl = BASE + "/modifyAccount";
	public static final String msgListsUrl = BASE + "/msgLists";
	public static final String msgReadUrl = BASE + "/msgRead";
	public static final String orderCreateUrl = BASE + "/orderCreate";
	public static final String orderListsUrl = BASE + "/orderLists";
	public static final String paySuccessUrl = BASE + "/paySuccess";
	public static final String registerUrl = BASE + "/register";
	public static final String resetUrl = BASE + "/reset";
	public static final String passwordResetUrl = BASE + "/passwordReset";
	public static final String scoreListsUrl = BASE + "/scoreLists";
	public static final String searchUrl = BASE + "/search";
	public static final String smsSendUrl = BASE + "/smsSend";
	public static final String specialDetailUrl = BASE + "/specialDetail";
	public static final String vipCategoryListsUrl = BASE + "/vipCategoryLists";
	public static final String vipLoginUrl = BASE + "/vipLogin";
	public static final String vipPriceUrl = BASE + "/vipPrice";
	public static final String vipProductListsUrl = BASE + "/vipProductLists";
	public static final String SET_DEFAULT_ADDRESS_URL = BASE + "/setDefaultAddress";
	public static final String UPDATE_ADDRESS_URL = BASE + "/updateAddress";

	private ApiUtils() {
	}

	/**
	 * 放入每个请求都带的参数：channel、sessionid、app_version、os_version
	 */
	public static void putCommonParams(Context context, Map<String, Object> params) {
		// Reads the file named by the preference_person string resource; if no sessionid is
		// stored, the literal text "null" is sent.
		SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.preference_person),
				Context.MODE_PRIVATE);
		params.put("channel", getIpAddress(context));
		params.put("sessionid", prefs.getString("sessionid", "null"));
		params.put("app_version", MyApplication.appVersion);
		params.put("os_version", getAndroidVersion());
	}

	/**
	 * 保存登录状态（立即写入）
	 */
	public static void saveLoginState(SharedPreferences prefs, LoginBean user, boolean loginState) {
		SharedPreferences.Editor editor = prefs.edit();
		// login_state comes from the flag, but the session and profile fields are read from user
		// either way, so user must not be null, even when logging out.
		editor.putBoolean("login_state", loginState);
		editor.putString("sessionid", user.getSessionid());
		editor.putString("username", user.getUsername());
		editor.putString("avatar", user.getAvatar());
		// commit writes synchronously, so a read right after this call sees the new values.
		editor.commit();
	}

	/**
	 * 加载中对话框（未显示）
	 */
	public static Dialog createLoadingDialog(Context context, String msg) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(msg);
		// Not cancelable, so the back key does not close it; the caller must dismiss it.
		dialog.setCancelable(false);
		return dialog;
	}

	/**
	 * ScrollView 中的 ListView：高度设为全部行的高度
	 */
	public static void adjustListViewHeight(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			// A spec of 0 is UNSPECIFIED, so each freshly built row reports its natural height.
			item.measure(0, 0);
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Adds one divider between each pair of rows: three rows of 100 pixels with a 2-pixel
		// divider give 300 + 2 * 2 = 304.
		params.height = totalHeight + listView.getDividerHeight() * (adapter.getCount() - 1);
		listView.setLayoutParams(params);
	}

	/**
	 * 屏幕尺寸，如 480x800
	 */
	public static String getScreenSize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.widthPixels + "x" + dm.heightPixels;
	}

	/**
	 * 设备号
	 */
	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * 本机 IP 地址
	 */
	public static String getIpAddress(Context context) {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					// Length 4 keeps only IPv4 addresses; the first non-loopback one in
					// enumeration order is returned.
					if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached on any failure or when no address matches.
		return "127.0.0.1";
	}

	/**
	 * 系统版本
	 */
	public static String getAndroidVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * 四舍五入到分
	 */
	public static double roundToCents(double value) {
		// Going through String.valueOf avoids the binary expansion of the double: 2.675 becomes
		// "2.675" and rounds half up to 2.68, whereas new BigDecimal(2.675) would give 2.67.
		return new BigDecimal(String.valueOf(value)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/**
	 * 手机号码格式
	 */
	public static boolean isValidPhone(String mobile) {
		// Requires exactly 11 digits, starting with 1 followed by a digit from 3 to 9, with no
		// spaces or country code; matches checks the whole string, and a null mobile throws.
		return Pattern.matches("^1[3-9]\\d{9}$", mobile);
	}
}
