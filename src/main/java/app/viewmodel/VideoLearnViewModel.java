/*
 * Serves the video learning screens: it lists videos by study status and type and fetches a text
 * path for a video. It also checks whether learning is finished for a stage and year, submits info
 * to a manager and logs out on the server. Each request runs on io and delivers on the main
 * thread. Successes go to the matching LiveData, while failures only raise a toast and post
 * nothing. The LiveData fields are created by their lazy getters, which must run before the
 * matching request method, and the user is loaded once at construction for the calls that need its
 * token.
 */
package app.viewmodel;

import android.app.Application;
import android.content.Intent;

import androidx.lifecycle.LiveData;

import base.AppLiveData;
import base.BaseViewModel;

import com.brilaza.twohour.mvvm.model.entity.BaseResp;
import com.brilaza.twohour.mvvm.model.entity.LearnState;
import com.brilaza.twohour.mvvm.model.entity.Resp;
import com.brilaza.twohour.mvvm.model.entity.Video;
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

public class VideoLearnViewModel extends BaseViewModel {
    private static final String API_KEY = "YOUR_APP_KEY";

    private LegacyApi api = LegacyApiClient.getApi();
    private OldUserCache userStore = OldUserCache.getInstance();
    private OldUser user;

    private AppLiveData<Resp<List<Video>>> videoListResult;
    private AppLiveData<Resp<String>> textResult;
    private AppLiveData<Resp<LearnState>> learnStateResult;
    private AppLiveData<Resp<String>> updateResult;
    private AppLiveData<BaseResp> logoutResult;
    private AppLiveData<Boolean> savedFlag;

    public VideoLearnViewModel(Application application) {
        super(application);
        checkLogin();
    }

    private void checkLogin() {
        user = userStore.getOldUser();
        if (user == null) {
            logout(false);
        }
    }

    /**
     * Removes the stored user only; it neither calls the server nor opens the login screen.
     */
    public void clearUser() {
        userStore.clearOldUser();
    }

    public void updateInfo(String keyValue, String avatarPath) {
        // Sends no session token, unlike fetchText and logoutRemote, so it does not read user.
        api.submitToManager("android", API_KEY, DeviceInfo.getDeviceId(), keyValue, avatarPath)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<Resp<String>>() {
                    @Override
                    public void onSuccess(Resp<String> result) {
                        updateResult.setValue(result);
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

    public void logoutRemote() {
        // Reads user.token, so a user must have been stored at construction; the server reply goes
        // to logoutResult, and the local user is kept.
        api.logOut("android", API_KEY, DeviceInfo.getDeviceId(), user.token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<BaseResp>() {
                    @Override
                    public void onSuccess(BaseResp result) {
                        logoutResult.setValue(result);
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

    /**
     * Returns whatever userStore.saveAvatarTime yields, unlike getDuration, which reads
     * getAvatarTime.
     */
    public long getSyncTime() {
        return userStore.saveAvatarTime();
    }

    public LiveData<Resp<String>> getTextResult() {
        if (textResult == null) {
            textResult = new AppLiveData<Resp<String>>();
        }
        return textResult;
    }

    /**
     * Returns the mutable AppLiveData rather than LiveData, so callers can set the flag
     * themselves; nothing in this class writes to it.
     */
    public AppLiveData<Boolean> getSavedFlag() {
        if (savedFlag == null) {
            savedFlag = new AppLiveData<Boolean>();
        }
        return savedFlag;
    }

    public LiveData<BaseResp> getLogoutResult() {
        if (logoutResult == null) {
            logoutResult = new AppLiveData<BaseResp>();
        }
        return logoutResult;
    }

    public long getDuration() {
        return userStore.getAvatarTime();
    }

    public LiveData<Resp<LearnState>> getLearnStateResult() {
        if (learnStateResult == null) {
            learnStateResult = new AppLiveData<Resp<LearnState>>();
        }
        return learnStateResult;
    }

    public LiveData<Resp<String>> getUpdateResult() {
        if (updateResult == null) {
            updateResult = new AppLiveData<Resp<String>>();
        }
        return updateResult;
    }

    /**
     * May be null when no user was stored at construction.
     */
    public OldUser getUser() {
        return user;
    }

    public void loadVideoList(String studyStatus, String videoType) {

        // Sends no token, only the study-status and video-type filters.
        api.getVideoListForUser("android", API_KEY, DeviceInfo.getDeviceId(), studyStatus, videoType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<Resp<List<Video>>>() {
                    @Override
                    public void onSuccess(Resp<List<Video>> result) {
                        videoListResult.setValue(result);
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

    public LiveData<Resp<List<Video>>> getVideoListResult() {
        if (videoListResult == null) {
            videoListResult = new AppLiveData<Resp<List<Video>>>();
        }
        return videoListResult;
    }

    public void fetchText(String videoId) {
        // Unlike loadVideoList, this call sends the session token ahead of the video id.
        api.getZjPath("android", API_KEY, DeviceInfo.getDeviceId(), user.token, videoId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<Resp<String>>() {
                    @Override
                    public void onSuccess(Resp<String> result) {
                        textResult.setValue(result);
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

    public void fetchLearnState(String stage, String year) {

        // Sends the stage and year without a token; the reply goes to learnStateResult.
        api.checkLearningFinished("android", API_KEY, DeviceInfo.getDeviceId(), stage, year)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<Resp<LearnState>>() {
                    @Override
                    public void onSuccess(Resp<LearnState> result) {
                        learnStateResult.setValue(result);
                    }

                    // As with the other requests here, a failure leaves learnStateResult
                    // unchanged, so observers cannot tell it apart from a call still pending.
                    @Override
                    public void onError(Throwable e) {
                        UiUtils.showToast(ApiErrors.getErrorMessage(e));
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                    }
                });
    }

    /**
     * With resetUser true the stored user is also wiped; false only redirects, as checkLogin does
     * when no user exists.
     */
    public void logout(boolean resetUser) {
        if (resetUser) {
            userStore.clearOldUser();
        }
        UiUtils.dismissLoading();
        Intent intent = new Intent(getApplication(), LoginActivity.class);
        // NEW_TASK is required because the Application context, not an Activity, starts the login
        // screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplication().startActivity(intent);
    }
}
