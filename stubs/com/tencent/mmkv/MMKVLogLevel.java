// Stand-in for the MMKV key-value SDK (native code, no JVM build): the log level the app passes.
package com.tencent.mmkv;

public enum MMKVLogLevel {
    LevelNone
}
