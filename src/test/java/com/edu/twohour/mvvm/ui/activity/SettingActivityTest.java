/*
 * Robolectric tests for the settings screen: the cache size row and its clearing, the screen each
 * row starts, and logout. After each tap the main looper is idled, and the opened helpers read the
 * started intents in order from the activity's shadow. The logout test signs the student in first,
 * then checks both the local UserStore and the StandInServer.
 */
package com.edu.twohour.mvvm.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import com.brilaza.host.mvvm.ui.activity.CheckVersionActivity;
import com.brilaza.host.mvvm.ui.activity.LoginActivity;
import com.brilaza.host.mvvm.ui.activity.LogoutActivity;
import com.brilaza.twohour.NewStudent;
import com.brilaza.twohour.R;
import com.brilaza.twohour.TestServer;
import com.edu.common.model.entity.NewUser;
import com.edu.common.ui.activity.ContractActivity;
import com.edu.common.ui.activity.MyWebActivity;
import com.edu.common.ui.activity.MyWebActivity2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import app.remote.UserStore;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * Only the logout test signs a student into this server; the other tests use the screen
     * without a student.
     */
    private StandInServer server;

    @Before
    public void setUp() {
        server = NewStudent.server();
    }

    @Test
    public void showsCacheSizeAndClearsIt() throws Exception {
        // Writes a 3 MiB file (3 × 1024 × 1024 bytes) into the app cache, so the size row should
        // read "3M".
        File cacheDir = ApplicationProvider.getApplicationContext().getCacheDir();
        try (FileOutputStream out = new FileOutputStream(new File(cacheDir, "video.tmp"))) {
            out.write(new byte[3 * 1024 * 1024]);
        }
        SettingActivity shown = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TextView shownSize = shown.findViewById(R.id.txt_setting_cacheSize);
        TestServer.await(() -> "3M".equals(shownSize.getText().toString()));

        // The clear row asks first; only after the positive button does the size read "0M" and the
        // file disappear.
        shown.findViewById(R.id.rl_setting_clearCache).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.await(() -> "0M".equals(shownSize.getText().toString()));
        assertFalse(new File(cacheDir, "video.tmp").exists());
    }

    /** The screen that a tap on a row opens. */
    private static Intent opened(Activity activity, int row) {
        return opened(activity, activity.findViewById(row));
    }

    /**
     * Idles the main looper after the click so posted starts run; getNextStartedActivity removes
     * the intent it returns, so each call sees the next start.
     */
    private static Intent opened(Activity activity, View row) {
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void theRowsOpenTheirScreens() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // All rows are tapped on one activity; each opened call consumes its own intent, so the
        // assertions stay matched to their rows.
        assertEquals(ContractActivity.class.getName(), opened(activity, R.id.rl_setting_contractTel).getComponent().getClassName());
        Intent privacy = opened(activity, R.id.rl_setting_privacyAgreement);
        assertEquals(MyWebActivity.class.getName(), privacy.getComponent().getClassName());
        // The privacy row passes a Map under the "data" extra, whose "data" key holds the privacy
        // URL string resource.
        assertEquals(activity.getString(R.string.text_privacy_url), ((Map<?, ?>) privacy.getSerializableExtra("data")).get("data"));
        assertEquals(CheckVersionActivity.class.getName(), opened(activity, R.id.rl_setting_checkVersion).getComponent().getClassName());
        assertEquals(LogoutActivity.class.getName(), opened(activity, R.id.rl_setting_logoff).getComponent().getClassName());
        assertEquals(AboutActivity.class.getName(), opened(activity, R.id.rl_setting_about).getComponent().getClassName());

        // The intent from the server row is used to build a ServerActivity; there, the parent of
        // tv_service is the clickable row, and it opens MyWebActivity2 titled "问题反馈" (problem
        // feedback).
        Intent server = opened(activity, R.id.rl_setting_server);
        ServerActivity service = Robolectric.buildActivity(ServerActivity.class, server).setup().get();
        Intent chat = opened(service, (View) service.findViewById(R.id.tv_service).getParent());
        assertEquals(MyWebActivity2.class.getName(), chat.getComponent().getClassName());
        assertEquals("问题反馈", ((Map<?, ?>) chat.getSerializableExtra("data")).get("title"));
    }

    @Test
    public void logoutTellsTheServerAndForgetsTheStudent() {
        NewUser user = NewStudent.signIn(server);
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        activity.findViewById(R.id.btn_setting_logout).performClick();
        // Logout finishes asynchronously, so the test waits until UserStore holds no user, then
        // expects the server to have dropped the token.
        TestServer.await(() -> UserStore.getInstance().getUser() == null);
        assertNull(server.newModule.student(user.token));
        // the host's login opens in a new task
        Intent login = shadowOf((Application) ApplicationProvider.getApplicationContext()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
