/*
 * Static helpers that clear caches, read application meta-data and store the push flag in the
 * default preferences. clearCache empties the ImageLoader memory and disk caches, deletes the
 * contents of the app cache directory and, if asked, the contents of ImageCache's directory.
 */
package cn.com.hl.util;

import java.io.File;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 缓存与配置
 */
public class CacheUtils {

	/**
	 * 清除缓存：图片缓存和应用缓存目录；withImageFiles 为 true 时也清除 ImageCache 目录
	 * （购物车数据库和登录信息不动）
	 */
	public static void clearCache(Context context, boolean withImageFiles) {
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiskCache();
		deleteFiles(context.getCacheDir());
		if (withImageFiles) {
			deleteFiles(new File(ImageCache.getCacheDir()));
		}
	}

	/**
	 * Deletes everything under dir depth first, because a directory can only be deleted once it is
	 * empty; dir itself is kept.
	 */
	private static void deleteFiles(File dir) {
		File[] files = dir.listFiles();
		// listFiles gives null for a missing directory or one that is not a directory, so nothing
		// is deleted.
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				deleteFiles(file);
			}
			file.delete();
		}
	}

	/**
	 * 读取 AndroidManifest.xml 中 application 的 meta-data
	 */
	public static String getValue(Context context, String key) {
		String value = null;
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			if (info.metaData != null) {
				// Stays null when the key is absent or holds a value that is not a string, and
				// also when the package lookup fails.
				value = info.metaData.getString(key);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * 记录推送是否已绑定
	 */
	public static void setPushEnabled(Context context, boolean enabled) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean("push_enabled", enabled);
		// commit writes synchronously before returning.
		editor.commit();
	}
}
