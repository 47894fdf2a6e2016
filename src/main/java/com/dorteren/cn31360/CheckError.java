/*
 * Static helpers that map a network exception or a server result code to a success flag; only
 * handleSvrErrorCode also acts, by constructing a UserLogin.
 */
package com.dorteren.cn31360;

import android.content.Context;

import com.dorteren.cn31360.util.UserLogin;

public class CheckError {
	public static boolean handleExceptionError(Context context, int errorcode,
			Exception ex) {
		boolean result = false;
		if (ex == null)
			result = true;
		return result;
	}
	public static boolean serviceErrorCode(Context context, int errorcode,
			String strerr) {
		boolean result = false;
		switch (errorcode) {
		// 正确
		case 0:
			result = true;
			break;
		}
		return result;
	}
	public static boolean handleSvrErrorCode(Context context, int errorcode,
			String strerr) {
		boolean result = false;
		switch (errorcode) {
		// 正确
		case 0:
			result = true;
			break;

		// Both codes still return false, but they first construct a UserLogin with the given
		// context.
		case -107:
		case -102:
			new UserLogin(context);
			break;
		}
		return result;
	}
}
