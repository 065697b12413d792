// Stand-in for the MMKV key-value SDK (native code, no JVM build): its start, which names
// the root folder; nothing here reads or writes its storage.
package com.tencent.mmkv;

import android.content.Context;

public class MMKV {

    /** Returns the root folder, as the SDK does. */
    public static String initialize(Context context, MMKVLogLevel level) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return appContext.getFilesDir().getAbsolutePath() + "/mmkv";
    }
}
