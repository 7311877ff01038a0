/*
 * Checks that isMobile accepts two valid numbers and rejects null, empty, a wrong first or second
 * digit, 10 or 12 digits, and a letter.
 */
package com.example.cjrl.tool;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ValidatorUtilTest {
	@Test
	public void isMobile() {
		assertTrue(ValidatorUtil.isMobile("13800138000"));
		assertTrue(ValidatorUtil.isMobile("19912345678"));
		assertFalse(ValidatorUtil.isMobile(null));
		assertFalse(ValidatorUtil.isMobile(""));
		assertFalse(ValidatorUtil.isMobile("12800138000"));// 第二位不是3到9
		assertFalse(ValidatorUtil.isMobile("23800138000"));// 不是1开头
		assertFalse(ValidatorUtil.isMobile("1380013800"));// 10位
		assertFalse(ValidatorUtil.isMobile("138001380001"));// 12位
		// Eleven characters, but the last is a letter, which \d rejects.
		assertFalse(ValidatorUtil.isMobile("1380013800a"));
	}
}
