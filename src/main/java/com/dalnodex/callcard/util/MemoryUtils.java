/*
 * Writes a heap dump of the running app into its own data directory, and logs the error instead of
 * throwing if the dump fails.
 */
package com.dalnodex.callcard.util;

import android.content.Context;
import android.os.Debug;
import android.util.Log;

import java.io.IOException;

public class MemoryUtils {

	private static final String TAG = "MemoryUtils";
    public static void generateHprof(Context ctx) {
		String pkgName = ctx.getApplicationInfo().packageName;
		// The path is built from the package name under /data/data, so every call targets the same
		// input.hprof in the app's private storage.
		String hpFilePath = "/data/data/" + pkgName + "/input.hprof";
    	try {
    		Debug.dumpHprofData(hpFilePath);
    	} catch (IOException e) {
			Log.e(TAG, "IOException = " + e.toString());
    	}
    }
}
