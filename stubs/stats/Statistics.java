// Stand-in for the crash-report and statistics SDK facade (no JVM build): keeps what it was
// given; it reports nothing.
package stats;

import android.app.Application;
import android.content.Context;

import sdk.SdkConfig;

public final class Statistics {

    private static boolean logEnabled;
    private static String appId;
    private static SdkConfig.SdkOptions options;

    public static void setLogEnabled(Application app, boolean enabled) {
        logEnabled = enabled;
    }

    public static void init(Context context, String id, boolean debug, SdkConfig.SdkOptions sdkOptions) {
        appId = id;
        options = sdkOptions;
    }
}
