/*
 * Stores and loads a JSON array as one string value in a private preferences file; LockActivity
 * reads the saved gateway list this way.
 */
package com.fenbevel.ceres.whs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

/** A JSON array kept as a string in SharedPreferences; an absent key reads as an empty array. */
public class JSONSharedPreferences {
	public static JSONArray loadJSONArray(Context c, String prefName, String key) throws JSONException {
		return new JSONArray(c.getSharedPreferences(prefName, Context.MODE_PRIVATE).getString(key, "[]"));
	}

	public static void saveJSONArray(Context c, String prefName, String key, JSONArray array) {
		// commit() writes synchronously, so a load right after it sees the new array.
		c.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit().putString(key, array.toString()).commit();
	}
}
