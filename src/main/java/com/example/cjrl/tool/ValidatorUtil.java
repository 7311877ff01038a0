/*
 * Checks whether a string is an 11-digit mobile number using one precompiled pattern.
 */
package com.example.cjrl.tool;

import java.util.regex.Pattern;

public class ValidatorUtil {
	// 大陆手机号码：11位，1开头，第二位3到9
	private static final Pattern MOBILE = Pattern.compile("1[3-9]\\d{9}");

	/**
	 * 校验手机号码，null或空串返回false
	 */
	public static boolean isMobile(String mobile) {
		// matches() must fit the whole string, so 12 digits fail.
		return mobile != null && MOBILE.matcher(mobile).matches();
	}
}
