package com.edu.twohour.mvvm.ui.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.brilaza.twohour.NewStudent;
import com.brilaza.twohour.R;
import com.brilaza.twohour.TestServer;
import com.edu.twohour.model.entity.TestBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.remote.NewApiClient;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    @Test
    public void marksTheRightAnswerAndShowsTheAnalysis() {
        NewStudent.signIn(NewStudent.server());
        TestBean test = NewApiClient.getApi().getVideoExam("11").blockingGet().data.get(0);
        TestActivity activity = Robolectric.buildActivity(TestActivity.class, new Intent().putExtra("data", test)).setup().get();
        activity.findViewById(R.id.ll_option_b_question_panel).performClick();
        TextView answer = activity.findViewById(R.id.tv_answer_result_question_panel);
        TestServer.await(() -> answer.getText().length() > 0);
        assertEquals("正确答案是 A    您的答案是 B", answer.getText().toString());
        assertEquals(test.topicAnalysis, ((TextView) activity.findViewById(R.id.tv_answer_note_question_panel)).getText().toString());
    }
}
