package com.dorviria.core;

import android.content.Context;
import android.os.Environment;

import net.sourceforge.mirenor.Constants;

import java.io.File;

/**
 * 本地资源目录（外部存储下的 93sy/source）。它在卸载后仍会留下，所以新安装后第一次启动
 * （设置 first 不为 1）时 LoadingActivity 先删掉旧的，服务器初始化返回 IsDelete 时 MainActivity
 * 也删掉它；LoadSourceInfo 在每次启动时把目录建好，并记下 first=1。
 */
public class LoadConfigImpl {
	public static String targetPath = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ File.separator + Constants.FOLDER + File.separator + "source";

	public static void LoadSourceInfo(Context context) {
		new File(targetPath).mkdirs();
		PreferencesUtils.putInt(context, "first", 1);
	}
}
