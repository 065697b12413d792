/*
 * Holds the cached login and one token request for a screen. The constructor reads the cached user
 * from OldUserCache and opens the login screen at once when none is stored. refreshToken sends the
 * cached token on an io thread and delivers the reply on the main thread. The reply goes into the
 * LiveData that getTokenResult creates, so a screen must call getTokenResult before a reply can
 * arrive.
 */
package app.viewmodel;

import android.app.Application;
import android.content.Intent;

import androidx.lifecycle.LiveData;

import base.AppLiveData;
import base.BaseViewModel;

import com.brilaza.twohour.mvvm.model.entity.Resp;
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



public class AccountViewModel extends BaseViewModel {

    private LegacyApi apiService = LegacyApiClient.getApi();
    private AppLiveData<Resp<String>> tokenResult;
    private OldUserCache session;
    private OldUser user;

    public AccountViewModel(Application application) {
        super(application);
        session = OldUserCache.getInstance();
        checkLogin();
    }

    /**
     * Runs from the constructor and leaves user null when nothing is cached, so any later call
     * that reads user.token expects a logged-in session.
     */
    private void checkLogin() {
        user = session.getOldUser();
        if (user == null) {
            navigateToLogin(false);
        }
    }

    public LiveData<Resp<String>> getTokenResult() {
        if (tokenResult == null) {
            tokenResult = new AppLiveData<>();
        }
        return tokenResult;
    }

    /**
     * Passes the fixed platform and key strings, the device id and the cached token to logOut. A
     * reply is emitted to tokenResult; a failure only shows a toast and emits nothing.
     */
    public void refreshToken() {
        apiService.logOut(
                        "android",
                        "YOUR_APP_KEY",
                        device.DeviceInfo.getDeviceId(),
                        user.token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<Resp<String>>() {
                    @Override
                    public void onSuccess(Resp<String> value) {
                        tokenResult.emit(value);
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
     * Passing true removes the cached user before the switch. FLAG_ACTIVITY_NEW_TASK is required
     * because the activity is started from the application context rather than from an activity.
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

    /**
     * Drops the cached user without leaving the screen; the user field keeps its earlier value.
     */
    public void clearSession() {
        session.clearOldUser();
    }
}
