/*
 * Opens SettingActivity with a user's token in the token extra and checks where each row leads and
 * what logging out does. The open helper clicks a row and takes the next intent the shadow
 * recorded, so each call returns the launch from that click. The logout test runs once for a user
 * from OldStudent.signIn and once for one from NewStudent.hostLogin, expecting both the cached
 * user and the server's session to go.
 */
package com.brilaza.twohour.mvvm.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.brilaza.twohour.NewStudent;
import com.brilaza.twohour.OldStudent;
import com.brilaza.twohour.R;
import com.brilaza.twohour.TestServer;
import com.edu.common.model.entity.OldUser;
import com.edu.common.ui.activity.ContractActivity;
import com.edu.common.ui.activity.MyWebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.legacy.OldUserCache;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private StandInServer server;

    @Before
    public void setUp() {
        server = TestServer.start();
    }

    /**
     * Expects the click to start an activity; if none starts, the result is null and the caller's
     * getComponent throws.
     */
    private static Intent open(Activity settings, int row) {
        settings.findViewById(row).performClick();
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void theRowsOpenTheirPages() {
        OldUser user = OldStudent.signIn();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, new Intent().putExtra("token", user.token)).setup().get();
        Intent h5 = open(settings, R.id.rl_course_detail);
        assertEquals(H5Activity.class.getName(), h5.getComponent().getClassName());
        // The H5 page is told which page to load and gets the token the settings screen was opened
        // with.
        assertEquals("kejianDetails.do", h5.getStringExtra("page"));
        assertEquals(user.token, h5.getStringExtra("token"));
        assertEquals(InfoSettingActivity.class.getName(), open(settings, R.id.rl_info_setting).getComponent().getClassName());
        assertEquals(ContractActivity.class.getName(), open(settings, R.id.rl_contract).getComponent().getClassName());
        assertEquals(MyWebActivity.class.getName(), open(settings, R.id.rl_privacy).getComponent().getClassName());
        assertEquals(ServerActivity.class.getName(), open(settings, R.id.rl_server).getComponent().getClassName());
        Intent about = open(settings, R.id.rl_about);
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        // The about page is built from the intent the row produced, so its version text is what
        // that launch shows.
        AboutActivity aboutPage = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("版本号：1.1.4-release", ((TextView) aboutPage.findViewById(R.id.versionText)).getText().toString());
    }

    @Test
    public void loggingOutEndsTheSessionAndClearsTheLocalUser() {
        // a session from the old module's login, and one from the host's
        OldUser[] users = {OldStudent.signIn(), NewStudent.hostLogin(server, OldStudent.ID, OldStudent.PHONE).oldUser};
        for (OldUser user : users) {
            // Each user is cached first so that logout has a local user to clear.
            OldUserCache.getInstance().saveOldUser(user);
            SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, new Intent().putExtra("token", user.token)).setup().get();
            settings.findViewById(R.id.btn_logout).performClick();
            // Logout waits on a server reply, so the looper is run until the cache is empty; then
            // the server must no longer know the token.
            TestServer.await(() -> OldUserCache.getInstance().getOldUser() == null);
            assertNull(server.old.account(user.token));
        }
    }
}
