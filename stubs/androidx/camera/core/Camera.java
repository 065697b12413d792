// Stand-in for CameraX (no JVM build is served): the camera that bindToLifecycle opened.
package androidx.camera.core;

public interface Camera {
}
