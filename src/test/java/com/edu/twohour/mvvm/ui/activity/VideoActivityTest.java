/*
 * Robolectric tests for the video player and its face checks. open() walks through the course list
 * to start course 12, and play() moves time forward by idling the main looper. Each test is a
 * timeline of play spans, face check answers given through faceCheck, and dialog text read through
 * message(). The saved position is read from SpUtils, and the course status and play records from
 * the StandInServer.
 */
package com.edu.twohour.mvvm.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.brilaza.twohour.NewStudent;
import com.brilaza.twohour.R;
import com.brilaza.twohour.TestServer;
import com.edu.common.model.entity.NewUser;
import com.edu.twohour.model.entity.Shot;
import com.edu.twohour.model.entity.TestBean;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.config.SpUtils;
import server.StandInServer;

/** Course 12 as the list opens it: the player stand-in plays it as 60 s with captures at 18.75 s and 41.25 s. */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    private StandInServer server;
    private NewUser user;
    /**
     * Student 1001's JSON record, used to read the course status the server holds.
     */
    private JsonObject student;

    @Before
    public void setUp() {
        server = NewStudent.server();
        user = NewStudent.signIn(server);
        student = server.newModule.students.get("1001");
        shadowOf(ApplicationProvider.<android.app.Application>getApplicationContext()).grantPermissions(Manifest.permission.CAMERA);
        // Loads the face settings before any test opens the player.
        FaceScenes.loadFaceConfig();
    }

    private ActivityController<VideoActivity> open() {
        // Row 2 of the list is course 12; its intent builds VideoActivity, and waiting for status
        // 2 means the server has recorded the course as started.
        VideoListActivity list = Robolectric.buildActivity(VideoListActivity.class).setup().get();
        RecyclerView courses = list.findViewById(R.id.rv_video_list);
        TestServer.await(() -> courses.getAdapter().getItemCount() == 3 && courses.getChildCount() == 3);
        courses.getChildAt(2).performClick();
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        TestServer.await(() -> server.newModule.courseStatus(student, "12") == 2);
        return controller;
    }

    private static void play(int seconds) {
        // Advances the main looper's clock by the given seconds and runs every task due in that
        // span; this is how playback time passes in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when there is no dialog or the latest one is hidden, which lets tests
        // assert that nothing is shown.
        return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The face check the countdown opened, answered as the user leaves and comes back. */
    private static void faceCheck(ActivityController<VideoActivity> controller, int moment, int result) {
        // The request code is the capture index and must equal moment; the pause and stop before
        // the result, and the restart and resume after it, follow the order Android uses when
        // another activity covers this one.
        ShadowActivity.IntentForResult face = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(FaceDetectActivity.class.getName(), face.intent.getComponent().getClassName());
        assertEquals(moment, face.requestCode);
        controller.pause().stop();
        shadowOf(controller.get()).receiveResult(face.intent, result, null);
        controller.restart().resume();
    }

    @Test
    public void playsWithFaceChecksThenSavesTheStudyOnceAndOpensTheTest() {
        ActivityController<VideoActivity> controller = open();
        VideoActivity video = controller.get();
        // At 20 s the countdown dialog is showing and the saved position is still under 20 000 ms,
        // so playback does not run on during the countdown.
        play(20);
        assertTrue(message().endsWith("秒后将进行人脸识别"));
        assertTrue(SpUtils.getDefault().getLong("curPosition") < 20_000);
        // Five more seconds end the countdown and open check 0; thirty seconds later check 1
        // opens, and fifteen more reach the end of the 60 s course.
        play(5);
        faceCheck(controller, 0, Activity.RESULT_OK);
        play(30);
        faceCheck(controller, 1, Activity.RESULT_OK);
        play(15);
        TestServer.await(() -> "保存学时成功".equals(message()));
        // Status 1 is the completed state once the study time is saved.
        assertEquals(1, server.newModule.courseStatus(student, "12"));

        // Pausing, resuming and playing again after the end must add no toast and leave the same
        // dialog, so the study is saved only once.
        int toasts = ShadowToast.shownToastCount();
        controller.pause().resume();
        play(5);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals("保存学时成功", message());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button ends the player with RESULT_OK and starts TestActivity with the
        // course's test, "t12".
        assertEquals(Activity.RESULT_OK, shadowOf(video).getResultCode());
        Intent test = shadowOf(video).getNextStartedActivity();
        assertEquals(TestActivity.class.getName(), test.getComponent().getClassName());
        assertEquals("t12", ((TestBean) test.getSerializableExtra("data")).id);
        // The face module must hold exactly one play record with operationType 2 for this user.
        long finishes = server.face.plays(user.id).stream().filter(p -> p.get("operationType").getAsInt() == 2).count();
        assertEquals(1, finishes);
    }

    @Test
    public void captureMomentsKeep15SecondsBeforeBetweenAndAfter() {
        // With 3 captures in 300 000 ms, the moments sit 55 000 ms from each end and 95 000 ms
        // apart (55 000 + 95 000 + 95 000 + 55 000 = 300 000).
        Shot shot = new Shot(3, 300_000);
        assertEquals(55_000, shot.momentList.get(0).moment);
        assertEquals(150_000, shot.momentList.get(1).moment);
        assertEquals(245_000, shot.momentList.get(2).moment);
    }

    @Test
    public void aFailedCheckPullsPlaybackBackBeforeTheMomentAndResultOneCloses() {
        ActivityController<VideoActivity> controller = open();
        play(25);
        // A cancelled check moves the saved position back below the 18 750 ms capture, so that
        // moment must be passed again.
        faceCheck(controller, 0, Activity.RESULT_CANCELED);
        play(3);
        assertTrue(SpUtils.getDefault().getLong("curPosition") < 18_750);
        play(15);
        // After fifteen more seconds the same check 0 returns; result code 1
        // (Activity.RESULT_FIRST_USER) makes the player finish with no dialog left showing.
        faceCheck(controller, 0, 1);
        assertTrue(controller.get().isFinishing());
        assertNull(message());
    }

    @Test
    public void withoutACourseItClosesAtOnce() {
        // Built without an intent there is no course, so the player finishes at once with
        // RESULT_CANCELED and the toast "无法播放" (cannot play).
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class).setup().get();
        assertTrue(video.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(video).getResultCode());
        assertEquals("无法播放", ShadowToast.getTextOfLatestToast());
    }
}
