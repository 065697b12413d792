/*
 * Robolectric tests for the feedback form with a signed-in student. setUp grants the camera and
 * the all-files-access app op before building the activity, so adding a photo goes straight to a
 * GET_CONTENT picker. One test resets the op to exercise the permission path through the settings
 * screen. Results are fed back with receiveResult, and the sent feedback is read from the
 * StandInServer. The last test pins the order of the form's checks through the toasts it shows.
 */
package com.edu.twohour.mvvm.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.brilaza.twohour.NewStudent;
import com.brilaza.twohour.R;
import com.brilaza.twohour.TestServer;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SuggestionActivityTest {

    private StandInServer server;
    /**
     * Built in setUp after the grants, so its first photo tap already sees the granted op.
     */
    private SuggestionActivity activity;

    @Before
    public void setUp() {
        server = NewStudent.server();
        NewStudent.signIn(server);
        Application app = ApplicationProvider.getApplicationContext();
        // Both grants must come before buildActivity, since the activity's reaction to the photo
        // tap depends on them.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        activity = Robolectric.buildActivity(SuggestionActivity.class).setup().get();
    }

    @Test
    public void sendsFeedbackWithAPickedPhoto() throws Exception {
        Spinner types = activity.findViewById(R.id.spinner_type);
        // The three problem types load asynchronously; the test selects index 1, which the server
        // later stores as problemType "2".
        TestServer.await(() -> types.getCount() == 3);
        types.setSelection(1);
        ((EditText) activity.findViewById(R.id.edit_content)).setText("视频播放到一半就停了");
        ((EditText) activity.findViewById(R.id.edit_phone)).setText("13800000001");

        RecyclerView photos = activity.findViewById(R.id.recycler_photos);
        // No dialog exists before the tap, so the picker that follows opened without any
        // permission prompt.
        assertEquals(null, ShadowDialog.getLatestDialog());
        // Child 0 is the add tile while no photo has been chosen.
        photos.getChildAt(0).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // A real 64 × 48 JPEG is written so that the file Uri handed back decodes as an image.
        File photo = new File(activity.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // After the pick the adapter holds two items, and awaitPhoto waits on child 0's image, so
        // the new photo sits before the add tile.
        TestServer.await(() -> photos.getAdapter().getItemCount() == 2 && photos.getChildCount() == 2);
        FaceScenes.awaitPhoto(photos.getChildAt(0).findViewById(R.id.PHOTO_IMAGE));

        activity.findViewById(R.id.submit_button).performClick();
        // Submitting shows a confirmation dialog; its positive button sends the feedback, and the
        // activity then finishes.
        TestServer.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.await(activity::isFinishing);
        // The server keeps spinner index 1 as problemType "2", with one uploaded image URL.
        JsonObject item = server.newModule.feedback.get(0);
        assertEquals("2", item.get("problemType").getAsString());
        assertEquals(1, item.getAsJsonArray("imageUrls").size());
    }

    @Test
    public void accessGrantedInTheSettingsScreenOpensThePicker() {
        Application app = ApplicationProvider.getApplicationContext();
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_DEFAULT leaves the op ungranted, so the tap shows a framework
        // android.app.AlertDialog, not the AppCompat one, before any picker.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        RecyclerView photos = activity.findViewById(R.id.recycler_photos);
        photos.getChildAt(0).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        // the settings screen answers cancelled, whatever the user chose there
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Since the result code is cancelled, a picker opening shows that the activity re-reads
        // the op on return rather than going by the result.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void checksTheFieldsInOrder() {
        Spinner types = activity.findViewById(R.id.spinner_type);
        TestServer.await(() -> types.getCount() == 3);
        ((EditText) activity.findViewById(R.id.edit_phone)).setText("");
        EditText content = activity.findViewById(R.id.edit_content);
        // the text being replaced does not count against the new one
        content.setText("x".repeat(400));
        // "无法播放" is four characters, so after the replace the field holds 4 + 400 = 404
        // characters.
        content.getText().replace(0, 400, "无法播放" + "x".repeat(400));
        assertEquals(404, content.length());
        // With both phone and photo missing, the phone toast ("联系方式不能为空") comes first; once a
        // phone is entered, the photo toast ("照片不能为空") follows.
        activity.findViewById(R.id.submit_button).performClick();
        assertEquals("联系方式不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.edit_phone)).setText("13800000001");
        activity.findViewById(R.id.submit_button).performClick();
        assertEquals("照片不能为空", ShadowToast.getTextOfLatestToast());
    }
}
