/*
 * Runs FaceDetectActivity3 with the camera fed by FaceScenes photos and the camera permission
 * granted, and checks two outcomes. With a face scene identical to the uploaded head photo, the
 * screen finishes with RESULT_OK and the server gets two new reports, the first with pass "1".
 * With the wall alone, the screen stays open and shows the keep-in-frame tip. The head photo, face
 * config and camera scene are all set before the activity is built.
 */
package com.edu.twohour.mvvm.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.brilaza.twohour.NewStudent;
import com.brilaza.twohour.R;
import com.edu.common.model.entity.NewUser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceDetectActivity3Test {

    /**
     * Holds the scene PNGs that FaceScenes.show writes for the camera feed; JUnit deletes it after
     * each test.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private StandInServer server;
    private NewUser user;

    @Before
    public void setUp() {
        server = NewStudent.server();
        user = NewStudent.signIn(server);
        // Granted before any activity is built, so the face screen finds the camera permission
        // already held.
        shadowOf(ApplicationProvider.<Application>getApplicationContext()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void aSharpLiveFaceInTheFrameIsCheckedAndReturnsOk() throws Exception {
        FaceScenes.headPhoto(FaceScenes.photo(true, false), user.token);
        FaceScenes.loadFaceConfig();
        FaceScenes.show(dir.getRoot(), true);
        // Counting the reports first lets the later checks look only at those this test adds.
        int reported = server.face.reports(user.id).size();
        Activity activity = Robolectric.buildActivity(FaceDetectActivity3.class,
                new Intent(ApplicationProvider.getApplicationContext(), FaceDetectActivity3.class)).setup().get();

        FaceScenes.runUntil(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Reports may arrive after the activity finishes, so this waits for exactly two more. For
        // example, with 0 before, reports 0 and 1 are new, and report 0 must have pass "1".
        FaceScenes.runUntil(() -> server.face.reports(user.id).size() == reported + 2);
        assertEquals("1", server.face.reports(user.id).get(reported).get("pass").getAsString());
    }

    @Test
    public void aFrameWithoutAFaceAsksToKeepTheFaceInTheFrame() throws Exception {
        // No head photo or face config is loaded here, and the scene is the wall alone.
        FaceScenes.show(dir.getRoot(), false);
        Activity activity = Robolectric.buildActivity(FaceDetectActivity3.class,
                new Intent(ApplicationProvider.getApplicationContext(), FaceDetectActivity3.class)).setup().get();
        TextView tip = activity.findViewById(R.id.tipText);

        // Waits for any tip text, then requires the exact keep-in-frame message and an activity
        // that is not finishing.
        FaceScenes.runUntil(() -> tip.getText().length() > 0);

        assertEquals("保持面部在取景框内", tip.getText().toString());
        assertTrue(!activity.isFinishing());
    }
}
