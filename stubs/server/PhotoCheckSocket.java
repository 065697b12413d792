// Stand-in for the ID-photo check service: a WebSocket server (the served Java-WebSocket) on
// 127.0.0.1 that judges each "idphoto#<base64>" it receives. A photo with a face gets
// "0#<the photo in base64>" when the face is upright in the middle, its eyes show and the clothes
// below it are dark; else "1#" with the failed checks (angle, eye, color). Anything that is not a
// photo with a face gets "2#".
package server;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import camera.CameraFeed;

public class PhotoCheckSocket extends WebSocketServer {

    private final CountDownLatch started = new CountDownLatch(1);

    PhotoCheckSocket() {
        super(new InetSocketAddress("127.0.0.1", 0));
        setReuseAddr(true);
        start();
        try {
            started.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public String url() {
        return "ws://127.0.0.1:" + getPort();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        started.countDown();
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        conn.send(judge(message));
    }

    static String judge(String message) {
        if (!message.startsWith("idphoto#")) {
            return "2#";
        }
        String base64 = message.substring("idphoto#".length());
        BufferedImage photo;
        try {
            photo = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
        } catch (Exception e) {
            photo = null;
        }
        if (photo == null) {
            return "2#";
        }
        int width = photo.getWidth() & ~1, height = photo.getHeight() & ~1;
        int[] face = CameraFeed.findFace(CameraFeed.toNv21(photo), width, height);
        if (face == null) {
            return "2#";
        }
        StringBuilder failed = new StringBuilder();
        int center = (face[0] + face[2]) / 2;
        if (Math.abs(center - width / 2) > width * 15 / 100) {
            failed.append("#angle");
        }
        if (darkShare(photo, face[0], face[1], face[2], (face[1] + face[3]) / 2) < 0.01) {
            failed.append("#eye");
        }
        if (face[3] >= height || darkShare(photo, 0, face[3], width, height) < 0.5) {
            failed.append("#color");
        }
        return failed.length() == 0 ? "0#" + base64 : "1" + failed;
    }

    /** The share of dark pixels (luma below 80) in a region. */
    private static double darkShare(BufferedImage image, int left, int top, int right, int bottom) {
        int dark = 0, all = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int p = image.getRGB(x, y);
                all++;
                if (0.299 * (p >> 16 & 0xff) + 0.587 * (p >> 8 & 0xff) + 0.114 * (p & 0xff) < 80) {
                    dark++;
                }
            }
        }
        return all == 0 ? 0 : (double) dark / all;
    }
}
