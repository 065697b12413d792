/*
 * Handles login, phone-code binding, the stored current user and a server notice check. It extends
 * plain ViewModel, so it holds no Application. Network calls run on io and deliver on the main
 * thread. login and bindAccount post both replies and network-error responses to their LiveData,
 * while checkVersion turns a successful notice into a modal dialog on the top activity. Each
 * LiveData field is created lazily by its getter, which must run before the method that posts to
 * it, and saveUser does nothing until getCurrentUser has run.
 */
package app.viewmodel;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.brilaza.twohour.mvvm.model.entity.BaseResp;
import com.brilaza.twohour.mvvm.model.entity.Resp;
import com.edu.common.model.entity.OldUser;

import app.interceptor.ActivityTracker;
import app.config.ApiErrors;
import app.config.UiUtils;
import app.legacy.LegacyApi;
import app.legacy.LegacyApiClient;
import app.legacy.OldUserCache;

import base.AppLiveData;

import device.DeviceInfo;

import ui.dialog.ThemedAlertDialogBuilder;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import timber.log.Timber;

public class UserViewModel extends ViewModel {
    private static final String API_KEY = "YOUR_APP_KEY";

    private LegacyApi api = LegacyApiClient.getApi();
    private OldUserCache userStore = OldUserCache.getInstance();
    private AppLiveData<BaseResp> baseResult;
    private AppLiveData<Resp<OldUser>> userResult;
    private AppLiveData<OldUser> currentUser;

    /**
     * Only the exit case acts: confirming then finishes every activity that ActivityTracker holds.
     */
    private static void handleConfirm(boolean exit, DialogInterface dialog, int which) {
        if (exit) {
            ActivityTracker.getInstance().finishAll();
        }
    }

    private void showDialog(String message, boolean exit) {
        // Falls back to the last tracked activity when no current one is known, and shows nothing
        // if neither exists, since a dialog needs an Activity context.
        Activity foreground = ActivityTracker.getInstance().getCurrentActivity();
        if (foreground == null) {
            foreground = ActivityTracker.getInstance().getLastActivity();
        }
        if (foreground == null) {
            return;
        }
        Timber.i("topActivity->%s", foreground);
        // The dialog is not cancelable, so it closes through its single positive button, and exit
        // decides whether that button also closes the app.
        new ThemedAlertDialogBuilder(foreground)
                .setTitle("温馨提示")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("确定", (dia, i) -> handleConfirm(exit, dia, i))
                .create()
                .show();
    }

    public LiveData<BaseResp> getBaseResult() {
        if (baseResult == null) {
            baseResult = new AppLiveData<BaseResp>();
        }
        return baseResult;
    }

    /**
     * Publishes nothing when the cache holds no user, and needs getCurrentUser to have run first.
     */
    public void loadCurrentUser() {
        OldUser user = userStore.getOldUser();
        if (user != null) {
            currentUser.setValue(user);
        }
    }

    public LiveData<OldUser> getCurrentUser() {
        if (currentUser == null) {
            currentUser = new AppLiveData<OldUser>();
        }
        return currentUser;
    }

    public void checkVersion() {
        api.getNotice()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<Resp<String>>() {
                    @Override
                    public void onSuccess(Resp<String> result) {
                        // Null or unsuccessful notices are ignored; a successful one shows its
                        // text, and isInFix decides whether confirming it closes every activity.
                        if (result != null) {
                            if (result.isSuccess()) {
                                if (result.isInFix()) {
                                    showDialog(result.result, true);
                                } else {
                                    showDialog(result.result, false);
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        UiUtils.showToast(ApiErrors.getErrorMessage(e));
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                    }
                });
    }

    public LiveData<Resp<OldUser>> getUserResult() {
        if (userResult == null) {
            userResult = new AppLiveData<Resp<OldUser>>();
        }
        return userResult;
    }

    /**
     * Sends the phone and code to sendLoginCode; the server reply, or a network-error response,
     * goes to baseResult.
     */
    public void bindAccount(String phone, String code) {
        api.sendLoginCode("android", API_KEY, DeviceInfo.getDeviceId(), phone, code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<BaseResp>() {
                    @Override
                    public void onSuccess(BaseResp result) {
                        baseResult.setValue(result);
                    }

                    @Override
                    public void onError(Throwable e) {
                        baseResult.setValue(Resp.netErrorResp(ApiErrors.getErrorMessage(e)));
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                    }
                });
    }

    /**
     * The reply is posted as is, so observers must check its code before treating it as a
     * logged-in user; saving it is left to saveUser.
     */
    public void login(String account, String password) {
        api.login("android", API_KEY, DeviceInfo.getDeviceId(), account, password)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<Resp<OldUser>>() {
                    @Override
                    public void onSuccess(Resp<OldUser> result) {
                        userResult.setValue(result);
                    }

                    @Override
                    public void onError(Throwable e) {
                        userResult.setValue(Resp.netErrorResp(ApiErrors.getErrorMessage(e)));
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                    }
                });
    }

    public void saveUser(OldUser user) {
        // Persists first and then publishes, so an observer reacting to the new user already finds
        // it in the cache.
        if (currentUser != null && user != null) {
            userStore.saveOldUser(user);
            currentUser.setValue(user);
        }
    }
}
