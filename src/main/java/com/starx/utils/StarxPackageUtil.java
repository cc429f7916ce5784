/*
 * Returns the versionName of the named installed package, or an empty string when no such package
 * is installed.
 */
package com.starx.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class StarxPackageUtil {
	public static String getVerName(Context context, String pkg) {
		try {
			return context.getPackageManager().getPackageInfo(pkg, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
