// Stand-in for the AMap map SDK (no JVM build): a plain view that shows where its camera looks and
// pans the camera when dragged (at 256 px per 360 degrees at zoom 0).
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

/**
 * A plain view that draws a red dot and the camera's coordinates over a flat background, unlike
 * the AMap MapView, which renders map tiles; its lifecycle calls here do nothing.
 */
public class MapView extends FrameLayout {

    private final AMap map = new AMap();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float lastX;
    private float lastY;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(Color.rgb(0xE8, 0xF0, 0xE0));
        paint.setTextSize(28);
    }

    public AMap getMap() {
        return map;
    }

    public void onCreate(Bundle state) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle state) {
    }

    public void onDestroy() {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastX = event.getX();
            lastY = event.getY();
            return true;
        }
        // The camera moves once, by the whole drag, when the finger lifts, with no onCameraChange
        // while dragging, unlike the SDK, which pans as the finger moves.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            CameraPosition at = map.getCameraPosition();
            double degreesPerPixel = 360.0 / (256 * Math.pow(2, at.zoom));
            LatLng target = new LatLng(at.target.latitude + (event.getY() - lastY) * degreesPerPixel,
                    at.target.longitude - (event.getX() - lastX) * degreesPerPixel);
            map.move(new CameraPosition(target, at.zoom, at.tilt, at.bearing), 0, null);
            invalidate();
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        LatLng target = map.getCameraPosition().target;
        paint.setColor(Color.rgb(0xC6, 0x28, 0x28));
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, 12, paint);
        paint.setColor(Color.DKGRAY);
        canvas.drawText(String.format("%.5f, %.5f", target.latitude, target.longitude), 16, 40, paint);
    }
}
