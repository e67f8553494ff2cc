/*
 * Pins the input rules of ValidateUtilImpl with boundary cases. User names must be 5 to 16
 * letters, digits or underscores, and passwords 6 to 16 of the same characters. Phones must be
 * 11-digit mobile numbers, emails must have a name, an @, a domain and a suffix, and text is empty
 * when it is null or only blanks. Each check is also given null or an empty string.
 */
package com.dorviria.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 注册、登录、找回密码、绑定手机、评论各界面依赖的输入规则 */
public class ValidateUtilImplTest {

	@Test
	public void userNameIsFiveToSixteenLettersDigitsOrUnderscore() {
		assertTrue(ValidateUtilImpl.CheckUserName("abc_1"));
		// The two passing names sit at the limits of 5 and 16 characters; the failing ones are 4
		// or 17 long, or contain a hyphen, non-Latin letters or the characters of an email.
		assertTrue(ValidateUtilImpl.CheckUserName("A234567890123456"));
		assertFalse(ValidateUtilImpl.CheckUserName("abcd"));
		assertFalse(ValidateUtilImpl.CheckUserName("a2345678901234567"));
		assertFalse(ValidateUtilImpl.CheckUserName("abc-12"));
		assertFalse(ValidateUtilImpl.CheckUserName("用户名12345"));
		assertFalse(ValidateUtilImpl.CheckUserName("a@b.com"));
		assertFalse(ValidateUtilImpl.CheckUserName(null));
	}

	@Test
	public void passwordIsSixToSixteenLettersDigitsOrUnderscore() {
		assertTrue(ValidateUtilImpl.CheckPassword("abc_12"));
		assertTrue(ValidateUtilImpl.CheckPassword("1234567890123456"));
		assertFalse(ValidateUtilImpl.CheckPassword("abc12"));
		assertFalse(ValidateUtilImpl.CheckPassword("12345678901234567"));
		assertFalse(ValidateUtilImpl.CheckPassword("abc 123"));
		assertFalse(ValidateUtilImpl.CheckPassword(""));
	}

	@Test
	public void phoneIsElevenDigitMobileNumber() {
		assertTrue(ValidateUtilImpl.matchPhone("13812345678"));
		assertTrue(ValidateUtilImpl.matchPhone("19912345678"));
		assertFalse(ValidateUtilImpl.matchPhone("1381234567"));
		assertFalse(ValidateUtilImpl.matchPhone("138123456789"));
		// Every failing number except the two length cases is 11 characters long: one starts with
		// a digit other than 1, one has 2 as its second digit, and one ends in a letter.
		assertFalse(ValidateUtilImpl.matchPhone("23812345678"));
		assertFalse(ValidateUtilImpl.matchPhone("12812345678"));
		assertFalse(ValidateUtilImpl.matchPhone("1381234567a"));
		assertFalse(ValidateUtilImpl.matchPhone(null));
	}

	@Test
	public void emailNeedsNameAtDomainWithSuffix() {
		assertTrue(ValidateUtilImpl.matchEmail("player_1@example.com"));
		assertTrue(ValidateUtilImpl.matchEmail("a.b@mail.example.cn"));
		assertFalse(ValidateUtilImpl.matchEmail("player.example.com"));
		assertFalse(ValidateUtilImpl.matchEmail("player@example"));
		assertFalse(ValidateUtilImpl.matchEmail("@example.com"));
		assertFalse(ValidateUtilImpl.matchEmail("a b@example.com"));
		assertFalse(ValidateUtilImpl.matchEmail(null));
	}

	@Test
	public void emptyMeansNullOrOnlyBlanks() {
		assertTrue(ValidateUtilImpl.isEmpty(null));
		assertTrue(ValidateUtilImpl.isEmpty(""));
		assertTrue(ValidateUtilImpl.isEmpty("  \n"));
		assertFalse(ValidateUtilImpl.isEmpty(" 好 "));
	}
}
