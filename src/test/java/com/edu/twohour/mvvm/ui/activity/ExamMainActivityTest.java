/*
 * Drives ExamMainActivity's start button against the server that NewStudent prepares and signs
 * into, and checks where the button leads in three student states. A filled examResult goes
 * straight to ScoreActivity. Course status 1 for courses 11 and 12 shows a dialog whose next-step
 * text unlocks after a wait and then opens ExamActivity. An untouched record shows a dialog that
 * sends the student to VideoListActivity. Each test edits the student's JSON on the server before
 * start() builds the activity.
 */
package com.edu.twohour.mvvm.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brilaza.twohour.NewStudent;
import com.brilaza.twohour.R;
import com.brilaza.twohour.TestServer;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ExamMainActivityTest {

    private StandInServer server;
    private JsonObject student;

    @Before
    public void setUp() {
        server = NewStudent.server();
        NewStudent.signIn(server);
        // This is the record the tests edit in place before start(), so the app's later fetch sees
        // the changed state.
        student = server.newModule.students.get("1001");
    }

    private ExamMainActivity start() {
        ExamMainActivity activity = Robolectric.buildActivity(ExamMainActivity.class).setup().get();
        View start = activity.findViewById(R.id.btn_start);
        // The click listener is attached only after the screen has loaded, so clicking earlier
        // would do nothing; await polls until one exists.
        TestServer.await(start::hasOnClickListeners);
        start.performClick();
        // Waits for either outcome of the click: a showing dialog or a started activity. This lets
        // one helper serve all three tests.
        TestServer.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                || shadowOf(activity).peekNextStartedActivity() != null);
        return activity;
    }

    @Test
    public void opensTheExamAfterTheReadyLock() {
        for (String course : new String[]{"11", "12"}) {
            student.getAsJsonObject("courseStatus").addProperty(course, 1);
        }
        ExamMainActivity activity = start();
        TextView next = ShadowDialog.getLatestDialog().findViewById(R.id.text_next_step);
        // The next-step text starts disabled; idling ten seconds of main-looper clock lets the
        // delayed unlock run.
        assertFalse(next.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(next.isEnabled());
        next.performClick();
        assertEquals(ExamActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aHandedInExamShowsTheScore() {
        // An examResult field, even an empty object, is enough for the button to open
        // ScoreActivity instead of a dialog.
        student.add("examResult", new JsonObject());
        ExamMainActivity activity = start();
        assertEquals(ScoreActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sendsToStudyFirst() {
        ExamMainActivity activity = start();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the navigation the positive button posted before the started Intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VideoListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
