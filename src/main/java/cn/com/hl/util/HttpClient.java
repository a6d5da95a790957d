/*
 * Sends one form-encoded request per call on a new thread and maps the JSON reply to the requested
 * class with a shared Jackson mapper. The result, or null after any failure, is always delivered
 * to callback.onResult on the main thread, so callers can update views directly but must treat
 * null as a failed request. getInstance lazily creates the single shared instance.
 */
package cn.com.hl.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import android.os.Handler;
import android.os.Looper;

import cn.com.hl.service.Callback;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 网络请求：后台线程发送表单参数，Jackson 解析回复，主线程回调（失败时回调 null）
 */
public class HttpClient {
	private static HttpClient instance = null;
	/**
	 * Unknown JSON fields are ignored, so the reply may carry fields that the target class does
	 * not declare.
	 */
	private final ObjectMapper mapper = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private HttpClient() {
	}

	public static synchronized HttpClient getInstance() {
		if (instance == null) {
			instance = new HttpClient();
		}
		return instance;
	}

	public <T> void request(final String url, final Map<String, Object> params, final String method,
			final Class<T> cls, final Callback<T> callback) {
		new Thread() {
			@Override
			public void run() {
				T result = null;
				HttpURLConnection conn = null;
				try {
					StringBuilder body = new StringBuilder();
					// Each key and value is URL-encoded as UTF-8 and joined with &: {a=1, b=x y}
					// gives a=1&b=x+y. Null values become the text "null", and the order follows
					// the map's iteration order.
					for (Map.Entry<String, Object> entry : params.entrySet()) {
						if (body.length() > 0) {
							body.append('&');
						}
						body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
								.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
					}
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setRequestMethod(method);
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(30000);
					// Output is enabled whatever method is passed, so the parameters always travel
					// in the request body.
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					OutputStream out = conn.getOutputStream();
					out.write(body.toString().getBytes("UTF-8"));
					out.close();
					// An error status of 400 or above makes getInputStream throw, which lands in
					// the catch and leaves the result null.
					InputStream in = conn.getInputStream();
					try {
						result = mapper.readValue(in, cls);
					} finally {
						in.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
				final T response = result;
				// Posted after failures too, so the callback runs exactly once per request.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						callback.onResult(response);
					}
				});
			}
		}.start();
	}
}
