/*
 * Deletes local app data: cache directories and given directories are emptied, databases are
 * deleted by name, and preference files are cleared and then removed. Emptying goes through
 * deleteContents, which hands each entry to RecursionDeleteFile; that method empties the entry
 * first, so directory trees are removed depth first.
 */
package net.sourceforge.mirenor;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * 清除本地数据：缓存、给定的目录、数据库、设置。
 */
public class DataCleanManager {

	/** 清除应用的缓存目录（内部与外部），以及 filepath 给出的各个目录的内容 */
	public static void cleanApplicationData(Context context, String... filepath) {
		deleteContents(context.getCacheDir());
		deleteContents(context.getExternalCacheDir());
		if (filepath != null) {
			for (String path : filepath) {
				deleteContents(new File(path));
			}
		}
	}

	/** 删除应用的全部数据库 */
	public static void cleanDatabases(Context context) {
		for (String name : context.databaseList()) {
			context.deleteDatabase(name);
		}
	}

	/** 清空并删除应用的全部 SharedPreferences */
	public static void cleanSharedPreference(Context context) {
		File dir = new File(context.getApplicationInfo().dataDir, "shared_prefs");
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			String name = file.getName();
			if (name.endsWith(".xml")) {
				// Strips the four-character .xml suffix to get the preference name, so
				// settings.xml gives settings.
				SharedPreferences sp = context.getSharedPreferences(name.substring(0, name.length() - 4), Context.MODE_PRIVATE);
				sp.edit().clear().commit();
			}
			file.delete();
		}
	}

	/** 删除文件，或连同其中的内容删除目录 */
	public static void RecursionDeleteFile(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		deleteContents(file);
		file.delete();
	}

	private static void deleteContents(File dir) {
		if (dir == null) {
			return;
		}
		// listFiles gives null for a plain file or an unreadable directory, which ends the
		// recursion there.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				RecursionDeleteFile(f);
			}
		}
	}
}
