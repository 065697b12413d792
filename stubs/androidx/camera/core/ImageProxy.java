// Stand-in for CameraX (no JVM build is served): a frame handed to an analyzer; the camera sends
// the next one once it is closed.
package androidx.camera.core;

import android.media.Image;

public interface ImageProxy extends AutoCloseable {
    Image getImage();

    ImageInfo getImageInfo();

    int getWidth();

    int getHeight();

    @Override
    void close();
}
