package com.edu.twohour.mvvm.ui.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import com.brilaza.twohour.NewStudent;
import com.brilaza.twohour.R;
import com.brilaza.twohour.TestServer;
import com.edu.common.model.entity.NewUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import app.remote.UserStore;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private StandInServer server;

    @Before
    public void setUp() {
        server = NewStudent.server();
    }

    @Test
    public void showsCacheSizeAndClearsIt() throws Exception {
        File cacheDir = ApplicationProvider.getApplicationContext().getCacheDir();
        try (FileOutputStream out = new FileOutputStream(new File(cacheDir, "video.tmp"))) {
            out.write(new byte[3 * 1024 * 1024]);
        }
        SettingActivity shown = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TextView shownSize = shown.findViewById(R.id.txt_setting_cacheSize);
        TestServer.await(() -> "3M".equals(shownSize.getText().toString()));

        shown.findViewById(R.id.rl_setting_clearCache).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.await(() -> "0M".equals(shownSize.getText().toString()));
        assertFalse(new File(cacheDir, "video.tmp").exists());
    }

    @Test
    public void logoutTellsTheServerAndForgetsTheStudent() {
        NewUser user = NewStudent.signIn(server);
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        activity.findViewById(R.id.btn_setting_logout).performClick();
        TestServer.await(() -> UserStore.getInstance().getUser() == null);
        assertNull(server.newModule.student(user.token));
    }
}
