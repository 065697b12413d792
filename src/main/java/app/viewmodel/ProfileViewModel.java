/*
 * Backs a profile screen with three token-based requests and two time values read from the cached
 * session. The constructor loads the cached user and opens the login screen when none is stored.
 * logout, changePassword and fetchUserInfo each run on an io thread and deliver to the main
 * thread. Each emits its reply into its own LiveData, which exists only after the matching getter
 * has been called. Failures are shown as a toast and are not emitted.
 */
package app.viewmodel;

import android.app.Application;
import android.content.Intent;

import androidx.lifecycle.LiveData;

import base.AppLiveData;
import base.BaseViewModel;

import com.brilaza.twohour.mvvm.model.entity.BaseResp;
import com.brilaza.twohour.mvvm.model.entity.Resp;
import com.brilaza.twohour.mvvm.model.entity.UserInfo;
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



public class ProfileViewModel extends BaseViewModel {

    private LegacyApi apiService = LegacyApiClient.getApi();
    private OldUserCache session;
    private OldUser user;
    private AppLiveData<Resp<String>> passwordResult;
    private AppLiveData<Resp<UserInfo>> userInfoResult;
    private AppLiveData<BaseResp> logoutResult;

    public ProfileViewModel(Application application) {
        super(application);
        session = OldUserCache.getInstance();
        checkLogin();
    }

    private void checkLogin() {
        user = session.getOldUser();
        if (user == null) {
            navigateToLogin(false);
        }
    }

    /**
     * Returns what OldUserCache.saveAvatarTime yields, with no network call.
     */
    public long getTotalStudyTime() {
        return session.saveAvatarTime();
    }

    /**
     * Sends the platform, key, device id and token to createYqDate and emits the BaseResp to
     * logoutResult. It does not clear the cached user; in this class only navigateToLogin(true)
     * does that.
     */
    public void logout() {
        apiService.createYqDate(
                        "android",
                        "YOUR_APP_KEY",
                        device.DeviceInfo.getDeviceId(),
                        user.token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<BaseResp>() {
                    @Override
                    public void onSuccess(BaseResp value) {
                        logoutResult.emit(value);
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
     * Reads the value from OldUserCache.getAvatarTime without changing it.
     */
    public long getLastStudyTime() {
        return session.getAvatarTime();
    }

    /**
     * Sends the new password after the token to getZjPath. The reply goes to passwordResult, so
     * getPasswordResult must be called first.
     */
    public void changePassword(String password) {
        apiService.getZjPath(
                        "android",
                        "YOUR_APP_KEY",
                        device.DeviceInfo.getDeviceId(),
                        user.token,
                        password)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<Resp<String>>() {
                    @Override
                    public void onSuccess(Resp<String> value) {
                        passwordResult.emit(value);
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

    public LiveData<Resp<String>> getPasswordResult() {
        if (passwordResult == null) {
            passwordResult = new AppLiveData<>();
        }
        return passwordResult;
    }

    /**
     * Fetches user details with the cached token and emits them to userInfoResult, which
     * getUserInfoResult creates.
     */
    public void fetchUserInfo() {
        apiService.getUserInfo(
                        "android",
                        "YOUR_APP_KEY",
                        device.DeviceInfo.getDeviceId(),
                        user.token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<Resp<UserInfo>>() {
                    @Override
                    public void onSuccess(Resp<UserInfo> value) {
                        userInfoResult.emit(value);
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

    public LiveData<Resp<UserInfo>> getUserInfoResult() {
        if (userInfoResult == null) {
            userInfoResult = new AppLiveData<>();
        }
        return userInfoResult;
    }

    /**
     * Created on first call, then the same instance is returned, so every observer sees every emit
     * from logout.
     */
    public LiveData<BaseResp> getLogoutResult() {
        if (logoutResult == null) {
            logoutResult = new AppLiveData<>();
        }
        return logoutResult;
    }

    /**
     * Passing true clears the cached user first. FLAG_ACTIVITY_NEW_TASK is needed because the
     * activity is started from the application context.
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
