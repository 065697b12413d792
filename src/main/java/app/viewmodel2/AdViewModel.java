package app.viewmodel2;

import android.app.Application;

import androidx.lifecycle.LiveData;

import b2.j_2;

import com.edu.common.model.entity.Resp;
import com.edu.common.model.entity.UserInfo;
import com.edu.twohour.model.entity.Answer;
import com.edu.twohour.model.entity.RequestAdConfigBean;
import com.edu.twohour.model.entity.RequestAdImportBean;
import com.edu.twohour.model.entity.ResultAdConfigBean;

import app.base.ViewModelBase;

import app.config.ApiErrors;
import app.config.UiUtils;

import id.a0_2;
import id.v_2;

import kb.m_2;

import lb.b_2;

import t8.e_2;

/**
 * Requests an ad config by exam score, user info and exam answers, and imports an examinee. Each
 * holder is created by its getter, which has to run before its request returns.
 */
public class AdViewModel extends ViewModelBase {

    private j_2<Resp<ResultAdConfigBean>> adConfigData;
    private j_2<Resp<UserInfo>> userInfoData;
    private j_2<Resp<String>> importData;
    private j_2<Resp<Answer>> answerData;

    public AdViewModel(Application application) {
        super(application);
    }

    /**
     * Needs a non-null user. integral is sent as examScore. bizId is sent in its String.valueOf
     * form, so for example 12 becomes "12".
     */
    public void fetchAdConfig(int integral) {
        RequestAdConfigBean body = new RequestAdConfigBean();
        body.examScore = integral;
        body.bizId = String.valueOf(user.bizId);

        api.getAdviceInfo(user.token, toJsonBody(body))
                .j(bc.a_2.b())
                .h(jb.b_2.c()).a(new m_2<Resp<ResultAdConfigBean>>() {
            @Override
            public void a(Resp<ResultAdConfigBean> value) {
                adConfigData.o(value);
            }

            @Override
            public void onError(Throwable e) {
                ApiErrors.handleError(e, () -> setLoading(true), UiUtils::showToast);
            }

            @Override
            public void b(b_2 d) {

            }
        });
    }


    /**
     * Unlike the other getters, this returns the j_2 type itself rather than LiveData.
     */
    public j_2<Resp<ResultAdConfigBean>> getAdConfigResult() {
        if (adConfigData == null) {
            adConfigData = new j_2<>();
        }

        return adConfigData;
    }


    public LiveData<Resp<String>> getImportResult() {
        if (importData == null) {
            importData = new j_2<>();
        }

        return importData;
    }


    public LiveData<Resp<Answer>> getAnswerResult() {
        if (answerData == null) {
            answerData = new j_2<>();
        }

        return answerData;
    }

    public void fetchUserInfo() {
        api.getStudentInfo(user.token)
                .j(bc.a_2.b())
                .h(jb.b_2.c()).a(new m_2<Resp<UserInfo>>() {
            @Override
            public void a(Resp<UserInfo> value) {
                userInfoData.o(value);
            }

            @Override
            public void onError(Throwable e) {
                ApiErrors.handleError(e, () -> setLoading(true), UiUtils::showToast);
            }

            @Override
            public void b(b_2 d) {

            }
        });
    }

    public LiveData<Resp<UserInfo>> getUserInfoResult() {
        if (userInfoData == null) {
            userInfoData = new j_2<>();
        }

        return userInfoData;
    }

    /**
     * A null phone sends no import. It calls fetchUserInfo instead, and importData is not updated.
     * Otherwise points is sent as score and approvalAuthorityCode as city, and platform is always
     * "Android".
     */
    public void importLicense(String initLicence, String phone, int operate, int points, String approvalAuthorityCode) {
        if (phone == null) {
            fetchUserInfo();
            return;
        }

        RequestAdImportBean body = new RequestAdImportBean();
        body.licenseType = initLicence;
        body.phone = phone;
        body.operate = operate;
        body.score = points;
        body.city = approvalAuthorityCode;
        body.platform = "Android";

        api.importExaminee(toJsonBody(body))
                .j(bc.a_2.b())
                .h(jb.b_2.c()).a(new m_2<Resp<String>>() {
            @Override
            public void a(Resp<String> value) {
                importData.o(value);
            }

            @Override
            public void onError(Throwable e) {
                ApiErrors.handleError(e, () -> setLoading(true), UiUtils::showToast);
            }

            @Override
            public void b(b_2 d) {

            }
        });
    }

    /**
     * Without a cached user nothing is requested and answerData is left unchanged.
     */
    public void fetchAnswer() {
        if (this.user != null) {
            api.getExamResult(user.token)
                    .j(bc.a_2.b())
                    .h(jb.b_2.c()).a(new m_2<Resp<Answer>>() {
                @Override
                public void a(Resp<Answer> value) {
                    answerData.o(value);
                }

                @Override
                public void onError(Throwable e) {
                    ApiErrors.handleError(e, () -> setLoading(true), UiUtils::showToast);
                }

                @Override
                public void b(b_2 d) {

                }
            });
        }
    }

    /**
     * Used for the config and import requests. The media type here has no charset parameter.
     */
    public a0_2 toJsonBody(Object object) {
        return a0_2.d(v_2.g("application/json"), new e_2().l(object));
    }
}
