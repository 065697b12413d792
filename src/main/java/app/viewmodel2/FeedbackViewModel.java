/*
 * Sends user feedback in two steps: a picture from a content Uri is compressed into a cache file
 * and uploaded as multipart, with the response published through uploadedImageUrl, then a JSON
 * body with text, contact, image URLs, device model and problem type is posted and its response
 * goes to submitResult. loadItems separately fetches an option list into itemList. Each chain runs
 * on the io scheduler with no observeOn, so results are published with postValue. The getters
 * create their LiveData on first call and must run before the matching request completes.
 */
package app.viewmodel2;

import io.reactivex.schedulers.Schedulers;
import android.app.Application;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.Build;

import androidx.lifecycle.LiveData;

import androidx.lifecycle.MutableLiveData;

import com.edu.common.model.entity.Item;
import com.edu.common.model.entity.Resp;

import app.config.ApiErrors;
import app.config.UiUtils;
import app.config.ImageCompressor;

import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;

import java.io.File;
import java.util.List;
import java.util.Locale;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;

import io.reactivex.disposables.Disposable;

import app.base.BaseViewModel;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedbackViewModel extends BaseViewModel {


    private MutableLiveData<Resp<String>> uploadedImageUrl;
    private MutableLiveData<Resp<List<Item>>> itemList;

    // 提交结果
    private MutableLiveData<Resp<Object>> submitResult;

    public FeedbackViewModel(Application application) {
        super(application);
    }

    /**
     * Runs inside fromCallable on the io thread. The image is read through the ContentResolver,
     * compressed by ImageCompressor and written to the app cache directory under a
     * millisecond-timestamp name; the returned File feeds uploadImage.
     */
    private File copyUriToCache(Uri uri) {


        ContentResolver c = getApplication().getContentResolver();
        ImageCompressor compressor = new ImageCompressor(c, uri, false);
        // 压缩并保存文件
        File outFile = new File(getApplication().getCacheDir(), System.currentTimeMillis() + ".jpg");
        compressor.compressToFile(outFile);

        return outFile;
    }

    private SingleSource uploadImage(File file) {
        RequestBody body = RequestBody.create(
                MediaType.parse("image/*"),
                file);
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(), body);
        return apiService.uploadSafetyImage(part);
    }

    public void uploadPhotoFromUri(Uri uri) {

        // An exception while compressing or uploading reaches onError, which shows a toast with
        // the ApiErrors message and leaves uploadedImageUrl unchanged.
        Single.fromCallable(() -> copyUriToCache(uri))
                .flatMap(this::uploadImage)//上传图片
                .subscribeOn(Schedulers.io())//网络线程
                .subscribe(
                        new SingleObserver<Resp<String>>() {
                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onSuccess(Resp<String> r) {
                                // postValue because this runs on the io thread; observers receive
                                // it later on the main thread.
                                uploadedImageUrl.postValue(r);
                            }

                            @Override
                            public void onError(Throwable e) {
                                UiUtils.showToast(ApiErrors.getErrorMessage(e));
                            }

                        });
    }

    public LiveData<Resp<String>> getUploadedImageUrl() {
        if (uploadedImageUrl == null) {
            uploadedImageUrl = new MutableLiveData<>();
        }
        return uploadedImageUrl;
    }

    public void loadItems() {
        // Same threading as uploadPhotoFromUri: the list is posted from the io thread and failures
        // are only shown as a toast.
        apiService.getCoupleBlackItems()
                .subscribeOn(Schedulers.io())//网络线程
                .subscribe(
                        new SingleObserver<Resp<List<Item>>>() {
                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onSuccess(Resp<List<Item>> rspString) {
                                itemList.postValue(rspString);
                            }

                            @Override
                            public void onError(Throwable e) {
                                UiUtils.showToast(ApiErrors.getErrorMessage(e));
                            }
                        }
                );

    }

    public MutableLiveData<Resp<List<Item>>> getItemList() {
        if (itemList == null) {
            itemList = new MutableLiveData<>();
        }
        return itemList;
    }

    /**
     * Returns an empty string when no user is logged in, otherwise the lxdh field.
     */
    public CharSequence getContactPhone() {
        if (user == null) {
            return "";
        }
        return user.lxdh;
    }

    public MutableLiveData<Resp<Object>> getSubmitResult() {
        if (submitResult == null) {
            submitResult = new MutableLiveData<>();
        }
        return submitResult;
    }


    /**
     * With Android's JSONObject, putting a null value removes the key, so a null content, contact
     * or problemType is left out rather than sent as null. imageUrls must not be null: a null list
     * throws in the loop and the chain ends in onError. phoneModel is brand and model joined by
     * one space.
     */
    private static RequestBody buildFeedbackJson(List<String> imageUrls,
                                          String content,
                                          String contact,
                                          String problemType) {
        try {
            JSONObject feedbackObject = new JSONObject();
            JSONArray array = new JSONArray();

            // 将图片的URL依次加入JSON数组
            for (String url : imageUrls) {
                array.put(url);
            }

            feedbackObject.put("content", content); //反馈内容
            feedbackObject.put("contact", contact); //联系方式
            feedbackObject.put("imageUrls", array); //图片URL集合

            String phoneModel = String.format(Locale.CHINA, "%s %s", Build.BRAND, Build.MODEL);

            feedbackObject.put("phoneModel", phoneModel); //手机型号
            feedbackObject.put("problemType", problemType);//问题类型选项

            return RequestBody.create(
                    MediaType.parse("application/json;charset=UTF-8"),
                    feedbackObject.toString()
            );

        } catch (Throwable e) {
            // Lets the checked JSONException leave this method without a throws clause;
            // fromCallable catches it and emits onError.
            throw sneakyThrow(e);
        }
    }

    /**
     * Reads user.token only when the chain reaches this step on the io thread, after the body was
     * built.
     */
    private SingleSource postFeedback(RequestBody getSylLabusBody) {
        return apiService.addCoupleBack(
                user.token,
                getSylLabusBody);
    }

    public void submitFeedback(String problemType, String content, String contact, List<String> imageUrls) {
        Single.fromCallable(() -> buildFeedbackJson(
                imageUrls,
                content,
                contact,
                problemType))
                .flatMap(this::postFeedback)
                .subscribeOn(Schedulers.io())//网络线程
                .subscribe(new SingleObserver<Resp<Object>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(Resp<Object> v) {
                        // postValue because the callback runs on the io thread.
                        submitResult.postValue(v);
                    }

                    private void retry() {
                        setNeedLogin(true);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The first callback sets the need-login flag and the second shows a
                        // toast; which one runs is decided inside ApiErrors.
                        ApiErrors.handleError(e, this::retry, UiUtils::showToast);
                    }

                });
    }

    // 原样抛出受检异常，不做包装
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so the compiler accepts the cast and
        // throw without a checked-exception declaration; the RuntimeException return type exists
        // only so callers can write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
