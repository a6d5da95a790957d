/*
 * Downloads an APK from a URL and offers it for install, reporting progress in a notification.
 * onStart stores the "update_url" extra, and a bound client then calls
 * DownloadBinder.startDownload, which runs downloadFile on a new thread. The loop writes to a file
 * and posts progress, completion, cancel and error messages to Handlers created on the main
 * thread, which update the notification. The volatile stopped flag is shared by the binder,
 * onDestroy and the loop; setting it ends the download and deletes the partial file. startDownload
 * must follow onStart, or the empty URL leads to the error toast.
 */
package cn.com.hl.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import cn.com.hl.MyApplication;
import cn.com.hl.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * 自定义下载服务
 */
public class DownloadService extends Service {
	private Context appContext = this;
	private DownloadBinder binder = new DownloadBinder();
	private String updateUrl = "";

	private final String appName = "惠生活";
	private final String apkFileName =  "100hl.apk";

	private Notification notification;
	private NotificationManager notificationManager;
	/**
	 * Equal to STATE_DOWNLOAD, so showNotification's notify(state, …) and progressHandler's
	 * notify(NOTIFICATION_ID, …) update the same notification. The completion notification uses id
	 * 1, so it stays visible after id 0 is cancelled.
	 */
	private static final int NOTIFICATION_ID = 0;
	private static final int STATE_COMPLETE = 1;

	// 线程停止标志位
	private volatile boolean stopped;
	// 文件总大小(byte)、上次读取的内容大小、已下载内容大小
	private int totalSize, lastReadCount, downloadedBytes;
	/**
	 * Written by the download thread and read by getProgress from the binder caller's thread.
	 */
	private int lastProgress;
	private File apkFile;

	public class DownloadBinder extends Binder{
		public void startDownload(){
			stopped = false;

			new Thread(){
				public void run() {
					showNotification(STATE_DOWNLOAD);
					downloadFile();
					stopped = true;
				}	
			}.start();
		}

		public int getProgress(){
			return lastProgress;
		}
		public void cancelDownload(){
			stopped = true;
		}
		public boolean isStopped(){
			return stopped;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// 标记线程停止，也可把线程对象赋为null
		stopped = true;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if(intent != null){
			//接收下载地址并存放起来
			this.updateUrl = intent.getStringExtra("update_url");
			notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			// Starts out stopped, so isStopped reports true until startDownload clears the flag.
			stopped = true;
		}
	}

	// 下载文件 
	private void downloadFile(){
		totalSize = 0;
		lastReadCount = 0; 
		downloadedBytes = 0;
		lastProgress = 0;
		InputStream stream = null;
		FileOutputStream fos = null;

		try {
			URL url = new URL(updateUrl);
			URLConnection connection = url.openConnection();
			// 明确标记不支持压缩
			connection.setRequestProperty("Accept-Encoding", "identity"); 
			connection.connect();

			// Set to -1 when the server sends no length. The progress ratio is then negative and
			// no progress message is ever posted.
			totalSize = connection.getContentLength();
			stream = connection.getInputStream();
			if(stream == null){
				throw new RuntimeException("stream is null");
			}

			String savedPath = MyApplication.getInstance().resolveDataPath("download");
			// 手机一般都有内部存储;有些手机没有外部存储
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				apkFile = new File(savedPath + "/" + apkFileName);
			}else{
				String apkFilePath =savedPath + "/" + apkFileName;
				Log.d("手机内部存储路径",  apkFilePath);
				// 先建文件再改权限，安装程序才能读取
				new File(apkFilePath).createNewFile();
				// Mode 644 lets the package installer, which runs as another user, read the file
				// from app-private storage.
				chmod("644", apkFilePath);
				apkFile = new File(apkFilePath);
			}
			
			fos = new FileOutputStream(apkFile);
			byte[] buf = new byte[1024 * 1024];
			// Stops when read returns -1 at end of stream or when stopped is set by cancelDownload
			// or onDestroy. Reads use a 1 MiB buffer.
			while(!stopped && (lastReadCount = stream.read(buf)) > 0){
				fos.write(buf, 0, lastReadCount);
				downloadedBytes += lastReadCount;
				publishProgress(STATE_DOWNLOAD);
			}

			// If the loop ended because stopped was set, the partial APK is removed and the
			// progress notification is cancelled instead of offering an install.
			if(stopped){
				progressHandler.sendEmptyMessage(STATE_CANCEL);
				apkFile.delete();
			}else{
				progressHandler.sendEmptyMessage(STATE_COMPLETE);
			}
		}catch(MalformedURLException e){
			// Error code 0 shows "connection failed" and code 1 shows "file not found"; either way
			// errorHandler then cancels the progress notification.
			errorHandler.sendEmptyMessage(0);
		}catch(IOException e){
			errorHandler.sendEmptyMessage(1);
		}catch(Exception e){
			errorHandler.sendEmptyMessage(0);
		}finally{
			try{
				if(fos != null){
					fos.close();
				}
				if(stream != null){
					stream.close();
				}
			}catch(IOException e){
				e.printStackTrace();
			}
		}
	}

	private void openFile(File file) {   
		Intent intent = new Intent();   
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);   
		intent.setAction(android.content.Intent.ACTION_VIEW);   
		String type = getMimeType(file);//获取文件file的MIME类型   
		intent.setDataAndType(Uri.fromFile(file), type);     
		startActivity(intent);   
	}   

	/**
	 * 修改文件权限
	 *          
	 * @param permission 
	 * @param path
	 */ 
	public static void chmod(String permission, String path) { 
		try {  
			String command = "chmod " + permission + " " + path;  
			Runtime runtime = Runtime.getRuntime();  
			runtime.exec(command);  
		} catch (IOException e) {  
			e.printStackTrace();  
		}  
	}
	private String getMimeType(File file) {      

		String type;   
		String fName = file.getName();   
		/* 获取文件的后缀名*/   
		String end=fName.substring(fName.lastIndexOf(".") + 1,fName.length()).toLowerCase();   

		if(end.equals("m4a")||end.equals("mp3")||end.equals("mid")||   
				end.equals("xmf")||end.equals("ogg")||end.equals("wav")){   
			type = "audio";   
		}else if(end.equals("3gp")||end.equals("mp4")){   
			type="video";   
		}else if(end.equals("jpg")||end.equals("gif")||    
				end.equals("png")||end.equals("jpeg")||   
				end.equals("bmp")){   
			type="image";   
		}else if(end.equals("apk")){   
			type="application/vnd.android.package-archive";   
		}else{   
			type="*"; 
		}   
		if (!end.equals("apk")) {
			type = type + "/*"; 
		}
		return type; 
	}

	@SuppressWarnings("deprecation")
	private void showNotification(int state){
		PendingIntent intent;
		switch(state){
		case STATE_DOWNLOAD: // download
			long when = System.currentTimeMillis();
			notification = new Notification(R.drawable.ic_launcher, "惠生活开始下载", when);
			notification.flags = Notification.FLAG_ONGOING_EVENT;
			RemoteViews views = new RemoteViews(appContext.getPackageName(), R.layout.download_notification_layout);
			views.setTextViewText(R.id.fileName, "正在下载惠生活");
			notification.contentView = views;

			//响应notification响应,暂时不再下载过程中支持此操作。故都指向一个空intent。
			//如有需要，可将正在下载的安装文件启动intent
			intent = PendingIntent.getActivity(appContext, 0, new Intent(), 0);
			notification.contentIntent = intent;
			break;

		case STATE_COMPLETE: // complete
			when = System.currentTimeMillis();
			notification = new Notification(R.drawable.ic_launcher, "下载完毕", when);
			notification.flags = Notification.FLAG_AUTO_CANCEL;

			Intent openFile = new Intent();   
			openFile.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);   
			openFile.setAction(android.content.Intent.ACTION_VIEW);   
			String type = getMimeType(apkFile);//获取文件file的MIME类型   
			openFile.setDataAndType(Uri.fromFile(apkFile), type); 
			intent = PendingIntent.getActivity(appContext, 0, openFile , 0);
			notification.setLatestEventInfo(appContext, "惠生活", "已下载完毕", intent);
			// The service stops itself once the install notification is posted. The tap intent
			// opens the installer for apkFile.
			stopSelf();
			stopped = true;

			break;
		}
		notificationManager.notify(state, notification);
	}

	private static final int STATE_DOWNLOAD = 0;
	private static final int STATE_CANCEL = 2;
	/**
	 * Created while the service is constructed, so it runs on the main thread. This lets the
	 * download thread change notifications and start activities through it.
	 */
	private Handler progressHandler = new Handler(){
		public void handleMessage(Message msg) {

			switch(msg.what){
			case STATE_DOWNLOAD: // download
				RemoteViews views = notification.contentView;
				// Shows the byte count of the last chunk read, then the percentage carried in
				// arg1.
				views.setTextViewText(R.id.rate, (lastReadCount < 0 ? 0 : lastReadCount) + "b/s" +"   " +msg.arg1 + "%");
				views.setProgressBar(R.id.progress, 100, msg.arg1 , false);
				notificationManager.notify(NOTIFICATION_ID, notification);
				break;

			case STATE_COMPLETE: // complete
				notificationManager.cancel(NOTIFICATION_ID);
				//更新手机安装此应用
				showNotification(STATE_COMPLETE);
				openFile(apkFile);
				break;
			case STATE_CANCEL: // cancel
				notificationManager.cancel(NOTIFICATION_ID);
				break;
			default:
				break;
			}
		};
	};

	//下载失败时给出错误信息
	private Handler errorHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				Toast.makeText(appContext, "服务器连接失败，请稍后再试！", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(appContext, "服务器端文件不存在，下载失败！", Toast.LENGTH_SHORT).show();
				break;
			}
			progressHandler.sendEmptyMessage(STATE_CANCEL);

		}
	};

	//通知update while download
	public void publishProgress(int state) {
		//计算进度条位置
		int progress = (int)((double)downloadedBytes / totalSize * 100);
		// 减少进度通知次数
		if(progress > lastProgress + 1){
			lastProgress = progress;
			Message message = progressHandler.obtainMessage();
			message.what = state;
			message.arg1 = lastProgress;
			progressHandler.sendMessage(message);
		}
	}
}
