/*
 * Tests the sign-up details form for a student signed in with NewStudent's unfinished ID number
 * and phone. setUp grants camera, network and location permissions and the all-files app-op, and
 * opens the form with the ID number in "idNum". It then waits until both spinners hold three
 * entries, since those lists come from the server. One test fills every field, takes a photo,
 * picks a place and goes through a counting-down confirm dialog. The other test checks the order
 * in which the validation toasts appear. The saved sign-up is read from server record "1002".
 */
package com.edu.twohour.mvvm.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.brilaza.host.mvvm.ui.activity.MapActivity;
import com.brilaza.twohour.NewStudent;
import com.brilaza.twohour.R;
import com.brilaza.twohour.TestServer;
import com.google.gson.JsonObject;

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
public class ChangeUserInfoActivityTest {

    private StandInServer server;
    /**
     * Holds the form built in setUp; every helper and test works on this one instance.
     */
    private ChangeUserInfoActivity activity;

    @Before
    public void setUp() {
        server = NewStudent.server();
        NewStudent.signIn(server, NewStudent.UNFINISHED_ID_NUMBER, NewStudent.UNFINISHED_PHONE);
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        activity = Robolectric.buildActivity(ChangeUserInfoActivity.class, new Intent().putExtra("idNum", NewStudent.UNFINISHED_ID_NUMBER)).setup().get();
        TestServer.await(() -> ((Spinner) activity.findViewById(R.id.sp_car_type)).getCount() == 3
                && ((Spinner) activity.findViewById(R.id.sp_city)).getCount() == 3);
    }

    /**
     * Each call presses submit once and expects its toast to be the latest one.
     */
    private void submitShows(String toast) {
        activity.findViewById(R.id.btn_submit).performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /** The camera screen's answer: the path of the photo that it uploaded. */
    private void takePhoto() throws Exception {
        // The photo is uploaded first, so the path handed back is one the server already holds.
        String photo = FaceScenes.upload(FaceScenes.photo(true, false));
        activity.findViewById(R.id.iv_avatar).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CheckCameraActivity.class.getName(), camera.getComponent().getClassName());
        // Only the "path" extra is returned, as the capture screen would return it.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("path", photo));
        FaceScenes.awaitPhoto(activity.findViewById(R.id.iv_avatar));
    }

    @Test
    public void signsUpAfterTheConfirm() throws Exception {
        ((EditText) activity.findViewById(R.id.et_name)).setText("王五");
        ((EditText) activity.findViewById(R.id.et_phone)).setText(NewStudent.UNFINISHED_PHONE);
        ((Spinner) activity.findViewById(R.id.sp_car_type)).setSelection(1);
        ((Spinner) activity.findViewById(R.id.sp_city)).setSelection(2);
        ((RadioButton) activity.findViewById(R.id.rb_female)).setChecked(true);
        takePhoto();

        // The map screen starts asynchronously after the click. peekNextStartedActivityForResult
        // checks for it without consuming it, so the next line can still take it.
        activity.findViewById(R.id.tv_location).performClick();
        TestServer.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent place = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MapActivity.class.getName(), place.getComponent().getClassName());
        // The address is expected back on the label verbatim; latitude and longitude are passed
        // but not asserted.
        shadowOf(activity).receiveResult(place, Activity.RESULT_OK, new Intent().putExtra("address", "北京市朝阳区望京街道阜通东大街6号")
                .putExtra("latitude", 39.99).putExtra("longitude", 116.48));
        assertEquals("北京市朝阳区望京街道阜通东大街6号", ((TextView) activity.findViewById(R.id.tv_location)).getText().toString());

        ((CheckBox) activity.findViewById(R.id.cb_agreement)).setChecked(true);
        activity.findViewById(R.id.btn_submit).performClick();
        // Running posted work first makes sure the confirm dialog exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        TextView confirm = ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm);
        assertFalse(confirm.isEnabled());
        // The button starts disabled and counts down on main-looper time: after 9 seconds the
        // label shows one second left, and at 10 seconds the button enables.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals("(1秒)确认", confirm.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(confirm.isEnabled());
        // The dialog's avatar must have loaded before confirming.
        FaceScenes.awaitPhoto(ShadowDialog.getLatestDialog().findViewById(R.id.iv_confirm_avatar));
        confirm.performClick();
        TestServer.await(activity::isFinishing);
        // Sign-up creates record "1002". Car type index 1 is saved as driverType "2", city index 2
        // as the name below, and the female choice as sex "2".
        JsonObject student = server.newModule.students.get("1002");
        assertEquals("王五", student.get("userRealName").getAsString());
        assertEquals("温州市", student.get("city").getAsString());
        assertEquals("2", student.get("driverType").getAsString());
        assertEquals("2", student.get("sex").getAsString());
    }

    @Test
    public void checksTheFieldsInOrder() throws Exception {
        // the lists select their first type and city when they come
        submitShows("请输入姓名");
        ((EditText) activity.findViewById(R.id.et_name)).setText("张三");
        // The toasts follow a fixed order: name, phone, gender, photo, then agreement. Each field
        // is filled only after its own toast is seen.
        submitShows("请输入手机号码");
        ((EditText) activity.findViewById(R.id.et_phone)).setText("13800000001");
        submitShows("请选择性别");
        ((RadioButton) activity.findViewById(R.id.rb_male)).setChecked(true);
        submitShows("上传个人照片不能为空");
        takePhoto();
        // Once the photo is in, only the unticked agreement is left to stop the submit.
        submitShows("您需要同意服务协议和隐私协议才能注册");
    }
}
