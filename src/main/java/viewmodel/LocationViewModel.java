/*
 * Feeds the host's login, update and location screens. Each request runs through run(), which
 * subscribes on the io scheduler, observes on the main thread, stores the result with setValue and
 * toasts any error message. login sends the captchaKey that the latest refreshCaptcha drew. User
 * saves go through UserStore and OldUserCache and are read back before being published, and
 * onCleared drops any request still in flight.
 */
package viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.alibaba.android.arouter.launcher.ARouter;
import com.edu.common.model.api.service.INewCommonService;
import com.edu.common.model.entity.Login;
import com.edu.common.model.entity.NewUser;
import com.edu.common.model.entity.OldUser;
import com.edu.common.model.entity.Resp;
import com.edu.common.model.entity.ResultMapLocationInfoBean;
import com.edu.common.model.entity.Update;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

import app.config.ApiErrors;
import app.config.UiUtils;
import app.legacy.OldUserCache;
import app.remote.NewApiClient;
import app.remote.UserStore;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import logging.Logger;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

/**
 * The host's screens: version check, captcha and login with the signed-in user's store, and the
 * place at a map point. Results arrive on the main thread.
 */
public class LocationViewModel extends AndroidViewModel {

    /**
     * Found by ARouter when the view model is built; the provider registered for this interface,
     * such as NewCommonService, serves the calls.
     */
    private final INewCommonService service = ARouter.getInstance().navigation(INewCommonService.class);
    private final CompositeDisposable disposables = new CompositeDisposable();

    private final MutableLiveData<Update> update = new MutableLiveData<>();
    private final MutableLiveData<NewUser> newUser = new MutableLiveData<>();
    private final MutableLiveData<OldUser> oldUser = new MutableLiveData<>();
    /**
     * Raw image bytes, when the captcha body is not JSON.
     */
    private final MutableLiveData<byte[]> captcha = new MutableLiveData<>();
    /**
     * Set instead of captcha when the server answers in JSON.
     */
    private final MutableLiveData<Resp<String>> captchaResult = new MutableLiveData<>();
    private final MutableLiveData<Resp<Login>> loginResult = new MutableLiveData<>();
    private final MutableLiveData<ResultMapLocationInfoBean> locationResult = new MutableLiveData<>();

    /** The key the server drew the shown captcha for; login sends it back with the code. */
    private String captchaKey;

    public LocationViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<Update> getUpdate() {
        return update;
    }

    public LiveData<NewUser> getNewUser() {
        return newUser;
    }

    public LiveData<OldUser> getOldUser() {
        return oldUser;
    }

    public LiveData<byte[]> getCaptcha() {
        return captcha;
    }

    public LiveData<Resp<String>> getCaptchaResult() {
        return captchaResult;
    }

    public LiveData<Resp<Login>> getLoginResult() {
        return loginResult;
    }

    public LiveData<ResultMapLocationInfoBean> getLocationResult() {
        return locationResult;
    }

    /**
     * Errors never reach the LiveData: ApiErrors turns them into a toast and the last value stays.
     */
    private <T> void run(Single<T> request, io.reactivex.functions.Consumer<T> onSuccess) {
        disposables.add(request.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess, e -> UiUtils.showToast(ApiErrors.getErrorMessage(e))));
    }

    public void checkUpdate() {
        run(service.checkUpdate(), update::setValue);
    }

    public void refreshCaptcha() {
        // A new key each time, so only the latest captcha's code matches what login sends.
        captchaKey = UUID.randomUUID().toString();
        run(NewApiClient.getApi().getCaptcha(captchaKey), this::onCaptcha);
    }

    /** An image body is shown as bytes; a JSON body carries the image in base64. */
    private void onCaptcha(ResponseBody body) throws java.io.IOException {
        MediaType type = body.contentType();
        // The subtype of application/json;charset=UTF-8 is json; image/png or a missing type goes
        // to the bytes branch.
        if (type != null && "json".equals(type.subtype())) {
            // string() consumes the body, so it is read once and parsed as Resp<String>.
            captchaResult.setValue(new Gson().fromJson(body.string(), new TypeToken<Resp<String>>() { }.getType()));
        } else {
            captcha.setValue(body.bytes());
        }
    }

    public void login(String idNumber, String phone, String code) {
        JSONObject json = new JSONObject();
        try {
            json.put("idNumber", idNumber);
            json.put("phone", phone);
            json.put("code", code);
            // Before any refreshCaptcha, captchaKey is null, and JSONObject.put with a null value
            // leaves that key out of the body.
            json.put("captchaKey", captchaKey);
        } catch (JSONException e) {
            // On failure nothing is sent and loginResult keeps its last value.
            Logger.logError(e);
            return;
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), json.toString());
        run(service.login(body), loginResult::setValue);
    }

    public void saveNewUser(NewUser user) {
        UserStore.getInstance().setUser(user);
        // Publishes what the store reads back, a copy parsed from JSON, not the object passed in.
        newUser.setValue(UserStore.getInstance().getUser());
    }

    public void clearNewUser() {
        UserStore.getInstance().setUser(null);
        // Observers see null once the stored entry is removed.
        newUser.setValue(null);
    }

    public void saveOldUser(OldUser user) {
        OldUserCache.getInstance().saveOldUser(user);
        // Publishes whatever the cache returns after saving.
        oldUser.setValue(OldUserCache.getInstance().getOldUser());
    }

    public void clearOldUser() {
        OldUserCache.getInstance().clearOldUser();
        oldUser.setValue(null);
    }

    /** Asks the server for the place at the point; a refusal leaves the last place shown. */
    public void setCoordinates(double latitude, double longitude) {
        // The point goes as latitude,longitude text, so 31.2 and 121.5 become "31.2,121.5", with
        // "gcj02" as the source argument.
        run(service.getLocationInfo(latitude + "," + longitude, "gcj02"), resp -> {
            if (resp.success) {
                locationResult.setValue(resp.data);
            } else {
                UiUtils.showToast(resp.message);
            }
        });
    }

    @Override
    protected void onCleared() {
        // clear() disposes the pending requests, so their results never land after the model is
        // gone.
        disposables.clear();
    }
}
