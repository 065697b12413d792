/*
 * Feeds drawn camera frames to FaceCheckEngine and checks the first result tag its callback
 * reports. Each frame is an upright 480 x 640 scene with a skin-coloured oval and two eyes, saved
 * as PNG, handed to CameraFeed and read back as a 640 x 480 NV21 sensor frame. setUp registers the
 * callback, starts checking and sets the window size before any frame is sent, and tearDown
 * releases the engine after every test.
 */
package com.calveza.facestaticcheck.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;

import androidx.test.core.app.ApplicationProvider;

import com.brilaza.twohour.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import camera.CameraFeed;

/** The engine's rules on frames from a front camera (640 x 480, upright 480 x 640). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceCheckEngineTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private FaceCheckEngine engine;
    /**
     * Every tag the callback reports, in order; tagFor clears it before each frame and returns the
     * first.
     */
    private final List<Integer> tags = new ArrayList<>();
    /**
     * The last non-null bitmap the callback handed over, set only when a frame is captured.
     */
    private Bitmap captured;

    @Before
    public void setUp() {
        engine = FaceCheckEngine.getInstance(ApplicationProvider.getApplicationContext());
        engine.setOnFaceCheckResult((type, bitmap, sharpness) -> {
            tags.add(type);
            if (bitmap != null) {
                captured = bitmap;
            }
        });
        engine.onStartCheck();
        // the round frame shows the middle 300 x 300 of the upright frame
        engine.setWidthAndHeight(300, 300);
    }

    @After
    public void tearDown() {
        engine.destory();
    }

    /** Shows an upright scene with a face oval (x, y, width, height), striped with wall if asked. */
    private byte[] frame(int x, int y, int width, int height, boolean striped) throws Exception {
        BufferedImage scene = new BufferedImage(480, 640, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scene.createGraphics();
        // Background and stripes share one colour, so striping cuts the face with rows of wall, 2
        // px in every 4.
        g.setColor(new Color(0x90CAF9));
        g.fillRect(0, 0, 480, 640);
        g.setColor(new Color(0xFFCC80));
        g.fillOval(x, y, width, height);
        g.setColor(Color.DARK_GRAY);
        // Eyes sit a third of the way down, at a quarter and five-eighths across, each an eighth
        // wide and a twelfth tall; a 160 x 220 face at (160, 200) gets 20 x 18 eyes at (200, 273)
        // and (260, 273).
        g.fillOval(x + width / 4, y + height / 3, width / 8, height / 12);
        g.fillOval(x + width * 5 / 8, y + height / 3, width / 8, height / 12);
        g.setColor(new Color(0x90CAF9));
        for (int row = y; striped && row < y + height; row += 4) {
            g.fillRect(x, row, width, 2);
        }
        g.dispose();
        File file = dir.newFile();
        ImageIO.write(scene, "png", file);
        CameraFeed.use(file);
        // CameraFeed turns the upright scene into a landscape 640 x 480 sensor frame, which the
        // engine is told to read as a front camera.
        return CameraFeed.sensorNv21(640, 480);
    }

    private int tagFor(byte[] nv21) {
        tags.clear();
        engine.onLiveFaceCheck(nv21, 640, 480, true);
        // Duration.ZERO idles without moving the clock, so the loop only waits for the engine's
        // reply.
        TestServer.await(() -> !tags.isEmpty(), Duration.ZERO);
        return tags.get(0);
    }

    @Test
    public void aSharpLiveFaceInTheMiddleIsCaptured() throws Exception {
        // The 160 x 220 oval spans x 160 to 320 and y 200 to 420, inside the middle window at x 90
        // to 390 and y 170 to 470.
        assertEquals(2, tagFor(frame(160, 200, 160, 220, false)));
        assertNotNull(captured);
    }

    @Test
    public void aFaceOutsideTheFrameOrNoFaceAsksToMoveIntoIt() throws Exception {
        // A corner oval lies outside the middle window and a zero-size oval draws no face; both
        // must give the same tag.
        assertEquals(0, tagFor(frame(10, 10, 140, 190, false)));
        assertEquals(0, tagFor(frame(0, 0, 0, 0, false)));
    }

    @Test
    public void theFaceSizeDecidesTooFarAndTooClose() throws Exception {
        // A 110 x 130 oval must be reported as too far and a 440 x 560 one, filling most of the
        // scene, as too close.
        assertEquals(7, tagFor(frame(185, 255, 110, 130, false)));
        assertEquals(6, tagFor(frame(20, 40, 440, 560, false)));
    }

    @Test
    public void aFaceThatIsNotLiveEnoughIsStillBeingChecked() throws Exception {
        // The face from the captured case, striped, must not be captured but get the
        // still-checking tag.
        assertEquals(4, tagFor(frame(160, 200, 160, 220, true)));
    }
}
