// Stand-in for CameraX (no JVM build is served): a use case, bound to the camera or not.
package androidx.camera.core;

public abstract class UseCase {
    /** The camera this use case is bound to, null when unbound. */
    volatile Object boundTo;

    /** Called by the camera provider when it binds (camera) or unbinds (null) this use case. */
    public void setBoundTo(Object camera) {
        boundTo = camera;
    }
}
