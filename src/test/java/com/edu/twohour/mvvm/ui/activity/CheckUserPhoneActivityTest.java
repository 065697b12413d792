/*
 * Tests the two-screen phone change. CheckUserPhoneActivity verifies the current number, given in
 * the "phone" extra, with an SMS code. It then starts ChangeUserPhoneActivity for a result, and
 * that screen verifies the new number and saves it. Codes are read back with
 * server.newModule.lastSmsCode for the number they were sent to. Each wait for a non-null code
 * therefore also confirms that the send request reached the server.
 */
package com.edu.twohour.mvvm.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.brilaza.twohour.NewStudent;
import com.brilaza.twohour.R;
import com.brilaza.twohour.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CheckUserPhoneActivityTest {

    private StandInServer server;

    @Before
    public void setUp() {
        server = NewStudent.server();
        NewStudent.signIn(server);
    }

    private CheckUserPhoneActivity open(String phone) {
        Intent intent = new Intent().putExtra("phone", phone);
        return Robolectric.buildActivity(CheckUserPhoneActivity.class, intent).setup().get();
    }

    @Test
    public void changesThePhoneAfterBothCodes() {
        CheckUserPhoneActivity check = open(NewStudent.PHONE);
        check.findViewById(R.id.tv_get_code).performClick();
        // The code stays null until the server has handled the send request.
        TestServer.await(() -> server.newModule.lastSmsCode(NewStudent.PHONE) != null);
        ((EditText) check.findViewById(R.id.et_code)).setText(server.newModule.lastSmsCode(NewStudent.PHONE));
        check.findViewById(R.id.tv_next).performClick();
        TestServer.await(() -> shadowOf(check).peekNextStartedActivityForResult() != null);
        Intent next = shadowOf(check).getNextStartedActivityForResult().intent;
        assertEquals(ChangeUserPhoneActivity.class.getName(), next.getComponent().getClassName());

        // The started intent is reused as-is, so any extras from the first screen reach the
        // second.
        ChangeUserPhoneActivity change = Robolectric.buildActivity(ChangeUserPhoneActivity.class, next).setup().get();
        ((EditText) change.findViewById(R.id.et_new_phone)).setText("13900000009");
        change.findViewById(R.id.tv_get_code).performClick();
        TestServer.await(() -> server.newModule.lastSmsCode("13900000009") != null);
        ((EditText) change.findViewById(R.id.et_code)).setText(server.newModule.lastSmsCode("13900000009"));
        change.findViewById(R.id.btn_confirm).performClick();
        TestServer.await(change::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        // The new number is stored as linkPhone on record "1001".
        assertEquals("13900000009", server.newModule.students.get("1001").get("linkPhone").getAsString());
    }

    @Test
    public void refusesAWrongCode() {
        CheckUserPhoneActivity check = open(NewStudent.PHONE);
        check.findViewById(R.id.tv_get_code).performClick();
        TestServer.await(() -> server.newModule.lastSmsCode(NewStudent.PHONE) != null);
        // Picks a code that differs from the one sent: "111111" if the sent code is "000000",
        // otherwise "000000".
        String wrong = server.newModule.lastSmsCode(NewStudent.PHONE).equals("000000") ? "111111" : "000000";
        ((EditText) check.findViewById(R.id.et_code)).setText(wrong);
        check.findViewById(R.id.tv_next).performClick();
        TestServer.await(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A rejected code must not start the next screen.
        assertNull(shadowOf(check).getNextStartedActivityForResult());
    }

    @Test
    public void closesWithoutAnElevenDigitPhone() {
        // "1380000" has only seven digits, so the screen finishes during setup.
        assertTrue(open("1380000").isFinishing());
    }
}
