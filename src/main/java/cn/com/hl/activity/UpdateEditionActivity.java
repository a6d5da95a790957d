/*
 * Asks whether to install a newer version. The download URL and version strings come from the
 * Intent. Choosing yes starts DownloadService with the URL, binds to it through the application
 * context, and finishes. The connection then starts the download once bound and unbinds. Choosing
 * no finishes the activity, and first opens MainActivity when this activity is the task root.
 */
package cn.com.hl.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import cn.com.hl.R;
import cn.com.hl.service.DownloadService;

/**
 * 新版本提示：更新则启动并绑定 DownloadService 下载；不更新时若由启动页打开（启动页已关闭）则继续进入主页
 */
public class UpdateEditionActivity extends Activity {

	TextView messageView;
	Button yesButton;
	Button noButton;
	String updateUrl;
	String updateVersion;
	String currentVersion;

	/**
	 * Kept as a field because its callbacks run after this activity has finished. It is bound and
	 * unbound through the same application context.
	 */
	ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			((DownloadService.DownloadBinder) service).startDownload();
			// 服务已由 startService 启动，解绑后继续下载
			getApplicationContext().unbindService(this);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_update_edition);

		updateUrl = getIntent().getStringExtra("update_url");
		updateVersion = getIntent().getStringExtra("update_version");
		currentVersion = getIntent().getStringExtra("current_version");

		messageView = (TextView) findViewById(R.id.update_edition_message);
		yesButton = (Button) findViewById(R.id.update_edition_yes);
		noButton = (Button) findViewById(R.id.update_edition_no);

		String message = "发现新版本 " + updateVersion;
		// UpdateService 不传当前版本
		if (currentVersion != null) {
			message += "，当前版本 " + currentVersion;
		}
		messageView.setText(message + "，是否更新？");

		yesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UpdateEditionActivity.this, DownloadService.class);
				intent.putExtra("update_url", updateUrl);
				// The service is started before binding, with the same Intent carrying update_url,
				// so it is running when the connection unbinds.
				startService(intent);
				// 用应用的 Context 绑定：本页关闭后绑定仍在，连上后开始下载
				getApplicationContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
				finish();
			}
		});

		noButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 由启动页打开时启动页已 finish，本页是任务的根：继续进入主页；由个人中心打开时主页还在下面，直接关闭
				if (isTaskRoot()) {
					Intent intent = new Intent(UpdateEditionActivity.this, MainActivity.class);
					startActivity(intent);
				}
				finish();
			}
		});
	}
}
