/*
 * Uploads a compressed photo with a key name and value for face detection, records study times for
 * a flag, and keeps video progress in the shared user cache. detectFace compresses on an io thread
 * and hands the request body through a one-slot array to the multipart request. The temporary file
 * is deleted when that request ends, and the reply or a network-error Resp is posted to
 * faceDetectResult on the main thread. The result LiveData fields are created lazily by their
 * getters, and detectFace and recognize write to them directly, so the getters must have run
 * before those calls.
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

import com.brilaza.twohour.mvvm.model.entity.FaceDetect;
import com.brilaza.twohour.mvvm.model.entity.Resp;
import com.brilaza.twohour.mvvm.model.entity.VideoState;
import com.brilaza.twohour.mvvm.ui.activity.LoginActivity;
import com.edu.common.model.entity.OldUser;

import device.DeviceInfo;


import java.io.File;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;

public class FaceDetectViewModel extends BaseViewModel {
    private static final String API_KEY = "YOUR_APP_KEY";

    private LegacyApi api = LegacyApiClient.getApi();
    private OldUserCache userStore = OldUserCache.getInstance();
    private OldUser user;

    private AppLiveData<Resp<FaceDetect>> faceDetectResult;
    private AppLiveData<Resp<String>> recognizeResult;

    public FaceDetectViewModel(Application application) {
        super(application);
        checkLogin();
    }

    private void checkLogin() {
        user = userStore.getOldUser();
        if (user == null) {
            logout(false);
        }
    }

    // the photo's request body is handed to the next step through bodyOut
    private File compressImage(String inputPath, RequestBody[] bodyOut) {
        // Writes into the app cache directory under a name built from the current time in
        // milliseconds; detectFace deletes this file after the request.
        File file = new File(getApplication().getCacheDir(), System.currentTimeMillis() + ".jpg");
        ImageCompressor compressor = new ImageCompressor(new File(inputPath), false);
        compressor.compressToFile(file);
        // The body streams the compressed file as raw octet-stream bytes, so the file must still
        // exist when the request is sent, which is why deletion waits for doFinally.
        bodyOut[0] = RequestBody.create(MediaType.parse("application/octet-stream"), file);
        return file;
    }

    private SingleSource<Resp<FaceDetect>> buildPhotoRequest(String keyName, String keyValue, RequestBody[] bodyRef, File file) {

        // Wraps the body from compressImage as the form field photoByte, using the temporary
        // file's name as the part filename.
        MultipartBody.Part photo = MultipartBody.Part.createFormData("photoByte", file.getName(), bodyRef[0]);
        // Each text value is sent as its own multipart part: platform label, key, device id,
        // session token, then the caller's key name and value.
        return api.detectFaceToFace(
                RequestBody.create(MediaType.parse("multipart/form-data"), "android"),
                RequestBody.create(MediaType.parse("multipart/form-data"), API_KEY),
                RequestBody.create(MediaType.parse("multipart/form-data"), DeviceInfo.getDeviceId()),
                RequestBody.create(MediaType.parse("multipart/form-data"), user.token),
                RequestBody.create(MediaType.parse("multipart/form-data"), keyName),
                RequestBody.create(MediaType.parse("multipart/form-data"), keyValue), photo);
    }

    public void detectFace(String keyName, String keyValue, String inputPath) {
        // A one-slot array lets the fromCallable lambda pass the request body on to the flatMap
        // step, because lambdas can only capture effectively final locals.
        RequestBody[] bodyRef = new RequestBody[1];

        // doFinally sits on the inner request, so the temporary file is deleted whether the upload
        // succeeds, fails or is disposed.
        Single.fromCallable(() -> compressImage(inputPath, bodyRef))
                .flatMap(file -> Single.wrap(buildPhotoRequest(keyName, keyValue, bodyRef, file))
                        .doFinally(file::delete))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<Resp<FaceDetect>>() {
                    @Override
                    public void onSuccess(Resp<FaceDetect> result) {
                        faceDetectResult.setValue(result);
                    }

                    // Errors from compression and from the request both arrive here and are posted
                    // as a network-error Resp, so the observer sees every outcome on one LiveData.
                    @Override
                    public void onError(Throwable e) {
                        faceDetectResult.setValue(Resp.netErrorResp(ApiErrors.getErrorMessage(e)));
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                    }
                });
    }

    public LiveData<Resp<FaceDetect>> getFaceDetectResult() {
        if (faceDetectResult == null) {
            faceDetectResult = new AppLiveData<Resp<FaceDetect>>();
        }
        return faceDetectResult;
    }

    public LiveData<Resp<String>> getRecognizeResult() {
        if (recognizeResult == null) {
            recognizeResult = new AppLiveData<Resp<String>>();
        }
        return recognizeResult;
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
     * Wipes only the stored video state; the logged-in user stays in the cache.
     */
    public void clearState() {
        userStore.clearVideoState();
    }

    public void recognize(String flag) {
        // Sends the fixed values A and 1 before the caller's flag; the reply, or a network-error
        // Resp, goes to recognizeResult.
        api.saveStudyTimes("android", API_KEY, DeviceInfo.getDeviceId(), user.token, "A", "1", flag)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<Resp<String>>() {
                    @Override
                    public void onSuccess(Resp<String> result) {
                        recognizeResult.setValue(result);
                    }

                    @Override
                    public void onError(Throwable e) {
                        recognizeResult.setValue(Resp.netErrorResp(ApiErrors.getErrorMessage(e)));
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                    }
                });
    }

    /**
     * Builds a VideoState from the two arguments and hands it to the cache.
     */
    public void saveVideoState(String time, int minute) {
        userStore.saveVideoState(new VideoState(time, minute));
    }
}
