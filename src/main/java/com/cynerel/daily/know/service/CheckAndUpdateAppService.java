/*
 * Checks for an app update over HTTP and, if the user accepts, downloads an APK on a background
 * thread, shows progress in a notification and then opens the package installer. onStartCommand
 * checks connectivity and calls doCheckSoftwareVersion. A successful JSON response, with external
 * storage present, leads to a confirmation dialog on the current activity. Its positive button
 * calls downloadApp, which starts DownloadRunnable. The runnable writes to SDCardUtil.getApkPath()
 * and posts DOWNLOADING, DOWNLOAD_SUCCESS or DOWNLOAD_ERROR to mHandler, which updates or replaces
 * the notification and stops the service once the download ends.
 */
package com.cynerel.daily.know.service;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.RemoteViews;

import com.cynerel.daily.know.R;
import com.cynerel.daily.know.globle.ZhidaoApplication;
import com.cynerel.daily.know.handler.UpdateSoftwareHandler;
import com.cynerel.daily.know.utils.HttpRequestHelper;
import com.cynerel.daily.know.utils.LogUtils;
import com.cynerel.daily.know.utils.NetworkUtils;
import com.cynerel.daily.know.utils.SDCardUtil;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

import org.apache.http.Header;
import org.json.JSONObject;

public class CheckAndUpdateAppService extends Service {

	private static final String TAG = "CheckAndUpdateAppService";

	private String APP_NAME = "";
	private String DOWNLOAD_APP_START = "";
	/**
	 * A string resource id rather than text, so it goes through the setExpandedView overload that
	 * resolves resources.
	 */
	private static final int DOWNLOAD_ONGOING = R.string.app_download_ongoing;
	/**
	 * These are the what codes for mHandler; any code other than 0 or 1 falls into its error
	 * branch.
	 */
	public static final int DOWNLOADING = 1;
	public static final int DOWNLOAD_SUCCESS = 0;
	public static final int DOWNLOAD_ERROR = 2;

	private NotificationManager mNotificationManager;
	private Notification mNotification;
	/**
	 * Chosen once per download and reused by the progress, completion and error notices, so each
	 * notify replaces the same entry.
	 */
	private int mNotificationId;
	private static final int NOTIFICATION_EXPANED_VIEW_TITLE = R.id.notification_title;
	private static final int NOTIFICATION_EXPANED_VIEW_LABEL = R.id.notification_label;
	private static final int NOTIFICATION_EXPANED_VIEW_VALUE = R.id.notification_value;

	private UpdateSoftwareHandler serviceHandler;
	private DownloadRunnable downloadRunnable;	

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * The handler is built only once per service instance, so later start commands reuse it.
	 * START_NOT_STICKY means the system does not recreate the service after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (serviceHandler == null) {
			serviceHandler = new UpdateSoftwareHandler(ZhidaoApplication.getInstance().getCurrentActivity());
		}
		if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
			doCheckSoftwareVersion();
		} else {
			serviceHandler.obtainMessage(20011).sendToTarget();
		}
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		serviceHandler.clearMemory();
		serviceHandler = null;
	}

	private void doCheckSoftwareVersion() {
		if (serviceHandler != null) {
			serviceHandler.obtainMessage(
					20002).sendToTarget();
		}
		// The response body is only logged; any successful response moves on to the storage check
		// and the dialog.
		JsonHttpResponseHandler jResponseHandler = new JsonHttpResponseHandler() {
			public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
				LogUtils.logi(TAG, "onFailure");
				serviceHandler.obtainMessage(
						20004).sendToTarget();
				stopSelf();
			}

			// Forwards to the JSON overload with a null body, so both failure paths send the same
			// status and stop the service.
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
				onFailure(statusCode, headers, e, (JSONObject) null);
			}

			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				LogUtils.logi(TAG, "onSuccess == " + response.toString());
				serviceHandler.obtainMessage(
						20003)
						.sendToTarget();

				// Without external storage there is nowhere to write the APK, so the service
				// reports it and stops before prompting the user.
				if (SDCardUtil.isSDCardExist()) {
					SDCardUtil.doCreateCynerelFolderInSdcard();
					showUpdateDialog();
				} else {
					serviceHandler.obtainMessage(20001).sendToTarget();
					stopSelf();
				}
			}
		};
		HttpRequestHelper
				.getInstance()
				.getJson(
						"http://www.vendor.example/mobilesource/goal/app.config.php",
						jResponseHandler);
	}

	/**
	 * Connectivity is checked again when the button is tapped, since the dialog may stay open a
	 * while. Cancel stops the service without downloading.
	 */
	private void showUpdateDialog() {
		new AlertDialog.Builder(ZhidaoApplication.getInstance().getCurrentActivity())
				.setTitle("下载新版本").setMessage("测试测试测试测试测试测试测试测试测试测试测试测试测试测试测试").setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
							downloadApp();
						} else {
							serviceHandler.obtainMessage(20011).sendToTarget();
							stopSelf();
						}
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
						stopSelf();
					}
				}).show();
	}
	
	/**
	 * The notification is created before the thread starts, so mNotification exists when the first
	 * DOWNLOADING message arrives.
	 */
	private void downloadApp() {
		createNotification();
		downloadRunnable = new DownloadRunnable("http://images.vendor.example/mobile/newsreader.apk");
		new Thread(downloadRunnable).start();
	}

	private void buildDownLoadTips() {
		APP_NAME = getApplication().getResources().getString(R.string.app_name);
		DOWNLOAD_APP_START = "正在下载" + APP_NAME + "最新版本";
	}

	private void createNotification() {
		buildDownLoadTips();
		Random random = new Random();
		// Any int may come back, including negative values, and it serves only as the notification
		// id.
		mNotificationId = random.nextInt();
		mNotificationManager = (NotificationManager) ZhidaoApplication.getInstance().getCurrentActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		mNotification = new Notification(R.drawable.ic_launcher, "测试下载开始", System.currentTimeMillis());

		// The custom layout starts empty; its title, label, percentage and progress bar are filled
		// by updateNotification.
		mNotification.contentView = new RemoteViews(
				ZhidaoApplication.getInstance().getCurrentActivity().getPackageName(),
				R.layout.update_app_notify);
		mNotificationManager.notify(mNotificationId, mNotification);
	}

	/**
	 * Runs on mHandler's thread for each DOWNLOADING message and re-posts under the same id, so
	 * the entry updates in place; for example, percent 37 shows "37%" and a bar at 37 of 100.
	 */
	private void updateNotification(int percent) {
		setExpandedView(NOTIFICATION_EXPANED_VIEW_TITLE, DOWNLOAD_APP_START);
		setExpandedView(NOTIFICATION_EXPANED_VIEW_LABEL, DOWNLOAD_ONGOING);
		setViewVisibility(NOTIFICATION_EXPANED_VIEW_VALUE, View.VISIBLE);
		mNotification.contentView.setTextViewText(NOTIFICATION_EXPANED_VIEW_VALUE, percent + "%");
		mNotification.contentView.setProgressBar(R.id.ProgressBar01, 100, percent, false);
		Intent intent = new Intent();
		mNotification.contentIntent = PendingIntent.getActivity(
				ZhidaoApplication.getInstance().getCurrentActivity(), 0,
				intent, 0);
		mNotificationManager.notify(mNotificationId, mNotification);
	}

	private void setViewVisibility(int labelItem, int visibility) {
		if (mNotification != null && mNotification.contentView != null) {
			mNotification.contentView.setViewVisibility(labelItem, visibility);
		}
	}

	/**
	 * Replaces the progress entry with an auto-cancelling one whose tap opens the downloaded file
	 * with the package-archive MIME type. recoverBuilder turns the Notification back into a
	 * Builder so the title, text and tap intent can be set.
	 */
	private void updateNotificationOnEnd() {
		if (mNotification != null) {
			mNotificationManager.cancel(mNotificationId);
		}
		mNotification = new Notification(R.drawable.ic_launcher, "测试下载完成", System.currentTimeMillis());
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		Intent notificationIntent = new Intent();
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationIntent.setAction(Intent.ACTION_VIEW);
		String type = "application/vnd.android.package-archive";
		notificationIntent
				.setDataAndType(Uri.fromFile(new File(SDCardUtil.getApkPath())), type); // 定义文件的类型
		PendingIntent contentIntent = PendingIntent.getActivity(
				ZhidaoApplication.getInstance().getCurrentActivity().getApplicationContext(), 0, notificationIntent, 0);
		mNotification = Notification.Builder.recoverBuilder(ZhidaoApplication.getInstance().getCurrentActivity().getApplicationContext(), mNotification)
				.setContentTitle("下载完成").setContentText("点击安装点击安装").setContentIntent(contentIntent).build();
		mNotificationManager.notify(mNotificationId, mNotification);
	}
	
	/**
	 * Follows the same cancel-and-rebuild pattern as the completion notice, but its tap intent is
	 * empty.
	 */
	private void updateNotifcationError() {
		if (mNotification != null) {
			mNotificationManager.cancel(mNotificationId);
		}
		mNotification = new Notification(R.drawable.ic_launcher, "测试下载错误", System.currentTimeMillis());
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		PendingIntent contentIntent = PendingIntent.getActivity(
				ZhidaoApplication.getInstance().getCurrentActivity().getApplicationContext(), 0, new Intent(), 0);
		mNotification = Notification.Builder.recoverBuilder(ZhidaoApplication.getInstance().getCurrentActivity().getApplicationContext(), mNotification)
				.setContentTitle("下载出错").setContentText("请稍后尝试").setContentIntent(contentIntent).build();
		mNotificationManager.notify(mNotificationId, mNotification);
	}
	
	/**
	 * Both overloads do nothing until a notification with a content view exists.
	 */
	private void setExpandedView(int id, int resid) {
		if (mNotification != null && mNotification.contentView != null) {
			mNotification.contentView.setTextViewText(
					id,
					ZhidaoApplication.getInstance().getCurrentActivity().getResources()
							.getString(resid));
		}
	}

	private void setExpandedView(int id, String message) {
		if (mNotification != null && mNotification.contentView != null) {
			mNotification.contentView.setTextViewText(id, message);
		}
	}
	
	/**
	 * Opens the file with the package-archive type from the current activity, which starts the
	 * system installer flow.
	 */
	private void install(File file) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		String type = "application/vnd.android.package-archive";
		intent.setDataAndType(Uri.fromFile(file), type);
		ZhidaoApplication.getInstance().getCurrentActivity().startActivity(intent);
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD_SUCCESS:
				updateNotificationOnEnd();
				install(new File(SDCardUtil.getApkPath()));
				stopSelf();
				break;

			case DOWNLOADING:
				// The runnable boxes the truncated whole percent into obj.
				int percent = (Integer) msg.obj;
				updateNotification(percent);
				break;

			default:
				updateNotifcationError();
				stopSelf();
				break;
			}
		}
	};
	
	/**
	 * Streams the APK to the file in 4096-byte chunks, posting progress to mHandler, and reports a
	 * single outcome when it finishes.
	 */
	class DownloadRunnable implements Runnable {
		private String urlPath;
		/**
		 * Set by abort(); the loop checks it before each read, and after the streams close it
		 * decides between deleting the partial file and reporting success.
		 */
		private boolean mAborted;
		private static final int BUFFER_SIZE = 4096;
		
		public DownloadRunnable(String url) {
			super();
			urlPath = url;
			mAborted = false;
		}

		@Override
		public void run() {
			File downloadFile = new File(SDCardUtil.getApkPath());
			if (downloadFile != null) {
				// An earlier APK at the same path is removed first, so the new download starts
				// from an empty file.
				if (downloadFile.exists()) {
					downloadFile.delete();
				}
				URL url;
				InputStream inputStream;
				BufferedInputStream bin = null;
				BufferedOutputStream bos = null;
				int size = 0;
				int readCount = 0;
				double completedPercent = 0.0;
				double lastPercent = 0.0;
				boolean isDwonloading = true;
				byte[] b = new byte[BUFFER_SIZE];
				try {
					url = new URL(urlPath);

					URLConnection connection = url.openConnection();
					inputStream = connection.getInputStream();
					// URLConnection returns -1 here when the server sends no length; the
					// remaining-size check below then never applies.
					size = connection.getContentLength();	// 总长度
					bin = new BufferedInputStream(inputStream);
					bos = new BufferedOutputStream(new FileOutputStream(downloadFile));
					while (isDwonloading && !mAborted) {
						// Shrinks the buffer to the bytes left, so the last read asks for no more
						// than the declared length; for example, with size 10000 and 8192 read, b
						// becomes 1808 bytes.
						if (size - readCount < BUFFER_SIZE && size - readCount > 0) {
							b = new byte[size - readCount];
						}
						int i = bin.read(b);
						if (i > 0) {
							bos.write(b, 0, i);
							readCount += i;
							// The float math gives fractional percents; 8192 of 10000 gives 81.92.
							completedPercent = readCount * 100.0F / size;
						} else {
							isDwonloading = false;
						}
						// 每进度更新5%的时候更新状态
						if (lastPercent + 5 < completedPercent) {
							// A message is posted only after progress passes the last posted value
							// by more than 5; from 0, one is sent at 5.3 and the next not until
							// past 10.3.
							lastPercent = completedPercent;
							Message msg = mHandler.obtainMessage();
							msg.what = DOWNLOADING;
							// The cast truncates, so 81.92 is shown as 81.
							msg.obj = (int) completedPercent;
							mHandler.sendMessage(msg);
							LogUtils.loge("updateNotification", completedPercent + "");
						}
					}
					// If the stream ends before the declared length, the download counts as
					// failed.
					if (readCount < size) {
						abort();
					}
				} catch (MalformedURLException e) {
					abort();
				} catch (IOException e) {
					abort();
				} finally {
					// A failure while closing either stream also marks the download as aborted.
					if (bin != null) {
						try {
							bin.close();
						} catch (IOException e) {
							abort();
						}
					}
					if (bos != null) {
						try {
							bos.close();
						} catch (IOException e) {
							abort();
						}
					}
				}
				// 下载不成功则删除下载一半的文件
				if (mAborted && downloadFile.exists()) {
					downloadFile.delete();
				}
			}
			// Exactly one outcome message is sent, and mHandler stops the service in both cases.
			if (mAborted) {
				mHandler.sendEmptyMessage(DOWNLOAD_ERROR);
			} else {
				mHandler.sendEmptyMessage(DOWNLOAD_SUCCESS);
			}
		}

		public void abort() {
			mAborted = true;
		}
	}

}
