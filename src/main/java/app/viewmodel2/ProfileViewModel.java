/*
 * Manages the user's profile photo: fetching a capture URL and the current head photo, handing on
 * a path from the camera screen, and saving a new photo URL. Like LoginViewModel, it resolves the
 * INewUser service through ARouter and reads the user once at construction. Each request's
 * subscription is added to one CompositeDisposable, which is cleared in onCleared. Request errors
 * are handed to ApiErrors together with a logout action that can clear the stored user and open
 * the login route. Only updateHeadPhoto drives loadingState, setting it around its request.
 */
package app.viewmodel2;

import com.alibaba.android.arouter.launcher.ARouter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import com.google.gson.Gson;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.CompositeDisposable;
import android.app.Application;

import androidx.lifecycle.LiveData;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.edu.common.model.api.service.INewUser;
import com.edu.common.model.entity.BaseResp;
import com.edu.common.model.entity.NewUser;
import com.edu.common.model.entity.Resp;
import com.edu.twohour.model.entity.HeadPhotoBean;

import app.config.ApiErrors;
import app.config.UiUtils;

import app.remote.NewApi;
import app.remote.NewApiClient;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.Single;
import io.reactivex.SingleObserver;

public class ProfileViewModel extends AndroidViewModel {

    private NewApi api = NewApiClient.getApi();

    private INewUser newUserService;
    private NewUser user;
    private MutableLiveData<Resp<HeadPhotoBean>> headPhotoResult;
    private MutableLiveData<BaseResp> updateHeadResult;
    /**
     * Set true when updateHeadPhoto subscribes and false when it ends. It is posted rather than
     * set, so any thread may write it.
     */
    private MutableLiveData<Boolean> loadingState;
    private MutableLiveData<Resp<String>> headPhotoUrlResult;
    private MutableLiveData<Resp<String>> bindResult;
    /**
     * Collects each request's Disposable from onSubscribe, so onCleared can dispose any that are
     * still running.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();


    public ProfileViewModel(Application application) {
        super(application);
        Object service = ARouter.getInstance().build("/2h/newUser").navigation();
        if (service instanceof INewUser) {
            this.newUserService = (INewUser) service;
        }
        loadUser();
    }

    /**
     * The user reference is taken only here, from the constructor. Every request checks it for
     * null before using its token.
     */
    private void loadUser() {
        this.user = this.newUserService.getUser();
    }

    /**
     * postValue lets this and hideLoading run on whatever thread doOnSubscribe and doFinally use.
     * Both need getLoadingState to have been called first, because loadingState is created there.
     */
    private void showLoading(Disposable d) {
        this.loadingState.postValue(Boolean.TRUE);
    }

    private void hideLoading() {
        this.loadingState.postValue(Boolean.FALSE);
    }

    /**
     * Does nothing without a user. Errors go to ApiErrors, so headPhotoUrlResult receives nothing on
     * failure.
     */
    public void fetchHeadPhotoUrl() {
        if (this.user != null) {
            Single<Resp<String>> pendingRequest =
                    this.api.openCapturePhoto(this.user.token);
            SingleObserver<Resp<String>> observer = new SingleObserver<Resp<String>>() {

                @Override
                public void onSubscribe(Disposable d) {
                    disposables.add(d);
                }

                @Override
                public void onSuccess(Resp<String> t) {
                    headPhotoUrlResult.setValue(t);
                }

                @Override
                public void onError(Throwable e) {
                    // The logout action is handed to ApiErrors along with the toast callback, and
                    // logout(true) also clears the service's user.
                    ApiErrors.handleError(e, () -> ProfileViewModel.this.logout(true), UiUtils::showToast);
                }
            };
            pendingRequest.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(observer);
        }
    }

    public MutableLiveData<Resp<String>> getHeadPhotoUrlResult() {
        if (this.headPhotoUrlResult == null) {
            this.headPhotoUrlResult = new MutableLiveData<Resp<String>>();
        }
        return this.headPhotoUrlResult;
    }

    public MutableLiveData<Resp<HeadPhotoBean>> getHeadPhotoResult() {
        if (this.headPhotoResult == null) {
            this.headPhotoResult = new MutableLiveData<Resp<HeadPhotoBean>>();
        }
        return this.headPhotoResult;
    }

    /**
     * Follows the same pattern as fetchHeadPhotoUrl, but publishes the reply to headPhotoResult
     * and does nothing without a user.
     */
    public void fetchHeadPhoto() {
        if (this.user != null) {
            Single<Resp<HeadPhotoBean>> pendingRequest =
                    this.api.getSelfHeadPhoto(this.user.token);
            SingleObserver<Resp<HeadPhotoBean>> observer = new SingleObserver<Resp<HeadPhotoBean>>() {

                @Override
                public void onSubscribe(Disposable d) {
                    disposables.add(d);
                }

                @Override
                public void onSuccess(Resp<HeadPhotoBean> t) {
                    headPhotoResult.setValue(t);
                }

                @Override
                public void onError(Throwable e) {
                    ApiErrors.handleError(e, () -> logoutAndExit(), UiUtils::showToast);
                }
                private void logoutAndExit() {
                    ProfileViewModel.this.logout(true);
                }

            };
            pendingRequest.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(observer);
        }
    }

    public LiveData<Boolean> getLoadingState() {
        if (this.loadingState == null) {
            this.loadingState = new MutableLiveData<Boolean>();
        }
        return this.loadingState;
    }


    public MutableLiveData<BaseResp> getUpdateHeadResult() {
        if (this.updateHeadResult == null) {
            this.updateHeadResult = new MutableLiveData<BaseResp>();
        }
        return this.updateHeadResult;
    }

    public LiveData<Resp<String>> getBindResult() {
        if (this.bindResult == null) {
            this.bindResult = new MutableLiveData<>();
        }
        return this.bindResult;
    }

    /** Hands on the photo that the camera screen uploaded, by the path that it returned. */
    public void bindPhoto(String path) {
        Resp<String> resp = new Resp<>();
        resp.success = true;
        resp.data = path;
        getBindResult();
        this.bindResult.setValue(resp);
    }

    /**
     * Logout user.
     */
    public void logout(boolean clearUser) {
        if (clearUser) {
            this.newUserService.setUser(null);
        }
        UiUtils.dismissLoading();
        ARouter.getInstance().build("/host/login").navigation();
    }

    @Override
    protected void onCleared() {
        // Disposes every request added in onSubscribe; the container stays usable, unlike dispose.
        disposables.clear();
        super.onCleared();
    }

    /**
     * Sends a JSON object built with Gson from a one-entry map; for example, url a.jpg gives
     * {"headPhotoUrl":"a.jpg"}. Nothing is sent without a user.
     */
    public void updateHeadPhoto(String url) {
        if (this.user != null) {
            Map<String, String> body = new HashMap<String, String>();
            body.put("headPhotoUrl", url);
            String json = new Gson().toJson(body);
            Single<BaseResp> request = this.api.updateHeadPhoto(this.user.token,
                    RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), json));
            SingleObserver<BaseResp> observer = new SingleObserver<BaseResp>() {
                @Override
                public void onSubscribe(Disposable d) {
                    disposables.add(d);
                }

                @Override
                public void onSuccess(BaseResp resp) {
                    updateHeadResult.setValue(resp);
                }

                @Override
                public void onError(Throwable e) {
                    ApiErrors.handleError(e, () -> logoutAndExit(), UiUtils::showToast);
                }
                private void logoutAndExit() {
                    ProfileViewModel.this.logout(true);
                }

            };
            // doOnSubscribe sets loadingState to true, and doFinally runs after success, error or
            // disposal, so loadingState returns to false once the request ends.
            request
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(d->showLoading(d))
                    .doFinally(() -> hideLoading())
                    .subscribe(observer);
        }

    }

}
