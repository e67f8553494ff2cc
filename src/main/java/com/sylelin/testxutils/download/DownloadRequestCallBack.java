package com.sylelin.testxutils.download;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Redraws the row it is tagged with (a WeakReference to a BaseDownloadHolder) at every step of the
 * download. The manager has already written the step into the row's DownloadInfos.
 */
public class DownloadRequestCallBack extends RequestCallBack<File> {

	@SuppressWarnings("unchecked")
	private void refreshListItem() {
		if (getUserTag() == null) {
			return;
		}
		BaseDownloadHolder holder = ((WeakReference<BaseDownloadHolder>) getUserTag()).get();
		if (holder != null) {
			holder.refresh();
		}
	}

	@Override
	public void onStart() {
		refreshListItem();
	}

	@Override
	public void onLoading(long total, long current, boolean isUploading) {
		refreshListItem();
	}

	@Override
	public void onSuccess(ResponseInfo<File> responseInfo) {
		refreshListItem();
	}

	@Override
	public void onFailure(HttpException error, String msg) {
		refreshListItem();
	}

	@Override
	public void onCancelled() {
		refreshListItem();
	}
}
