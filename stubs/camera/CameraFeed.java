// Stand-in for what a camera sees: the device behind the CameraX and Camera1 stand-ins. It shows
// the image file that a test or the start chooses (CameraFeed.use, or the system property
// "camera.image"), or an empty grey scene when none is chosen, and finds a face in a frame as the
// largest run of skin tones (YCrCb rule), as the face detector and liveness engine stand-ins need.
package camera;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class CameraFeed {

    private static volatile File image = System.getProperty("camera.image") == null
            ? null : new File(System.getProperty("camera.image"));

    private CameraFeed() {
    }

    /** Points the camera at an image file; null shows an empty grey scene. */
    public static void use(File file) {
        image = file;
    }

    /** The scene scaled to width x height, as RGB. */
    public static BufferedImage scene(int width, int height) {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setColor(new java.awt.Color(0x808080));
        g.fillRect(0, 0, width, height);
        File file = image;
        if (file != null) {
            try {
                g.drawImage(ImageIO.read(file), 0, 0, width, height, null);
            } catch (IOException e) {
                throw new IllegalStateException("camera image " + file, e);
            }
        }
        g.dispose();
        return out;
    }

    /** The scene's own size, or 640 x 480 for the grey scene. */
    public static int[] size() {
        File file = image;
        if (file != null) {
            try {
                BufferedImage read = ImageIO.read(file);
                return new int[]{read.getWidth(), read.getHeight()};
            } catch (IOException e) {
                throw new IllegalStateException("camera image " + file, e);
            }
        }
        return new int[]{640, 480};
    }

    public static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(scene(width, height), "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** The scene as an NV21 frame (BT.601). */
    public static byte[] nv21(int width, int height) {
        return toNv21(scene(width, height));
    }

    /**
     * What a front camera mounted sideways (as in phones) senses: the scene turned a quarter and
     * mirrored (transverse), as a width x height NV21 frame.
     */
    public static byte[] sensorNv21(int width, int height) {
        BufferedImage upright = scene(height, width);
        BufferedImage sensor = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                sensor.setRGB(x, y, upright.getRGB(height - 1 - y, width - 1 - x));
            }
        }
        return toNv21(sensor);
    }

    /** An image as an NV21 frame (BT.601); odd edges are cut. */
    public static byte[] toNv21(BufferedImage rgb) {
        int width = rgb.getWidth() & ~1, height = rgb.getHeight() & ~1;
        byte[] out = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = rgb.getRGB(x, y);
                int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
                out[y * width + x] = (byte) clamp((66 * r + 129 * g + 25 * b + 128 >> 8) + 16);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int uv = width * height + (y / 2) * width + x;
                    out[uv] = (byte) clamp((112 * r - 94 * g - 18 * b + 128 >> 8) + 128);
                    out[uv + 1] = (byte) clamp((-38 * r - 74 * g + 112 * b + 128 >> 8) + 128);
                }
            }
        }
        return out;
    }

    /**
     * The face in an NV21 frame: {left, top, right, bottom, skin share of the ellipse inside that
     * box in per mille}, or null when skin covers less than 2% of the frame.
     */
    public static int[] findFace(byte[] nv21, int width, int height) {
        int left = width, top = height, right = -1, bottom = -1, count = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (skin(nv21, width, height, x, y)) {
                    count++;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (count * 50 < width * height) {
            return null;
        }
        double cx = (left + right) / 2.0, cy = (top + bottom) / 2.0;
        double rx = Math.max(1, (right - left) / 2.0), ry = Math.max(1, (bottom - top) / 2.0);
        int inside = 0, skin = 0;
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                double dx = (x - cx) / rx, dy = (y - cy) / ry;
                if (dx * dx + dy * dy <= 1) {
                    inside++;
                    if (skin(nv21, width, height, x, y)) {
                        skin++;
                    }
                }
            }
        }
        return new int[]{left, top, right + 1, bottom + 1, inside == 0 ? 0 : skin * 1000 / inside};
    }

    private static boolean skin(byte[] nv21, int width, int height, int x, int y) {
        int luma = nv21[y * width + x] & 0xff;
        int uv = width * height + (y / 2) * width + (x & ~1);
        int cr = nv21[uv] & 0xff, cb = nv21[uv + 1] & 0xff;
        return luma > 40 && cr >= 133 && cr <= 173 && cb >= 77 && cb <= 127;
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }
}
