/*
 * Tests the personal-centre tab and the screens it opens, with a local server started before each
 * test. personalCentre limits the cached user's modules to the user centre before building
 * MainActivity. uploadIdPhoto sends the student's photo straight through the legacy API, so that
 * screens needing an ID photo do not redirect. The tests cover the forced upload screen when no
 * photo exists, the navigation from the centre's rows, the profile renewing the study period, and
 * the study time and records built from entries saved through the API.
 */
package app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.util.Base64;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import com.brilaza.twohour.OldStudent;
import com.brilaza.twohour.R;
import com.brilaza.twohour.TestServer;
import com.brilaza.twohour.mvvm.ui.activity.CheckCameraActivity;
import com.brilaza.twohour.mvvm.ui.activity.InfoSettingActivity;
import com.brilaza.twohour.mvvm.ui.activity.MainActivity;
import com.brilaza.twohour.mvvm.ui.activity.StudyTimeActivity;
import com.brilaza.twohour.mvvm.ui.activity.UserInfoActivity;
import com.brilaza.twohour.mvvm.ui.activity.VideoRecordActivity;
import com.edu.common.model.entity.OldUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import app.legacy.LegacyApi;
import app.legacy.LegacyApiClient;
import app.legacy.OldUserCache;
import device.DeviceInfo;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    @Before
    public void setUp() {
        TestServer.start();
    }

    private static MainActivity personalCentre(OldUser user) {
        // Modules are set on the cached user, so the user must be saved before the screen is
        // built.
        user.modelList = "MODULE_USERCENTER";
        OldUserCache.getInstance().saveOldUser(user);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops activities started during creation, so started only returns the one a click
        // starts.
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    private static String started(Activity activity) {
        // Throws NullPointerException when nothing was started, so a missing navigation fails the
        // test.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void uploadIdPhoto(OldUser user) throws Exception {
        // The photo file is Base64 encoded with no line breaks and then posted; blockingGet waits
        // for the server's answer.
        String photo = Base64.encodeToString(Files.readAllBytes(OldStudent.photo().toPath()), Base64.NO_WRAP);
        LegacyApiClient.getApi().submitUserInfo("android", "YOUR_APP_KEY", DeviceInfo.getDeviceId(), user.token, photo).blockingGet();
    }

    @Test
    public void withoutAnIdPhotoTheUploadScreenOpensAndBlocksBackUntilUploaded() {
        OldUser user = OldStudent.signInNew();
        user.modelList = "MODULE_USERCENTER";
        OldUserCache.getInstance().saveOldUser(user);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The redirect to the upload screen follows a server check, so started activities are
        // polled until InfoSettingActivity appears.
        TestServer.await(() -> {
            Intent next = shadowOf(main).getNextStartedActivity();
            return next != null && InfoSettingActivity.class.getName().equals(next.getComponent().getClassName());
        });

        Context app = ApplicationProvider.getApplicationContext();
        // Gives the app an external directory, the camera permission and the
        // manage-external-storage app op before the upload screen is built.
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        InfoSettingActivity upload = Robolectric.buildActivity(InfoSettingActivity.class).setup().get();
        // While no photo has been uploaded, back is refused: the screen stays open and shows a
        // toast.
        upload.onBackPressed();
        assertFalse(upload.isFinishing());
        assertEquals("请完善个人信息", ShadowToast.getTextOfLatestToast());

        upload.findViewById(R.id.iv_avatar).performClick();
        Intent camera = shadowOf(upload).getNextStartedActivity();
        assertEquals(CheckCameraActivity.class.getName(), camera.getComponent().getClassName());
        // Returns the photo path as the camera screen's result under path, the way the avatar
        // click receives it.
        shadowOf(upload).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("path", OldStudent.photo().getPath()));
        // Clicks upload on each poll until the screen finishes, since the first click may come
        // before the screen is ready.
        TestServer.await(() -> {
            upload.findViewById(R.id.tv_upload).performClick();
            return upload.isFinishing();
        });
        // The screen finishes with RESULT_OK, and the API afterwards answers the photo query for
        // this user with success.
        assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());
        assertTrue(LegacyApiClient.getApi().getZjPath("android", "YOUR_APP_KEY", DeviceInfo.getDeviceId(), user.token, "0")
                .blockingGet().isSuccess());
    }

    @Test
    public void theRowsOpenProfileStudyTimeAndRecords() throws Exception {
        OldUser user = OldStudent.signInNew();
        // The photo is uploaded first so that the centre opens without redirecting to the upload
        // screen.
        uploadIdPhoto(user);
        MainActivity main = personalCentre(user);
        main.findViewById(R.id.user_info_layout).performClick();
        assertEquals(UserInfoActivity.class.getName(), started(main));
        main.findViewById(R.id.study_time_layout).performClick();
        assertEquals(StudyTimeActivity.class.getName(), started(main));
        main.findViewById(R.id.video_record_layout).performClick();
        assertEquals(VideoRecordActivity.class.getName(), started(main));
    }

    @Test
    public void theProfileShowsTheStudentAndRenewsTheStudyPeriod() throws Exception {
        OldUser user = OldStudent.signInNew();
        uploadIdPhoto(user);
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        // Waits for the profile request to fill the ID card field before comparing it.
        TestServer.await(() -> text(info, R.id.id_card).length() > 0);
        assertEquals(user.sfzmhm, text(info, R.id.id_card));
        assertEquals(user.lxdh, text(info, R.id.phone));
        String expiry = text(info, R.id.expiry_date);
        // The expiry text starts with a four-digit year Y; after renewal it must start with Y + 1.
        int year = Integer.parseInt(expiry.substring(0, 4));
        info.findViewById(R.id.submit).performClick();
        TestServer.await(() -> text(info, R.id.expiry_date).startsWith(String.valueOf(year + 1)));
    }

    @Test
    public void studyTimeAndRecordsComeFromSavedStudy() {
        OldUser user = OldStudent.signInNew();
        LegacyApi api = LegacyApiClient.getApi();
        // Saves one study log and one time entry for video v1 through the API before any screen is
        // opened.
        api.addStudyLog("android", "YOUR_APP_KEY", DeviceInfo.getDeviceId(), user.token, "A", "v1").blockingGet();
        api.saveStudyTimes("android", "YOUR_APP_KEY", DeviceInfo.getDeviceId(), user.token, "A", "1", "v1").blockingGet();

        StudyTimeActivity time = Robolectric.buildActivity(StudyTimeActivity.class).setup().get();
        // The studied time and the count beside it are the values the server computes from the
        // entries saved above.
        TestServer.await(() -> "0小时40分".equals(text(time, R.id.tv_studied_time)));
        assertEquals("2", text(time, R.id.tv_zxs));

        // The num extra is the total that the counter is shown against; one saved record with num
        // 3 reads 1/3.
        VideoRecordActivity records = Robolectric.buildActivity(VideoRecordActivity.class, new Intent().putExtra("num", 3)).setup().get();
        TestServer.await(() -> "1/3".equals(text(records, R.id.count_text)));
        assertEquals("共1条学习记录", text(records, R.id.message_text));
    }
}
