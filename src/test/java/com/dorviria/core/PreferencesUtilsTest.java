/*
 * Pins what PreferencesUtils returns for keys that were never saved or have been removed: -1 for
 * an int, an empty string and false for a boolean. It also checks that a saved value reads back
 * unchanged.
 */
package com.dorviria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesUtilsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/** 没登录过、退出登录（removeSetting）后，User_ID 都读作 -1：RechargeActivity 以 < 0 判为未登录 */
	@Test
	public void userIdIsMinusOneUntilLoginAndAfterLogout() {
		assertEquals(-1, PreferencesUtils.getInt(context, "User_ID"));
		PreferencesUtils.putInt(context, "User_ID", 42);
		assertEquals(42, PreferencesUtils.getInt(context, "User_ID"));
		// removeSetting must drop the key instead of storing some value, because the next read
		// expects the same -1 as before any login.
		PreferencesUtils.removeSetting(context, "User_ID");
		assertEquals(-1, PreferencesUtils.getInt(context, "User_ID"));
	}

	/** 未保存的文字读作 ""（FindPwdByPhone 直接 trim），开关读作关 */
	@Test
	public void missingStringIsEmptyAndMissingSwitchIsOff() {
		assertEquals("", PreferencesUtils.getString(context, "UserName"));
		assertFalse(PreferencesUtils.getBoolean(context, "isnetwork"));
		PreferencesUtils.putString(context, "UserName", "player1");
		assertEquals("player1", PreferencesUtils.getString(context, "UserName"));
	}
}
