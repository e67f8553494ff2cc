/*
 * Turns java.util.Observer updates into a typed hook: each update casts its payload to
 * DownloadInfos and passes it to ontifyDownloadDataChange.
 */
package com.sylelin.testxutils.download;

import java.util.Observable;
import java.util.Observer;

public abstract class Watcher implements Observer {
	@Override
	public void update(Observable observable, Object data) {
		ontifyDownloadDataChange((DownloadInfos) data);

	}

	public abstract void ontifyDownloadDataChange(DownloadInfos downloadInfo);
}
