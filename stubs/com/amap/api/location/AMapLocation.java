// Stand-in for the AMap location SDK (no JVM build): a located point; error code 0 means a fix.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

    private int errorCode;

    public AMapLocation(String provider) {
        super(provider);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
