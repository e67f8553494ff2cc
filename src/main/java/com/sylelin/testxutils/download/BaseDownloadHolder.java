package com.sylelin.testxutils.download;

/**
 * A list row that shows one download. The download's callback holds the row weakly (its user tag)
 * and calls refresh when the download moves on.
 */
public abstract class BaseDownloadHolder {

	protected DownloadInfos downloadInfo;

	/** Binds the row to a download and redraws it. */
	public void update(DownloadInfos downloadInfo) {
		this.downloadInfo = downloadInfo;
		refresh();
	}

	/** Redraws the row from downloadInfo. */
	public abstract void refresh();
}
