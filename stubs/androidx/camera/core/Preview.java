// Stand-in for CameraX (no JVM build is served): the preview use case; the surface provider
// (a PreviewView's) is shown the scene the camera sees.
package androidx.camera.core;

public final class Preview extends UseCase {

    /** Where the preview is drawn. */
    public interface SurfaceProvider {
        void onSurfaceRequested(int[] argb, int width, int height);
    }

    private SurfaceProvider surfaceProvider;

    private Preview() {
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
        if (surfaceProvider != null && boundTo != null) {
            int[] size = camera.CameraFeed.size();
            java.awt.image.BufferedImage scene = camera.CameraFeed.scene(size[0], size[1]);
            surfaceProvider.onSurfaceRequested(scene.getRGB(0, 0, size[0], size[1], null, 0, size[0]), size[0], size[1]);
        }
    }

    public SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }

    public static final class Builder {
        public Builder setTargetAspectRatio(int aspectRatio) {
            return this;
        }

        public Preview build() {
            return new Preview();
        }
    }
}
