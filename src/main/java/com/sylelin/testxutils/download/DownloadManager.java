package com.sylelin.testxutils.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Adds, stops, resumes and removes the app's downloads. Every download is a row of the table
 * downloadinfo, so the list, with each entry's last state and progress, is there again at the
 * next start. All calls and callbacks run on the main thread.
 */
public class DownloadManager {

	private static final String TAG = "DownloadManager";
	private static final String TABLE = "downloadinfo";

	private final List<DownloadInfos> downloadInfoList = new ArrayList<DownloadInfos>();
	private final HttpUtils httpUtils = new HttpUtils();
	private final SQLiteOpenHelper dbHelper;

	DownloadManager(Context appContext) {
		dbHelper = new SQLiteOpenHelper(appContext, "download.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " state INTEGER, downloadUrl TEXT, fileName TEXT, fileSavePath TEXT,"
						+ " progress INTEGER, fileLength INTEGER, autoResume INTEGER,"
						+ " autoRename INTEGER, icon TEXT, packageName TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		try {
			Cursor cursor = dbHelper.getReadableDatabase().query(TABLE, null, null, null, null,
					null, "id");
			try {
				while (cursor.moveToNext()) {
					DownloadInfos downloadInfo = new DownloadInfos();
					downloadInfo.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
					downloadInfo.setState(HttpHandler.State.valueOf(
							cursor.getInt(cursor.getColumnIndexOrThrow("state"))));
					downloadInfo.setDownloadUrl(cursor.getString(cursor.getColumnIndexOrThrow("downloadUrl")));
					downloadInfo.setFileName(cursor.getString(cursor.getColumnIndexOrThrow("fileName")));
					downloadInfo.setFileSavePath(cursor.getString(cursor.getColumnIndexOrThrow("fileSavePath")));
					downloadInfo.setProgress(cursor.getLong(cursor.getColumnIndexOrThrow("progress")));
					downloadInfo.setFileLength(cursor.getLong(cursor.getColumnIndexOrThrow("fileLength")));
					downloadInfo.setAutoResume(cursor.getInt(cursor.getColumnIndexOrThrow("autoResume")) != 0);
					downloadInfo.setAutoRename(cursor.getInt(cursor.getColumnIndexOrThrow("autoRename")) != 0);
					downloadInfo.setIcon(cursor.getString(cursor.getColumnIndexOrThrow("icon")));
					downloadInfo.setPackageName(cursor.getString(cursor.getColumnIndexOrThrow("packageName")));
					downloadInfoList.add(downloadInfo);
				}
			} finally {
				cursor.close();
			}
		} catch (SQLException e) {
			Log.e(TAG, "读取下载记录失败", e);
		}
	}

	/** A copy of the downloads in the order they were added, so callers may remove while walking it. */
	public List<DownloadInfos> getDownloadInfoList() {
		return new ArrayList<DownloadInfos>(downloadInfoList);
	}

	/**
	 * Stores a new download and starts it. fileName is the game's name; target is the file it is
	 * saved to (with autoRename, the name the server gives replaces it at the end).
	 */
	public void addNewDownload(String iconUrl, String url, String packageName, String fileName,
			String target, boolean autoResume, boolean autoRename, RequestCallBack<File> callback)
			throws DbException {
		DownloadInfos downloadInfo = new DownloadInfos();
		downloadInfo.setIcon(iconUrl);
		downloadInfo.setDownloadUrl(url);
		downloadInfo.setPackageName(packageName);
		downloadInfo.setFileName(fileName);
		downloadInfo.setFileSavePath(target);
		downloadInfo.setAutoResume(autoResume);
		downloadInfo.setAutoRename(autoRename);
		downloadInfo.setState(HttpHandler.State.WAITING);
		saveOrUpdate(downloadInfo);
		downloadInfo.setHandler(httpUtils.download(url, target, autoResume, autoRename,
				new ManagerCallBack(downloadInfo, callback)));
		downloadInfoList.add(downloadInfo);
	}

	/** Starts a stopped or failed download again; with autoResume it goes on from the saved part. */
	public void resumeDownload(DownloadInfos downloadInfo, RequestCallBack<File> callback)
			throws DbException {
		HttpHandler<File> handler = httpUtils.download(downloadInfo.getDownloadUrl(),
				downloadInfo.getFileSavePath(), downloadInfo.isAutoResume(),
				downloadInfo.isAutoRename(), new ManagerCallBack(downloadInfo, callback));
		downloadInfo.setHandler(handler);
		downloadInfo.setState(handler.getState());
		saveOrUpdate(downloadInfo);
	}

	/** Stops a download; the part already saved stays for resumeDownload. */
	public void stopDownload(DownloadInfos downloadInfo) throws DbException {
		HttpHandler<File> handler = downloadInfo.getHandler();
		if (handler != null) {
			handler.cancel();
			downloadInfo.setState(handler.getState());
		} else {
			// stored by an earlier run of the app: nothing is running
			downloadInfo.setState(HttpHandler.State.CANCELLED);
		}
		saveOrUpdate(downloadInfo);
	}

	/** Stops a download and forgets it. The saved file stays; callers delete it. */
	public void removeDownload(DownloadInfos downloadInfo) throws DbException {
		HttpHandler<File> handler = downloadInfo.getHandler();
		if (handler != null) {
			handler.cancel();
		}
		try {
			dbHelper.getWritableDatabase().delete(TABLE, "id = ?",
					new String[] { String.valueOf(downloadInfo.getId()) });
		} catch (SQLException e) {
			throw new DbException(e);
		}
		downloadInfoList.remove(downloadInfo);
	}

	private void saveOrUpdate(DownloadInfos downloadInfo) throws DbException {
		ContentValues values = new ContentValues();
		values.put("state", downloadInfo.getState().value());
		values.put("downloadUrl", downloadInfo.getDownloadUrl());
		values.put("fileName", downloadInfo.getFileName());
		values.put("fileSavePath", downloadInfo.getFileSavePath());
		values.put("progress", downloadInfo.getProgress());
		values.put("fileLength", downloadInfo.getFileLength());
		values.put("autoResume", downloadInfo.isAutoResume());
		values.put("autoRename", downloadInfo.isAutoRename());
		values.put("icon", downloadInfo.getIcon());
		values.put("packageName", downloadInfo.getPackageName());
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			if (downloadInfo.getId() == 0) {
				downloadInfo.setId(db.insertOrThrow(TABLE, null, values));
			} else {
				db.update(TABLE, values, "id = ?",
						new String[] { String.valueOf(downloadInfo.getId()) });
			}
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	/**
	 * The callback the download itself runs with: it writes each step into the DownloadInfos and
	 * stores it, then hands the step on to the caller's callback (the base callback). The row
	 * holder set with setUserTag travels on the base callback.
	 */
	public class ManagerCallBack extends RequestCallBack<File> {
		private final DownloadInfos downloadInfo;
		private RequestCallBack<File> baseCallBack;

		private ManagerCallBack(DownloadInfos downloadInfo, RequestCallBack<File> baseCallBack) {
			this.downloadInfo = downloadInfo;
			this.baseCallBack = baseCallBack;
		}

		public RequestCallBack<File> getBaseCallBack() {
			return baseCallBack;
		}

		public void setBaseCallBack(RequestCallBack<File> baseCallBack) {
			this.baseCallBack = baseCallBack;
		}

		@Override
		public Object getUserTag() {
			return baseCallBack == null ? null : baseCallBack.getUserTag();
		}

		@Override
		public void setUserTag(Object userTag) {
			if (baseCallBack != null) {
				baseCallBack.setUserTag(userTag);
			}
		}

		/** A callback cannot throw, so a failed write is only logged. */
		private void store(HttpHandler.State state) {
			downloadInfo.setState(state);
			try {
				saveOrUpdate(downloadInfo);
			} catch (DbException e) {
				Log.e(TAG, "保存下载记录失败", e);
			}
		}

		@Override
		public void onStart() {
			store(HttpHandler.State.STARTED);
			if (baseCallBack != null) {
				baseCallBack.onStart();
			}
		}

		@Override
		public void onLoading(long total, long current, boolean isUploading) {
			downloadInfo.setFileLength(total);
			downloadInfo.setProgress(current);
			store(HttpHandler.State.LOADING);
			if (baseCallBack != null) {
				baseCallBack.onLoading(total, current, isUploading);
			}
		}

		@Override
		public void onSuccess(ResponseInfo<File> responseInfo) {
			// with autoRename the file may have a new name
			File file = responseInfo.result;
			downloadInfo.setFileSavePath(file.getAbsolutePath());
			downloadInfo.setFileLength(file.length());
			downloadInfo.setProgress(file.length());
			store(HttpHandler.State.SUCCESS);
			if (baseCallBack != null) {
				baseCallBack.onSuccess(responseInfo);
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			store(HttpHandler.State.FAILURE);
			if (baseCallBack != null) {
				baseCallBack.onFailure(error, msg);
			}
		}

		@Override
		public void onCancelled() {
			store(HttpHandler.State.CANCELLED);
			if (baseCallBack != null) {
				baseCallBack.onCancelled();
			}
		}
	}
}
