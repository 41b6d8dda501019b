package com.dalretro.ui.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences of the given name. A missing String reads as null, a missing boolean as false
 * and a missing int as 0.
 */
public class AppPreferences {
	private SharedPreferences prefs;

	public AppPreferences(Context context, String name) {
		prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public String getData(String key) {
		return prefs.getString(key, null);
	}

	public void SaveData(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	public boolean getDataBoolean(String key) {
		return prefs.getBoolean(key, false);
	}

	public void SaveDataBoolean(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	public int getDataint(String key) {
		return prefs.getInt(key, 0);
	}

	public void SaveDataint(String key, int value) {
		prefs.edit().putInt(key, value).commit();
	}

	public boolean contains(String key) {
		return prefs.contains(key);
	}
}
