package com.edu.twohour.mvvm.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.brilaza.twohour.NewStudent;
import com.brilaza.twohour.R;
import com.brilaza.twohour.TestServer;
import com.edu.common.model.entity.NewUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.remote.NewApi;
import app.remote.NewApiClient;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ScoreActivityTest {

    @Test
    public void showsTheMarkOutOfTheFullMark() {
        StandInServer server = NewStudent.server();
        NewUser user = NewStudent.signIn(server);
        NewApi api = NewApiClient.getApi();
        api.submitExamAnswer(user.token, RequestBody.create(MediaType.parse("application/json"),
                "{\"bizExamTopicId\":\"q1\",\"answer\":\"3\"}")).blockingGet();
        api.commitSafetyExam(user.token).blockingGet();

        ScoreActivity activity = Robolectric.buildActivity(ScoreActivity.class).setup().get();
        TextView score = activity.findViewById(R.id.txt_subject1_score_2);
        TestServer.await(() -> score.getText().length() > 0);
        assertEquals("40分\n满分100", score.getText().toString());
        TextView info = activity.findViewById(R.id.txt_subject1_time_2);
        assertTrue(info.getText().toString().startsWith("考试用时："));
    }
}
