// Stand-in for the AMap map SDK (no JVM build): the map's controls, kept as set.
package com.amap.api.maps;

public final class UiSettings {
    private boolean zoomControls = true;
    private boolean scaleControls;
    private int logoPosition;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setScaleControlsEnabled(boolean enabled) {
        scaleControls = enabled;
    }

    public void setLogoPosition(int position) {
        logoPosition = position;
    }
}
