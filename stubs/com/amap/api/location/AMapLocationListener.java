// Stand-in for the AMap location SDK (no JVM build): receives located points.
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
