/*
 * Named loggers kept in a case-insensitive map and in a singly linked list, each with a threshold
 * compared against android.util.Log priorities. getLogger reuses an existing instance or creates
 * one at the current global level. updateLevel later sets the global level from
 * AppUtils.isDebuggable() and applies it to every logger still below VERBOSE.
 */
package com.syrovia.common;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("DefaultLocale")
public final class Logger {
	/**
	 * Starts below Log.VERBOSE, so loggers created before updateLevel pass every check until
	 * updateLevel raises them.
	 */
	private static int globalLevel = 1;

	public final String tag;
	private int level;

	private static Logger head = null;
	private Logger next;

	private static Map<String, Logger> loggers = new HashMap<String, Logger>();

	/**
	 * 获取指定Tag的Logger实例（不区分大小写），如果Tag已经存在返回它，否则创建。
	 */
	public static Logger getLogger(String tag) {
		int level = globalLevel;
		String key = tag.toUpperCase();
		if (loggers.containsKey(key)) {
			return loggers.get(key);
		} else
			return new Logger(tag, level);
	}

	private Logger(String tag, int level) {
		this.tag = tag;
		this.level = level;
		// Each new logger is pushed onto the head of the list, so updateLevel can reach every
		// instance.
		this.next = head;
		head = this;
		loggers.put(tag.toUpperCase(), this);
	}

	private boolean isWarn() {
		return level <= android.util.Log.WARN;
	}

	/**
	 * 根据应用是否可调试更新全局级别，并把级别低于VERBOSE的Logger设置为该级别。
	 */
	public static void updateLevel() {
		globalLevel = AppUtils.isDebuggable() ? android.util.Log.VERBOSE : android.util.Log.INFO;
		for (Logger i = head; i != null; i = i.next) {
			// Only unset loggers change; a logger already at VERBOSE or above keeps its level on
			// later calls.
			if (i.level < android.util.Log.VERBOSE) {
				i.level = globalLevel;
			}
		}
	}

	/**
	 * A logger at INFO passes isInfo, isWarn and isError but fails isDebug and isVerbose.
	 */
	public final boolean isVerbose() {
		return level <= android.util.Log.VERBOSE;
	}

	public final void verbose(String msg) {
		isVerbose();
	}

	public final void verbosef(String format, Object... args) {
		if (isVerbose())
			String.format(format, args);
	}

	public final boolean isInfo() {
		return level <= android.util.Log.INFO;
	}

	public final void info(String msg) {
		isInfo();
	}

	public final boolean isDebug() {
		return level <= android.util.Log.DEBUG;
	}

	public final void debug(String msg) {
		isDebug();
	}

	public final void infof(String format, Object... args) {
		if (isInfo())
			String.format(format, args);
	}

	public final void warn(String msg) {
		isWarn();
	}

	public final void warnf(String format, Object... args) {
		if (isWarn())
			String.format(format, args);
	}

	public final boolean isError() {
		return level <= android.util.Log.ERROR;
	}

	public final void error(String msg) {
		isError();
	}

	public final void errorf(String format, Object... args) {
		if (isError())
			String.format(format, args);
	}

}
