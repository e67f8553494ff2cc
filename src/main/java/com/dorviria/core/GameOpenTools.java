package com.dorviria.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import net.sourceforge.mirenor.Util;

/**
 * 游戏的安装检查与打开。
 */
public class GameOpenTools {

	/** 本机是否装有该包名的应用 */
	public static boolean IsInstall(String packageName, Context context) {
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
		if (intent == null) {
			Util.showToast(context, "无法打开该游戏");
			return;
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
