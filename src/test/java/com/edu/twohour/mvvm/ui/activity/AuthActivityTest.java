/*
 * End-to-end test of the identity check screen, run against the server from NewStudent.server().
 * The test edits that server's student record "1001" before opening the screen and reads the
 * record afterwards. The order of steps matters: the record is first set to a failed result, then
 * permissions are granted, and only then is the screen reached through the ARouter path
 * "/2h/auth". After each server round trip the test waits on the submit button's text, which marks
 * the screen's current state.
 */
package com.edu.twohour.mvvm.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Process;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.test.core.app.ApplicationProvider;

import com.alibaba.android.arouter.launcher.ARouter;
import com.brilaza.twohour.NewStudent;
import com.brilaza.twohour.R;
import com.brilaza.twohour.TestServer;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import app.viewmodel2.AuthViewModel;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {

    @Test
    public void uploadsAnIdPhotoAndSubmitsIt() throws Exception {
        StandInServer server = NewStudent.server();
        NewStudent.signIn(server);
        JsonObject student = server.newModule.students.get("1001");
        // An authResult of "3" with its description makes the screen load in the failed state, so
        // the button's first label is the one awaited below.
        student.addProperty("authResult", "3");
        student.addProperty("authResultDesc", "认证未通过");
        Application app = ApplicationProvider.getApplicationContext();
        // Camera permission and the all-files app-op are granted up front so that picking and
        // uploading the photo never stops at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);

        ARouter.getInstance().build("/2h/auth").navigation(app);
        // ARouter only starts an intent on the application. The test takes that started intent and
        // builds the activity from it, so any routing extras reach the screen.
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        TextView action = activity.findViewById(R.id.submit);
        TestServer.await(() -> "补充认证资料".equals(action.getText().toString()));
        assertEquals("认证未通过", ((TextView) activity.findViewById(R.id.authResult)).getText().toString());
        // Pressed before any photo exists, the button must only show the hint toast.
        action.performClick();
        assertEquals("请点击拍摄有效证件例如身份证", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.idPhoto).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        File photo = new File(activity.getCacheDir(), "id.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A blank 64x48 JPEG written to the cache directory is enough for the upload; the
            // image content is never checked.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // ViewModelProvider scoped to the activity returns the view model instance the screen
        // itself uses, so its upload result can be polled.
        AuthViewModel viewModel = new ViewModelProvider(activity).get(AuthViewModel.class);
        TestServer.await(() -> viewModel.getFileUploadResult().getValue() != null);
        assertTrue(viewModel.getFileUploadResult().getValue().success);
        // A successful upload result alone does not show that the image view was filled, so the
        // photo is awaited separately.
        FaceScenes.awaitPhoto(activity.findViewById(R.id.idPhoto));
        action.performClick();
        TestServer.await(() -> "联系客服".equals(action.getText().toString()));
        assertEquals("请联系客服进行实人认证", ShadowToast.getTextOfLatestToast());
        // The submit moves the record to authResult "1", and the screen relabels its status to
        // match.
        assertEquals("1", student.get("authResult").getAsString());
        assertEquals("待审核", ((TextView) activity.findViewById(R.id.authResult)).getText().toString());

        // In this final state the same button starts ServerActivity.
        action.performClick();
        assertEquals(ServerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
