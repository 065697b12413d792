/*
 * Loads the list of study logs for the logged-in user. The constructor copies the token from the
 * cached user once. When the user or the token is missing, it opens the login screen and leaves
 * the token null. fetchStudyLogs sends that stored token on an io thread and emits the list on the
 * main thread into the LiveData from getStudyLogResult, which must be called first.
 */
package app.viewmodel;

import android.app.Application;
import android.content.Intent;

import androidx.lifecycle.LiveData;

import base.AppLiveData;
import base.BaseViewModel;

import com.brilaza.twohour.mvvm.model.entity.Resp;
import com.brilaza.twohour.mvvm.model.entity.StudyLog;
import com.brilaza.twohour.mvvm.ui.activity.LoginActivity;
import com.edu.common.model.entity.OldUser;

import app.config.ApiErrors;
import app.config.UiUtils;

import app.legacy.LegacyApi;
import app.legacy.LegacyApiClient;
import app.legacy.OldUserCache;



import java.util.List;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

public class StudyLogViewModel extends BaseViewModel {

    private LegacyApi apiService = LegacyApiClient.getApi();
    private AppLiveData<Resp<List<StudyLog>>> studyLogResult;
    /**
     * Copied once at construction, so a login that changes the cache later is not seen by this
     * instance.
     */
    private String token;
    private OldUserCache session;

    public StudyLogViewModel(Application application) {
        super(application);
        session = OldUserCache.getInstance();
        loadToken();
    }

    /**
     * Both a missing user and a user without a token send the screen to login; the early return
     * keeps token null in either case.
     */
    private void loadToken() {
        OldUser userInfo = session.getOldUser();
        if (userInfo == null || userInfo.token == null) {
            navigateToLogin(false);
            return;
        }
        token = userInfo.token;
    }

    public LiveData<Resp<List<StudyLog>>> getStudyLogResult() {
        if (studyLogResult == null) {
            studyLogResult = new AppLiveData<>();
        }
        return studyLogResult;
    }

    /**
     * Uses the stored token, not a fresh cache read. A list reply is emitted to studyLogResult,
     * while a failure only shows a toast.
     */
    public void fetchStudyLogs() {
        apiService.getStudyLogs("android", "YOUR_APP_KEY", device.DeviceInfo.getDeviceId(), token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<Resp<List<StudyLog>>>() {
                    @Override
                    public void onSuccess(Resp<List<StudyLog>> value) {
                        studyLogResult.emit(value);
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
     * Passing true clears the cached user before the login screen opens from the application
     * context with FLAG_ACTIVITY_NEW_TASK.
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
