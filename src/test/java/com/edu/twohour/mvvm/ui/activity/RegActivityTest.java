/*
 * Fills in RegActivity's registration form. It checks the order of field validation and a full
 * registration that ends in a working login. setUp waits for the dropdowns to load from the
 * server, because pick() selects by position in those lists. The full test then builds the host
 * LoginActivity from the Intent that registration started. This shows that the registered id
 * number and phone are passed on and accepted.
 */
package com.edu.twohour.mvvm.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import com.brilaza.host.mvvm.ui.activity.LoginActivity;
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

import java.time.Duration;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RegActivityTest {

    private StandInServer server;
    private RegActivity activity;

    @Before
    public void setUp() {
        server = NewStudent.server();
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity = Robolectric.buildActivity(RegActivity.class).setup().get();
        // Waits until the city, certificate-type and reg_gri dropdowns hold 3, 2 and 3 entries;
        // earlier picks could hit an empty adapter.
        TestServer.await(() -> ((AutoCompleteTextView) activity.findViewById(R.id.city)).getAdapter().getCount() == 3
                && ((AutoCompleteTextView) activity.findViewById(R.id.cert_type)).getAdapter().getCount() == 2
                && ((AutoCompleteTextView) activity.findViewById(R.id.reg_gri)).getAdapter().getCount() == 3);
    }

    private void pick(int id, int position) {
        AutoCompleteTextView view = activity.findViewById(id);
        // Calls the item listener directly, with the position as both position and id, so no popup
        // has to open.
        view.getOnItemClickListener().onItemClick(null, view, position, position);
    }

    /**
     * Clicks submit and asserts the latest toast, which is the message of the first check that
     * fails.
     */
    private void submitShows(String toast) {
        activity.findViewById(R.id.submit).performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registersAndOpensTheLogin() throws Exception {
        ((EditText) activity.findViewById(R.id.name)).setText("李四");
        pick(R.id.cert_type, 0);
        ((EditText) activity.findViewById(R.id.id_number)).setText("330102199202023456");
        ((EditText) activity.findViewById(R.id.phone)).setText("13900000002");
        pick(R.id.reg_gri, 0);
        // City position 1 is the one the server is later expected to have saved for this id
        // number.
        pick(R.id.city, 1);
        pick(R.id.gender, 1);
        // Uploaded first so the camera result can hand back its server path in the path extra.
        String photo = FaceScenes.upload(FaceScenes.photo(true, false));
        activity.findViewById(R.id.camera).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CheckCameraActivity.class.getName(), camera.getComponent().getClassName());
        // Feeds the CheckCameraActivity request a RESULT_OK answer, as if the camera screen had
        // returned the uploaded photo.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("path", photo));
        // The avatar shows a BitmapDrawable only once the returned path has been loaded.
        FaceScenes.awaitPhoto(activity.findViewById(R.id.avatar));
        ((CheckBox) activity.findViewById(R.id.agree)).setChecked(true);

        activity.findViewById(R.id.submit).performClick();
        // The confirm dialog's avatar must load. Ten seconds of main-looper clock then pass before
        // confirm is clicked.
        FaceScenes.awaitPhoto(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_avatar));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        // the success dialog, not the loading one that shows while the answer comes
        TestServer.await(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && "注册成功".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        // The server keeps registrations keyed by id number; the city stored must match the one
        // picked at position 1.
        assertEquals("宁波市", server.newModule.registered.get("330102199202023456").get("city").getAsString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissing the success dialog starts the login with the id extra and finishes the
        // registration screen.
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals("330102199202023456", login.getStringExtra("id"));
        assertTrue(activity.isFinishing());

        // the new student logs in with what was registered
        LoginActivity host = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        // A loaded captcha image shows that the login screen fetched a captcha, whose text
        // lastCaptcha() returns.
        TestServer.await(() -> ((ImageView) host.findViewById(R.id.btnCode)).getDrawable() != null);
        // the registration's id number and phone are filled in
        assertEquals("330102199202023456", ((EditText) host.findViewById(R.id.edIdNo)).getText().toString());
        assertEquals("13900000002", ((EditText) host.findViewById(R.id.edPhone)).getText().toString());
        ((EditText) host.findViewById(R.id.edCode)).setText(server.host.lastCaptcha());
        ((CheckBox) host.findViewById(R.id.cb_agreement)).setChecked(true);
        host.findViewById(R.id.btn_submit).performClick();
        // A successful login finishes the login screen and starts MainNewActivity.
        TestServer.await(host::isFinishing);
        assertEquals(MainNewActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void checksTheFieldsInOrder() {
        // Each submit reports the first field still missing, so filling one field at a time walks
        // the checks in order. The last step expects the photo message because no photo was ever
        // set.
        submitShows("请输入姓名");
        ((EditText) activity.findViewById(R.id.name)).setText("李四");
        submitShows("证件类型不能为空");
        pick(R.id.cert_type, 0);
        submitShows("请输入正确的证件号码");
        ((EditText) activity.findViewById(R.id.id_number)).setText("330102199202023456");
        submitShows("请输入手机号码");
        ((EditText) activity.findViewById(R.id.phone)).setText("13900000002");
        submitShows("请选择车型");
        pick(R.id.reg_gri, 0);
        submitShows("请选择城市");
        pick(R.id.city, 0);
        submitShows("请选择性别");
        pick(R.id.gender, 0);
        submitShows("上传证件照不能为空,请上传个人照片");
    }
}
