// Stand-in for the MMKV key-value SDK (native code, no JVM build): hands its storage on to
// SharedPreferences.
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;

public class MMKV {

    private static Context appContext;
    private static MMKVLogLevel logLevel;

    /** Returns the root folder, as the SDK does. */
    public static String initialize(Context context, MMKVLogLevel level) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        logLevel = level;
        return appContext.getFilesDir().getAbsolutePath() + "/mmkv";
    }

    static SharedPreferences prefs(String id) {
        if (appContext == null) {
            throw new IllegalStateException("You should Call MMKV.initialize() first.");
        }
        return appContext.getSharedPreferences("mmkv_" + id, Context.MODE_PRIVATE);
    }
}
