/*
 * Tests for the ID photo change screen, run with native graphics so that real bitmaps are drawn
 * and decoded. setUp signs in a new student and grants the camera permission. Some tests set flags
 * on record "1001" before calling open(), because the profile loads when the screen opens. open()
 * returns only after the stored "faceBase64" preference and the profile's head photo URL have both
 * arrived. The flags photoLocked and capturePhoto decide whether a camera screen starts and which
 * one.
 */
package com.edu.twohour.mvvm.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.test.core.app.ApplicationProvider;

import com.brilaza.twohour.NewStudent;
import com.brilaza.twohour.R;
import com.brilaza.twohour.TestServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import app.config.SpUtils;
import app.viewmodel2.ProfileViewModel;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChangeIdPhotoActivityTest {

    /**
     * Gives FaceScenes.show a fresh directory for each test, which JUnit removes afterwards.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private StandInServer server;

    @Before
    public void setUp() {
        server = NewStudent.server();
        NewStudent.signIn(server);
        shadowOf(ApplicationProvider.<Application>getApplicationContext()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Opens the screen once the current photo, its lock and the camera to use have come. */
    private ActivityController<ChangeIdPhotoActivity> open() {
        ActivityController<ChangeIdPhotoActivity> screen = Robolectric.buildActivity(ChangeIdPhotoActivity.class).setup();
        ProfileViewModel profile = new ViewModelProvider(screen.get()).get(ProfileViewModel.class);
        // Both values load asynchronously. An empty string, the preference default, counts as not
        // yet stored.
        TestServer.await(() -> !SpUtils.getDefault().getString("faceBase64", "").isEmpty() && profile.getHeadPhotoUrlResult().getValue() != null);
        return screen;
    }

    @Test
    public void capturesANewPhotoAndConfirmsIt() throws Exception {
        ActivityController<ChangeIdPhotoActivity> screen = open();
        ChangeIdPhotoActivity activity = screen.get();
        activity.findViewById(R.id.tv_action).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CheckCameraActivity3.class.getName(), camera.getComponent().getClassName());

        // Called before the capture screen is built, with this test's own folder.
        FaceScenes.show(dir.getRoot(), true);
        Activity capture = Robolectric.buildActivity(CheckCameraActivity3.class, camera).setup().get();
        // Lets the capture screen run for 1.5 seconds of wall-clock time before capture is
        // pressed.
        long until = System.currentTimeMillis() + 1500;
        FaceScenes.runUntil(() -> System.currentTimeMillis() > until);
        capture.findViewById(R.id.capture_button).performClick();
        FaceScenes.runUntil(capture::isFinishing);
        Intent photo = shadowOf(capture).getResultIntent();
        ImageView shown = activity.findViewById(R.id.iv_photo);
        // Clearing the image first means awaitPhoto can only pass once the result has put a new
        // picture there.
        shown.setImageDrawable(null);
        // The capture screen's own result code and intent are handed back to the change screen
        // unchanged.
        shadowOf(activity).receiveResult(camera, shadowOf(capture).getResultCode(), photo);
        FaceScenes.awaitPhoto(shown);
        // the view model keeps the new photo when the screen is made again (turned)
        activity = screen.recreate().get();
        // The recreated screen must still be in the confirm state, with the photo kept across the
        // rebuild.
        assertEquals("照片确认", ((TextView) activity.findViewById(R.id.tv_action)).getText().toString());

        activity.findViewById(R.id.tv_action).performClick();
        // screen.get() returns the instance made by recreate, which is the one that finishes.
        TestServer.await(screen.get()::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
        // The "path" returned by the capture screen is what the server stores as the student's
        // headPhoto.
        assertEquals(photo.getStringExtra("path"), server.newModule.students.get("1001").get("headPhoto").getAsString());
    }

    @Test
    public void aLockedPhotoOpensNoCamera() {
        // The lock is set before open() so that it arrives with the profile.
        server.newModule.students.get("1001").addProperty("photoLocked", 1);
        ChangeIdPhotoActivity activity = open().get();
        activity.findViewById(R.id.iv_photo).performClick();
        assertEquals("照片已锁定", ShadowToast.getTextOfLatestToast());
        // A null here means no activity was started for a result.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void theServerCanAskForTheSecondCamera() {
        // With capturePhoto "1" the click starts CheckCameraActivity4; without it, the first test
        // gets CheckCameraActivity3.
        server.newModule.students.get("1001").addProperty("capturePhoto", "1");
        ChangeIdPhotoActivity activity = open().get();
        activity.findViewById(R.id.iv_photo).performClick();
        assertEquals(CheckCameraActivity4.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
