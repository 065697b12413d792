/*
 * Robolectric tests of the login screen against the server that TestServer.start() brings up. Each
 * test opens LoginActivity, waits for its captcha image, fills the id number, phone, code and
 * agreement box, and taps submit. It then checks the outcome in the snackbar text, the login or
 * update LiveData of LocationViewModel, the next started intent and the user stores.
 * server.host.lastCaptcha() matches the code on screen only once open() has returned, so every
 * test opens through open() before reading it.
 */
package com.brilaza.host.mvvm.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;

import com.brilaza.twohour.R;
import com.brilaza.twohour.TestServer;
import com.edu.common.model.entity.Login;
import com.edu.common.model.entity.Resp;
import com.edu.common.ui.activity.ContractActivity;
import com.edu.common.ui.activity.MyWebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.legacy.OldUserCache;
import app.remote.UserStore;
import server.StandInServer;
import viewmodel.LocationViewModel;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Set again in setUp for each test; tests change its host settings directly to steer what the
     * screen receives.
     */
    private StandInServer server;

    @Before
    public void setUp() {
        server = TestServer.start();
        // Captchas come back as images unless a test flips this, as the captcha test does to check
        // the base64 path.
        server.host.captchaAsBase64 = false;
        // The update test shows that version code 113 opens no update dialog, so the other tests
        // see the login screen with nothing over it.
        server.host.setUpdate("113", "1.2.52", "https://app.example/download/app-1.2.52.apk");
    }

    private LoginActivity open() {
        // setup() takes the activity through create, start and resume before the captcha wait.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ImageView captcha = login.findViewById(R.id.btnCode);
        // Once the image is set, the captcha request has been answered, so lastCaptcha() from here
        // on is the code the screen shows.
        TestServer.await(() -> captcha.getDrawable() != null);
        return login;
    }

    /**
     * Sets all four inputs on every call, so nothing from an earlier call carries over, then taps
     * submit.
     */
    private void fill(LoginActivity login, String idNumber, String phone, String code, boolean agreed) {
        ((EditText) login.findViewById(R.id.edIdNo)).setText(idNumber);
        ((EditText) login.findViewById(R.id.edPhone)).setText(phone);
        ((EditText) login.findViewById(R.id.edCode)).setText(code);
        ((CheckBox) login.findViewById(R.id.cb_agreement)).setChecked(agreed);
        login.findViewById(R.id.btn_submit).performClick();
    }

    private String snackbar(LoginActivity login) {
        // Idling the main looper lets a snackbar posted by the click get attached; the method
        // returns null while none is in the view tree.
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = login.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private String awaitSnackbar(LoginActivity login) {
        // Polls until some snackbar shows, then reads it once more to return its text.
        TestServer.await(() -> snackbar(login) != null);
        return snackbar(login);
    }

    @Test
    public void newStyleStudentIsStoredAndRoutedToTheNewModule() {
        LoginActivity login = open();
        // The seeded new-style student with the right code and the box ticked: the login succeeds
        // and the screen finishes.
        fill(login, "110101199001011234", "13800000001", server.host.lastCaptcha(), true);
        TestServer.await(login::isFinishing);

        // The stored user is account 1001, and its token is one the server holds an account for.
        assertEquals("1001", UserStore.getInstance().getUser().id);
        assertNotNull(server.host.account(UserStore.getInstance().getUser().token));
        assertEquals("com.edu.twohour.mvvm.ui.activity.MainNewActivity",
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void oldStyleStudentIsStoredForTheOldModule() {
        LoginActivity login = open();
        // The seeded old-style student is kept only in OldUserCache, UserStore stays empty, and
        // the old module's main screen starts instead.
        fill(login, "110101198505052345", "13800000002", server.host.lastCaptcha(), true);
        TestServer.await(login::isFinishing);

        assertEquals("2001", OldUserCache.getInstance().getOldUser().userId);
        assertNull(UserStore.getInstance().getUser());
        assertEquals("com.brilaza.twohour.mvvm.ui.activity.MainActivity",
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void checksRunInOrderWithTheirMessages() {
        LoginActivity login = open();
        // Each row makes exactly one field bad and every field before it good, so each message
        // shows which check fires and that the earlier ones passed. The box is unticked in every
        // row, so the last row reaches the agreement check only after the first three pass. A
        // phone of one space counts as missing.
        String[][] cases = {
                {"", "13800000001", "1234", "请输入正确的证件号码"},
                {"110101199001011234", " ", "1234", "请输入手机号码"},
                {"110101199001011234", "13800000001", "", "请输入验证码"},
                {"110101199001011234", "13800000001", "1234", "您需要同意服务协议和隐私协议才能登录"},
        };
        for (String[] c : cases) {
            fill(login, c[0], c[1], c[2], false);
            TestServer.await(() -> c[3].equals(snackbar(login)));
            // it times out before the next: one shown behind it is held only weakly until then
            TestServer.await(() -> snackbar(login) == null, Duration.ofMillis(100));
        }
    }

    @Test
    public void serverRefusalsShowItsMessage() {
        LoginActivity login = open();
        // The value is compared by reference below, so a second reply carrying the same message
        // still counts as arrived.
        LiveData<Resp<Login>> result = new ViewModelProvider(login).get(LocationViewModel.class).getLoginResult();
        String code = server.host.lastCaptcha();
        // Any code but the real one; the fallback keeps it wrong when the real code happens to be
        // 0000.
        String wrong = code.equals("0000") ? "1111" : "0000";
        fill(login, "110101199001011234", "13800000001", wrong, true);
        assertEquals("验证码错误或已失效，请重新获取", awaitSnackbar(login));

        // the code was checked once: the right code no longer passes
        Resp<Login> first = result.getValue();
        fill(login, "110101199001011234", "13800000001", code, true);
        TestServer.await(() -> result.getValue() != first);
        assertEquals("验证码错误或已失效，请重新获取", result.getValue().message);

        Resp<Login> second = result.getValue();
        // Tapping the captcha image fetches a fresh code; waiting for lastCaptcha() to change
        // makes sure the fill below sends the new one.
        login.findViewById(R.id.btnCode).performClick();
        TestServer.await(() -> !code.equals(server.host.lastCaptcha()));
        // A valid new code with an id number the server has no student for, so the refusal comes
        // from the student lookup and the screen stays open.
        fill(login, "110101199001019999", "13800000001", server.host.lastCaptcha(), true);
        TestServer.await(() -> result.getValue() != second);
        assertEquals("未找到该学员，请核对证件号码和手机号码", result.getValue().message);
        assertFalse(login.isFinishing());
    }

    @Test
    public void captchaTapFetchesANewOneAsImageOrBase64() {
        LoginActivity login = open();
        ImageView captcha = login.findViewById(R.id.btnCode);
        String first = server.host.lastCaptcha();

        server.host.captchaAsBase64 = true;
        // Cleared so that the wait below passes only once the new answer has been drawn.
        captcha.setImageDrawable(null);
        captcha.performClick();
        TestServer.await(() -> captcha.getDrawable() instanceof BitmapDrawable);
        assertNotEquals(first, server.host.lastCaptcha());
        // The decoded base64 image is 120 pixels wide.
        assertEquals(120, ((BitmapDrawable) captcha.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void onlyANewerVersionCodeShowsTheUpdateDialog() {
        // Pairs of the server's version code and whether a dialog must show: equal, lower and
        // non-numeric codes show none, and only 120 shows one.
        String[][] versions = {{"113", "no"}, {"100", "no"}, {"abc", "no"}, {"120", "yes"}};
        for (String[] v : versions) {
            server.host.setUpdate(v[0], "1.3.0", "https://app.example/download/app-1.3.0.apk");
            // Reset before each open so getLatestDialog() cannot return the dialog from the
            // previous round.
            ShadowDialog.reset();
            LoginActivity login = open();
            LiveData<?> update = new ViewModelProvider(login).get(LocationViewModel.class).getUpdate();
            // Once the update check has answered, a missing dialog means none was chosen rather
            // than one still on its way.
            TestServer.await(() -> update.getValue() != null);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // v[0] is the failure message, naming the version code that went wrong.
            assertEquals(v[0], "yes".equals(v[1]), dialog != null && dialog.isShowing());
            if (dialog != null) {
                assertEquals("发现新版本，请安装成功后使用",
                        ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
                // The positive button must start an ACTION_VIEW intent for the download link set
                // at the top of this round.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                Intent view = shadowOf(login).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, view.getAction());
                assertEquals("https://app.example/download/app-1.3.0.apk", view.getDataString());
            }
        }
    }

    @Test
    public void registerNoticeAndAgreementLinks() {
        LoginActivity login = open();
        // Register first shows a notice: its negative button starts nothing, and its positive one
        // opens RegActivity.
        login.findViewById(R.id.btn_register).performClick();
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("交通安全警示教育仅限科目一学员注册学习",
                ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
        notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(login).getNextStartedActivity());
        login.findViewById(R.id.btn_register).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.edu.twohour.mvvm.ui.activity.RegActivity",
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        CheckBox agreement = login.findViewById(R.id.cb_agreement);
        // The agreement text carries exactly two clickable links, in order: the contract screen,
        // then the web screen.
        Spanned text = (Spanned) agreement.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        links[0].onClick(agreement);
        assertEquals(ContractActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        links[1].onClick(agreement);
        assertEquals(MyWebActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, links.length);
    }
}
