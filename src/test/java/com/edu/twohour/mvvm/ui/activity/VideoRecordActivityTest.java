/*
 * Drives the video-record screen in Robolectric against a test server with a signed-in student.
 * One test puts the student under cheating review and checks the single record row. It then
 * follows the status click into AppealActivity and submits an appeal until the server stores it.
 * The other test checks that the default status leads nowhere. Each test gets its server and
 * sign-in in setUp, and open() waits for the status text, which is empty until the screen fills
 * it.
 */
package com.edu.twohour.mvvm.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.brilaza.twohour.NewStudent;
import com.brilaza.twohour.R;
import com.brilaza.twohour.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VideoRecordActivityTest {

    private StandInServer server;

    @Before
    public void setUp() {
        server = NewStudent.server();
        NewStudent.signIn(server);
    }

    /** Opens the records once the status has come. */
    private VideoRecordActivity open() {
        // setup() takes the activity through create, start, resume and visible.
        VideoRecordActivity activity = Robolectric.buildActivity(VideoRecordActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.tv_study_status);
        TestServer.await(() -> status.getText().length() > 0);
        return activity;
    }

    @Test
    public void showsTheRecordsAndSendsAnAppeal() {
        // Progress "9" is what the screen shows as under cheating review, the status that opens
        // the appeal form.
        server.newModule.students.get("1001").addProperty("progress", "9");
        VideoRecordActivity activity = open();
        TextView status = activity.findViewById(R.id.tv_study_status);
        assertEquals("当前学习状态：作弊审核中\n请点击提交申诉 >", status.getText().toString());
        RecyclerView rows = activity.findViewById(R.id.rv_video_record);
        // Rows exist only after a measure and layout pass, so each poll forces one at 480 x 800
        // until one row is bound.
        TestServer.await(() -> {
            rows.measure(0, 0);
            rows.layout(0, 0, 480, 800);
            return rows.getChildCount() == 1;
        });
        assertEquals("安全警示教育（一）(审核通过)", ((TextView) rows.getChildAt(0).findViewById(R.id.titleView)).getText().toString());
        FaceScenes.awaitPhoto(rows.getChildAt(0).findViewById(R.id.firstPhotoView));

        status.performClick();
        // The recorded intent builds AppealActivity with the extras the screen passed.
        Intent appeal = shadowOf(activity).getNextStartedActivity();
        AppealActivity form = Robolectric.buildActivity(AppealActivity.class, appeal).setup().get();
        ((EditText) form.findViewById(R.id.appealDescription)).setText("本人全程观看，未作弊");
        form.findViewById(R.id.submit).performClick();
        // A description alone is refused with a toast asking for the school name.
        assertEquals("请输入驾校名称", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.schoolName)).setText("安达驾校");
        ((EditText) form.findViewById(R.id.schoolPhone)).setText("0571-88888888");
        ((EditText) form.findViewById(R.id.coachName)).setText("王教练");
        ((EditText) form.findViewById(R.id.coachPhone)).setText("13700000007");
        form.findViewById(R.id.submit).performClick();
        // The full form brings up a confirmation dialog; its positive button sends the appeal, and
        // then the form finishes.
        TestServer.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.await(form::isFinishing);
        assertEquals("安达驾校", server.newModule.appeals.get(0).get("schoolName").getAsString());
    }

    @Test
    public void offersNoAppealWithoutACheatingStatus() {
        VideoRecordActivity activity = open();
        TextView status = activity.findViewById(R.id.tv_study_status);
        assertEquals("当前学习状态：学习中", status.getText().toString());
        assertFalse(status.hasOnClickListeners());
        status.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
