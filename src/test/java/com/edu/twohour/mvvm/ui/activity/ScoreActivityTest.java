/*
 * Robolectric tests for the exam score screen against a StandInServer with one signed-in student,
 * whose safety exam is answered and committed in setUp. Each test opens ScoreActivity with a
 * showAd extra and uses TestServer.await to wait for the asynchronous loads. The tests then check
 * the shown mark, the advice the server serves and the ad reports the server records.
 * installMarket registers an app store for the market page, so a tap that opens it leaves an
 * intent to inspect; TestActivityTest calls installMarket and reads MARKET_PAGE too.
 */
package com.edu.twohour.mvvm.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.test.core.app.ApplicationProvider;

import com.brilaza.twohour.NewStudent;
import com.brilaza.twohour.R;
import com.brilaza.twohour.TestServer;
import com.edu.common.model.entity.NewUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.remote.NewApi;
import app.remote.NewApiClient;
import app.viewmodel2.AdViewModel;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ScoreActivityTest {

    /** The market page that MarketLauncher opens for the study app. */
    static final String MARKET_PAGE = "market://details?id=com.edu.dzxc";

    /**
     * Set fresh in each setUp; the ad tests edit its newModule.advice before opening the screen
     * and read newModule.adReports afterwards.
     */
    private StandInServer server;

    /** A phone with an app store that shows the market page. */
    static void installMarket() {
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store.example";
        store.activityInfo.name = "store.example.Details";
        // Registers a resolver in the shadow package manager for the VIEW intent on MARKET_PAGE,
        // so starting that intent finds an activity.
        shadowOf(ApplicationProvider.<Application>getApplicationContext().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_PAGE)), store);
    }

    @Before
    public void setUp() {
        // The answer is submitted and the exam committed before any activity opens, so the score
        // screen loads a finished exam; blockingGet keeps these calls in order.
        server = NewStudent.server();
        NewUser user = NewStudent.signIn(server);
        NewApi api = NewApiClient.getApi();
        api.submitExamAnswer(user.token, RequestBody.create(MediaType.parse("application/json"),
                "{\"bizExamTopicId\":\"q1\",\"answer\":\"3\"}")).blockingGet();
        api.commitSafetyExam(user.token).blockingGet();
        installMarket();
    }

    private static ScoreActivity open(boolean showAd) {
        // showAd travels as an intent extra, and setup() drives the activity through create, start
        // and resume.
        return Robolectric.buildActivity(ScoreActivity.class, new Intent().putExtra("showAd", showAd)).setup().get();
    }

    @Test
    public void showsTheMarkOutOfTheFullMark() {
        ScoreActivity activity = open(false);
        TextView score = activity.findViewById(R.id.txt_subject1_score_2);
        // The score arrives asynchronously, so the test waits for non-empty text; the expected
        // text is the mark of 40, a newline, then the full mark of 100.
        TestServer.await(() -> score.getText().length() > 0);
        assertEquals("40分\n满分100", score.getText().toString());
        TextView info = activity.findViewById(R.id.txt_subject1_time_2);
        assertTrue(info.getText().toString().startsWith("考试用时："));
    }

    @Test
    public void anImageAdviceIsShownAndItsTapOpensTheMarketAndIsReported() {
        server.newModule.advice.addProperty("contentType", "img");
        server.newModule.advice.addProperty("content", "https://assets.example/ad.jpg");
        ScoreActivity activity = open(true);
        View ad = activity.findViewById(R.id.scroll_ad_container);
        // Waits for both the visible container and the first report, because the report may land
        // after the display; operate 1 is the showing, and it carries the score of 40.
        TestServer.await(() -> ad.getVisibility() == View.VISIBLE && server.newModule.adReports.size() == 1);
        assertEquals(1, server.newModule.adReports.get(0).get("operate").getAsInt());
        assertEquals(40, server.newModule.adReports.get(0).get("score").getAsInt());

        // A tap must start the market page, hide the container at once, and then send a second
        // report with operate 2.
        activity.findViewById(R.id.img_ad).performClick();
        assertEquals(MARKET_PAGE, shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(View.GONE, ad.getVisibility());
        TestServer.await(() -> server.newModule.adReports.size() == 2);
        assertEquals(2, server.newModule.adReports.get(1).get("operate").getAsInt());
    }

    @Test
    public void aTextAdviceOffersTheDownloadAndWithoutAPhoneNothingIsReported() {
        // Removing linkPhone leaves the student without a phone, and the test expects no ad report
        // at all.
        server.newModule.students.get("1001").remove("linkPhone");
        ScoreActivity activity = open(true);
        int[] userInfoLoads = {0};
        // Counts user info results on the activity's own AdViewModel; observeForever sees every
        // value without needing a lifecycle owner.
        new ViewModelProvider(activity).get(AdViewModel.class).getUserInfoResult().observeForever(r -> userInfoLoads[0]++);
        TestServer.await(() -> userInfoLoads[0] == 1);
        // Waits one more second so that a late second load or report would have time to appear
        // before the counts are checked.
        long settled = System.currentTimeMillis() + 1000;
        TestServer.await(() -> System.currentTimeMillis() > settled);
        assertEquals(1, userInfoLoads[0]);
        assertTrue(server.newModule.adReports.isEmpty());

        // The text advice appears as an AlertDialog whose message is the advice content; its
        // positive button starts the market page once the main looper runs.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(server.newModule.advice.get("content").getAsString(),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MARKET_PAGE, shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
