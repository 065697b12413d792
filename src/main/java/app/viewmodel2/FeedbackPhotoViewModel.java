package app.viewmodel2;

import android.app.Application;
import android.util.Base64;

import androidx.lifecycle.LiveData;

import b2.a_2;
import b2.j_2;

import com.edu.common.model.entity.Resp;
import com.edu.twohour.model.entity.HeadPhotoBean;

import app.config.ImageCompressor;
import app.config.ApiErrors;

import app.remote.NewApi;
import app.remote.NewApiClient;

import id.a0_2;
import id.v_2;

import java.io.File;

import kb.l_2;
import kb.m_2;
import kb.n_2;

import lb.b_2;

import org.json.JSONObject;

/**
 * This class extends a_2 rather than BaseViewModel, so it declares its own apiService and has no
 * user; none of its requests send a token.
 */
public class FeedbackPhotoViewModel extends a_2 {


    /**
     * These three holders are created only by their getters. Call getUploadResult and getLoading
     * before any upload, because the chains write to them directly.
     */
    private j_2<Resp<String>> uploadResult;
    private j_2<Resp<HeadPhotoBean>> headPhoto;
    private j_2<Boolean> loading;
    protected NewApi apiService = NewApiClient.getApi();

    public FeedbackPhotoViewModel(Application application) {
        super(application);
    }


    /**
     * The false flag is passed through unchanged. The same call is made by compressImageFile.
     */
    private static byte[] compressImage(File f) {
        ImageCompressor compressor = new ImageCompressor(f, false);
        byte[] bytes = compressor.compressToBytes();
        return bytes;
    }

    /**
     * NO_WRAP keeps the Base64 text free of line breaks. The body is the bare Base64 string. Size
     * grows by 4/3: 300,000 bytes become 400,000 characters.
     */
    private n_2 uploadEncodedPhoto(byte[] bytes) {
        JSONObject obj = new JSONObject();
        String imageData = Base64.encodeToString(bytes, Base64.NO_WRAP);

        a0_2 body = a0_2.d(
                v_2.g("application/json;charset=UTF-8"),
                imageData
        );
        return apiService.uploadBase64Image(body);
    }

    /**
     * This builds the same request as uploadEncodedPhoto and is used by uploadAvatar.
     */
    private n_2 submitEncodedPhoto(byte[] bytes) {
        String imageData = Base64.encodeToString(bytes, Base64.NO_WRAP);
        a0_2 body = a0_2.d(
                v_2.g("application/json;charset=UTF-8"),
                imageData
        );
        return apiService.uploadBase64Image(body);
    }

    private void showPhotoLoading(b_2 d) {
        loading.m(true);
    }

    private void hidePhotoLoading() {
        loading.m(false);
    }

    /**
     * Both success and failure are posted to uploadResult, so observers must check success rather
     * than wait for an error callback.
     */
    public void uploadPhoto(File f) {
        l_2.g(() -> compressImage(f))//返回bytes[]
                .f(this::uploadEncodedPhoto)//上传图片
                .j(bc.a_2.b())//网络线程链
                .e(this::showPhotoLoading)
                .d(this::hidePhotoLoading)
                .h(jb.b_2.c())//响应数据主线程
                .a(new m_2<Resp<String>>() { // 响应ui线程
                    @Override
                    public void b(b_2 d) {
                    }

                    @Override
                    public void a(Resp<String> stringResp) {
                        uploadResult.o(stringResp);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // No re-login callback is given (null), so an auth failure here only posts
                        // its message.
                        ApiErrors.handleError(
                                e,
                                null,
                                msg -> postError(msg)
                        );
                    }

                    // Builds a failed Resp around the message so that errors reach the same
                    // observers as results.
                    private void postError(String msg) {
                        Resp<String> r = new Resp<>();
                        r.success = false;
                        r.message = msg;
                        uploadResult.o(r);
                    }

                });
    }


    /**
     * The photo string is sent unchanged to the Base64 upload endpoint. It must already be encoded
     * the way uploadEncodedPhoto does it.
     */
    public void submitFeedback(String photo) {


        apiService.uploadBase64Image(
                        a0_2.d(
                                v_2.g("application/json;charset=UTF-8"),
                                photo
                        )
                )
                .j(bc.a_2.b())
                .h(jb.b_2.c())
                .j(bc.a_2.b())//网络线程链
                .e(this::showSubmitLoading)
                .d(this::hideSubmitLoading)
                .h(jb.b_2.c())//响应数据主线程
                .a(new m_2<Resp<String>>() {
                    @Override
                    public void b(b_2 d) {

                    }

                    @Override
                    public void a(Resp<String> r) {

                        uploadResult.o(r);
                    }

                    private void postError(String msg) {
                        Resp<String> r = new Resp<>();
                        r.success = false;
                        r.message = msg;
                        uploadResult.o(r);
                    }

                    @Override
                    public void onError(Throwable e) {

                        ApiErrors.handleError(e, null, this::postError);
                    }
                });
    }

    private void showSubmitLoading(b_2 d) {
        loading.m(true);
    }

    private void hideSubmitLoading() {
        loading.m(false);
    }


    /**
     * This uses the same compress-encode-upload path as uploadPhoto. Its result also goes to
     * uploadResult, so a screen running both cannot tell which upload answered.
     */
    public void uploadAvatar(File file) {
        l_2.g(() -> compressImageFile(file))
                .f(this::submitEncodedPhoto)
                .h(jb.b_2.c())
                .e(this::showUploadLoading)
                .d(this::hideUploadLoading)
                .a(new m_2<Resp<String>>() {
                    @Override
                    public void b(b_2 d) {

                    }

                    @Override
                    public void a(Resp<String> stringResp) {

                        uploadResult.o(stringResp);
                    }

                    private void postError(String msg) {
                        Resp<String> r = new Resp<>();
                        r.success = false;
                        r.message = msg;
                        uploadResult.o(r);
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

    private void showUploadLoading(b_2 d) {
        loading.m(true);
    }

    private void hideUploadLoading() {
        loading.m(false);
    }


    /**
     * This holder is shared by uploadPhoto, submitFeedback and uploadAvatar.
     */
    public LiveData<Resp<String>> getUploadResult() {
        if (uploadResult == null) {
            uploadResult = new j_2<>();
        }
        return uploadResult;
    }

    /**
     * One flag serves all three uploads. With two in flight, the first to finish sets it to false
     * while the other is still running.
     */
    public LiveData<Boolean> getLoading() {

        if (loading == null) {
            loading = new j_2<>();
        }
        return loading;
    }

    /**
     * Calls getUserCertificates with no token. Failures are ignored, and getHeadPhoto must have
     * been called first.
     */
    public void loadHeadPhoto() {
        NewApi api = apiService;
        if (api != null) {
            api.getUserCertificates()
                    .j(bc.a_2.b())
                    .h(jb.b_2.c())
                    .a(
                            new m_2<Resp<HeadPhotoBean>>() {
                                @Override
                                public void b(b_2 d) {

                                }

                                @Override
                                public void a(Resp<HeadPhotoBean> r) {
                                    headPhoto.o(r);
                                }

                                @Override
                                public void onError(Throwable e) {

                                }

                            });
        }

    }

    public j_2<Resp<HeadPhotoBean>> getHeadPhoto() {
        if (headPhoto == null) {
            headPhoto = new j_2<>();
        }
        return headPhoto;
    }
}
