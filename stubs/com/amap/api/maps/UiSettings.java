// Stand-in for the AMap map SDK (no JVM build): the map's controls; the plain map view draws
// none, so the settings are taken and not kept.
package com.amap.api.maps;

public final class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setScaleControlsEnabled(boolean enabled) {
    }

    public void setLogoPosition(int position) {
    }
}
