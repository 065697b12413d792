/*
 * Handles phone verification by SMS code: checking a code through checkOriginLinkPhone, binding a
 * phone with its code through updateLinkPhone, and posting a raw text body for a check. Unlike the
 * other view models, it extends AndroidViewModel directly, takes the API from NewApiClient and
 * gets the user from the INewUser service that ARouter resolves in the constructor. Both code
 * requests send the same device details (stored device id, IP and MAC) and publish the reply to
 * loginResult. The text check publishes to checkResult. Failures of all three only show a toast.
 */
package app.viewmodel2;

import io.reactivex.disposables.Disposable;
import timber.log.Timber;
import com.alibaba.android.arouter.launcher.ARouter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.edu.common.model.api.service.INewUser;
import com.edu.common.model.entity.BaseResp;
import com.edu.common.model.entity.NewUser;
import com.edu.common.model.entity.Resp;

import app.config.ApiErrors;
import app.config.SpUtils;
import app.config.UiUtils;

import app.net.NetworkUtils;

import app.remote.NewApi;
import app.remote.NewApiClient;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.util.UUID;

import io.reactivex.Single;
import io.reactivex.SingleObserver;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginViewModel extends AndroidViewModel {

    /**
     * Protected, so subclasses use the same API instance, which is obtained when the view model is
     * constructed.
     */
    protected NewApi repository = NewApiClient.getApi();

    private INewUser newUserService;
    private NewUser user;

    private MutableLiveData<Resp<String>> checkResult;
    private MutableLiveData<BaseResp> loginResult;

    /**
     * The user is read from the service only here. Each code request is skipped later if it is
     * null.
     */
    public LoginViewModel(Application application) {
        super(application);
        Object service = ARouter.getInstance().build("/2h/newUser").navigation();
        if (service instanceof INewUser) {
            this.newUserService = (INewUser) service;
        }
        this.user = this.newUserService.getUser();
    }

    /**
     * A fresh random UUID is used only as the default when no deviceId is stored. Putting the
     * value back stores that default, so the next read finds it instead of generating another.
     */
    private String getDeviceId() {
        String deviceId = SpUtils.getDefault().getString("deviceId", UUID.randomUUID().toString());
        SpUtils.getDefault().putString("deviceId", deviceId);
        return deviceId;
    }

    /**
     * Sends checkType 2 with the code and the phone to updateLinkPhone. The reply goes to
     * loginResult, the same field verifyCode uses, so the LiveData alone does not show which
     * request answered.
     */
    public void loginByCode(String phone, String code) {
        if (user == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("linkPhone", phone);
            json.put("checkType", 2);
            json.put("checkCode", code);
            json.put("deviceId", getDeviceId());
            // IP and MAC are looked up through NetworkUtils with the application context, not an
            // Activity.
            json.put("ip", NetworkUtils.getIpAddress(getApplication()));
            json.put("mac", NetworkUtils.getMacAddress(getApplication()));
            RequestBody body =
                    RequestBody.create(MediaType.parse("application/json;charset=UTF-8"),
                            json.toString());
            Single<BaseResp> request = this.repository.updateLinkPhone(user.token, body);
            SingleObserver<BaseResp> observer = new SingleObserver<BaseResp>() {

                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onSuccess(BaseResp baseResp) {
                    loginResult.setValue(baseResp);
                }

                @Override
                public void onError(Throwable e) {
                    // Errors only toast the message from ApiErrors. loginResult is not written, so
                    // an observer waiting on it gets nothing after a failure.
                    UiUtils.showToast(ApiErrors.getErrorMessage(e));
                }

            };
            request
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(observer);
        } catch (JSONException e) {
            Timber.e(e);
        }
    }

    /**
     * Builds the same body as loginByCode minus linkPhone and sends it to checkOriginLinkPhone. A
     * JSONException is logged, and then nothing is sent.
     */
    public void verifyCode(String code) {
        if (user == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("checkType", 2);
            json.put("checkCode", code);
            json.put("deviceId", getDeviceId());
            json.put("ip", NetworkUtils.getIpAddress(getApplication()));
            json.put("mac", NetworkUtils.getMacAddress(getApplication()));
            RequestBody body =
                    RequestBody.create(MediaType.parse("application/json;charset=UTF-8"),
                            json.toString());
            Single<BaseResp> request = this.repository.checkOriginLinkPhone(user.token, body);
            SingleObserver<BaseResp> observer = new SingleObserver<BaseResp>() {

                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onSuccess(BaseResp baseResp) {
                    loginResult.setValue(baseResp);
                }

                @Override
                public void onError(Throwable e) {
                    UiUtils.showToast(ApiErrors.getErrorMessage(e));
                }

            };
            request
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(observer);
        } catch (JSONException e) {
            Timber.e(e);
        }
    }

    /**
     * Sends value as the whole body under a JSON media type without parsing it, so the caller must
     * pass ready-made JSON. No token is attached and no user is needed, only the API.
     */
    public void submitPlainText(String value) {
        if (this.repository != null) {
            RequestBody body =
                    RequestBody.create(MediaType.parse("application/json;charset=UTF-8"),
                            value);
            Single<Resp<String>> request = this.repository.submitText(body);
            SingleObserver<Resp<String>> observer = new SingleObserver<Resp<String>>() {

                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onSuccess(Resp<String> baseResp) {
                    checkResult.setValue(baseResp);
                }

                @Override
                public void onError(Throwable e) {
                    UiUtils.showToast(ApiErrors.getErrorMessage(e));
                }

            };
            request
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(observer);
        }
    }

    /**
     * Both getters create their LiveData on first call. They must be called before a request
     * completes, since the callbacks call setValue on the fields directly.
     */
    public MutableLiveData<BaseResp> getLoginResult() {
        if (this.loginResult == null) {
            this.loginResult = new MutableLiveData<BaseResp>();
        }
        return this.loginResult;
    }

    public MutableLiveData<Resp<String>> getCheckResult() {
        if (this.checkResult == null) {
            this.checkResult = new MutableLiveData<Resp<String>>();
        }
        return this.checkResult;
    }

}
