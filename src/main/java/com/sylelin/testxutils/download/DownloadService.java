package com.sylelin.testxutils.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Owns the one DownloadManager of the app. Screens reach it through getDownloadManager, whether or
 * not the service has been started.
 */
public class DownloadService extends Service {

	private static DownloadManager DOWNLOAD_MANAGER;

	public static synchronized DownloadManager getDownloadManager(Context appContext) {
		if (DOWNLOAD_MANAGER == null) {
			DOWNLOAD_MANAGER = new DownloadManager(appContext.getApplicationContext());
		}
		return DOWNLOAD_MANAGER;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
