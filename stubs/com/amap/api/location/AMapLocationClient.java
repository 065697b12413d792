// Stand-in for the AMap location SDK (no JVM build). Like the SDK, it keeps the user's privacy
// consent, which must be given before a client may locate.
package com.amap.api.location;

import android.content.Context;

public class AMapLocationClient {

    static boolean privacyShown;
    static boolean privacyContained;
    static boolean privacyAgreed;

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
        privacyContained = isContains;
        privacyShown = isShow;
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
        privacyAgreed = isAgree;
    }

    public void stopLocation() {
    }

    public void onDestroy() {
    }
}
