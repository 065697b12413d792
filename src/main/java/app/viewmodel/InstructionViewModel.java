/*
 * Fetches the instruction for a flag from the legacy API and publishes it through
 * instructionResult. At construction it redirects to login when no user is stored. Each request's
 * Disposable goes into a CompositeDisposable that onCleared clears, so a reply arriving after the
 * view model is gone is dropped instead of delivered. getInstructionResult must be called before
 * loadInstruction, which writes to the field directly.
 */
package app.viewmodel;

import android.app.Application;
import android.content.Intent;

import androidx.lifecycle.LiveData;

import base.AppLiveData;
import base.BaseViewModel;

import com.brilaza.twohour.mvvm.model.entity.Instruction;
import com.brilaza.twohour.mvvm.model.entity.Resp;
import com.brilaza.twohour.mvvm.ui.activity.LoginActivity;
import com.edu.common.model.entity.OldUser;

import app.config.ApiErrors;
import app.config.UiUtils;
import app.legacy.LegacyApi;
import app.legacy.LegacyApiClient;
import app.legacy.OldUserCache;

import device.DeviceInfo;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class InstructionViewModel extends BaseViewModel {
    private static final String API_KEY = "YOUR_APP_KEY";

    private OldUserCache userStore = OldUserCache.getInstance();
    private LegacyApi api = LegacyApiClient.getApi();

    private AppLiveData<Resp<Instruction>> instructionResult;

    private OldUser user;

    /**
     * Collects every subscription made by loadInstruction so that all of them can be cancelled
     * together.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    public InstructionViewModel(Application application) {
        super(application);
        checkLogin();
    }

    private void checkLogin() {
        user = userStore.getOldUser();
        if (user == null) {
            logout(false);
        }
    }

    public void loadInstruction(String flag) {
        // Without a stored user the request is skipped entirely, since it needs the session token.
        if (user != null) {

            api.getRemark("android", API_KEY, DeviceInfo.getDeviceId(), flag, user.token)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleObserver<Resp<Instruction>>() {
                        @Override
                        public void onSuccess(Resp<Instruction> result) {
                            instructionResult.setValue(result);
                        }

                        // Failures only raise a toast, and instructionResult keeps its last value.
                        @Override
                        public void onError(Throwable e) {
                            UiUtils.showToast(ApiErrors.getErrorMessage(e));
                        }

                        @Override
                        public void onSubscribe(Disposable d) {
                            disposables.add(d);
                        }
                    });
        }
    }

    public LiveData<Resp<Instruction>> getInstructionResult() {
        if (instructionResult == null) {
            instructionResult = new AppLiveData<Resp<Instruction>>();
        }
        return instructionResult;
    }

    public void logout(boolean resetUser) {
        if (resetUser) {
            userStore.clearOldUser();
        }
        UiUtils.dismissLoading();
        Intent intent = new Intent(getApplication(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplication().startActivity(intent);
    }

    @Override
    protected void onCleared() {
        // clear disposes the pending requests but leaves the container reusable; it runs before
        // the parent's own cleanup.
        disposables.clear();
        super.onCleared();
    }
}
