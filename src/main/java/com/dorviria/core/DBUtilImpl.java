/*
 * Keeps saved accounts in one SQLite table that is created when the database is first opened; each
 * method opens the database and closes it before returning.
 */
package com.dorviria.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本机登录或注册过的账号（用户 ID、用户名、MD5 后的密码），存在 SQLite 里。
 */
public class DBUtilImpl {
	private static final String DB_NAME = "userinfo.db";
	private static final String TABLE = "UserInfo";

	private final SQLiteOpenHelper helper;

	public DBUtilImpl(Context context) {
		helper = new SQLiteOpenHelper(context.getApplicationContext(), DB_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// onCreate runs only for a new database and onUpgrade is empty, so changing this
				// statement leaves existing tables as they are.
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " UserID INTEGER, UserName TEXT UNIQUE, PassWord TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/** 该用户名是否已经保存过 */
	public boolean CheckUserInfoForName(String userName) {
		SQLiteDatabase db = helper.getReadableDatabase();
		// The name is bound as a parameter; moveToFirst is true exactly when a row exists.
		Cursor cursor = db.rawQuery("SELECT 1 FROM " + TABLE + " WHERE UserName = ?", new String[] { userName });
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
			db.close();
		}
	}

	public void InsertUser(UserInfoEntity user) {
		ContentValues values = new ContentValues();
		values.put("UserID", user.UserID);
		values.put("UserName", user.UserName);
		values.put("PassWord", user.PassWord);
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			// UserName is UNIQUE, so saving the same name twice makes insert return -1 and keeps
			// the old row.
			db.insert(TABLE, null, values);
		} finally {
			db.close();
		}
	}
}
