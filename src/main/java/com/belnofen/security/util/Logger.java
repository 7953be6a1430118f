package com.belnofen.security.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.belnofen.security.Security;

/**
 * 日志打印工具类
 */
public class Logger {

	private static final String TAG = "SecurityLog";

	public static void d(String msg) {
		if (isDebug()) {
			Log.d(TAG, msg);
		}
	}

	public static void e(String msg) {
		if (isDebug()) {
			Log.e(TAG, msg);
		}
	}

	/**
	 * Reads the debuggable flag on every call. Before Security.init sets the context, or if the
	 * package lookup fails, logging stays on.
	 */
	public static boolean isDebug() {
		if (Security.context == null) {
			return true;
		}
		int flags = 0;
		try {
			flags = Security.context.getPackageManager().getPackageInfo(Security.context.getPackageName(), 0).applicationInfo.flags;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return true;
		}
		return (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

}
