/*
 * Each check is a full-string regex match, and a null input is rejected instead of throwing.
 */
package com.dorviria.core;

import java.util.regex.Pattern;

/**
 * 输入校验，规则与界面提示一致：
 * 用户名 5-16 位字母、数字或下划线（R.string.username_rule），
 * 密码 6-16 位字母、数字或下划线（R.string.password_rule），
 * 手机号 11 位、1 开头的大陆手机号（R.string.phone_num_notallow）。
 */
public class ValidateUtilImpl {
	private static final Pattern USER_NAME = Pattern.compile("^\\w{5,16}$");
	private static final Pattern PASSWORD = Pattern.compile("^\\w{6,16}$");
	/**
	 * The second digit must be 3-9: 13800000000 passes, while 12800000000 and any 10-digit number
	 * fail.
	 */
	private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	/** null、空串或只有空白 */
	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	public static boolean CheckUserName(String userName) {
		return matches(USER_NAME, userName);
	}

	public static boolean CheckPassword(String password) {
		return matches(PASSWORD, password);
	}

	public static boolean matchPhone(String phone) {
		return matches(PHONE, phone);
	}

	public static boolean matchEmail(String email) {
		return matches(EMAIL, email);
	}

	private static boolean matches(Pattern pattern, String str) {
		return str != null && pattern.matcher(str).matches();
	}
}
