/*
 * Loads the current user's identity-verification record and uploads verification material, either
 * as raw text or as a compressed image encoded in Base64. Each public action builds an RxJava
 * Single from the api and user token inherited from BaseViewModel, runs it on the io scheduler and
 * delivers the reply on the main thread into one of three LiveData fields. Those fields are
 * created lazily by their getters, and the callbacks write to them directly, so a caller must call
 * the matching getter before starting a request. Failures either go to ApiErrors.handleError or
 * come back as a Resp with success false.
 */
package app.viewmodel2;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.disposables.Disposable;
import android.app.Application;
import android.util.Base64;

import androidx.lifecycle.LiveData;

import androidx.lifecycle.MutableLiveData;

import com.edu.common.model.entity.Resp;
import com.edu.common.model.entity.UserAuthBean;

import app.base.BaseViewModel;
import app.config.ApiErrors;
import app.config.ImageCompressor;
import app.config.UiUtils;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.io.File;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;

import org.json.JSONObject;

public class AuthViewModel extends BaseViewModel {

    /**
     * Holds the latest identity record from loadAuth; only a successful reply writes it, so a
     * failed load leaves the previous value in place.
     */
    private MutableLiveData<Resp<UserAuthBean>> authResult;
    /**
     * Receives the server reply of uploadFile and, on failure, a locally built Resp that carries
     * the error message.
     */
    private MutableLiveData<Resp<String>> fileUploadResult;
    /**
     * Receives the server reply of uploadText and, on failure, a locally built Resp that carries
     * the error message.
     */
    private MutableLiveData<Resp<String>> textUploadResult;

    public AuthViewModel(Application application) {
        super(application);
    }

    /**
     * Compresses the image instead of reading it raw, so the upload size depends on
     * ImageCompressor and not on the file's size on disk. It is called inside fromCallable, so it
     * runs on the io scheduler.
     */
    private static byte[] readFileBytes(File file) {
        ImageCompressor compressor = new ImageCompressor(file, false);
        return compressor.compressToBytes();
    }

    /**
     * NO_WRAP keeps the Base64 text on one line with no line breaks. Every 3 input bytes become 4
     * characters, so 3000 compressed bytes are sent as a 4000-character text body.
     */
    private SingleSource<Resp<String>> encodeBase64Body(byte[] content) {
        JSONObject json = new JSONObject();
        String value = Base64.encodeToString(content, Base64.NO_WRAP);
        return this.api.uploadBase64Image(RequestBody.create(MediaType.parse("application/text;charset=UTF-8"), value));
    }

    /**
     * Fetches the record with the stored token. On error, the stop-loading action and the toast
     * callback are handed to ApiErrors, and authResult is not written.
     */
    public void loadAuth() {
        Single pendingRequest =
                this.api.getSelfIdentityAuth(this.user.token);

        SingleObserver observer = new SingleObserver<Resp<UserAuthBean>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onSuccess(Resp<UserAuthBean> authResp) {
                authResult.setValue(authResp);
            }

            @Override
            public void onError(Throwable e) {
                ApiErrors.handleError(e, () -> stopLoading(), UiUtils::showToast);
            }
            private void stopLoading() {
                AuthViewModel.this.setLoading(false);
            }

        };
        // subscribeOn moves the network call off the main thread, and observeOn brings the
        // callbacks back to it, which setValue requires.
        pendingRequest.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    public LiveData<Resp<String>> getTextUploadResult() {
        if (this.textUploadResult == null) {
            this.textUploadResult = new MutableLiveData<Resp<String>>();
        }
        return this.textUploadResult;
    }

    public LiveData<Resp<String>> getFileUploadResult() {
        if (this.fileUploadResult == null) {
            this.fileUploadResult = new MutableLiveData<Resp<String>>();
        }
        return this.fileUploadResult;
    }

    public LiveData<Resp<UserAuthBean>> getAuthResult() {
        if (this.authResult == null) {
            this.authResult = new MutableLiveData<Resp<UserAuthBean>>();
        }
        return authResult;
    }

    /**
     * The string is sent unchanged as the request body, not wrapped in JSON.
     */
    public void uploadText(String content) {
        Single pendingRequest = this.api.uploadIdentityAuth(this.user.token,
                RequestBody.create(MediaType.parse("application/text;charset=UTF-8"),
                        content));

        SingleObserver observer = new SingleObserver<Resp<String>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onSuccess(Resp<String> response) {
                textUploadResult.setValue(response);
            }

            @Override
            public void onError(Throwable e) {
                ApiErrors.handleError(e, null, msg -> {
                    showError(msg);
                });
            }
            // Turns an error message into a failed Resp, so the observer of textUploadResult sees
            // both success and failure through one stream.
            private void showError(String msg) {
                Resp<String> response = new Resp<String>();
                response.success = false;
                response.message = msg;
                textUploadResult.setValue(response);
            }
        };
        pendingRequest.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    public void uploadFile(File file) {
        // Compression and upload form one chain. fromCallable defers reading the file until
        // subscription, subscribeOn runs both steps on an io thread, and a failure in either step
        // reaches the same onError.
        Single.fromCallable(() -> readFileBytes(file))
                .flatMap(content ->encodeBase64Body(content))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<Resp<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onSuccess(Resp<String> response) {
                        fileUploadResult.setValue(response);
                    }

                    @Override
                    public void onError(Throwable e) {
                        ApiErrors.handleError(e, null, msg -> {
                            showError(msg);
                        });
                    }
                    private void showError(String msg) {
                        Resp<String> response = new Resp<String>();
                        response.success = false;
                        response.message = msg;
                        fileUploadResult.setValue(response);
                    }
                });
    }
}
