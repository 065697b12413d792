/*
 * Robolectric tests for the course list, with a signed-in student and the camera permission
 * granted in setUp. open() builds the list and waits until its three rows exist. The tests then
 * tap rows and read the intents started for a result, and they cover the refresh menu, the exam
 * button, and the camera request shown when the permission is denied.
 */
package com.edu.twohour.mvvm.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.brilaza.twohour.NewStudent;
import com.brilaza.twohour.R;
import com.brilaza.twohour.TestServer;
import com.edu.twohour.model.entity.VideoInfo;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VideoListActivityTest {

    private StandInServer server;

    @Before
    public void setUp() {
        server = NewStudent.server();
        NewStudent.signIn(server);
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Loads the face settings so that opening a course behaves as it does for the player.
        FaceScenes.loadFaceConfig();
    }

    private RecyclerView open() {
        VideoListActivity activity = Robolectric.buildActivity(VideoListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_video_list);
        // Row 0 is a header, row 1 is course 11 and row 2 is course 12; the test waits for both
        // the adapter count and the laid-out children so that getChildAt finds each row.
        TestServer.await(() -> list.getAdapter().getItemCount() == 3 && list.getChildCount() == 3);
        return list;
    }

    @Test
    public void opensACourseWithItsChannels() {
        RecyclerView list = open();
        // the header row shows the notice
        RecyclerView header = (RecyclerView) list.getChildAt(0);
        // The header is a nested RecyclerView; waiting for its one child and a non-zero height
        // means the notice was loaded and laid out before the click.
        TestServer.await(() -> header.getChildCount() == 1 && header.getHeight() > 0);
        list.getChildAt(2).performClick();
        // The list starts VideoActivity for a result, and the parcelable "info" extra carries the
        // course's channel URL.
        Intent video = shadowOf((VideoListActivity) list.getContext()).getNextStartedActivityForResult().intent;
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        VideoInfo info = video.getParcelableExtra("info");
        assertEquals("https://video.example/12-1.mp4", info.channelUrl);
    }

    @Test
    public void refreshShowsTheServersStatusAndTheExamButtonOpensTheExam() {
        RecyclerView list = open();
        VideoListActivity activity = (VideoListActivity) list.getContext();
        JsonObject student = server.newModule.students.get("1001");
        // Only the server copy changes here; the row updates after the refresh menu reloads, and
        // status 1 shows as "已完成" (completed).
        student.getAsJsonObject("courseStatus").addProperty("11", 1);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        TestServer.await(() -> "已完成".equals(((TextView) list.getChildAt(1).findViewById(R.id.statusView)).getText().toString()));
        activity.findViewById(R.id.btn_exam).performClick();
        assertEquals(ExamMainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aCourseAsksForTheCameraFirst() {
        // The permission is denied before the list opens, so the first tap asks instead of
        // starting the player.
        shadowOf((Application) ApplicationProvider.getApplicationContext()).denyPermissions(Manifest.permission.CAMERA);
        RecyclerView list = open();
        VideoListActivity activity = (VideoListActivity) list.getContext();
        list.getChildAt(2).performClick();
        ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, ask.requestedPermissions[0]);
        // The grant is delivered by calling onRequestPermissionsResult with the request's own code
        // and permissions; only then does VideoActivity start.
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(VideoActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void onlyTheCourseInStudyOpens() {
        JsonObject student = server.newModule.students.get("1001");
        // With course 11 at status 2, course 12's row starts nothing and course 11's row opens the
        // player.
        student.getAsJsonObject("courseStatus").addProperty("11", 2);
        RecyclerView list = open();
        VideoListActivity activity = (VideoListActivity) list.getContext();
        list.getChildAt(2).performClick();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        list.getChildAt(1).performClick();
        assertEquals(VideoActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
