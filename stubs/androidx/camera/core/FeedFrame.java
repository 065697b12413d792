// Stand-in for CameraX (no JVM build is served): one camera frame as an ImageProxy whose media
// Image has the YUV_420_888 planes of an NV21 frame.
package androidx.camera.core;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

final class FeedFrame implements ImageProxy, ImageInfo {
    private final int width;
    private final int height;
    private final Runnable onClose;
    private final long timestamp = System.nanoTime();
    private final Image image;

    FeedFrame(byte[] nv21, int width, int height, Runnable onClose) {
        this.width = width;
        this.height = height;
        this.onClose = onClose;
        int ySize = width * height;
        Image.Plane y = plane(ByteBuffer.wrap(nv21, 0, ySize).slice(), width, 1);
        Image.Plane u = plane(ByteBuffer.wrap(nv21, ySize + 1, nv21.length - ySize - 1).slice(), width, 2);
        Image.Plane v = plane(ByteBuffer.wrap(nv21, ySize, nv21.length - ySize).slice(), width, 2);
        Image.Plane[] planes = {y, u, v};
        image = new Image() {
            @Override
            public int getFormat() {
                return ImageFormat.YUV_420_888;
            }

            @Override
            public int getWidth() {
                return width;
            }

            @Override
            public int getHeight() {
                return height;
            }

            @Override
            public long getTimestamp() {
                return timestamp;
            }

            public int getTransform() {
                return 0;
            }

            public int getScalingMode() {
                return 0;
            }

            @Override
            public Plane[] getPlanes() {
                return planes;
            }

            @Override
            public void close() {
                FeedFrame.this.close();
            }
        };
    }

    private static Image.Plane plane(ByteBuffer buffer, int rowStride, int pixelStride) {
        return new Image.Plane() {
            @Override
            public int getRowStride() {
                return rowStride;
            }

            @Override
            public int getPixelStride() {
                return pixelStride;
            }

            @Override
            public ByteBuffer getBuffer() {
                return buffer.duplicate();
            }
        };
    }

    @Override
    public Image getImage() {
        return image;
    }

    @Override
    public ImageInfo getImageInfo() {
        return this;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void close() {
        onClose.run();
    }

    /**
     * Always 0 in this stub, whatever the frame; CameraX instead reports the clockwise rotation
     * that would turn the frame upright for the target rotation.
     */
    @Override
    public int getRotationDegrees() {
        return 0;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }
}
