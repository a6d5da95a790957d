/*
 * Reads the active network from the connectivity service. It reports either whether that network
 * is connected or its type name in lowercase.
 */
package cn.com.hl.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态
 */
public class NetworkUtil {

	/**
	 * 是否有已连接的网络
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A null active network means there is none at all. A network that is present may still be
		// connecting, which is why isConnected is also checked.
		return info != null && info.isConnected();
	}

	/**
	 * 当前网络类型，如 wifi、mobile；无网络时 none
	 */
	public static String getClientInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Only a missing active network gives "none". A network that is present but not yet
		// connected still reports its type name, for example "wifi".
		return info == null ? "none" : info.getTypeName().toLowerCase();
	}
}
