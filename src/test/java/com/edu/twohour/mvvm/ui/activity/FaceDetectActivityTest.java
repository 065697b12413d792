/*
 * Exercises FaceDetectActivity, opened for a one-channel video course, under three face settings
 * the server keeps per student. The defaults (faceType baidu, isVivo 1) are used with a matching
 * head photo. The second test sets faceType none and isVivo 0. The third sets an arcSoft compare
 * against a different head photo. Each test shapes the server's config object and the camera
 * scene, and calls FaceScenes.loadFaceConfig so the settings reach the app's preferences. It then
 * opens the screen and answers its AlertDialogs through dialog() and press(). Tests that change
 * the config write the defaults back in a finally block.
 */
package com.edu.twohour.mvvm.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import com.brilaza.twohour.NewStudent;
import com.edu.common.model.entity.NewUser;
import com.edu.twohour.model.entity.VideoCourse;
import com.edu.twohour.model.entity.VideoInfo;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceDetectActivityTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private StandInServer server;
    private NewUser user;

    @Before
    public void setUp() {
        server = NewStudent.server();
        user = NewStudent.signIn(server);
        shadowOf(ApplicationProvider.<android.app.Application>getApplicationContext()).grantPermissions(Manifest.permission.CAMERA);
    }

    private ActivityController<FaceDetectActivity> open() {
        // The course has id 7 and one channel with courseWareId 11; the first test checks that the
        // play record carries that 11 back.
        VideoCourse course = new Gson().fromJson("{\"id\":7,\"channelList\":[{\"channelCode\":2,\"courseWareId\":\"11\"}]}", VideoCourse.class);
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), FaceDetectActivity.class)
                .putExtra("info", new VideoInfo(course));
        // setup() takes the activity through create, start and resume before the tests start
        // polling for dialogs.
        return Robolectric.buildActivity(FaceDetectActivity.class, intent).setup();
    }

    /**
     * Returns null unless the latest dialog is a showing AlertDialog. Waiting for a non-null
     * result therefore skips dismissed dialogs and dialogs of other types.
     */
    private static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /**
     * Expects a dialog to be showing; after the click, idling the main looper runs what the button
     * posted before the caller checks the activity.
     */
    private static void press(int which) {
        Button button = dialog().getButton(which);
        button.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void aMatchingLiveFaceIsComparedWithTheHeadPhotoAndReportsTheStudyRecord() throws Exception {
        FaceScenes.headPhoto(FaceScenes.photo(true, false), user.token);
        FaceScenes.loadFaceConfig();
        FaceScenes.show(dir.getRoot(), true);
        // Counting first lets the loop below check only the reports this test adds.
        int reported = server.face.reports(user.id).size();
        ActivityController<FaceDetectActivity> controller = open();

        // The result dialog's positive button finishes the screen with RESULT_OK.
        FaceScenes.runUntil(() -> dialog() != null);
        press(DialogInterface.BUTTON_POSITIVE);

        Activity activity = controller.get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The newest play record must name courseware 11 from open() and include a resourceUrl.
        List<JsonObject> plays = server.face.plays(user.id);
        JsonObject play = plays.get(plays.size() - 1);
        assertEquals("11", play.get("coursewareId").getAsString());
        assertTrue(play.has("resourceUrl"));
        FaceScenes.runUntil(() -> server.face.reports(user.id).size() == reported + 2);
        // Checks only the two new reports; each must name provider baidu and have pass "1".
        for (JsonObject report : server.face.reports(user.id).subList(reported, reported + 2)) {
            assertEquals("baidu", report.get("provider").getAsString());
            assertEquals("1", report.get("pass").getAsString());
        }
    }

    @Test
    public void withoutCompareOrLivenessTheCaptureIsSavedAndPolledAndTheFourthFailureExits() throws Exception {
        JsonObject config = server.face.config(user.id);
        // With these values and a striped face, the test expects three failure dialogs, then an
        // exit dialog.
        config.addProperty("faceType", "none");
        config.addProperty("isVivo", 0);
        FaceScenes.loadFaceConfig();
        FaceScenes.show(FaceScenes.photo(true, false, true), dir.getRoot());
        ActivityController<FaceDetectActivity> controller = open();
        try {
            // The first three failures each leave the screen open after the positive button. The
            // fourth dialog shows the exit message, and its button finishes with RESULT_CANCELED.
            for (int i = 1; i <= 3; i++) {
                FaceScenes.runUntil(() -> dialog() != null);
                assertEquals("识别不通过", message());
                press(DialogInterface.BUTTON_POSITIVE);
                assertFalse(controller.get().isFinishing());
            }
            FaceScenes.runUntil(() -> dialog() != null);
            assertEquals("您已经连续三次未通过人脸在线检测，点击退出", message());
            press(DialogInterface.BUTTON_POSITIVE);
            assertTrue(controller.get().isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
        } finally {
            // Restores the defaults even when an assertion fails, because the object is held by
            // the server rather than by this test.
            config.addProperty("faceType", "baidu");
            config.addProperty("isVivo", 1);
        }
    }

    /**
     * Reads the AlertDialog's message view; like press(), it needs dialog() not to be null.
     */
    private static String message() {
        return ((android.widget.TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void theArcSoftCompareRefusesAnotherPersonAndOffersARetry() throws Exception {
        JsonObject config = server.face.config(user.id);
        // arcSoft with faceCheckUrl face/compare selects this compare path. The head photo has
        // dark clothes and the camera shows a striped face without them, so the two images differ.
        config.addProperty("faceType", "arcSoft");
        config.addProperty("faceCheckUrl", "face/compare");
        FaceScenes.headPhoto(FaceScenes.photo(true, true), user.token);
        FaceScenes.loadFaceConfig();
        FaceScenes.show(FaceScenes.photo(true, false, true), dir.getRoot());
        ActivityController<FaceDetectActivity> controller = open();
        try {
            FaceScenes.runUntil(() -> dialog() != null);
            // Only the message prefix is asserted, so the text after the comma is free to vary.
            assertTrue(message().startsWith("识别不通过不是同一人,"));
            // The report can arrive after the dialog, so this waits for one. The newest must have
            // pass "0" and equal resource and base64Data values.
            FaceScenes.runUntil(() -> !server.face.reports(user.id).isEmpty());
            List<JsonObject> reports = server.face.reports(user.id);
            JsonObject report = reports.get(reports.size() - 1);
            assertEquals("0", report.get("pass").getAsString());
            assertEquals(report.get("resource"), report.get("base64Data"));
            // Retrying keeps the screen open, unlike the fourth failure in the previous test.
            press(DialogInterface.BUTTON_POSITIVE);
            assertFalse(controller.get().isFinishing());
        } finally {
            config.addProperty("faceType", "baidu");
            // Restores the baidu defaults whatever the outcome.
            config.addProperty("faceCheckUrl", "face/score");
        }
    }
}
