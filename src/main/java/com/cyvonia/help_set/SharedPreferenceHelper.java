package com.cyvonia.help_set;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the update check's state: whether a newer version was found (guoqi) and the day of the
 * last answered check (CKtime, "" before the first).
 */
public class SharedPreferenceHelper {

	private SharedPreferences sp;

	public SharedPreferenceHelper(Context context) {
		sp = context.getSharedPreferences("help_set", Context.MODE_PRIVATE);
	}

	public boolean getIsguoqi() {
		return sp.getBoolean("isguoqi", false);
	}

	public void setIsguoqi() {
		sp.edit().putBoolean("isguoqi", true).commit();
	}

	public void setIsnotguoqi() {
		sp.edit().putBoolean("isguoqi", false).commit();
	}

	public String getCKtime() {
		return sp.getString("CKtime", "");
	}

	public void setCKtime(String day) {
		sp.edit().putString("CKtime", day).commit();
	}
}
