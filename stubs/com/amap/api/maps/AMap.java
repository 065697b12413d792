// Stand-in for the AMap map SDK (no JVM build): the map's camera. Every move ends with
// onCameraChangeFinish on the main thread, after the animation's time, as the SDK does.
package com.amap.api.maps;

import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public final class AMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    /** The app passes none; it is taken for the SDK's signature only. */
    public interface CancelableCallback {
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    /** The SDK starts at Beijing's centre. */
    private CameraPosition position = new CameraPosition(new LatLng(39.90923, 116.397428), 10, 0, 0);
    private OnCameraChangeListener listener;

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return position;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        this.listener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        move(update.applyTo(position), 0, null);
    }

    public void animateCamera(CameraUpdate update, long durationMs, CancelableCallback callback) {
        move(update.applyTo(position), durationMs, callback);
    }

    void move(CameraPosition next, long durationMs, CancelableCallback callback) {
        position = next;
        if (listener != null) {
            listener.onCameraChange(next);
        }
        handler.postDelayed(() -> {
            if (position == next && listener != null) {
                listener.onCameraChangeFinish(next);
            }
        }, durationMs);
    }
}
