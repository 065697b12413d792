/*
 * Checks for a stored legacy user when built and sends the app to the login screen if there is
 * none. It also posts user-info JSON to the legacy API. submitData runs the request on an io
 * thread and delivers the reply on the main thread. Successes go to submitResult, while failures
 * only raise a toast. Calls that read user.token need the user that the constructor loaded.
 */
package app.viewmodel;

import android.app.Application;
import android.content.Intent;

import base.AppLiveData;
import base.BaseViewModel;

import com.brilaza.twohour.mvvm.model.entity.Area;
import com.brilaza.twohour.mvvm.model.entity.BaseResp;
import com.brilaza.twohour.mvvm.model.entity.Resp;
import com.brilaza.twohour.mvvm.ui.activity.LoginActivity;
import com.edu.common.model.entity.OldUser;

import app.config.ApiErrors;
import app.config.UiUtils;
import app.legacy.LegacyApi;
import app.legacy.LegacyApiClient;
import app.legacy.OldUserCache;

import device.DeviceInfo;

import java.util.List;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

public class AreaViewModel extends BaseViewModel {
    private static final String API_KEY = "YOUR_APP_KEY";

    private LegacyApi api = LegacyApiClient.getApi();
    private OldUserCache userStore = OldUserCache.getInstance();
    private OldUser user;

    public AppLiveData<Resp<List<Area>>> areaResult = new AppLiveData<>();
    public AppLiveData<BaseResp> submitResult = new AppLiveData<>();
    public AppLiveData<byte[]> fileBytes = new AppLiveData<>();

    public AreaViewModel(Application application) {
        super(application);
        // The user is loaded only once, here, and no later call refreshes it, so a user saved
        // after construction is not seen by this instance.
        checkLogin();
    }

    private void checkLogin() {
        user = userStore.getOldUser();
        if (user == null) {
            logout(false);
        }
    }

    /**
     * resetUser decides whether the stored user is wiped; checkLogin passes false because no user
     * is stored at that point.
     */
    public void logout(boolean resetUser) {
        if (resetUser) {
            userStore.clearOldUser();
        }
        UiUtils.dismissLoading();
        Intent intent = new Intent(getApplication(), LoginActivity.class);
        // An Application context is not an Activity, so Android requires FLAG_ACTIVITY_NEW_TASK to
        // start an activity from it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplication().startActivity(intent);
    }

    public void submitData(String json) {

        // Sends the platform label, key, device id and session token, followed by the caller's
        // JSON string unchanged.
        api.submitUserInfo("android", API_KEY, DeviceInfo.getDeviceId(), user.token, json)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<BaseResp>() {
                    @Override
                    public void onSuccess(BaseResp result) {
                        submitResult.setValue(result);
                    }

                    // Failures are not posted to submitResult, so its observers only ever see
                    // replies that arrived from the server.
                    @Override
                    public void onError(Throwable e) {
                        UiUtils.showToast(ApiErrors.getErrorMessage(e));
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                    }
                });
    }
}
