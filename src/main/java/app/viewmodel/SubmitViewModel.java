/*
 * Sends one request to addUser and reports its outcome through a single LiveData. Unlike the other
 * view models, it neither checks for a cached login nor sends a token or device id. A reply and a
 * failure both reach submitResult, so a screen must call getSubmitResult before submit.
 */
package app.viewmodel;

import android.app.Application;

import androidx.lifecycle.LiveData;

import base.AppLiveData;
import base.BaseViewModel;

import com.brilaza.twohour.mvvm.model.entity.Resp;

import app.config.ApiErrors;

import app.legacy.LegacyApi;
import app.legacy.LegacyApiClient;
import app.legacy.OldUserCache;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;



public class SubmitViewModel extends BaseViewModel {

    private LegacyApi apiService = LegacyApiClient.getApi();
    private OldUserCache session;

    private AppLiveData<Resp<String>> submitResult;

    public SubmitViewModel(Application application) {
        super(application);
        session = OldUserCache.getInstance();
    }

    public LiveData<Resp<String>> getSubmitResult() {
        if (submitResult == null) {
            submitResult = new AppLiveData<>();
        }
        return submitResult;
    }

    /**
     * The four fields are passed in this order with no checks here; the request runs on an io
     * thread and its result arrives on the main thread.
     */
    public void submit(String studentId, String password, String idCard, String phone) {
        apiService.addUser(studentId, password, idCard, phone)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<Resp<String>>() {
                    @Override
                    public void onSuccess(Resp<String> value) {
                        submitResult.emit(value);
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }

                    @Override
                    public void onError(Throwable error) {
                        // Turning the error into a Resp means observers get one value for every
                        // submit, whether the server answered or the request failed.
                        Resp<String> errorResp = Resp.netErrorResp(ApiErrors.getErrorMessage(error));
                        submitResult.emit(errorResp);
                    }
                });
    }
}
