/*
 * Compresses an image file, Base64-encodes it and uploads it, or sends an already-encoded string
 * to the same upload endpoint, and separately fetches a head-photo record. uploadPhoto,
 * uploadAvatar and submitFeedback all deliver their outcome into the one uploadResult LiveData,
 * failures included, while loading is set true when a request starts and false when it ends. The
 * LiveData fields are created only by their getters, so a screen must call getUploadResult,
 * getLoading and getHeadPhoto before starting the matching request. Every subscription's
 * Disposable is kept in disposables and released in onCleared.
 */
package app.viewmodel2;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import android.app.Application;
import android.util.Base64;

import androidx.lifecycle.LiveData;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.edu.common.model.entity.Resp;
import com.edu.twohour.model.entity.HeadPhotoBean;

import app.config.ImageCompressor;
import app.config.ApiErrors;

import app.remote.NewApi;
import app.remote.NewApiClient;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.io.File;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import org.json.JSONObject;

public class FeedbackPhotoViewModel extends AndroidViewModel {


    /**
     * Shared by every upload path; a failure arrives here as a Resp with success false and the
     * error text, so observers must check success rather than expect a separate error stream.
     */
    private MutableLiveData<Resp<String>> uploadResult;
    private MutableLiveData<Resp<HeadPhotoBean>> headPhoto;
    /**
     * True from subscription until the chain terminates; the show and hide helpers use postValue
     * because they do not always run on the main thread.
     */
    private MutableLiveData<Boolean> loading;
    /**
     * Obtained once when the instance is built and used by every request in this class.
     */
    protected NewApi apiService = NewApiClient.getApi();
    /**
     * Collects each subscription so onCleared can cancel any request still in flight.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    public FeedbackPhotoViewModel(Application application) {
        super(application);
    }

    @Override
    protected void onCleared() {
        // clear() disposes every collected subscription, so no callback writes to LiveData after
        // the ViewModel is gone, and it leaves the container usable, unlike dispose().
        disposables.clear();
        super.onCleared();
    }


    private static byte[] compressImage(File f) {
        ImageCompressor compressor = new ImageCompressor(f, false);
        byte[] bytes = compressor.compressToBytes();
        return bytes;
    }

    /**
     * Base64.NO_WRAP yields a single line with no line breaks, so 6 bytes become exactly 8
     * characters; that text is the whole request body, not a field inside a JSON object.
     */
    private SingleSource<Resp<String>> uploadEncodedPhoto(byte[] bytes) {
        JSONObject obj = new JSONObject();
        String imageData = Base64.encodeToString(bytes, Base64.NO_WRAP);

        RequestBody body = RequestBody.create(
                MediaType.parse("application/json;charset=UTF-8"),
                imageData
        );
        return apiService.uploadBase64Image(body);
    }

    /**
     * Builds the same request as uploadEncodedPhoto; uploadAvatar uses this one.
     */
    private SingleSource<Resp<String>> submitEncodedPhoto(byte[] bytes) {
        String imageData = Base64.encodeToString(bytes, Base64.NO_WRAP);
        RequestBody body = RequestBody.create(
                MediaType.parse("application/json;charset=UTF-8"),
                imageData
        );
        return apiService.uploadBase64Image(body);
    }

    private void showPhotoLoading(Disposable d) {
        // postValue works from any thread; doOnSubscribe runs on the thread that subscribes.
        loading.postValue(true);
    }

    private void hidePhotoLoading() {
        loading.postValue(false);
    }

    public void uploadPhoto(File f) {
        // Compression sits inside fromCallable, so with subscribeOn(io) both it and the upload run
        // off the main thread, and an exception while compressing ends the chain in onError.
        // doFinally comes before observeOn, so loading is cleared on the io thread.
        Single.fromCallable(() -> compressImage(f))//返回bytes[]
                .flatMap(this::uploadEncodedPhoto)//上传图片
                .subscribeOn(Schedulers.io())//网络线程链
                .doOnSubscribe(this::showPhotoLoading)
                .doFinally(this::hidePhotoLoading)
                .observeOn(AndroidSchedulers.mainThread())//响应数据主线程
                .subscribe(new SingleObserver<Resp<String>>() { // 响应ui线程
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onSuccess(Resp<String> stringResp) {
                        // setValue is allowed here because observeOn moved this callback to the
                        // main thread.
                        uploadResult.setValue(stringResp);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // No retry callback is given; whatever message ApiErrors produces is
                        // wrapped by postError.
                        ApiErrors.handleError(
                                e,
                                null,
                                msg -> postError(msg)
                        );
                    }

                    private void postError(String msg) {
                        // Builds a failure Resp by hand so errors and successes share
                        // uploadResult.
                        Resp<String> r = new Resp<>();
                        r.success = false;
                        r.message = msg;
                        uploadResult.setValue(r);
                    }

                });
    }


    /**
     * Sends photo unchanged as the request body, so the caller must pass data already encoded the
     * way uploadPhoto encodes it; the response lands in the same uploadResult, so observers cannot
     * tell which call produced it.
     */
    public void submitFeedback(String photo) {


        apiService.uploadBase64Image(
                        RequestBody.create(
                                MediaType.parse("application/json;charset=UTF-8"),
                                photo
                        )
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())//网络线程链
                .doOnSubscribe(this::showSubmitLoading)
                .doFinally(this::hideSubmitLoading)
                .observeOn(AndroidSchedulers.mainThread())//响应数据主线程
                .subscribe(new SingleObserver<Resp<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onSuccess(Resp<String> r) {

                        uploadResult.setValue(r);
                    }

                    private void postError(String msg) {
                        Resp<String> r = new Resp<>();
                        r.success = false;
                        r.message = msg;
                        uploadResult.setValue(r);
                    }

                    @Override
                    public void onError(Throwable e) {

                        ApiErrors.handleError(e, null, this::postError);
                    }
                });
    }

    private void showSubmitLoading(Disposable d) {
        loading.postValue(true);
    }

    private void hideSubmitLoading() {
        loading.postValue(false);
    }


    public void uploadAvatar(File file) {
        // Same compress-then-upload path as uploadPhoto, through compressImageFile and
        // submitEncodedPhoto; loading and results use the same fields, so overlapping calls toggle
        // one shared flag.
        Single.fromCallable(() -> compressImageFile(file))
                .flatMap(this::submitEncodedPhoto)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(this::showUploadLoading)
                .doFinally(this::hideUploadLoading)
                .subscribe(new SingleObserver<Resp<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onSuccess(Resp<String> stringResp) {

                        uploadResult.setValue(stringResp);
                    }

                    private void postError(String msg) {
                        Resp<String> r = new Resp<>();
                        r.success = false;
                        r.message = msg;
                        uploadResult.setValue(r);
                    }

                    @Override
                    public void onError(Throwable e) {

                        ApiErrors.handleError(e, null, this::postError);
                    }
                });


    }

    private static byte[] compressImageFile(File file) {
        ImageCompressor compressor = new ImageCompressor(file, false);
        return compressor.compressToBytes();
    }

    private void showUploadLoading(Disposable d) {
        loading.postValue(true);
    }

    private void hideUploadLoading() {
        loading.postValue(false);
    }


    /**
     * Created on first call; later calls return the same instance, which the upload callbacks
     * write into.
     */
    public LiveData<Resp<String>> getUploadResult() {
        if (uploadResult == null) {
            uploadResult = new MutableLiveData<>();
        }
        return uploadResult;
    }

    public LiveData<Boolean> getLoading() {

        if (loading == null) {
            loading = new MutableLiveData<>();
        }
        return loading;
    }

    /**
     * Fetches the certificate record into headPhoto, so getHeadPhoto must be called first. On
     * error nothing is posted and headPhoto keeps its previous value; the request is skipped when
     * apiService is null.
     */
    public void loadHeadPhoto() {
        NewApi api = apiService;
        if (api != null) {
            api.getUserCertificates()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            new SingleObserver<Resp<HeadPhotoBean>>() {
                                @Override
                                public void onSubscribe(Disposable d) {
                                    disposables.add(d);
                                }

                                @Override
                                public void onSuccess(Resp<HeadPhotoBean> r) {
                                    headPhoto.setValue(r);
                                }

                                @Override
                                public void onError(Throwable e) {

                                }

                            });
        }

    }

    public MutableLiveData<Resp<HeadPhotoBean>> getHeadPhoto() {
        if (headPhoto == null) {
            headPhoto = new MutableLiveData<>();
        }
        return headPhoto;
    }
}
