// Stand-in for the crash-report and statistics SDK facade (no JVM build): takes what it is
// given; it keeps and reports nothing.
package stats;

import android.app.Application;
import android.content.Context;

import sdk.SdkConfig;

public final class Statistics {

    public static void setLogEnabled(Application app, boolean enabled) {
    }

    public static void init(Context context, String id, boolean debug, SdkConfig.SdkOptions sdkOptions) {
    }
}
