/*
 * Robolectric tests for the single-question test screen; each feeds it the first question of
 * course 11's exam, fetched through NewApiClient. One test answers wrongly and checks the result
 * line and the analysis. The other waits for the ad config and answers, then checks that the
 * complaint and ad buttons both open the market page and report in click order.
 */
package com.edu.twohour.mvvm.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.brilaza.twohour.NewStudent;
import com.brilaza.twohour.R;
import com.brilaza.twohour.TestServer;
import com.edu.twohour.model.entity.TestBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.remote.NewApiClient;
import app.viewmodel2.QuestionViewModel;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    @Test
    public void marksTheRightAnswerAndShowsTheAnalysis() {
        NewStudent.signIn(NewStudent.server());
        // The question object is passed whole as the serializable "data" extra, the input
        // TestActivity reads.
        TestBean test = NewApiClient.getApi().getVideoExam("11").blockingGet().data.get(0);
        TestActivity activity = Robolectric.buildActivity(TestActivity.class, new Intent().putExtra("data", test)).setup().get();
        // Choosing B on a question whose answer is A; the result line names both letters, and the
        // note shows the question's topicAnalysis.
        activity.findViewById(R.id.ll_option_b_question_panel).performClick();
        TextView answer = activity.findViewById(R.id.tv_answer_result_question_panel);
        TestServer.await(() -> answer.getText().length() > 0);
        assertEquals("正确答案是 A    您的答案是 B", answer.getText().toString());
        assertEquals(test.topicAnalysis, ((TextView) activity.findViewById(R.id.tv_answer_note_question_panel)).getText().toString());
    }

    @Test
    public void theComplaintAndAdButtonsShownByTheConfigReportAndOpenTheMarket() {
        StandInServer server = NewStudent.server();
        NewStudent.signIn(server);
        // Makes the market page resolvable so both buttons' starts can be read back.
        ScoreActivityTest.installMarket();
        TestBean test = NewApiClient.getApi().getVideoExam("11").blockingGet().data.get(0);
        TestActivity activity = Robolectric.buildActivity(TestActivity.class, new Intent().putExtra("data", test)).setup().get();
        // Waits for the ad config in the activity's QuestionViewModel before answering; the test
        // then expects both buttons shown after the answer.
        TestServer.await(() -> new ViewModelProvider(activity).get(QuestionViewModel.class).getAdConfig().getValue() != null);
        activity.findViewById(R.id.ll_option_a_question_panel).performClick();
        View complaint = activity.findViewById(R.id.btn_complaint_test_panel);
        View ad = activity.findViewById(R.id.btn_open_ad_test_panel);
        assertEquals(View.VISIBLE, complaint.getVisibility());
        assertEquals(View.VISIBLE, ad.getVisibility());

        // Each click is followed by a wait for its report, so the reports arrive in click order:
        // operate 4 for the complaint, 5 for the ad, and the ad report carries the student's
        // phone.
        complaint.performClick();
        assertEquals(ScoreActivityTest.MARKET_PAGE, shadowOf(activity).getNextStartedActivity().getDataString());
        TestServer.await(() -> server.newModule.adReports.size() == 1);
        ad.performClick();
        assertEquals(ScoreActivityTest.MARKET_PAGE, shadowOf(activity).getNextStartedActivity().getDataString());
        TestServer.await(() -> server.newModule.adReports.size() == 2);
        assertEquals(4, server.newModule.adReports.get(0).get("operate").getAsInt());
        assertEquals(5, server.newModule.adReports.get(1).get("operate").getAsInt());
        assertEquals(NewStudent.PHONE, server.newModule.adReports.get(1).get("phone").getAsString());
    }
}
