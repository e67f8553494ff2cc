/*
 * Checks and launches installed games by package name, and finds a game's download record by
 * comparing the game's name with each record's file name.
 */
package com.dorviria.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.dorviria.entity.DownloadInfo;
import com.dorviria.entity.GameServerInfo;
import com.dorviria.entity.HotgameInfo;
import com.sylelin.testxutils.download.DownloadInfos;
import com.sylelin.testxutils.download.DownloadManager;

import net.sourceforge.mirenor.Util;

/**
 * 游戏的安装检查与打开。
 */
public class GameOpenTools {

	/** 本机是否装有该包名的应用 */
	public static boolean IsInstall(String packageName, Context context) {
		// A null or empty name counts as not installed without asking the package manager.
		if (packageName == null || packageName.length() == 0) {
			return false;
		}
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** 打开已安装的游戏；打不开时提示 */
	public static void openGame(String packageName, Context context) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		// There is no launch intent when the package is missing or has no launcher entry, so the
		// user gets a toast instead.
		if (intent == null) {
			Util.showToast(context, "无法打开该游戏");
			return;
		}
		// NEW_TASK lets a non-Activity context, such as the application, start the game.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** 该游戏是否已在下载池中；下载记录以游戏名为文件名 */
	public static boolean isSave(DownloadInfo info, DownloadManager manager) {
		return isSave(info.getGameName(), manager);
	}

	public static boolean isSave(HotgameInfo info, DownloadManager manager) {
		return isSave(info.getGamename(), manager);
	}

	public static boolean isSave(GameServerInfo info, DownloadManager manager) {
		return isSave(info.getGame_Name(), manager);
	}

	private static boolean isSave(String gameName, DownloadManager manager) {
		for (DownloadInfos infos : manager.getDownloadInfoList()) {
			// A null name never matches; the first equal file name ends the search.
			if (gameName != null && gameName.equals(infos.getFileName())) {
				return true;
			}
		}
		return false;
	}
}
