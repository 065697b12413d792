package com.brilaza.twohour;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import camera.CameraFeed;

/**
 * The phone's Camera1 cameras as a device answers (Robolectric's camera sends no frames): a back
 * camera (id 0) and a front one (id 1) mounted sideways; while a preview runs, each sends what
 * camera.CameraFeed shows as NV21 preview frames about every 100 ms, on the main thread.
 */
@Implements(Camera.class)
public class ShadowSensorCamera extends ShadowCamera {

    @RealObject
    private Camera camera;
    private volatile Thread sensor;

    @Implementation
    protected static int getNumberOfCameras() {
        return 2;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        info.facing = cameraId;
        info.orientation = cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT ? 270 : 90;
    }

    @Override
    @Implementation
    protected void startPreview() {
        super.startPreview();
        Camera.Size size = camera.getParameters().getPreviewSize();
        Handler main = new Handler(Looper.getMainLooper());
        Thread thread = new Thread(() -> {
            while (sensor == Thread.currentThread()) {
                byte[] frame;
                try {
                    frame = CameraFeed.sensorNv21(size.width, size.height);
                } catch (RuntimeException gone) {
                    return;
                }
                main.post(() -> {
                    if (isPreviewing()) {
                        invokePreviewCallback(frame);
                    }
                });
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "camera1-sensor");
        thread.setDaemon(true);
        sensor = thread;
        thread.start();
    }

    @Override
    @Implementation
    protected void stopPreview() {
        sensor = null;
        super.stopPreview();
    }
}
