/*
 * Drives the hardware-check screens under Robolectric, each test starting from TestServer.start so
 * the app talks to the running server. The first test clicks each row, hands RESULT_OK back
 * through the shadow activity, and reads both status texts and the HardwareCheck kept in
 * OldUserCache. It then moves the voice date back one day to see the stored check lapse. The
 * second test reads the SoundPool out of VoiceCheckActivity by reflection and advances the main
 * looper's clock to learn which digit clips were played. The third feeds a photo file through
 * CameraFeed and waits for the capture to reach the server.
 */
package com.brilaza.twohour.mvvm.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.brilaza.twohour.OldStudent;
import com.brilaza.twohour.R;
import com.brilaza.twohour.TestServer;
import com.brilaza.twohour.mvvm.model.entity.HardwareCheck;
import com.edu.common.model.entity.OldUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import app.legacy.OldUserCache;
import camera.CameraFeed;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HardwareCheckActivityTest {
    /**
     * Indexed by digit value, so a played resource's position in this array is the digit nextDigit
     * returns; the order must stay digit_0 through digit_9.
     */
    private static final int[] DIGITS = {R.raw.digit_0, R.raw.digit_1, R.raw.digit_2, R.raw.digit_3, R.raw.digit_4,
            R.raw.digit_5, R.raw.digit_6, R.raw.digit_7, R.raw.digit_8, R.raw.digit_9};
    private StandInServer server;

    @Before
    public void setUp() {
        // Runs before every test because each test gets a new Robolectric application, whose
        // preferences must again point at the server.
        server = TestServer.start();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void voiceAndCameraChecksAreShownAndKeptForTheDay() {
        OldUser user = OldStudent.signInNew();
        HardwareCheckActivity check = Robolectric.buildActivity(HardwareCheckActivity.class).setup().get();
        assertEquals("未检测", text(check, R.id.voice_check_status));

        check.findViewById(R.id.voice_row).performClick();
        Intent voice = shadowOf(check).getNextStartedActivity();
        assertEquals(VoiceCheckActivity.class.getName(), voice.getComponent().getClassName());
        // The shadow delivers the result as if VoiceCheckActivity had finished with RESULT_OK, and
        // the screen updates its status from that callback.
        shadowOf(check).receiveResult(voice, Activity.RESULT_OK, null);
        check.findViewById(R.id.camera_row).performClick();
        Intent camera = shadowOf(check).getNextStartedActivity();
        assertEquals(CheckCameraActivity.class.getName(), camera.getComponent().getClassName());
        shadowOf(check).receiveResult(camera, Activity.RESULT_OK, null);

        assertEquals("语音检测通过", text(check, R.id.voice_check_status));
        assertEquals("摄像头检测通过", text(check, R.id.camera_check_status));
        HardwareCheck kept = OldUserCache.getInstance().getHardwareCheck();
        assertTrue(kept.enable && kept.checkVoice && kept.checkCamera);

        // Taking 24 hours (86,400,000 ms) off the voice date makes the stored check a day old, so
        // a screen opened now must show it as expired and clear enable.
        kept.checkVoiceDate -= 24 * 3600 * 1000L;
        OldUserCache.getInstance().saveHardwareCheck(kept);
        HardwareCheckActivity tomorrow = Robolectric.buildActivity(HardwareCheckActivity.class).setup().get();
        assertEquals("检测过期", text(tomorrow, R.id.voice_check_status));
        assertFalse(OldUserCache.getInstance().getHardwareCheck().enable);
    }

    /**
     * Clears the played record, advances the looper's clock by afterMs so the next scheduled clip
     * plays, then returns the lowest digit whose resource was played. If two clips fall in one
     * window the lower digit wins; if none plays the test fails.
     */
    private static int nextDigit(ShadowSoundPool pool, long afterMs) {
        pool.clearPlayed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(afterMs));
        for (int d = 0; d < 10; d++) {
            if (pool.wasResourcePlayed(DIGITS[d])) {
                return d;
            }
        }
        throw new AssertionError("no digit played");
    }

    @Test
    public void voiceCheckPassesOnlyWhenTheDigitsPlayedAreTypedBack() throws Exception {
        OldStudent.signIn();
        VoiceCheckActivity voice = Robolectric.buildActivity(VoiceCheckActivity.class).setup().get();
        Field field = VoiceCheckActivity.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        ShadowSoundPool pool = shadowOf((SoundPool) field.get(voice));
        // The shadow pool never reports a load by itself, so this call triggers the activity's
        // load listener, which plays the prompt.
        pool.notifyResourceLoaded(R.raw.prompt, true);
        assertTrue(pool.wasResourcePlayed(R.raw.prompt));
        // The test expects the first digit 2500 ms after the prompt and each next one 1000 ms
        // after the last; concatenation keeps their order, so digits 4, 0, 7, 1 give "4071".
        String digits = "" + nextDigit(pool, 2500) + nextDigit(pool, 1000) + nextDigit(pool, 1000) + nextDigit(pool, 1000);

        EditText input = voice.findViewById(R.id.input_edit);
        // Changes only the first digit, 9 to 0 and anything else to 9, so the entry is wrong in
        // exactly one place and the check must not pass.
        input.setText(digits.charAt(0) == '9' ? "0" + digits.substring(1) : "9" + digits.substring(1));
        voice.findViewById(R.id.check_button).performClick();
        assertFalse(voice.isFinishing());
        input.setText(digits);
        voice.findViewById(R.id.check_button).performClick();
        assertTrue(voice.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(voice).getResultCode());
    }

    @Test
    public void cameraCheckUploadsThePhotoAndReturnsItsPath() {
        OldUser user = OldStudent.signInNew();
        File photo = OldStudent.photo();
        // Camera frames in this test come from the photo; the finally block sets the feed back to
        // null so later tests don't get it.
        CameraFeed.use(photo);
        try {
            CheckCameraActivity camera = Robolectric.buildActivity(CheckCameraActivity.class).setup().get();
            // Runs the tasks posted during setup before the capture button is clicked.
            shadowOf(Looper.getMainLooper()).idle();
            camera.findViewById(R.id.captureButton).performClick();
            // The upload reply arrives from the server's thread, so the looper is idled until the
            // activity finishes or 20 seconds pass.
            TestServer.await(camera::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
            assertTrue(new File(shadowOf(camera).getResultIntent().getStringExtra("path")).isFile());
            // One photo check recorded for this user shows the capture reached the server exactly
            // once.
            assertEquals(1, server.old.photoChecks(user.userId));
        } finally {
            CameraFeed.use(null);
        }
    }
}
