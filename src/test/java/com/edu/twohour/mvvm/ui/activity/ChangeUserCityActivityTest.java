/*
 * Single test for changing a signed-in student's city. The city spinner fills from the server.
 * Choosing an entry and pressing Next starts FaceDetectActivity3 for a result. A RESULT_OK with no
 * data is handed back, and confirming the dialog that follows sends the change. At the end, record
 * "1001" is read to check that the chosen city name was saved.
 */
package com.edu.twohour.mvvm.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.widget.Spinner;

import androidx.test.core.app.ApplicationProvider;

import com.brilaza.twohour.NewStudent;
import com.brilaza.twohour.R;
import com.brilaza.twohour.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ChangeUserCityActivityTest {

    @Test
    public void changesTheCityAfterTheFaceCheck() {
        StandInServer server = NewStudent.server();
        NewStudent.signIn(server);
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // The all-files app-op is set alongside the camera permission so that neither check blocks
        // the flow.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);

        ChangeUserCityActivity activity = Robolectric.buildActivity(ChangeUserCityActivity.class).setup().get();
        Spinner cities = activity.findViewById(R.id.spinner_city);
        // Four entries means the list has loaded; setSelection(2) before that would point at a
        // missing row.
        TestServer.await(() -> cities.getCount() == 4);
        cities.setSelection(2);
        activity.findViewById(R.id.btn_next).performClick();
        Intent face = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FaceDetectActivity3.class.getName(), face.getComponent().getClassName());
        // Only the result code is passed back; null data is enough to continue.
        shadowOf(activity).receiveResult(face, Activity.RESULT_OK, null);

        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        TestServer.await(activity::isFinishing);
        // Index 2 of the loaded list is the city name asserted here.
        assertEquals("宁波市", server.newModule.students.get("1001").get("city").getAsString());
    }
}
