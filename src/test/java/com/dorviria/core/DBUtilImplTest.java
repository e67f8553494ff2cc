/*
 * Tests the accounts DBUtilImpl remembers in the Robolectric application's database. An inserted
 * user must be found by name from a new DBUtilImpl too, and names that were never inserted must
 * not be found. DataCleanManager's database and preference cleaning must forget both the account
 * and the stored User_ID.
 */
package com.dorviria.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import net.sourceforge.mirenor.DataCleanManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DBUtilImplTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Every built user has the same ID and MD5 password, so entries differ only by name and a
	 * lookup can only succeed through the name.
	 */
	private static UserInfoEntity user(String name) {
		UserInfoEntity entity = new UserInfoEntity();
		entity.UserID = 7;
		entity.UserName = name;
		entity.PassWord = MD5.md5("secret1");
		return entity;
	}

	/** 登录、注册成功后记下账号，同名的只记一次 */
	@Test
	public void rememberedAccountIsFoundByItsNameOnly() {
		DBUtilImpl db = new DBUtilImpl(context);
		assertFalse(db.CheckUserInfoForName("player1"));
		db.InsertUser(user("player1"));
		// The second name contains a quote character, so the insert and the lookup must both
		// handle names that carry one.
		db.InsertUser(user("o'neil"));
		assertTrue(new DBUtilImpl(context).CheckUserInfoForName("player1"));
		assertTrue(db.CheckUserInfoForName("o'neil"));
		assertFalse(db.CheckUserInfoForName("player2"));
	}

	/** 版本更新前清数据：记下的账号和登录状态都没了 */
	@Test
	public void cleaningDatabasesAndPreferencesForgetsAccountsAndLogin() {
		new DBUtilImpl(context).InsertUser(user("player1"));
		PreferencesUtils.putInt(context, "User_ID", 7);
		DataCleanManager.cleanDatabases(context);
		DataCleanManager.cleanSharedPreference(context);
		assertFalse(new DBUtilImpl(context).CheckUserInfoForName("player1"));
		assertTrue(PreferencesUtils.getInt(context, "User_ID") < 0);
	}
}
