/*
 * Exercises VideoActivity and FaceDetectLegacyActivity against the server's old-module records.
 * Videos come from a blocking call to the legacy list for the signed-in user and reach
 * VideoActivity in the info extra. Tests advance the main looper's clock past the end of playback,
 * answer the face-check launch with a photo path and finger count, and read passed video IDs and
 * study logs back from server.old. Network loss is simulated through the ConnectivityManager
 * shadow and a CONNECTIVITY_ACTION broadcast, and camera frames come from a file through
 * CameraFeed.
 */
package com.brilaza.twohour.mvvm.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brilaza.twohour.OldStudent;
import com.brilaza.twohour.R;
import com.brilaza.twohour.TestServer;
import com.brilaza.twohour.mvvm.model.entity.Video;
import com.edu.common.model.entity.OldUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import app.legacy.LegacyApiClient;
import camera.CameraFeed;
import device.DeviceInfo;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    private StandInServer server;

    @Before
    public void setUp() {
        server = TestServer.start();
    }

    private static Video video(OldUser user, int index) {
        // Blocks the test thread on the list request; the tests rely on index 0 being playable,
        // index 1 (v2) opening once v1 is passed, and index 2 being locked.
        return LegacyApiClient.getApi().getVideoListForUser("android", "YOUR_APP_KEY", DeviceInfo.getDeviceId(), "2", user.token)
                .blockingGet().result.get(index);
    }

    private static VideoActivity play(Video video) {
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class,
                new Intent().putExtra("info", video)).setup();
        return controller.get();
    }

    private static Intent faceCheckAfterTheEnd(VideoActivity activity) {
        // 41 minutes of looper time carry playback past the video's end, after which the activity
        // must have started the face check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(41));
        Intent face = shadowOf(activity).getNextStartedActivity();
        assertEquals(FaceDetectLegacyActivity.class.getName(), face.getComponent().getClassName());
        return face;
    }

    private static void returnPhoto(VideoActivity activity, Intent face, File photo) {
        // Answers the face check the way FaceDetectLegacyActivity does, with the finger count as a
        // string and the photo's path.
        shadowOf(activity).receiveResult(face, Activity.RESULT_OK,
                new Intent().putExtra("currentFingers", "3").putExtra("imgPath", photo.getPath()));
    }

    @Test
    public void aPhotoVideoPlaysToTheEndThenItsFingerPhotoIsCheckedAndTheStudySaved() {
        OldUser user = OldStudent.signInNew();
        // Marking v1 passed for this new user is what lets the video at index 1, v2, be played.
        server.old.passedOf(user.userId).add("v1");
        VideoActivity activity = play(video(user, 1));
        TextView tip = activity.findViewById(R.id.tip);
        // Once the tip text changes, a study log for v2 must already be on the server.
        TestServer.await(() -> tip.getText().toString().startsWith("观看结束后"));
        List<Map<String, Object>> logs = server.old.logsOf(user.userId);
        assertEquals("v2", logs.get(0).get("countentId"));

        returnPhoto(activity, faceCheckAfterTheEnd(activity), OldStudent.photo());
        TestServer.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(server.old.passedOf(user.userId).contains("v2"));
        // The log keeps the photo as a server address containing /old/photo?id=, so the photo was
        // uploaded and tied to this study.
        assertTrue(String.valueOf(logs.get(0).get("photoPath0")).contains("/old/photo?id="));
    }

    @Test
    public void aLostNetworkPausesWithItsTipAndAMobileReturnPlaysOn() {
        OldUser user = OldStudent.signInNew();
        VideoActivity activity = play(video(user, 0));
        // The player view's first child is read as a TextView whose text carries the player's
        // messages.
        TextView player = (TextView) ((ViewGroup) activity.findViewById(R.id.player_view)).getChildAt(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);

        // A null active network plus the broadcast makes the activity see no connection; 5 s of
        // looper time let the pause and its tip appear.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(player.getText().toString().startsWith("无法连接到服务器"));

        // A connected mobile network is reported next; playback must go on, so the error text must
        // be gone.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(player.getText().toString().startsWith("无法连接到服务器"));
    }

    private static String message() {
        TextView view = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Returns an empty string when the latest dialog has no message view, so the wait loop
        // keeps polling instead of throwing.
        return view == null ? "" : view.getText().toString();
    }

    @Test
    public void theFingerPhotoIsTakenOnTheCameraAfterTheTipAndCountdown() {
        OldStudent.signIn();
        CameraFeed.use(OldStudent.photo());
        try {
            FaceDetectLegacyActivity face = Robolectric.buildActivity(FaceDetectLegacyActivity.class).setup().get();
            // A tip dialog shows on open; after 12 s it must be gone, and 9 s more let the
            // countdown end and the photo be taken.
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
            assertTrue(!ShadowDialog.getLatestDialog().isShowing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
            TestServer.await(face::isFinishing);
            Intent result = shadowOf(face).getResultIntent();
            // At least one finger must be counted in the photo from CameraFeed.
            assertTrue(Integer.parseInt(result.getStringExtra("currentFingers")) >= 1);
            assertTrue(new File(result.getStringExtra("imgPath")).isFile());
        } finally {
            CameraFeed.use(null);
        }
    }

    @Test
    public void threeFailedFaceChecksEndTheStudy() throws Exception {
        OldUser user = OldStudent.signInNew();
        server.old.passedOf(user.userId).add("v1");
        VideoActivity activity = play(video(user, 1));
        // A new BufferedImage is all black, so this 32 x 32 JPEG holds no face and each check on
        // it fails.
        File blank = File.createTempFile("blank", ".jpg");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(32, 32, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", blank);
        Intent face = faceCheckAfterTheEnd(activity);
        // The first two failures each show a dialog whose positive button retries and starts a new
        // face check; the third shows the exit message instead.
        for (int attempt = 1; attempt <= 3; attempt++) {
            returnPhoto(activity, face, blank);
            TestServer.await(() -> ShadowDialog.getLatestDialog().isShowing() && message().length() > 0);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            String message = message();
            if (attempt < 3) {
                assertEquals("继续识别", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                // The retry launched a new face check, whose intent the next round answers.
                face = shadowOf(activity).getNextStartedActivity();
            } else {
                assertEquals("您已经连续三次未通过人脸在线检测，点击退出", message);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // The failed study must not mark v2 passed.
        assertTrue(!server.old.passedOf(user.userId).contains("v2"));
    }

    @Test
    public void aLockedVideoIsRefusedAndClosesAndLeavingAsksFirst() {
        OldUser user = OldStudent.signInNew();
        VideoActivity locked = play(video(user, 2));
        // The locked video at index 2 closes by itself once the server refuses it.
        TestServer.await(locked::isFinishing);

        VideoActivity open = play(video(user, 0));
        // finish() is held back by a confirm dialog; its negative button keeps the page, the
        // positive one lets it close.
        open.finish();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("您一旦退出当前页面，当前学习记录将不会保存", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!open.isFinishing());
        open.finish();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(open.isFinishing());
    }
}
