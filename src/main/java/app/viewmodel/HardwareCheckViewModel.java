/*
 * Tracks whether the camera and voice checks have passed for the logged-in user. Each result is
 * persisted in the shared cache and published through checkResult. getCheckResult must run first:
 * loadCheck writes to the field without a null check, and the two mark methods do nothing until
 * the field exists.
 */
package app.viewmodel;

import android.app.Application;
import android.content.Intent;

import androidx.lifecycle.LiveData;

import base.AppLiveData;
import base.BaseViewModel;

import com.brilaza.twohour.mvvm.model.entity.HardwareCheck;
import com.brilaza.twohour.mvvm.ui.activity.LoginActivity;
import com.edu.common.model.entity.OldUser;

import app.config.UiUtils;
import app.legacy.LegacyApi;
import app.legacy.LegacyApiClient;
import app.legacy.OldUserCache;

public class HardwareCheckViewModel extends BaseViewModel {
    private OldUserCache userStore = OldUserCache.getInstance();
    private LegacyApi api = LegacyApiClient.getApi();

    private String userId;
    private String token;

    private AppLiveData<HardwareCheck> checkResult;

    public HardwareCheckViewModel(Application application) {
        super(application);
        checkLogin();
    }

    private void checkLogin() {
        OldUser user = userStore.getOldUser();
        // A user missing either userId or token counts as logged out, which leaves both fields
        // null.
        if (user == null || user.userId == null || user.token == null) {
            logout(false);
        } else {
            this.userId = user.userId;
            this.token = user.token;
        }
    }

    private void saveCheck(HardwareCheck hc) {
        userStore.saveHardwareCheck(hc);
    }

    public LiveData<HardwareCheck> getCheckResult() {
        if (checkResult == null) {
            checkResult = new AppLiveData<HardwareCheck>();
        }
        return checkResult;
    }

    /**
     * Nothing is published when no check is stored, so observers keep whatever value they had
     * before.
     */
    public void loadCheck() {
        HardwareCheck hc = userStore.getHardwareCheck();
        if (hc != null) {
            checkResult.setValue(hc);
        }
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

    /**
     * Starts from the currently published check, or a fresh one, so a voice result already
     * recorded is kept; the record is saved before it is published.
     */
    public void markCameraChecked() {
        if (checkResult != null) {
            HardwareCheck hc = checkResult.getValue();
            if (hc == null) {
                hc = new HardwareCheck();
            }
            hc.checkCamera = true;
            hc.enable = true;
            hc.checkCameraDate = System.currentTimeMillis();
            hc.userId = userId;
            saveCheck(hc);
            checkResult.setValue(hc);
        }
    }

    public void markVoiceChecked() {
        if (checkResult != null) {
            HardwareCheck hc = checkResult.getValue();
            if (hc == null) {
                hc = new HardwareCheck();
            }
            // Follows the same steps as markCameraChecked; enable becomes true whichever of the
            // two checks passed.
            hc.checkVoice = true;
            hc.enable = true;
            hc.checkVoiceDate = System.currentTimeMillis();
            hc.userId = userId;
            saveCheck(hc);
            checkResult.setValue(hc);
        }
    }
}
