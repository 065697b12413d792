package app.viewmodel2;

import android.app.Application;

import androidx.lifecycle.LiveData;

import b2.j_2;

import com.edu.common.model.entity.BaseResp;
import com.edu.common.model.entity.Resp;
import com.edu.common.model.entity.UserInfo;
import com.edu.twohour.model.entity.Questions;
import com.edu.twohour.model.entity.RequestAdConfigBean;
import com.edu.twohour.model.entity.RequestAdImportBean;
import com.edu.twohour.model.entity.ResultAdConfigBean;
import com.edu.twohour.model.entity.Topic;

import app.base.ApiViewModel;
import app.config.ApiErrors;
import app.config.UiUtils;

import id.a0_2;
import id.v_2;

import kb.l_2;
import kb.m_2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each request posts its reply to a result field that is created only by that field's getter. The
 * callbacks use these fields without a null check, so observers must call the getter before
 * starting the request.
 */
public class QuestionViewModel extends ApiViewModel {

    private j_2<Resp<Questions>> questions;
    private j_2<BaseResp> cancelResult;
    private j_2<BaseResp> answerResult;
    private j_2<Resp<ResultAdConfigBean>> adConfigResult;

    public QuestionViewModel(Application application) {
        super(application);
    }

    /**
     * Sends one topic's answer as JSON with bizExamTopicId and answer. If building the JSON
     * throws, the error is only logged and no request is made.
     */
    public void submitAnswer(Topic topic) {
        JSONObject json = new JSONObject();
        try {
            json.put("bizExamTopicId", topic.id);
            json.put("answer", topic.getAnswer());
            qe.a_2.b("json:%s", json);
            l_2 pendingRequest =
                    this.api.submitExamAnswer(this.user.token,
                            a0_2.d(v_2.g("application/json;charset=UTF-8"),
                                    json.toString()));
            m_2 observer = new m_2<BaseResp>() {
                @Override
                public void b(lb.b_2 d) {
                }

                @Override
                public void a(BaseResp data) {
                    answerResult.o(data);
                }

                @Override
                public void onError(Throwable e) {
                    ApiErrors.handleError(e, () -> stopLoading(), UiUtils::showToast);
                }

                private void stopLoading() {
                    QuestionViewModel.this.setLoading(true);
                }

            };
            pendingRequest.j(bc.a_2.b())
                    .h(jb.b_2.c())
                    .a(observer);
        } catch (JSONException e) {
            qe.a_2.c(e);
        }
    }

    public void loadQuestions() {
        l_2 pendingRequest =
                this.api.getBizExamQuestions(this.user.token);
        m_2 observer = new m_2<Resp<Questions>>() {
            @Override
            public void b(lb.b_2 d) {
            }

            @Override
            public void a(Resp<Questions> data) {
                questions.o(data);
            }

            @Override
            public void onError(Throwable e) {
                ApiErrors.handleError(e, () -> stopLoading(), UiUtils::showToast);
            }

            private void stopLoading() {
                QuestionViewModel.this.setLoading(true);
            }

        };
        pendingRequest.j(bc.a_2.b())
                .h(jb.b_2.c())
                .a(observer);
    }

    /**
     * Cancelling goes through commitSafetyExam, and its reply is forwarded unchanged to
     * cancelResult.
     */
    public void cancelExam() {
        l_2 pendingRequest = this.api.commitSafetyExam(this.user.token);

        m_2 observer = new m_2<BaseResp>() {
            @Override
            public void b(lb.b_2 d) {
            }

            @Override
            public void a(BaseResp t) {
                cancelResult.o(t);
            }

            @Override
            public void onError(Throwable e) {
                ApiErrors.handleError(e, () -> stopLoading(), UiUtils::showToast);
            }

            private void stopLoading() {
                QuestionViewModel.this.setLoading(true);
            }

        };

        pendingRequest.j(bc.a_2.b())
                .h(jb.b_2.c())
        .a(observer);
}

    /**
     * The score is sent as examScore, and bizId is turned into a string for the request body.
     */
    public void loadAdConfig(int score) {
        RequestAdConfigBean requestAdConfigBean = new RequestAdConfigBean();
        requestAdConfigBean.examScore = score;
        requestAdConfigBean.bizId = String.valueOf(user.bizId);
        l_2 pendingRequest = this.api.getAdviceInfo(this.user.token, buildBody(requestAdConfigBean));
        m_2 observer = new m_2<Resp<ResultAdConfigBean>>() {
            @Override
            public void b(lb.b_2 d) {
            }

            @Override
            public void a(Resp<ResultAdConfigBean> data) {
                adConfigResult.o(data);
            }

            @Override
            public void onError(Throwable e) {
                ApiErrors.handleError(e, () -> stopLoading(), UiUtils::showToast);
            }
            private void stopLoading() {
                QuestionViewModel.this.setLoading(true);
            }

        };
        pendingRequest.j(bc.a_2.b())
                .h(jb.b_2.c())
                .a(observer);
    }

    public LiveData<BaseResp> getAnswerResult() {
        if (this.answerResult == null) {
            this.answerResult = new j_2<BaseResp>();
        }
        return this.answerResult;
    }

    public LiveData<BaseResp> getCancelResult() {
        if (this.cancelResult == null) {
            this.cancelResult = new j_2<BaseResp>();
        }
        return this.cancelResult;
    }

    public LiveData<Resp<Questions>> getQuestions() {
        if (this.questions == null) {
            this.questions =
                    new j_2<Resp<Questions>>();
        }
        return questions;
    }

    public j_2<Resp<ResultAdConfigBean>> getAdConfig() {
        if (this.adConfigResult == null) {
            this.adConfigResult = new j_2<Resp<ResultAdConfigBean>>();
        }
        return adConfigResult;
    }

    /**
     * 获取学员信息
     */
    public void loadUserInfo() {
        // Fetches the student profile and imports it with operate 3 and score 0. Only a successful
        // reply triggers the import. A failed reply shows its message, and a null reply does
        // nothing.
        l_2<Resp<UserInfo>> pendingRequest = this.api.getStudentInfo(user.token);
        m_2<Resp<UserInfo>> observer = new m_2<Resp<UserInfo>>() {

            @Override
            public void b(lb.b_2 d) {

            }

            @Override
            public void a(Resp<UserInfo> resp) {
                if (resp != null) {
                    if (resp.success) {
                        // resp.data is read without a null check, so a successful reply must carry
                        // data. Every character outside the bracketed class is removed from
                        // driverTypeDesc before it is sent as the licence type.
                        importAdRecord(resp.data.driverTypeDesc.replaceAll("[^(A-z0-9)]", ""), resp.data.linkPhone, 3, 0, resp.data.city);
                    } else {
                        UiUtils.showToast(resp.message);
                    }
                }

            }

            @Override
            public void onError(Throwable e) {
                ApiErrors.handleError(e, () -> stopLoading(), UiUtils::showToast);
            }
            private void stopLoading() {
                setLoading(true);
            }

        };
        pendingRequest.j(bc.a_2.b())
                .h(jb.b_2.c())
                .a(observer);
    }

    /**
     * 导入执照
     */
    public void importLicense(int operate) {
        // Makes the same profile request as loadUserInfo, but passes the caller's operate through.
        // score is still 0.
        l_2<Resp<UserInfo>> pendingRequest = this.api.getStudentInfo(user.token);
        m_2<Resp<UserInfo>> observer = new m_2<Resp<UserInfo>>() {

            @Override
            public void b(lb.b_2 d) {

            }

            @Override
            public void a(Resp<UserInfo> resp) {
                if (resp != null) {
                    if (resp.success) {
                        importAdRecord(resp.data.driverTypeDesc.replaceAll("[^(A-z0-9)]", ""), resp.data.linkPhone, operate, 0, resp.data.city);
                    } else {
                        UiUtils.showToast(resp.message);
                    }
                }

            }

            @Override
            public void onError(Throwable e) {
                ApiErrors.handleError(e, () -> stopLoading(), UiUtils::showToast);
            }
            private void stopLoading() {
                setLoading(true);
            }

        };
        pendingRequest.j(bc.a_2.b())
                .h(jb.b_2.c())
                .a(observer);
    }

    /**
     * 导入执照
     */
    public void importAdRecord(String licenseType, String phone, int operate, int score, String city) {
        // Without a phone number the profile is fetched first. loadUserInfo then calls back here
        // with its own operate 3 and score 0, so the operate and score given to this call are not
        // used.
        if (phone == null) {
            loadUserInfo();
            return;
        }
        RequestAdImportBean requestAdImportBean = new RequestAdImportBean();
        requestAdImportBean.licenseType = licenseType;
        requestAdImportBean.phone = phone;
        requestAdImportBean.operate = operate;
        requestAdImportBean.score = score;
        requestAdImportBean.city = city;
        // platform is always "Android" from this client.
        requestAdImportBean.platform = "Android";
        m_2 observer = new m_2<Resp<String>>() {

            @Override
            public void b(lb.b_2 d) {

            }

            // The reply is ignored, and only errors reach the user, through the shared handler.
            @Override
            public void a(Resp<String> resp) {

            }

            @Override
            public void onError(Throwable e) {
                ApiErrors.handleError(e, () -> stopLoading(), UiUtils::showToast);
            }
            private void stopLoading() {
                setLoading(true);
            }
        };
        this.api.importExaminee(buildBody(requestAdImportBean))
                .j(bc.a_2.b())
                .h(jb.b_2.c())
                .a(observer);
    }

    /**
     * Serialises any bean into a JSON body. The content type carries no charset, unlike the bodies
     * built from JSONObject above.
     */
    public a0_2 buildBody(Object o) {
        return a0_2.d(v_2.g("application/json"), new t8.e_2().l(o));
    }

}
