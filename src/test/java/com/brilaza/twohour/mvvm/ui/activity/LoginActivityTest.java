/*
 * Tests the login screen against the server: the notice dialog on start, a refused ID, a good
 * login opening MainActivity, the maintenance notice closing the app, the send-code countdown, and
 * registration returning filled fields to the same LoginActivity. Dialogs are found as
 * ShadowDialog's latest dialog and waited for with TestServer.await, since their contents follow
 * server replies. server.old holds the server's accounts, codes and flags, which the tests both
 * set and check.
 */
package com.brilaza.twohour.mvvm.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brilaza.twohour.OldStudent;
import com.brilaza.twohour.R;
import com.brilaza.twohour.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.legacy.OldUserCache;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private StandInServer server;

    @Before
    public void setUp() {
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        // The server from start() is kept for the whole run, so without this reset a test that
        // sets inMaintenance would leave every later test in maintenance.
        server.old.inMaintenance = false;
    }

    private static void fill(LoginActivity login, String id, String phone) {
        ((EditText) login.findViewById(R.id.et_id_card)).setText(id);
        ((EditText) login.findViewById(R.id.et_phone)).setText(phone);
    }

    private static AlertDialog awaitDialog() {
        // Only a showing AlertDialog counts; a dismissed one, or a newer dialog of another type,
        // keeps the loop waiting.
        TestServer.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void theNoticeShowsAndLoggingInOpensTheMainScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AlertDialog notice = awaitDialog();
        assertTrue(message(notice).startsWith("欢迎使用"));
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click before checking that the notice left the screen open.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(login.isFinishing());

        // A 16-digit ID with the known phone must be refused; plain idle() suffices because the
        // test expects no user to be stored at all.
        fill(login, "1234567890123456", OldStudent.PHONE);
        login.findViewById(R.id.btn_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(OldUserCache.getInstance().getOldUser());

        fill(login, OldStudent.ID, OldStudent.PHONE);
        login.findViewById(R.id.btn_login).performClick();
        TestServer.await(() -> OldUserCache.getInstance().getOldUser() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The server's account for OldStudent's ID and phone carries userId 2001.
        assertEquals("2001", OldUserCache.getInstance().getOldUser().userId);
    }

    @Test
    public void aMaintenanceNoticeClosesTheApp() {
        server.old.inMaintenance = true;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.isFinishing());
    }

    @Test
    public void theLoginCodeIsSentThenTheButtonCountsDownSixtySeconds() {
        // signInNew makes an account on the server; its ID and phone are read back and the cached
        // user cleared so the screen starts signed out.
        OldStudent.signInNew();
        String id = OldUserCache.getInstance().getOldUser().sfzmhm;
        String phone = OldUserCache.getInstance().getOldUser().lxdh;
        OldUserCache.getInstance().clearOldUser();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        fill(login, id, phone);
        Button send = login.findViewById(R.id.btn_send_code);
        send.performClick();
        // Waits for both the server to hold a code for this ID and the button to turn unclickable.
        TestServer.await(() -> server.old.loginCode(id) != null && !send.isClickable());
        // At 30 s the countdown is midway; 31 s more brings the total to 61 s, past sixty, so the
        // button shows its resend text and is clickable again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(send.getText().toString().endsWith("秒后可重发"));
        assertFalse(send.isClickable());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("重新发送", send.getText().toString());
        assertTrue(send.isClickable());
    }

    @Test
    public void registeringReturnsToLoginWithTheFieldsFilled() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        login.findViewById(R.id.btn_register).performClick();
        // The second dialog confirms going to registration; its positive button starts
        // RegActivity.
        awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent regIntent = shadowOf(login).getNextStartedActivity();
        assertEquals(RegActivity.class.getName(), regIntent.getComponent().getClassName());

        RegActivity reg = Robolectric.buildActivity(RegActivity.class, regIntent).setup().get();
        // Fifteen fixed characters plus a number from 100 to 999 give an 18-character ID that
        // varies between runs; nanoTime 123456789 gives 189 + 100 = 289.
        String id = "330102199505050" + (System.nanoTime() % 900 + 100);
        ((EditText) reg.findViewById(R.id.et_id_card)).setText(id);
        ((EditText) reg.findViewById(R.id.et_phone)).setText("13912345678");
        ((Spinner) reg.findViewById(R.id.spinner_car_type)).setSelection(1);
        ((Spinner) reg.findViewById(R.id.spinner_city)).setSelection(2);
        reg.findViewById(R.id.btn_register).performClick();
        AlertDialog done = awaitDialog();
        assertEquals("注册成功，请登录", message(done));
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent back = shadowOf(reg).getNextStartedActivity();
        // RegActivity returns ID and phone joined by # in the login extra.
        assertEquals(id + "#13912345678", back.getStringExtra("login"));
        // Signing in with the new pair proves the account exists, and that sign-in also fills
        // OldUserCache, which the next line reads.
        assertNotNull(server.old.account(OldStudent.signIn(id, "13912345678").token));
        assertEquals("C2", server.old.account(OldUserCache.getInstance().getOldUser().token).get("carType").getAsString());

        // Delivers the returned intent to the existing LoginActivity, which must fill both fields
        // from the login extra.
        controller.newIntent(back);
        assertEquals(id, ((EditText) login.findViewById(R.id.et_id_card)).getText().toString());
        assertEquals("13912345678", ((EditText) login.findViewById(R.id.et_phone)).getText().toString());
    }
}
