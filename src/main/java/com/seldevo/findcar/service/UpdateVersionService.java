/*
 * Downloads the app's APK from RequestUrl.REQUESTAPKURL into findCar.apk on external storage while
 * showing a progress notification, then opens the package installer on it. onStartCommand runs an
 * UpdateRunnable, whose run() starts a second thread for downFile. That thread first calls
 * showNotification, which puts the service in the foreground, then calls updateProgress as bytes
 * arrive. Each updateProgress posts a delayed main-thread task that rebuilds the shared status
 * notification and sends message 2 to show it, plus message 3 once progress equals max, which
 * launches the installer and removes notification 1339.
 */
package com.seldevo.findcar.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import com.seldevo.findcar.R;
import com.seldevo.findcar.util.RequestUrl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class UpdateVersionService extends Service {
	
	/**
	 * File name used both when writing the download and when building the installer intent, so the
	 * two must agree.
	 */
	public static final String UPDATE_SERVERAPK = "findCar.apk";
	
	private int max = 0;
	
	public static final String ACTION_NOTIFICATIONSERVICE="com.seldevo.FindCar.UpdateVersionService";  //服务标识
	
	/**
	 * Shared by showNotification, the delayed updateProgress task and notifyNotification; each
	 * update replaces it, and notifyNotification posts whichever instance is current.
	 */
	private Notification status;
	
	/**
	 * Runs on the main thread because it is created with the service. What 2 re-posts the current
	 * notification. What 3 hands the install to a fresh UpdateRunnable, using the application
	 * context when present and the service itself otherwise, then cancels the notification and
	 * leaves the foreground.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 2:
				notifyNotification();
				break;
			case 3:
				UpdateRunnable mUpdateRunnable = new UpdateRunnable();
				Application application = getApplication();
				if(application != null){
					Message message = new Message();
					message.what = 1;
					mUpdateRunnable.handler.sendMessage(message);
				}else{
					Message message = new Message();
					message.what = 0;
					mUpdateRunnable.handler.sendMessage(message);
				}
				deleteNotification();
				break;
			}
			
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Only an intent carrying ACTION_NOTIFICATIONSERVICE gets a binder, and that binder just
		// returns this service instance.
		if(intent.getAction().equals(ACTION_NOTIFICATIONSERVICE)){
			return new MyNotificationService();
		}else{
			return null;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	class UpdateRunnable implements Runnable {
		
		Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case 0:
					update();
					break;
				case 1:
					update(getApplication());
					break;
				}
			}
		};

		@Override
		public void run() {
			downFile(RequestUrl.REQUESTAPKURL);
		}
		
		/**
		 * 更新APK
		 * @param context
		 */
		// 安装新版本
		public void update(Context context) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(Environment
					.getExternalStorageDirectory(), UPDATE_SERVERAPK)),
					"application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}

		// 安装新版本
		public void update() {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(Environment
					.getExternalStorageDirectory(), UPDATE_SERVERAPK)),
					"application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// 打开另一个程序
			startActivity(intent);
		}
		
		/*** 下载文件 ***/
		public void downFile(final String url) {
			
			new Thread() {
				public void run() {
					HttpClient client = new DefaultHttpClient();
					HttpGet get = new HttpGet(url);
					HttpResponse response;
					try {
						response = client.execute(get);
						HttpEntity entity = response.getEntity();
						max = (int) entity.getContentLength();

						showNotification(R.id.progressBar1,max,0,true);

						InputStream is = entity.getContent();
						FileOutputStream fileOutputStream = null;
						if (is != null) {
							File file = new File(Environment
									.getExternalStorageDirectory(),
									UPDATE_SERVERAPK);
							fileOutputStream = new FileOutputStream(file);

							// Reads in 1 MiB chunks; count is the number of bytes written so far,
							// and downloadCount is the last reported percentage step, raised by 3
							// per report.
							byte[] b = new byte[1024 * 1024];
							int length = -1;
							int count = 0;
							int downloadCount = 0; // 已通知的下载进度（百分比）
							while ((length = is.read(b)) != -1) {
								fileOutputStream.write(b, 0, length);
								count += length;
								// Reports on the first chunk, then only when the real percentage
								// exceeds downloadCount by more than 3, so there is at most one
								// report per chunk. Example: after the first report sets
								// downloadCount to 3, count 1,000,000 of max 10,000,000 gives 10,
								// and 10 - 3 = 7 > 3, so it reports and downloadCount becomes 6.
								if (downloadCount == 0
										|| count * 100L / max - 3 > downloadCount) {
									downloadCount += 3;

									// The install step is reached only from here, when the
									// reported count equals max.
									updateProgress(R.id.progressBar1,max,count,false);

									notifyNotification();
									

								}
							}
							is.close();
						}
						if (fileOutputStream != null) {
							fileOutputStream.flush();
							fileOutputStream.close();
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				};
			}.start();

		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_NOT_STICKY means the download is not restarted if the system kills the service.
		new Thread(new UpdateRunnable()).start();
		return Service.START_NOT_STICKY;
	}
	
	public class MyNotificationService extends Binder{
		
		public UpdateVersionService getService(){
			return UpdateVersionService.this;
		}
	}
	
	
	public RemoteViews updateProgress(final int id,final int max,final int progress,final boolean flag){
		final RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.progress);
		Runnable runnable = new Runnable(){
			public void run() {
				remoteViews.setImageViewResource(R.id.iv_notification_icon, R.drawable.ic_launcher);
				remoteViews.setProgressBar(id,max,progress,flag);
				// Example: progress 2,500,000 of max 10,000,000 gives 0.25, shown as 25%.
				float value = (float)progress/max;
				int progressBar = (int)(value*100);
				// 显示在通知栏上的字符串  
				remoteViews.setTextViewText(R.id.tv_progress, progressBar + "%");
				status = new Notification();

				status.contentView = remoteViews;
				status.flags |= Notification.FLAG_ONGOING_EVENT;
				status.icon = R.drawable.ic_launcher; // 设置顶部状态栏的图标
				
				handler.sendEmptyMessage(2);
				
				if(max == progress){
					handler.sendEmptyMessage(3);
				}
			}
			
		};
		// The task runs on the main thread after one second, so the returned RemoteViews is still
		// unfilled when showNotification attaches it; the task fills that same object later.
		handler.postDelayed(runnable,1000);
		return remoteViews;
	}
	
	public void showNotification(final int id,final int max,final int progress,final boolean flag){
		RemoteViews remoteViews = updateProgress(id,max,progress,flag);
		
		status = new Notification();
		status.contentView = remoteViews;
		status.flags |= Notification.FLAG_ONGOING_EVENT;
		status.icon = R.drawable.ic_launcher; // 设置顶部状态栏的图标
		// Id 1339 is shared with notifyNotification and deleteNotification, so all three must use
		// the same number.
		startForeground(1339, status);
	}
	
	public void notifyNotification(){
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.notify(1339, status);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	public void deleteNotification(){
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(1339);
		stopForeground(true);
	}
}
