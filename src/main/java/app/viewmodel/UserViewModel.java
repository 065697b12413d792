package app.viewmodel;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.q;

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

import ui.dialog.b_2;

/**
 * Handles login, login codes, the notice check and the stored user. Unlike the other view models
 * it runs no login check on creation.
 */
public class UserViewModel extends q {
    private static final String API_KEY = "YOUR_APP_KEY";

    private LegacyApi api = LegacyApiClient.getApi();
    private OldUserCache userStore = OldUserCache.getInstance();
    private AppLiveData<BaseResp> baseResult;
    private AppLiveData<Resp<OldUser>> userResult;
    private AppLiveData<OldUser> currentUser;

    /**
     * Only confirming a dialog shown with exit true finishes every tracked activity; dialog and
     * which are ignored.
     */
    private static void handleConfirm(boolean exit, DialogInterface dialog, int which) {
        if (exit) {
            ActivityTracker.getInstance().finishAll();
        }
    }

    private void showDialog(String message, boolean exit) {
        // Falls back to the last tracked activity. With neither present, no dialog is shown and
        // the message is dropped.
        Activity foreground = ActivityTracker.getInstance().getCurrentActivity();
        if (foreground == null) {
            foreground = ActivityTracker.getInstance().getLastActivity();
        }
        if (foreground == null) {
            return;
        }
        qe.a_2.b("topActivity->%s", foreground);
        new b_2(foreground)
                .q("温馨提示")
                .g(message)
                .d(false)
                .m("确定", (dia, i) -> handleConfirm(exit, dia, i))
                .a()
                .show();
    }

    public LiveData<BaseResp> getBaseResult() {
        if (baseResult == null) {
            baseResult = new AppLiveData<BaseResp>();
        }
        return baseResult;
    }

    /**
     * A missing user publishes nothing. getCurrentUser must have run first.
     */
    public void loadCurrentUser() {
        OldUser user = userStore.getOldUser();
        if (user != null) {
            currentUser.o(user);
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
                .j(bc.a_2.b())
                .h(jb.b_2.c())
                .a(new kb.m_2<Resp<String>>() {
                    @Override
                    public void a(Resp<String> result) {
                        // Only a successful notice shows a dialog, and isInFix decides whether
                        // confirming it closes all activities.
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
                        // Failures only show a toast; no dialog appears.
                        UiUtils.showToast(ApiErrors.getErrorMessage(e));
                    }

                    @Override
                    public void b(lb.b_2 d) {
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
     * Calls sendLoginCode with phone and code. Replies and network failures both go to baseResult,
     * which getBaseResult must create first.
     */
    public void bindAccount(String phone, String code) {
        api.sendLoginCode("android", API_KEY, DeviceInfo.getDeviceId(), phone, code)
                .j(bc.a_2.b())
                .h(jb.b_2.c())
                .a(new kb.m_2<BaseResp>() {
                    @Override
                    public void a(BaseResp result) {
                        baseResult.o(result);
                    }

                    @Override
                    public void onError(Throwable e) {
                        baseResult.o(Resp.netErrorResp(ApiErrors.getErrorMessage(e)));
                    }

                    @Override
                    public void b(lb.b_2 d) {
                    }
                });
    }

    /**
     * The reply is only published, not stored; saveUser stores it. getUserResult must have run
     * first.
     */
    public void login(String account, String password) {
        api.login("android", API_KEY, DeviceInfo.getDeviceId(), account, password)
                .j(bc.a_2.b())
                .h(jb.b_2.c())
                .a(new kb.m_2<Resp<OldUser>>() {
                    @Override
                    public void a(Resp<OldUser> result) {
                        userResult.o(result);
                    }

                    @Override
                    public void onError(Throwable e) {
                        userResult.o(Resp.netErrorResp(ApiErrors.getErrorMessage(e)));
                    }

                    @Override
                    public void b(lb.b_2 d) {
                    }
                });
    }

    public void saveUser(OldUser user) {
        // Saving and publishing are both skipped for a null user and until getCurrentUser has run.
        if (currentUser != null && user != null) {
            userStore.saveOldUser(user);
            currentUser.o(user);
        }
    }
}
