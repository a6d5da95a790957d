/*
 * Gives the image cache folder as the application's data path resolved for the name "images".
 */
package cn.com.hl.util;

import cn.com.hl.MyApplication;

/**
 * 图片缓存目录
 */
public class ImageCache {

	public static String getCacheDir() {
		return MyApplication.getInstance().resolveDataPath("images");
	}
}
