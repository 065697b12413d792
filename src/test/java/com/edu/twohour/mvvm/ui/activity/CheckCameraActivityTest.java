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

/**
 * Tests CheckCameraActivity against TestServer.start(). With the scene from FaceScenes.show(...,
 * true), pressing capture finishes the screen with RESULT_OK and a "path" that starts with
 * "upload/". With false, the press leaves the screen open and shows the no-face toast. openAndLook
 * gives the screen 1.5 seconds of wall-clock time before any capture click.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CheckCameraActivityTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Before
    public void setUp() {
        TestServer.start();
        shadowOf(ApplicationProvider.<Application>getApplicationContext()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Opens the screen and lets the camera look for a while. */
    private static Activity openAndLook() {
        Activity activity = Robolectric.buildActivity(CheckCameraActivity.class).setup().get();
        long until = System.currentTimeMillis() + 1500;
        FaceScenes.runUntil(() -> System.currentTimeMillis() > until);
        return activity;
    }

    @Test
    public void aPhotoWithAFaceIsUploadedAndItsPathReturned() throws Exception {
        // The scene is set up before the screen is built.
        FaceScenes.show(dir.getRoot(), true);
        Activity activity = openAndLook();

        activity.findViewById(R.id.capture_button).performClick();
        // The upload is asynchronous, so the test keeps running until the screen finishes before
        // reading its result.
        FaceScenes.runUntil(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getStringExtra("path").startsWith("upload/"));
    }

    @Test
    public void withoutAFaceNoPhotoIsTaken() throws Exception {
        FaceScenes.show(dir.getRoot(), false);
        Activity activity = openAndLook();

        // No run-until follows this click, so the toast is expected right away.
        activity.findViewById(R.id.capture_button).performClick();

        assertEquals("未检测到人脸", ShadowToast.getTextOfLatestToast());
        // The screen stays open so the user can try again.
        assertFalse(activity.isFinishing());
    }
}
