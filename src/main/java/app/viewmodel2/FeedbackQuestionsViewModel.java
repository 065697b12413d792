/*
 * Fetches the list of feedback question options with the current user's token and publishes the
 * response through feedbackQuestions. getFeedbackQuestions creates that LiveData on first call and
 * must run before loadFeedbackQuestions, whose main-thread callback writes into it.
 */
package app.viewmodel2;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import android.app.Application;

import androidx.lifecycle.MutableLiveData;

import com.edu.common.model.entity.Resp;
import com.edu.twohour.model.entity.FeedbackQuestions;

import java.util.List;

import io.reactivex.SingleObserver;

import io.reactivex.disposables.Disposable;

import app.base.BaseViewModel;

public class FeedbackQuestionsViewModel extends BaseViewModel {

    // 反馈问题选项
    private MutableLiveData<Resp<List<FeedbackQuestions>>> feedbackQuestions;

    public FeedbackQuestionsViewModel(Application application) {
        super(application);
    }


    public MutableLiveData<Resp<List<FeedbackQuestions>>> getFeedbackQuestions() {
        if (feedbackQuestions == null) {
            feedbackQuestions = new MutableLiveData<>();
        }
        return feedbackQuestions;
    }

    /**
     * 取反馈问题选项
     */
    public void loadFeedbackQuestions() {
        // apiService and user come from BaseViewModel. On error nothing is posted, so observers
        // keep the previous list.
        apiService.getFeedbackQuestions(user.token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<Resp<List<FeedbackQuestions>>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(Resp<List<FeedbackQuestions>> r) {
                        // setValue is valid because observeOn moved this callback to the main
                        // thread.
                        feedbackQuestions.setValue(r);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                });
    }

}
