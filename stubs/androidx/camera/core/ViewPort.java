// Stand-in for CameraX (no JVM build is served): the view port a use case group is given; the
// stand-in camera shows the whole frame, so its aspect ratio and rotation are not kept.
package androidx.camera.core;

import android.util.Rational;

public final class ViewPort {
    private ViewPort() {
    }

    public static final class Builder {
        public Builder(Rational aspectRatio, int rotation) {
        }

        public ViewPort build() {
            return new ViewPort();
        }
    }
}
