// Stand-in for the AMap location SDK (no JVM build): a located point; error code 0 means a fix,
// and no other code is made here.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

    public AMapLocation(String provider) {
        super(provider);
    }

    public int getErrorCode() {
        return 0;
    }
}
