/*
 * Shows a static about screen: a title bar whose back button closes the activity, the app name
 * from resources, and a version line built from MyApplication.appVersion.
 */
package cn.com.hl.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.com.hl.MyApplication;
import cn.com.hl.R;
import cn.com.hl.view.TitleView;

/**
 * 关于我们：应用名称和版本
 */
public class AboutUsActivity extends Activity {

	TitleView titleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about_us);

		titleView = (TitleView) findViewById(R.id.about_us_title);
		titleView.setTitle("关于我们");
		// The back button only finishes this activity, so the user returns to whatever screen
		// started it.
		titleView.setLeftButton(R.drawable.btn_style_title_back, new TitleView.ClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		((TextView) findViewById(R.id.about_us_name)).setText(R.string.app_name);
		((TextView) findViewById(R.id.about_us_version)).setText("版本 " + MyApplication.appVersion);
	}
}
