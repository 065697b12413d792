// Stand-in for the AMap location SDK (no JVM build): the client, which never locates here, and
// the privacy consent calls, which have nothing to let through and keep nothing.
package com.amap.api.location;

import android.content.Context;

public class AMapLocationClient {

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
    }

    public void stopLocation() {
    }

    public void onDestroy() {
    }
}
