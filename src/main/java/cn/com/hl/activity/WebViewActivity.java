package cn.com.hl.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.com.hl.R;

/**
 * webview
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebViewActivity extends Activity {
	
	String url;
	private WebView webView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.web_view);
		// The suffix is always appended. A missing extra gives "null?noredirect=1", which has no
		// web scheme, so nothing is loaded.
		url = this.getIntent().getStringExtra("url")+"?noredirect=1";
		webView = (WebView) findViewById(R.id.index_webview);
		if (isWebUrl(url)) {
			webView.loadUrl(url);
		}
		webView.getSettings().setJavaScriptEnabled(true);
		// 监听webView点击
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true for every link stops the WebView's own navigation; only http and
				// https links are reloaded here, and any other scheme is dropped.
				if (isWebUrl(url)) {
					view.loadUrl(url);
				}
				return true;
			}
		});
	}

	private static boolean isWebUrl(String url) {
		if (url == null) {
			return false;
		}
		// getScheme is null for strings without a scheme, and equalsIgnoreCase(null) is false.
		String scheme = Uri.parse(url).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	//重写返回键，如果有上一页，返回上一页
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Check if the key event was the Back button and if there's history
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
    	// Consumes the back key while there is page history, so the activity closes only from the
    	// first page.
    	webView.goBack();
        return true;
    }
    // If it wasn't the Back key or there's no web page history, bubble up to the default
    // system behavior (probably exit the activity)
    return super.onKeyDown(keyCode, event);
}
}
