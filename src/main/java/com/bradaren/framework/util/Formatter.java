/*
 * Static helpers that turn values into display text: HTML escaping, truncation with "...", date
 * formatting and two-decimal number formatting. formatObject picks one of these by the value's
 * runtime type.
 */
package com.bradaren.framework.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Formatter {
	public static String escapeString(String s){
		if (s == null) {
			return s;
		}
		String ret = s;
		// "&" must be replaced first, otherwise entities from the later replacements would be
		// escaped again ("<" would end as "&amp;lt;").
		ret = ret.replace("&", "&amp;");
		ret = ret.replace("<", "&lt;");
		ret = ret.replace(">", "&gt;");
		ret = ret.replace("\"", "&quot;");
		return ret;
	}
	
	/**
	 * Cuts only when len is positive and the string is longer; "abcdef" with 3 gives "abc...", so
	 * the result is len plus three characters.
	 */
	public static String shortcutString(String s, int len) {
		if (len > 0) {
			if (s != null && s.length() > len) {
				s = s.substring(0, len) + "...";
				return s;
			}
		}
		return s;
	}
	
	public static String formatString(String s, int shortcutLen, boolean escape) {
		String ret = s;
		if (shortcutLen > 0) {
			if (ret.length() > shortcutLen) {
				ret = shortcutString(ret, shortcutLen);
			}
		}
		if (escape) {
			ret = escapeString(ret);
		}
		return ret;
	}
	
	public static String formatDate(Date d, String format) {
		if (d == null || format == null){
			return null;
		}
		// A new SimpleDateFormat is made on each call, so no formatter instance is shared between
		// threads.
		return new SimpleDateFormat(format).format(d);
	}
	
	public static String formatDouble(double d) {
		// Looks at the hundredths: 3.0 gives 300 % 100 = 0 and prints "3", while 3.25 gives 25 and
		// prints "3.25".
		long v = (long)(d*100);
		v = v%100;
		String ret = null;
		if (v == 0){
			ret = String.format("%.0f", d);
		} else {
			ret = String.format("%.2f", d);
		}
		return ret;
	}
	
	public static String formatObject(Object o) {
		if (o == null) {
			return null;
		}
		String ret = "";
		if (o instanceof String) {
			// 字符串需要转义
			ret = Formatter.formatString((String)o, -1, true);
		} else if (o instanceof Double) {
			ret = Formatter.formatDouble((Double)o);
		}  else if (o instanceof Date) {
			ret = Formatter.formatDate((Date)o, "yyyy-MM-dd HH:mm");
		} else {
			ret = o.toString();
		}
		return ret;
	}
}
