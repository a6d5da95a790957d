/*
 * Starts a new thread for each call that streams a URL into dir/fileName through an 8 KB buffer;
 * nothing reports completion, so callers cannot tell when or whether the file is ready.
 */
package cn.com.hl.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * 后台下载文件
 */
public class AsyncLoader {

	public AsyncLoader() {
	}

	/**
	 * 在后台线程把 url 下载到 dir/fileName
	 */
	public void downloadFile(final String url, final String dir, final String fileName) {
		new Thread() {
			@Override
			public void run() {
				File file = new File(dir, fileName);
				try {
					InputStream in = new URL(url).openStream();
					OutputStream out = new FileOutputStream(file);
					try {
						byte[] buffer = new byte[8192];
						int len;
						while ((len = in.read(buffer)) != -1) {
							out.write(buffer, 0, len);
						}
					} finally {
						out.close();
						in.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// On any failure the partial file is deleted, so a file left in place was
					// copied to the end of the stream.
					file.delete();
				}
			}
		}.start();
	}
}
