/*
 * A started service that passes the update_version and update_url extras from its start intent on
 * to UpdateEditionActivity. The activity is launched with FLAG_ACTIVITY_NEW_TASK because a service
 * has no activity task. onBind returns null, so the service cannot be bound.
 */
package cn.com.hl.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.com.hl.activity.UpdateEditionActivity;

public class UpdateService extends Service {
	public static String EXTRA_VERSION = "update_version";
	/**
	 * Same key that DownloadService reads in onStart, so the URL can be passed along unchanged.
	 */
	public static String EXTRA_URL = "update_url";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if(intent != null){
			final String version = intent.getStringExtra(EXTRA_VERSION);
			final String url = intent.getStringExtra(EXTRA_URL);

			//在新线程中启动更新界面
			new Thread(){
				public void run() {
					Intent update = new Intent(UpdateService.this, UpdateEditionActivity.class);
					update.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					update.putExtra(EXTRA_VERSION, version);
					update.putExtra(EXTRA_URL, url);
					startActivity(update);
				}
			}.start();

		}
	}
}
