package app.viewmodel2;

import android.app.Application;

import b2.j_2;

import com.edu.common.model.entity.Resp;
import com.edu.twohour.model.entity.FeedbackQuestions;

import java.util.List;

import kb.m_2;

import lb.b_2;

import app.base.BaseViewModel;

public class FeedbackQuestionsViewModel extends BaseViewModel {

    // 反馈问题选项
    private j_2<Resp<List<FeedbackQuestions>>> feedbackQuestions;

    public FeedbackQuestionsViewModel(Application application) {
        super(application);
    }


    /**
     * Created on first call; loadFeedbackQuestions writes to this field with no null check, so
     * this getter must run before any load.
     */
    public j_2<Resp<List<FeedbackQuestions>>> getFeedbackQuestions() {
        if (feedbackQuestions == null) {
            feedbackQuestions = new j_2<>();
        }
        return feedbackQuestions;
    }

    /**
     * 取反馈问题选项
     */
    public void loadFeedbackQuestions() {
        // The token is passed as is. onError is empty, so on failure nothing is posted and
        // observers keep their last value.
        apiService.getFeedbackQuestions(user.token)
                .j(bc.a_2.b())
                .h(jb.b_2.c())
                .a(new m_2<Resp<List<FeedbackQuestions>>>() {
                    @Override
                    public void b(b_2 d) {

                    }

                    @Override
                    public void a(Resp<List<FeedbackQuestions>> r) {
                        feedbackQuestions.o(r);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                });
    }

}
