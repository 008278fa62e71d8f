package com.syrovia.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用配置
 * 
 */
public class PrefConfig {

	// 单实例
	private static PrefConfig instance;

	/**
	 * Creates the shared instance on first call; the lock is taken only while it is still null.
	 */
	public static PrefConfig getInstance() {
		if (instance == null) {
			synchronized (PrefConfig.class) {
				if (instance == null) {
					instance = new PrefConfig();
				}
			}
		}
		return instance;
	}

	private PrefConfig() {
		this("DzPrefConfig");
	}

	private PrefConfig(String prefName) {
		prefs = AppUtils.getAppContext().getSharedPreferences(prefName, Context.MODE_PRIVATE);
	}

	private SharedPreferences prefs;

	public final <T extends Enum<T>> T getEnumValue(T[] values, String ps, T df) {
		// A missing key reads back df's name, and a null df passes null on.
		String pv = (df == null ? null : df.toString());
		return Settings.parseEnum(values, prefs.getString(ps, pv), df);
	}

}
