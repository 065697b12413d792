package app.viewmodel2;

import android.app.Application;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.Build;

import androidx.lifecycle.LiveData;

import b2.j_2;

import com.edu.common.model.entity.Item;
import com.edu.common.model.entity.Resp;

import app.config.ApiErrors;
import app.config.UiUtils;
import app.config.ImageCompressor;

import id.a0_2;
import id.v_2;
import id.w_2;

import java.io.File;
import java.util.List;
import java.util.Locale;

import kb.l_2;
import kb.m_2;
import kb.n_2;

import lb.b_2;

import app.base.BaseViewModel;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedbackViewModel extends BaseViewModel {


    private j_2<Resp<String>> uploadedImageUrl;
    private j_2<Resp<List<Item>>> itemList;

    // 提交结果
    private j_2<Resp<Object>> submitResult;

    public FeedbackViewModel(Application application) {
        super(application);
    }

    /**
     * The file name is the current time in milliseconds plus .jpg, so two calls in the same
     * millisecond write to the same file. Files are left in the cache directory.
     */
    private File copyUriToCache(Uri uri) {


        ContentResolver c = f().getContentResolver();
        ImageCompressor compressor = new ImageCompressor(c, uri, false);
        // 压缩并保存文件
        File outFile = new File(f().getCacheDir(), System.currentTimeMillis() + ".jpg");
        compressor.compressToFile(outFile);

        return outFile;
    }

    /**
     * Sent as multipart part "file" with the cached file's own name; for example, 1234.jpg is sent
     * as filename 1234.jpg.
     */
    private n_2 uploadImage(File file) {
        a0_2 body = a0_2.c(
                v_2.g("image/*"),
                file);
        w_2.c_2 part = w_2.c_2.b("file", file.getName(), body);
        return apiService.uploadSafetyImage(part);
    }

    public void uploadPhotoFromUri(Uri uri) {

        // On failure only a toast is shown. uploadedImageUrl receives nothing, so observers
        // waiting for it never fire.
        l_2.g(() -> copyUriToCache(uri))
                .f(this::uploadImage)//上传图片
                .j(bc.a_2.b())//网络线程
                .a(
                        new m_2<Resp<String>>() {
                            @Override
                            public void b(b_2 d) {

                            }

                            @Override
                            public void a(Resp<String> r) {
                                uploadedImageUrl.m(r);
                            }

                            @Override
                            public void onError(Throwable e) {
                                UiUtils.showToast(ApiErrors.getErrorMessage(e));
                            }

                        });
    }

    public LiveData<Resp<String>> getUploadedImageUrl() {
        if (uploadedImageUrl == null) {
            uploadedImageUrl = new j_2<>();
        }
        return uploadedImageUrl;
    }

    public void loadItems() {
        apiService.getCoupleBlackItems()
                .j(bc.a_2.b())//网络线程
                .a(
                        new m_2<Resp<List<Item>>>() {
                            @Override
                            public void b(b_2 d) {

                            }

                            @Override
                            public void a(Resp<List<Item>> rspString) {
                                itemList.m(rspString);
                            }

                            @Override
                            public void onError(Throwable e) {
                                UiUtils.showToast(ApiErrors.getErrorMessage(e));
                            }
                        }
                );

    }

    public j_2<Resp<List<Item>>> getItemList() {
        if (itemList == null) {
            itemList = new j_2<>();
        }
        return itemList;
    }

    /**
     * Returns "" when there is no user; otherwise it returns lxdh as stored, which may be null.
     */
    public CharSequence getContactPhone() {
        if (user == null) {
            return "";
        }
        return user.lxdh;
    }

    public j_2<Resp<Object>> getSubmitResult() {
        if (submitResult == null) {
            submitResult = new j_2<>();
        }
        return submitResult;
    }


    private static a0_2 buildFeedbackJson(List<String> imageUrls,
                                          String content,
                                          String contact,
                                          String problemType) {
        // imageUrls must be non-null; an empty list gives an empty array. Null strings drop their
        // keys, because org.json's put removes a key on a null value.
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

            // A fixed locale keeps the text independent of the device language. A brand "X" and
            // model "Y1" give "X Y1".
            String phoneModel = String.format(Locale.CHINA, "%s %s", Build.BRAND, Build.MODEL);

            feedbackObject.put("phoneModel", phoneModel); //手机型号
            feedbackObject.put("problemType", problemType);//问题类型选项

            return a0_2.d(
                    v_2.g("application/json;charset=UTF-8"),
                    feedbackObject.toString()
            );

        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * user must be non-null; user.token is read directly.
     */
    private n_2 postFeedback(a0_2 getSylLabusBody) {
        return apiService.addCoupleBack(
                user.token,
                getSylLabusBody);
    }

    /**
     * The parameter order differs from buildFeedbackJson. Keep the lambda's arguments matched by
     * name when editing.
     */
    public void submitFeedback(String problemType, String content, String contact, List<String> imageUrls) {
        l_2.g(() -> buildFeedbackJson(
                imageUrls,
                content,
                contact,
                problemType))
                .f(this::postFeedback)
                .j(bc.a_2.b())//网络线程
                .a(new m_2<Resp<Object>>() {
                    @Override
                    public void b(b_2 d) {

                    }

                    @Override
                    public void a(Resp<Object> v) {
                        submitResult.m(v);
                    }

                    private void retry() {
                        setNeedLogin(true);
                    }

                    @Override
                    public void onError(Throwable e) {
                        ApiErrors.handleError(e, this::retry, UiUtils::showToast);
                    }

                });
    }

    // 原样抛出受检异常，不做包装
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so the original exception escapes unwrapped, and the return type lets
        // callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
