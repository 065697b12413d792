package app.viewmodel2;

import android.app.Application;
import android.util.Base64;

import androidx.lifecycle.LiveData;

import b2.j_2;

import com.edu.common.model.entity.Resp;
import com.edu.common.model.entity.UserAuthBean;

import app.base.ApiViewModel;
import app.config.ApiErrors;
import app.config.ImageCompressor;
import app.config.UiUtils;

import id.a0_2;
import id.v_2;

import java.io.File;

import kb.l_2;
import kb.m_2;
import kb.n_2;

import org.json.JSONObject;

public class AuthViewModel extends ApiViewModel {

    /**
     * These fields are created only by their getters, and the request callbacks post to them
     * directly. Call the getters before loadAuth, uploadText or uploadFile.
     */
    private j_2<Resp<UserAuthBean>> authResult;
    private j_2<Resp<String>> fileUploadResult;
    private j_2<Resp<String>> textUploadResult;

    public AuthViewModel(Application application) {
        super(application);
    }

    /**
     * The upload sends the bytes produced by ImageCompressor, not the raw contents of the file.
     */
    private static byte[] readFileBytes(File file) {
        ImageCompressor compressor = new ImageCompressor(file, false);
        return compressor.compressToBytes();
    }

    private n_2<Resp<String>> encodeBase64Body(byte[] content) {
        JSONObject json = new JSONObject();
        // NO_WRAP keeps the Base64 text on one line, so the body is one unbroken string.
        String value = Base64.encodeToString(content, Base64.NO_WRAP);
        // The body is sent as plain Base64 text with a text content type, not wrapped in JSON.
        return this.api.uploadBase64Image(a0_2.d(v_2.g("application/text;charset=UTF-8"), value));
    }

    public void loadAuth() {
        l_2 pendingRequest =
                this.api.getSelfIdentityAuth(this.user.token);

        m_2 observer = new m_2<Resp<UserAuthBean>>() {
            @Override
            public void b(lb.b_2 d) {
            }

            @Override
            public void a(Resp<UserAuthBean> authResp) {
                authResult.o(authResp);
            }

            @Override
            public void onError(Throwable e) {
                ApiErrors.handleError(e, () -> stopLoading(), UiUtils::showToast);
            }
            private void stopLoading() {
                AuthViewModel.this.setLoading(true);
            }

        };
        pendingRequest.j(bc.a_2.b())
                .h(jb.b_2.c())
                .a(observer);
    }

    public LiveData<Resp<String>> getTextUploadResult() {
        if (this.textUploadResult == null) {
            this.textUploadResult = new j_2<Resp<String>>();
        }
        return this.textUploadResult;
    }

    public LiveData<Resp<String>> getFileUploadResult() {
        if (this.fileUploadResult == null) {
            this.fileUploadResult = new j_2<Resp<String>>();
        }
        return this.fileUploadResult;
    }

    public LiveData<Resp<UserAuthBean>> getAuthResult() {
        if (this.authResult == null) {
            this.authResult = new j_2<Resp<UserAuthBean>>();
        }
        return authResult;
    }

    /**
     * The content is sent exactly as given, with a text content type.
     */
    public void uploadText(String content) {
        l_2 pendingRequest = this.api.uploadIdentityAuth(this.user.token,
                a0_2.d(v_2.g("application/text;charset=UTF-8"),
                        content));

        m_2 observer = new m_2<Resp<String>>() {
            @Override
            public void b(lb.b_2 d) {
            }

            @Override
            public void a(Resp<String> response) {
                textUploadResult.o(response);
            }

            @Override
            public void onError(Throwable e) {
                // Errors become a failed Resp on textUploadResult, so observers handle success and
                // failure on one stream. No loading callback is passed here.
                ApiErrors.handleError(e, null, msg -> {
                    showError(msg);
                });
            }
            private void showError(String msg) {
                Resp<String> response = new Resp<String>();
                response.success = false;
                response.message = msg;
                textUploadResult.o(response);
            }
        };
        pendingRequest.j(bc.a_2.b())
                .h(jb.b_2.c())
                .a(observer);
    }

    public void uploadFile(File file) {
        // Compression happens as the first step of the chain, and its bytes feed the upload. As in
        // uploadText, errors are posted to fileUploadResult as a failed Resp.
        l_2.g(() -> readFileBytes(file))
                .f(content ->encodeBase64Body(content))
                .j(bc.a_2.b())
                .h(jb.b_2.c())
                .a(new m_2<Resp<String>>() {
                    @Override
                    public void b(lb.b_2 d) {
                    }

                    @Override
                    public void a(Resp<String> response) {
                        fileUploadResult.o(response);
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
                        fileUploadResult.o(response);
                    }
                });
    }
}
