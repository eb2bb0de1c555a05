/*
 * Turns a numeric error code into its configured text, keyed by the code's decimal string under
 * error_code, with a fixed fallback.
 */
package com.bradaren.framework.web;

import com.bradaren.framework.util.Configure;

public class ErrorInfo {

	public static String getErrorString(int code) {
		return Configure.getInstance().getValue("error_code", code + "", "\u672a\u77e5\u9519\u8bef");
	}
}
