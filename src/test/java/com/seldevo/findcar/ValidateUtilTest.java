/*
 * Tests ValidateUtil's five checks as plain JUnit, without Robolectric. Each check gets values
 * just inside and just outside its length limits, plus a wrong kind of character.
 */
package com.seldevo.findcar;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.seldevo.findcar.util.ValidateUtil;

import org.junit.Test;

/** The input rules that registering and editing a driver rest on, at their edges. */
public class ValidateUtilTest {

	@Test
	public void nameIsTwoToTenChineseCharacters() {
		assertTrue(ValidateUtil.isName("张三"));
		assertTrue(ValidateUtil.isName("一二三四五六七八九十"));
		// Two and ten characters pass and one and eleven fail; a digit or Latin letters fail at
		// any length.
		assertFalse(ValidateUtil.isName("张"));
		assertFalse(ValidateUtil.isName("一二三四五六七八九十一"));
		assertFalse(ValidateUtil.isName("张3"));
		assertFalse(ValidateUtil.isName("Tom"));
	}

	@Test
	public void usernameIsALetterThenThreeToFifteenWordCharacters() {
		// a_12 is the shortest that passes at four characters and Abcdefghij123_56 the longest at
		// sixteen. Three and seventeen characters fail, as do a leading digit and a hyphen.
		assertTrue(ValidateUtil.isUsername("a_12"));
		assertTrue(ValidateUtil.isUsername("Abcdefghij123_5"));
		assertTrue(ValidateUtil.isUsername("Abcdefghij123_56"));
		assertFalse(ValidateUtil.isUsername("abc"));
		assertFalse(ValidateUtil.isUsername("Abcdefghij123_567"));
		assertFalse(ValidateUtil.isUsername("1abcd"));
		assertFalse(ValidateUtil.isUsername("ab-cd"));
	}

	@Test
	public void mobileIsElevenDigitsStartingThirteenToNineteen() {
		// A second digit of 3 or 9 passes and 2 fails; ten or twelve digits, or a letter, fail.
		assertTrue(ValidateUtil.isMobileNO("13800138000"));
		assertTrue(ValidateUtil.isMobileNO("19912345678"));
		assertFalse(ValidateUtil.isMobileNO("12800138000"));
		assertFalse(ValidateUtil.isMobileNO("1380013800"));
		assertFalse(ValidateUtil.isMobileNO("138001380001"));
		assertFalse(ValidateUtil.isMobileNO("1380013800a"));
	}

	@Test
	public void passwordIsSixToSixteenLettersOrDigits() {
		// abc123 has six characters and abcdefgh12345678 sixteen; five and seventeen fail. An
		// underscore fails here though isUsername accepts it.
		assertTrue(ValidateUtil.isPassword("abc123"));
		assertTrue(ValidateUtil.isPassword("abcdefgh12345678"));
		assertFalse(ValidateUtil.isPassword("abc12"));
		assertFalse(ValidateUtil.isPassword("abcdefgh123456789"));
		assertFalse(ValidateUtil.isPassword("abc_123"));
	}

	@Test
	public void carNumberIsChineseCapitalThenFiveCapitalsOrDigits() {
		// Seven characters in all. A lower-case letter in second or last place fails, as do six or
		// eight characters and a Latin first character.
		assertTrue(ValidateUtil.isCarno("京A12345"));
		assertTrue(ValidateUtil.isCarno("京AB1C23"));
		assertFalse(ValidateUtil.isCarno("京a12345"));
		assertFalse(ValidateUtil.isCarno("京A1234"));
		assertFalse(ValidateUtil.isCarno("京A123456"));
		assertFalse(ValidateUtil.isCarno("AA12345"));
		assertFalse(ValidateUtil.isCarno("京A1234b"));
	}
}
