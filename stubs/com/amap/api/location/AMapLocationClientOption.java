// Stand-in for the AMap location SDK (no JVM build): the client's options.
package com.amap.api.location;

public class AMapLocationClientOption {
}
