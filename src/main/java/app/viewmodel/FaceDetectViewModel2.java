/*
 * Drives a face check screen against the legacy API, alongside three plain requests and an
 * instruction lookup. detectFace compresses a photo into a temporary cache file on an io thread
 * and uploads it as a multipart form with the token and two caller strings. It raises and lowers a
 * loading flag around the whole chain and deletes the file once the upload ends. Every reply
 * arrives on the main thread and goes to one of five lazily created LiveData fields. The matching
 * getter must run before the request it serves, because each callback emits straight into its
 * field.
 */
package app.viewmodel;

import android.app.Application;
import android.content.Intent;

import androidx.lifecycle.LiveData;

import base.AppLiveData;
import base.BaseViewModel;

import com.brilaza.twohour.mvvm.model.entity.FaceDetect;
import com.brilaza.twohour.mvvm.model.entity.Instruction;
import com.brilaza.twohour.mvvm.model.entity.Resp;
import com.brilaza.twohour.mvvm.ui.activity.LoginActivity;
import com.edu.common.model.entity.OldUser;

import app.config.ApiErrors;
import app.config.ImageCompressor;
import app.config.UiUtils;

import app.legacy.LegacyApi;
import app.legacy.LegacyApiClient;
import app.legacy.OldUserCache;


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



public class FaceDetectViewModel2 extends BaseViewModel {

    private LegacyApi apiService = LegacyApiClient.getApi();

    /**
     * Set to true when detectFace subscribes and to false when it finishes. It exists only after
     * getLoadingState has been called.
     */
    private AppLiveData<Boolean> faceLoading;
    private AppLiveData<Resp<FaceDetect>> faceResult;
    /**
     * checkResult receives requestCaptcha replies; submitResult receives sendVerifyCode replies
     * and their wrapped errors; instructionResult receives fetchInstruction replies.
     */
    private AppLiveData<Resp<String>> checkResult;
    private AppLiveData<Resp<String>> submitResult;
    private AppLiveData<Resp<Instruction>> instructionResult;
    private OldUserCache session;
    private OldUser user;

    public FaceDetectViewModel2(Application application) {
        super(application);
        session = OldUserCache.getInstance();
        checkLogin();
    }

    private void hideLoading() {
        faceLoading.update(false);
    }

    private void checkLogin() {
        user = session.getOldUser();
        if (user == null) {
            navigateToLogin(false);
        }
    }

    /**
     * Runs inside fromCallable on the io thread. The temp name is the current time in milliseconds
     * plus .jpg, so two calls in the same millisecond would share one file. The compressed copy is
     * written there, and its octet-stream body is placed in photoPart[0] for the next step. The
     * file is returned so the caller can name the upload part and delete the file afterwards.
     */
    private File prepareImage(String imagePath, RequestBody[] photoPart) {
        File photoFile = new File(getAppContext().getCacheDir(), System.currentTimeMillis() + ".jpg");
        ImageCompressor compressor = new ImageCompressor(new File(imagePath), false);
        compressor.compressToFile(photoFile);
        photoPart[0] = RequestBody.create(MediaType.parse("application/octet-stream"), photoFile);
        return photoFile;
    }

    /**
     * Each text value becomes its own multipart/form-data body, in this order: platform, key,
     * device id, token, arg1, arg2. The photo follows as the part named photoByte, using the temp
     * file name and the body that prepareImage stored.
     */
    private SingleSource<Resp<FaceDetect>> buildUploadRequest(String arg1, String arg2, RequestBody[] photoPart, File photoFile) {
        return apiService.detectFaceToFace(
                RequestBody.create(MediaType.parse("multipart/form-data"), "android"),
                RequestBody.create(MediaType.parse("multipart/form-data"), "YOUR_APP_KEY"),
                RequestBody.create(MediaType.parse("multipart/form-data"), device.DeviceInfo.getDeviceId()),
                RequestBody.create(MediaType.parse("multipart/form-data"), user.token),
                RequestBody.create(MediaType.parse("multipart/form-data"), arg1),
                RequestBody.create(MediaType.parse("multipart/form-data"), arg2),
                MultipartBody.Part.createFormData("photoByte", photoFile.getName(), photoPart[0])
        );
    }

    /**
     * Called through doOnSubscribe, so the flag turns true on the calling thread as soon as
     * detectFace subscribes, before any compression starts.
     */
    private void showLoading(Disposable disposable) {
        faceLoading.update(true);
    }

    public void navigateToLogin(boolean forceLogout) {
        if (forceLogout) {
            session.clearOldUser();
        }
        UiUtils.dismissLoading();
        Intent intent = new Intent(getAppContext(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getAppContext().startActivity(intent);
    }

    /**
     * Sends the token with the fixed values A and 1 and the caller's value to saveStudyTimes. Both
     * replies and failures end up in submitResult.
     */
    public void sendVerifyCode(String arg1) {
        apiService.saveStudyTimes(
                        "android",
                        "YOUR_APP_KEY",
                        device.DeviceInfo.getDeviceId(),
                        user.token,
                        "A",
                        "1",
                        arg1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<Resp<String>>() {
                    @Override
                    public void onSuccess(Resp<String> value) {
                        submitResult.emit(value);
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }

                    @Override
                    public void onError(Throwable error) {
                        // Wrapping the failure in a Resp lets observers of submitResult treat
                        // network errors and server replies through the same path.
                        Resp<String> errorResp = Resp.netErrorResp(ApiErrors.getErrorMessage(error));
                        submitResult.emit(errorResp);
                    }
                });
    }

    /**
     * Sends the token, the fixed value A and the given imei to addStudyLog. A reply goes to
     * checkResult; a failure only shows a toast and emits nothing.
     */
    public void requestCaptcha(String imei) {
        apiService.addStudyLog("android",
                        "YOUR_APP_KEY",
                        device.DeviceInfo.getDeviceId(),
                        user.token,
                        "A",
                        imei)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<Resp<String>>() {
                    @Override
                    public void onSuccess(Resp<String> value) {
                        checkResult.emit(value);
                    }

                    @Override
                    public void onError(Throwable error) {
                        UiUtils.showToast(ApiErrors.getErrorMessage(error));
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }
                });
    }

    public void detectFace(String arg1, String arg2, String imagePath) {
        // Filled on the worker thread by prepareImage and read by buildUploadRequest
        RequestBody[] photoPart = new RequestBody[1];
        // subscribeOn applies upstream, so both the compression and the upload run on an io
        // thread, while observeOn moves the result to the main thread. flatMap starts the upload
        // only after prepareImage has filled photoPart. A compression or upload error reaches
        // onError, which emits a netErrorResp to faceResult.
        Single.fromCallable(() -> prepareImage(imagePath, photoPart))
                .flatMap((photoFile) -> Single.wrap(buildUploadRequest(arg1, arg2, photoPart, photoFile))
                        .doFinally(() -> photoFile.delete()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe((disposable) -> showLoading(disposable))
                .doFinally(() -> hideLoading())
                .subscribe(new SingleObserver<Resp<FaceDetect>>() {
                    @Override
                    public void onSuccess(Resp<FaceDetect> value) {
                        faceResult.emit(value);
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }

                    @Override
                    public void onError(Throwable error) {
                        Resp<FaceDetect> errorResp = Resp.netErrorResp(ApiErrors.getErrorMessage(error));
                        faceResult.emit(errorResp);
                    }
                });
    }

    public LiveData<Resp<FaceDetect>> getFaceDetectResult() {
        if (faceResult == null) {
            faceResult = new AppLiveData<>();
        }
        return faceResult;
    }

    /**
     * The page key PlayVideoPage goes before the token in this call. A reply goes to
     * instructionResult; a failure only shows a toast.
     */
    public void fetchInstruction() {
        apiService.getRemark(
                        "android",
                        "YOUR_APP_KEY",
                        device.DeviceInfo.getDeviceId(),
                        "PlayVideoPage",
                        user.token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<Resp<Instruction>>() {
                    @Override
                    public void onSuccess(Resp<Instruction> value) {
                        instructionResult.emit(value);
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }

                    @Override
                    public void onError(Throwable error) {
                        UiUtils.showToast(ApiErrors.getErrorMessage(error));
                    }
                });
    }

    public LiveData<Resp<Instruction>> getInstructionResult() {
        if (instructionResult == null) {
            instructionResult = new AppLiveData<>();
        }
        return instructionResult;
    }

    /**
     * Like the other getters, this creates its field on first call and returns the same instance
     * afterwards.
     */
    public LiveData<Boolean> getLoadingState() {
        if (faceLoading == null) {
            faceLoading = new AppLiveData<>();
        }
        return faceLoading;
    }

    public LiveData<Resp<String>> getCheckResult() {
        if (checkResult == null) {
            checkResult = new AppLiveData<>();
        }
        return checkResult;
    }

    public LiveData<Resp<String>> getSubmitResult() {
        if (submitResult == null) {
            submitResult = new AppLiveData<>();
        }
        return submitResult;
    }
}
