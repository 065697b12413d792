/*
 * Thin wrappers over Android Log that put a dashed marker before each message; isDebug starts true
 * and nothing shown changes it, so every call logs.
 */
package com.calveza.facestaticcheck.util;

import android.util.Log;

public class MyLogger {
    private static boolean isDebug = true;

    public static void logInfo(String tag, String msg) {
        if (isDebug) {
            Log.i(tag, "-------------------------  " + msg);
        }
    }

    public static void logError(String tag, String msg) {
        if (isDebug) {
            Log.e(tag, "-------------------------  " + msg);
        }
    }

    public static void logDebug(String tag, Object msg) {
        if (isDebug) {
            Log.d(tag, "-------------------------  " + msg);
        }
    }
}
