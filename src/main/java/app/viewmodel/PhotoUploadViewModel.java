/*
 * Compresses a picked photo into the cache directory and uploads it as a multipart form for face
 * detection. It then publishes a Resp<File> that pairs the server's code and message with the
 * compressed file. A loading flag is posted true on subscribe and false when the chain ends,
 * whatever the outcome. Both LiveData fields are created by their getters, which must run before
 * uploadPhoto because it posts to them directly.
 */
package app.viewmodel;

import android.app.Application;
import android.content.Intent;

import androidx.lifecycle.LiveData;

import base.AppLiveData;
import base.BaseViewModel;

import app.config.ApiErrors;
import app.config.ImageCompressor;
import app.config.UiUtils;
import app.legacy.LegacyApi;
import app.legacy.LegacyApiClient;
import app.legacy.OldUserCache;

import com.brilaza.twohour.mvvm.model.entity.BaseResp;
import com.brilaza.twohour.mvvm.model.entity.Resp;
import com.brilaza.twohour.mvvm.ui.activity.LoginActivity;
import com.edu.common.model.entity.OldUser;

import device.DeviceInfo;


import java.io.File;
import java.util.concurrent.atomic.AtomicReference;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;

public class PhotoUploadViewModel extends BaseViewModel {
    private static final String API_KEY = "YOUR_APP_KEY";

    private LegacyApi api = LegacyApiClient.getApi();
    private OldUserCache userStore = OldUserCache.getInstance();
    private OldUser user;

    private AppLiveData<Resp<File>> uploadResult;
    private AppLiveData<Boolean> loading;

    public PhotoUploadViewModel(Application application) {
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
     * Stores the target file in outRef before compressing, so uploadPhoto can read it in
     * onSuccess; the same file is returned for the upload step.
     */
    private File compressImage(File file, AtomicReference<File> outRef) {
        ImageCompressor compressor = new ImageCompressor(file, false);
        // Names the output after the current time in milliseconds inside the app cache directory.
        outRef.set(new File(getApplication().getCacheDir(), System.currentTimeMillis() + ".jpg"));
        compressor.compressToFile(outRef.get());
        return outRef.get();
    }

    private SingleSource<BaseResp> buildUploadRequest(File compressed) {
        RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), compressed);
        // The part uses the field name takePhotos and the compressed file's name, with the body
        // typed as raw octet-stream.
        MultipartBody.Part photo = MultipartBody.Part.createFormData("takePhotos", compressed.getName(), body);
        // The text parts carry the platform label, key, device id and session token, in that
        // order.
        return api.detectFaceInImage(
                RequestBody.create(MediaType.parse("multipart/form-data"), "android"),
                RequestBody.create(MediaType.parse("multipart/form-data"), API_KEY),
                RequestBody.create(MediaType.parse("multipart/form-data"), DeviceInfo.getDeviceId()),
                RequestBody.create(MediaType.parse("multipart/form-data"), user.token),
                photo);
    }

    /**
     * The Disposable argument is not used; postValue lets this run from any thread.
     */
    private void showLoading(Disposable disposable) {
        loading.postValue(true);
    }

    private void hideLoading() {
        loading.postValue(false);
    }

    public void uploadPhoto(File file) {
        // outRef keeps the compressed file so it can be returned with the response
        AtomicReference<File> outRef = new AtomicReference<>();

        // doOnSubscribe and doFinally sit below observeOn. The loading flag goes true when
        // subscribe is called, and false after the observer has received the outcome or the chain
        // is disposed.
        Single.fromCallable(() -> compressImage(file, outRef))
                .flatMap(compressed -> buildUploadRequest(compressed))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> showLoading(disposable))
                .doFinally(() -> hideLoading())
                .subscribe(new SingleObserver<BaseResp>() {
                    // Copies the code and message from the BaseResp and attaches the compressed
                    // file, so a successful reply yields that reply's resCode and resMsg with
                    // result pointing at the cache-directory jpg.
                    @Override
                    public void onSuccess(BaseResp result) {
                        Resp<File> resp = new Resp<>();
                        resp.resCode = result.resCode;
                        resp.resMsg = result.resMsg;
                        resp.result = outRef.get();
                        uploadResult.setValue(resp);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Resp<File> resp = new Resp<>();
                        // Failures carry the fixed code net_gardanex and a null file, so observers
                        // tell them apart by resCode.
                        resp.resCode = "net_gardanex";
                        resp.resMsg = ApiErrors.getErrorMessage(e);
                        resp.result = null;
                        uploadResult.setValue(resp);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                    }
                });
    }

    public LiveData<Resp<File>> getUploadResult() {
        if (uploadResult == null) {
            uploadResult = new AppLiveData<Resp<File>>();
        }
        return uploadResult;
    }

    public LiveData<Boolean> getLoading() {
        if (loading == null) {
            loading = new AppLiveData<Boolean>();
        }
        return loading;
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
}
