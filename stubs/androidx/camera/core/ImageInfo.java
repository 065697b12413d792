// Stand-in for CameraX (no JVM build is served): what is known of a frame.
package androidx.camera.core;

public interface ImageInfo {
    int getRotationDegrees();

    long getTimestamp();
}
