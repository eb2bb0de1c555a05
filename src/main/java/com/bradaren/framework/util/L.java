/*
 * Shared SLF4J logger named by the "name" key in the "log" namespace, plus a per-thread buffer
 * that collects extra text to attach to a single log line.
 */
package com.bradaren.framework.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// 有用的工具 
public class L {

	public static final Logger log = LoggerFactory
			.getLogger(Configure.getInstance().getValue("log", "name", ""));
	
	/*
	 * 记录日志不一定一条一条记录，有时候需要追加信息到一条日志上面去
	 * 此处使用 tl来实现
	 * */
	private static final ThreadLocal<StringBuffer> tl = 
			new ThreadLocal<StringBuffer>();
	
	private static final int MAX_EXTRA_LENGTH = 2048;
	
	/**
	 * Joins pieces with single spaces. Once the buffer reaches 2048 characters further pieces are
	 * dropped, though one piece may push it past that.
	 */
	public static void addExtra(String s) {
		try {
			StringBuffer sb = tl.get();
			if (sb == null) {
				sb = new StringBuffer();
				tl.set(sb);
			}
			if (sb.length() >= MAX_EXTRA_LENGTH) {
				// 超过额度不再追加
				return;
			}
			if (sb.length() > 0) {
				sb.append(" ");
			}
			sb.append(s);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Returns null if this thread added nothing; removing the buffer keeps its text from reaching
	 * the next task on a reused thread.
	 */
	public static String getAndRemoveExtra() {
		StringBuffer r = tl.get();
		tl.remove();
		return r != null ? r.toString() : null;
	}
	
}
