/*
 * Checks at construction whether the stored version_key preference equals
 * MyApplication.versionCode; if so, it starts WelcomeActivity and finishes the given activity, and
 * otherwise it does nothing.
 */
package cn.com.hl.service;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cn.com.hl.MyApplication;
import cn.com.hl.activity.WelcomeActivity;

/**
 * 引导页跳过：WelcomeActivity 把当前版本号存为 version_key，
 * 与当前版本号相同说明本版本的引导页已看过，直接进入欢迎页并关闭当前页面
 */
public class ActivityHelper {

	public ActivityHelper(Activity activity) {
		SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// With no stored value, the -1 default is what gets compared.
		if (defaultPrefs.getInt("version_key", -1) == MyApplication.versionCode) {
			activity.startActivity(new Intent(activity, WelcomeActivity.class));
			activity.finish();
		}
	}
}
