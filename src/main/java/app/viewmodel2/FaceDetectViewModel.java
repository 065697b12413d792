/*
 * Handles face checks: it uploads a stored base64 image, sends one "self" image plus up to four
 * more images built from files, fetches check results, saves captured resources and reports check
 * outcomes, and it also reports courseware plays. Requests run on the io scheduler and deliver on
 * the main thread into LiveData fields that their getters create lazily, so each getter must be
 * called before its request completes. detectFace and uploadFaces turn errors into a Resp with
 * success false on their own LiveData and toggle the shared loading flag. Most other calls pass
 * errors to ApiErrors.handleError with a toast callback, and reportFaceCheck drops them. Several
 * methods read user.token and the "curDetectBase64" string from SpUtils.
 */
package app.viewmodel2;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import timber.log.Timber;
import android.app.Application;

import androidx.lifecycle.LiveData;

import androidx.lifecycle.MutableLiveData;

import com.edu.common.model.entity.BaseResp;
import com.edu.common.model.entity.Resp;
import com.edu.twohour.model.entity.FaceDetect;
import com.edu.twohour.model.entity.VideoInfo;

import app.base.BaseViewModel;

import app.config.ApiErrors;
import app.config.ImageCompressor;
import app.config.SpUtils;
import app.config.UiUtils;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;

import io.reactivex.disposables.Disposable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class FaceDetectViewModel extends BaseViewModel {
    /**
     * uploadResult gets uploadFaces responses and detectResult gets detectFace responses; both
     * also carry the error Resps built by postError.
     */
    private MutableLiveData<Resp<String>> uploadResult;
    private MutableLiveData<Resp<String>> detectResult;
    private MutableLiveData<BaseResp> baseResult;
    private MutableLiveData<Boolean> loading;
    private MutableLiveData<Resp<Object>> videoResult;
    private MutableLiveData<Resp<FaceDetect>> faceDetectResult;
    private MutableLiveData<BaseResp> saveResult;

    public FaceDetectViewModel(Application application) {
        super(application);
    }

    /**
     * Converts each file, in list order, to a base64 string through ImageCompressor with false as
     * its second argument; an empty list gives an empty array, and any compressor exception goes
     * to the caller.
     */
    private static String[] encodeFiles(ArrayList<File> files) {
        String[] base = new String[files.size()];
        for (int i = 0; i < files.size(); i++) {
            ImageCompressor compressor = new ImageCompressor(files.get(i), false);
            base[i] = compressor.compressToBase64();
        }
        return base;
    }

    /**
     * Writes the JSON text by hand as {"self":"<base[0]>","image":"<joined>"} and returns the
     * detectFace request. Values are appended without escaping, so each must hold no quote or
     * backslash. base[0] is read before the switch, so an empty array throws
     * ArrayIndexOutOfBoundsException, which in uploadFaces ends in onError.
     */
    private SingleSource<Resp<String>> buildFaceRequest(String[] base) {
        JSONObject json = new JSONObject();
        StringBuffer self = new StringBuffer();
        StringBuffer image = new StringBuffer();

        self.append("{\"self\":\"")
                .append(base[0])
                .append("\",\"image\":\"");

        // the first image is "self", up to four more are joined with '#'
        switch (base.length) {
            // With one file the image part is empty, giving {"self":"A","image":""}.
            case 0:
            case 1:
                break;
            case 2:
                image.append(base[1]);
                break;
            // Example with three files A, B and C: image becomes "B#C".
            case 3:
                image.append(base[1]);
                if (image.length() > 0) {
                    image.append("#");
                }
                image.append(base[2]);
                break;
            case 4:
                image.append(base[1]);
                if (image.length() > 0) {
                    image.append("#");
                }
                image.append(base[2]);
                if (image.length() > 0) {
                    image.append("#");
                }
                image.append(base[3]);
                break;
            // With five or more files only base[1] to base[4] are joined, so any file after the
            // fifth is left out of the request.
            default:
                image.append(base[1]);
                if (image.length() > 0) {
                    image.append("#");
                }
                image.append(base[2]);
                if (image.length() > 0) {
                    image.append("#");
                }
                image.append(base[3]);
                if (image.length() > 0) {
                    image.append("#");
                }
                image.append(base[4]);
                break;
        }

        self.append(image)
                .append("\"}");

        // The hand-built text goes out with a UTF-8 JSON media type; the returned Single is what
        // flatMap in uploadFaces subscribes to.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), self.toString());
        return api.detectFace(requestBody);

    }

    /**
     * These helpers take a Disposable to match doOnSubscribe. They use postValue because in
     * detectFace and uploadFaces doFinally sits before observeOn and so runs on the io thread.
     * loading must already exist, via getLoading, before either request starts.
     */
    private void startLoading(Disposable disposable) {
        loading.postValue(true);
    }

    private void stopLoading() {
        loading.postValue(false);
    }

    /**
     * Identical to startLoading: detection and face upload share the one loading LiveData.
     */
    private void startDetectLoading(Disposable disposable) {
        loading.postValue(true);
    }

    private void stopDetectLoading() {
        loading.postValue(false);
    }

    /**
     * Created lazily; fetchFaceDetect and fetchFaceDetectDelayed both write to this same instance.
     */
    public LiveData<Resp<FaceDetect>> getFaceDetectResult() {
        if (faceDetectResult == null) {
            faceDetectResult = new MutableLiveData<>();
        }
        return faceDetectResult;
    }

    public LiveData<Resp<Object>> getVideoResult() {
        if (videoResult == null) {
            videoResult = new MutableLiveData<>();
        }
        return videoResult;
    }

    public LiveData<Boolean> getLoading() {
        if (loading == null) {
            loading = new MutableLiveData<>();
        }
        return loading;
    }

    public LiveData<BaseResp> getBaseResult() {
        if (baseResult == null) {
            baseResult = new MutableLiveData<>();
        }
        return baseResult;
    }

    /**
     * This getter and getUploadResult return the MutableLiveData type, not LiveData.
     */
    public MutableLiveData<Resp<String>> getDetectResult() {
        if (detectResult == null) {
            detectResult = new MutableLiveData<>();
        }
        return detectResult;
    }

    public MutableLiveData<Resp<String>> getUploadResult() {
        if (uploadResult == null) {
            uploadResult = new MutableLiveData<>();
        }
        return uploadResult;
    }

    /**
     * Reports a play event for the courseware with a fixed operationType of 3 and the given
     * resourceUrl, logs the JSON, and publishes the response to videoResult; user and videoResult
     * must already be set.
     */
    public void submitVideoRecord(VideoInfo videoInfo, String resourceUrl) {
        JSONObject data = new JSONObject();
        try {
            data.put("coursewareId", videoInfo.courseWareId);
            data.put("channelCode", videoInfo.channelCode);
            data.put("operationType", 3);
            data.put("resourceUrl", resourceUrl);

            Timber.i("json:%s", data);
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), data.toString());
            api.reportCoursewarePlay(user.token, requestBody)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleObserver<Resp<Object>>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onSuccess(Resp<Object> objectResp) {
                            videoResult.setValue(objectResp);
                        }

                        @Override
                        public void onError(Throwable e) {
                            ApiErrors.handleError(e, () -> setLoading(true), UiUtils::showToast);

                        }
                    });
        } catch (JSONException e) {
            Timber.e(e);
        }
    }

    /**
     * Sends the string stored under "curDetectBase64" as the request body to uploadBase64Image,
     * as-is, with no JSON wrapping added here.
     */
    public void detectFace() {
        String base64 = SpUtils.getDefault().getString("curDetectBase64");
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), base64);
        api.uploadBase64Image(requestBody)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(this::startDetectLoading).doFinally(this::stopDetectLoading)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<Resp<String>>() {
                    // Wraps an error message in a Resp with success false, so observers of
                    // detectResult handle failures through the same LiveData as successes.
                    private void postError(String msg) {
                        Resp<String> errorResp = new Resp<>();
                        errorResp.success = false;
                        errorResp.message = msg;
                        detectResult.setValue(errorResp);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(Resp<String> stringResp) {
                        detectResult.setValue(stringResp);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // No loading callback is passed (null), and the message goes to postError
                        // rather than to a toast.
                        ApiErrors.handleError(e, null, this::postError);
                    }
                });
    }

    /**
     * Encoding runs inside the chain. buildFaceRequest then turns the strings into the detect
     * request. Responses and errors are posted to uploadResult; an error arrives with success false.
     */
    public void uploadFaces(ArrayList<File> files) {
        // fromCallable delays encoding until subscription; subscribeOn applies to the whole
        // upstream, so both encoding and the detectFace call run on the io scheduler, off the main
        // thread.
        Single.fromCallable(() -> encodeFiles(files))
                .flatMap(this::buildFaceRequest)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(this::startLoading).doFinally(this::stopLoading)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<Resp<String>>() {
                    private void postError(String msg) {
                        Resp<String> errorResp = new Resp<>();
                        errorResp.success = false;
                        errorResp.message = msg;
                        uploadResult.setValue(errorResp);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(Resp<String> stringResp) {
                        uploadResult.setValue(stringResp);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors from encoding, request building or the network all end here and
                        // reach uploadResult through postError.
                        ApiErrors.handleError(e, null, this::postError);
                    }
                });
    }


    /**
     * Stores a resource under resourceKey with the user's token and publishes the BaseResp to
     * saveResult; a JSONException is rethrown as a RuntimeException instead of being logged as in
     * the other methods.
     */
    public void saveResource(String resourceKey, String resource) {

        try {
            JSONObject data = new JSONObject();
            data.put("resourceKey", resourceKey);
            data.put("resourceContent", resource);
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), data.toString());

            api.captureFace(user.token, requestBody)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<BaseResp>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onSuccess(BaseResp value) {
                    saveResult.setValue(value);
                }

                @Override
                public void onError(Throwable e) {
                    ApiErrors.handleError(e, () -> setLoading(true), new ApiErrors.MessageCallback() {
                        @Override
                        public void onError(String msg) {
                            UiUtils.showToast(msg);
                        }
                    });
                }
            });
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Reports a face-check outcome together with the stored "curDetectBase64" image; neither the
     * response nor errors are published anywhere.
     */
    public void reportFaceCheck(String faceCheckProvider, String score, String pass, String faceCheckType, String resourceKey) {
        JSONObject data = new JSONObject();
        try {
            String self = SpUtils.getDefault().getString("curDetectBase64");
            data.put("base64Data", self);
            data.put("provider", faceCheckProvider);
            data.put("score", score);

            // pass is normalized: only the exact string "1" is kept, and anything else, including
            // null, is sent as "0". For example, pass "true" sends "0" and also adds resource.
            if ("1".equals(pass)) {
                data.put("pass", pass);
            } else {
                data.put("pass", "0");
            }

            data.put("faceCheckType", faceCheckType);

            // resourceKey is included only when pass is not "1", the same case that sends "0"
            // above.
            if (!"1".equals(pass)) {
                data.put("resource", resourceKey);
            }

            data.put("appClient", "android");

            api.saveFaceCheck(user.token, RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), data.toString()))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<BaseResp>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onSuccess(BaseResp value) {

                }

                @Override
                public void onError(Throwable e) {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Requests the face-check state for faceCheckType with the user's token and publishes it to
     * faceDetectResult; getFaceDetectResult must have been called first.
     */
    public void fetchFaceDetect(String faceCheckType) {

        api.checkFace(faceCheckType, user.token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<Resp<FaceDetect>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(Resp<FaceDetect> respFaceDetectResp) {
                        faceDetectResult.setValue(respFaceDetectResp);
                    }

                    @Override
                    public void onError(Throwable e) {
                        ApiErrors.handleError(e, () -> setLoading(true), new ApiErrors.MessageCallback() {
                            @Override
                            public void onError(String msg) {
                                UiUtils.showToast(msg);
                            }
                        });
                    }
                });
    }

    /**
     * Same as fetchFaceDetect, except that delay holds a successful response for one second after
     * it arrives before it reaches the main thread.
     */
    public void fetchFaceDetectDelayed(String faceCheckType) {

        api.checkFace(faceCheckType, user.token).delay(1L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<Resp<FaceDetect>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(Resp<FaceDetect> respFaceDetectResp) {
                        faceDetectResult.setValue(respFaceDetectResp);
                    }

                    @Override
                    public void onError(Throwable e) {
                        ApiErrors.handleError(e, () -> setLoading(true), new ApiErrors.MessageCallback() {
                            @Override
                            public void onError(String msg) {
                                UiUtils.showToast(msg);
                            }
                        });
                    }
                });
    }

    /**
     * Holds saveResource responses; the LiveData exists only after the first call here.
     */
    public LiveData<BaseResp> getSaveResult() {
        if (saveResult == null) {
            saveResult = new MutableLiveData<>();
        }

        return saveResult;
    }
}
