/*
 * Opens MainNewActivity the way the app does, through the ARouter path /2h/main. It checks the
 * signed-in student's details, the first-run notice, the links to other screens, the double back
 * press, and how an incomplete profile blocks entries. open() asks ARouter to navigate, takes the
 * Intent that was started, and builds the activity from it. A route resolving to another class
 * therefore fails the first assertion. Each test signs in through NewStudent before open().
 */
package com.edu.twohour.mvvm.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.alibaba.android.arouter.launcher.ARouter;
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

import app.config.SpUtils;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainNewActivityTest {

    private StandInServer server;

    @Before
    public void setUp() {
        server = NewStudent.server();
        NewStudent.signIn(server);
    }

    private MainNewActivity open() {
        Application app = ApplicationProvider.getApplicationContext();
        // Under Robolectric the started Intent is only recorded, so the activity is built from it
        // by hand below.
        ARouter.getInstance().build("/2h/main").navigation(app);
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainNewActivity.class.getName(), main.getComponent().getClassName());
        return Robolectric.buildActivity(MainNewActivity.class, main).setup().get();
    }

    @Test
    public void showsTheStudentAndOpensStudy() {
        MainNewActivity activity = open();
        // The notice shows on open by default; the second test turns it off through the isFirst
        // flag.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        TextView phone = activity.findViewById(R.id.tv_phone);
        // The masked phone appears only after the server answers, so it is awaited. Name and city
        // are asserted once that answer has been applied.
        TestServer.await(() -> "138****0001".equals(phone.getText().toString()));
        assertEquals("张三", ((TextView) activity.findViewById(R.id.tv_id_name)).getText().toString());
        assertEquals("报名地：杭州市", ((TextView) activity.findViewById(R.id.tv_user_city)).getText().toString());
        // Also waits for faceBase64 in preferences, the same key FaceScenes.loadFaceConfig polls.
        TestServer.await(() -> !SpUtils.getDefault().getString("faceBase64", "").isEmpty());

        // getNextStartedActivity consumes the recorded Intent, so each assertion sees only the
        // click just before it.
        activity.findViewById(R.id.fg_home_study).performClick();
        assertEquals(VideoListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.ll_ify1).performClick();
        assertEquals(SuggestionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.fg_sim_exam).performClick();
        assertEquals(ExamMainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.ll_ify2).performClick();
        assertEquals(ChangeUserCityActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.set_device_id).performClick();
        assertEquals(VideoRecordActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The first back press shows a toast and keeps the screen; the second finishes it.
        activity.onBackPressed();
        assertEquals("请再次按返回键退出", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theNoticeShowsOnlyWhileTheConfigSaysFirst() {
        // commit() writes synchronously, so the flag is false before open() builds the activity.
        ApplicationProvider.getApplicationContext().getSharedPreferences("APP_CONFIG", Context.MODE_PRIVATE).edit().putBoolean("isFirst", false).commit();
        open();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void anIncompleteProfileKeepsStudyShut() {
        // Signs in again with the unfinished profile's id number and phone, replacing the sign-in
        // done in setUp.
        NewStudent.signIn(server, NewStudent.UNFINISHED_ID_NUMBER, NewStudent.UNFINISHED_PHONE);
        MainNewActivity activity = open();
        TextView name = activity.findViewById(R.id.tv_id_name);
        TestServer.await(() -> "请先完善个人信息".equals(name.getText().toString()));
        assertEquals(View.GONE, activity.findViewById(R.id.tv_phone).getVisibility());
        // With an incomplete profile the exam entry starts nothing, while fg_count opens
        // ChangeUserInfoActivity.
        activity.findViewById(R.id.fg_sim_exam).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.fg_count).performClick();
        assertEquals(ChangeUserInfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
