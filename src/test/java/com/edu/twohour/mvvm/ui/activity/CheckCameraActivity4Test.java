/*
 * Tests the capture screen CheckCameraActivity4 under native graphics, against TestServer.start()
 * with no student signed in. takeIdPhoto opens the screen, lets it run for 1.5 seconds of
 * wall-clock time and then presses capture. The two tests differ only in the third argument to
 * FaceScenes.show. In one case the screen finishes with an "upload/" path; in the other it stays
 * open and shows a hint toast.
 */
package com.edu.twohour.mvvm.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import androidx.test.core.app.ApplicationProvider;

import com.brilaza.twohour.R;
import com.brilaza.twohour.TestServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CheckCameraActivity4Test {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Before
    public void setUp() {
        TestServer.start();
        // The camera permission is granted before any screen is built, so it does not stop at a
        // permission request.
        shadowOf(ApplicationProvider.<Application>getApplicationContext()).grantPermissions(Manifest.permission.CAMERA);
    }

    private static Activity takeIdPhoto() {
        Activity activity = Robolectric.buildActivity(CheckCameraActivity4.class).setup().get();
        // The wait is measured in real time, with FaceScenes.runUntil polled against a deadline
        // 1.5 seconds ahead.
        long until = System.currentTimeMillis() + 1500;
        FaceScenes.runUntil(() -> System.currentTimeMillis() > until);
        activity.findViewById(R.id.capture_button).performClick();
        return activity;
    }

    @Test
    public void anAcceptedIdPhotoIsUploadedAndItsPathReturned() throws Exception {
        FaceScenes.show(dir.getRoot(), true, true);
        Activity activity = takeIdPhoto();

        // The screen finishing is the sign that the upload completed and a result was set.
        FaceScenes.runUntil(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The returned path is the server-side upload path, checked only by its prefix.
        assertTrue(shadowOf(activity).getResultIntent().getStringExtra("path").startsWith("upload/"));
    }

    @Test
    public void aRefusedIdPhotoShowsTheCheckerHints() throws Exception {
        FaceScenes.show(dir.getRoot(), true, false);
        Activity activity = takeIdPhoto();

        // Waits for any toast to appear, then expects the specific hint text.
        FaceScenes.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("请着深色衣服", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
