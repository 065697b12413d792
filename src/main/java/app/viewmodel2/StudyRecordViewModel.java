/*
 * Loads the student's study records and a progress status item for the current business id. Both
 * requests use the api and user from BaseViewModel and publish to LiveData created by their
 * getters, which must be called before a reply arrives. Study-record failures become a failed Resp
 * in the same LiveData, while progress failures go to ApiErrors with a toast.
 */
package app.viewmodel2;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.disposables.Disposable;
import android.app.Application;

import androidx.lifecycle.LiveData;

import androidx.lifecycle.MutableLiveData;

import com.edu.common.model.entity.Item;
import com.edu.common.model.entity.Resp;
import com.edu.twohour.model.entity.StudyRecord;

import app.base.BaseViewModel;
import app.config.ApiErrors;
import app.config.UiUtils;

import java.util.List;

import io.reactivex.Single;
import io.reactivex.SingleObserver;

public class StudyRecordViewModel extends BaseViewModel {

    private MutableLiveData<Resp<List<StudyRecord>>> studyRecords;

    private MutableLiveData<Resp<Item>> itemResult;

    public StudyRecordViewModel(Application application) {
        super(application);
    }

    /**
     * Returns without a request when there is no user or no token. bizId is sent as text through
     * String.valueOf.
     */
    public void loadItem() {
        if (this.user == null || this.user.token == null) {
            return;
        }
        Single<Resp<Item>> request = this.api.getProgressStatus(this.user.token, String.valueOf(this.user.bizId));
        SingleObserver<Resp<Item>> observer = new SingleObserver<Resp<Item>>() {

            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onSuccess(Resp<Item> resp) {
                itemResult.setValue(resp);
            }

            @Override
            public void onError(Throwable e) {
                // A failure leaves itemResult unchanged; only the stop-loading action and the
                // toast are handed to ApiErrors.
                ApiErrors.handleError(e, () -> stopLoading(), UiUtils::showToast);
            }
            private void stopLoading() {
                StudyRecordViewModel.this.setLoading(false);
            }

        };
        request.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }


    public LiveData<Resp<Item>> getItemResult() {
        if (this.itemResult == null) {
            this.itemResult =
                    new MutableLiveData<Resp<Item>>();
        }
        return this.itemResult;
    }

    public LiveData<Resp<List<StudyRecord>>> getStudyRecords() {
        if (this.studyRecords == null) {
            this.studyRecords = new MutableLiveData<>();
        }
        return this.studyRecords;
    }

    /**
     * Unlike loadItem, this reads the user's token without first checking for a user.
     */
    public void loadStudyRecords() {
        Single pendingRequest =
                this.api.getStudyRecords(this.user.token);
        SingleObserver observer = new SingleObserver<Resp<List<StudyRecord>>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onSuccess(Resp<List<StudyRecord>> resp) {
                studyRecords.setValue(resp);
            }

            @Override
            public void onError(Throwable e) {
                ApiErrors.handleError(e, () -> stopLoading(), error-> {
                    showError(error);
                });
            }
            private void stopLoading() {
                StudyRecordViewModel.this.setLoading(false);
            }

            // Wraps the error message in a Resp with success false, so the observer handles
            // records and errors on one path.
            private void showError(String msg) {
                Resp<List<StudyRecord>> resp = new Resp<List<StudyRecord>>();
                resp.success = false;
                resp.message = msg;
                studyRecords.setValue(resp);
            }

        };
        pendingRequest.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

}
