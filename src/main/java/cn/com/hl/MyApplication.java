/*
 * Application subclass that keeps itself in a static field, copies the package version details
 * into static fields, starts the shared ImageLoader with default settings, and clears the cache on
 * termination. resolveDataPath picks a storage directory. It uses external storage when that is
 * mounted and falls back to private app storage otherwise.
 */
package cn.com.hl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import cn.com.hl.util.CacheUtils;

import com.baidu.frontia.FrontiaApplication;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

public class MyApplication extends FrontiaApplication {
	/**
	 * Set in onCreate, so getInstance returns null until the application has been created.
	 */
	private static MyApplication instance = null;

	public static MyApplication getInstance() {
		return instance;
	}
	
	/**
	 * Returns the absolute path of dir under the app folder on external storage, creating both
	 * folders as needed. If either mkdirs call fails while storage is mounted, the empty string is
	 * returned instead.
	 */
	public String resolveDataPath(String dir) {
		String path = "";
		// 判断SD卡状态
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File home = new File(Environment.getExternalStorageDirectory().getPath() + "/100hl/");
			if (home.exists() || home.mkdirs()) {
				File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/100hl/" + dir);
				if (!folder.exists()) {
					if (folder.mkdirs()) {
						path = folder.getAbsolutePath();
					}
				} else {
					path = folder.getAbsolutePath();
				}
			}
		} else {
			// Without mounted external storage, getDir opens or creates a private directory, so
			// this branch always yields a path.
			path = getDir(dir, Context.MODE_PRIVATE).getAbsolutePath();
		}
		return path;
	}
	
	/**
	 * Default until onCreate overwrites it with the manifest versionName. AddressAdapter folds
	 * this value into its request signatures.
	 */
	public static String appVersion = "1.0";
	public static int versionCode;
	public static String versionName;
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		
		PackageManager mgr = getPackageManager();
		try {	
			PackageInfo pInfo = mgr.getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
			versionCode = pInfo.versionCode;
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		final ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(this);
	    ImageLoader.getInstance().init(configuration);
	    
	    PackageManager manager = getPackageManager();
	    try {
	        // A second lookup with flags 0, kept only for versionName. versionCode and versionName
	        // above come from the earlier lookup.
	        PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
	        appVersion = info.versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    }
	}
	
	@Override   
	public void onTerminate() { 
		// Clears cached data before the framework's own teardown runs.
		CacheUtils.clearCache(getApplicationContext(),false);
		super.onTerminate(); 
	}
}
