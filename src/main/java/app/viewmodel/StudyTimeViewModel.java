/*
 * Fetches the study time total for the logged-in user. The constructor reads the cached user once
 * and keeps only its token, redirecting to login when either is missing. fetchStudyTime sends that
 * token on an io thread and emits the reply on the main thread into the LiveData created by
 * getStudyTimeResult. That getter must therefore be called before fetching.
 */
package app.viewmodel;

import android.app.Application;
import android.content.Intent;

import androidx.lifecycle.LiveData;

import base.AppLiveData;
import base.BaseViewModel;

import com.brilaza.twohour.mvvm.model.entity.Resp;
import com.brilaza.twohour.mvvm.model.entity.StudyTime;
import com.brilaza.twohour.mvvm.ui.activity.LoginActivity;
import com.edu.common.model.entity.OldUser;

import app.config.ApiErrors;
import app.config.UiUtils;

import app.legacy.LegacyApi;
import app.legacy.LegacyApiClient;
import app.legacy.OldUserCache;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;



public class StudyTimeViewModel extends BaseViewModel {

    private LegacyApi apiService = LegacyApiClient.getApi();
    private AppLiveData<Resp<StudyTime>> studyTimeResult;
    /**
     * Set only by loadToken during construction and stays null if the session held no usable
     * token.
     */
    private String token;
    private OldUserCache session;

    public StudyTimeViewModel(Application application) {
        super(application);
        session = OldUserCache.getInstance();
        loadToken();
    }

    /**
     * A null user and a null token are treated alike: the login screen opens and the method
     * returns without setting token.
     */
    private void loadToken() {
        OldUser userInfo = session.getOldUser();
        if (userInfo == null || userInfo.token == null) {
            navigateToLogin(false);
            return;
        }
        token = userInfo.token;
    }

    /**
     * Passes the platform, key, device id and stored token to getUserStudyTime. The reply goes to
     * studyTimeResult; a failure shows a toast and leaves the LiveData unchanged.
     */
    public void fetchStudyTime() {
        apiService.getUserStudyTime(
                        "android",
                        "YOUR_APP_KEY",
                        device.DeviceInfo.getDeviceId(),
                        token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<Resp<StudyTime>>() {
                    @Override
                    public void onSuccess(Resp<StudyTime> value) {
                        studyTimeResult.emit(value);
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }

                    @Override
                    public void onError(Throwable error) {
                        UiUtils.showToast(ApiErrors.getErrorMessage(error));
                    }
                });
    }

    /**
     * Lazily created, then reused, so repeated fetches all reach the same observers.
     */
    public LiveData<Resp<StudyTime>> getStudyTimeResult() {
        if (studyTimeResult == null) {
            studyTimeResult = new AppLiveData<>();
        }
        return studyTimeResult;
    }

    /**
     * True clears the cached user first; FLAG_ACTIVITY_NEW_TASK is required when starting an
     * activity from the application context.
     */
    public void navigateToLogin(boolean forceLogout) {
        if (forceLogout) {
            session.clearOldUser();
        }
        UiUtils.dismissLoading();
        Intent intent = new Intent(getAppContext(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getAppContext().startActivity(intent);
    }
}
