// Stand-in for the AMap search SDK (no JVM build): a reverse-geocode request for a point.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {
    private LatLonPoint point;

    public LatLonPoint getPoint() {
        return point;
    }
}
