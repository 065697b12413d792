/*
 * Runs an exam session: loading the questions, submitting each answer, calling commitSafetyExam,
 * fetching advice for a score, and importing the student's record. Each request uses the api and
 * user from BaseViewModel and delivers its reply on the main thread to a lazily created LiveData,
 * whose getter must be called before the reply arrives. loadUserInfo and importLicense both fetch
 * the student profile and pass its licence type, phone and city to importAdRecord, which posts
 * them without a token and discards the reply. Errors go to ApiErrors with a stop-loading action
 * and a toast.
 */
package app.viewmodel2;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import com.google.gson.Gson;
import io.reactivex.disposables.Disposable;
import timber.log.Timber;
import android.app.Application;

import androidx.lifecycle.LiveData;

import androidx.lifecycle.MutableLiveData;

import com.edu.common.model.entity.BaseResp;
import com.edu.common.model.entity.Resp;
import com.edu.common.model.entity.UserInfo;
import com.edu.twohour.model.entity.Questions;
import com.edu.twohour.model.entity.RequestAdConfigBean;
import com.edu.twohour.model.entity.RequestAdImportBean;
import com.edu.twohour.model.entity.ResultAdConfigBean;
import com.edu.twohour.model.entity.Topic;

import app.base.BaseViewModel;
import app.config.ApiErrors;
import app.config.UiUtils;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import io.reactivex.Single;
import io.reactivex.SingleObserver;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionViewModel extends BaseViewModel {

    private MutableLiveData<Resp<Questions>> questions;
    private MutableLiveData<BaseResp> cancelResult;
    private MutableLiveData<BaseResp> answerResult;
    private MutableLiveData<Resp<ResultAdConfigBean>> adConfigResult;

    public QuestionViewModel(Application application) {
        super(application);
    }

    /**
     * Sends {"bizExamTopicId": id, "answer": getAnswer()} for one topic. A JSONException while
     * building the body is logged, and nothing is sent.
     */
    public void submitAnswer(Topic topic) {
        JSONObject json = new JSONObject();
        try {
            json.put("bizExamTopicId", topic.id);
            json.put("answer", topic.getAnswer());
            Timber.e("json:%s", json);
            Single pendingRequest =
                    this.api.submitExamAnswer(this.user.token,
                            RequestBody.create(MediaType.parse("application/json;charset=UTF-8"),
                                    json.toString()));
            SingleObserver observer = new SingleObserver<BaseResp>() {
                @Override
                public void onSubscribe(Disposable d) {
                }

                @Override
                public void onSuccess(BaseResp data) {
                    answerResult.setValue(data);
                }

                @Override
                public void onError(Throwable e) {
                    ApiErrors.handleError(e, () -> stopLoading(), UiUtils::showToast);
                }

                private void stopLoading() {
                    QuestionViewModel.this.setLoading(false);
                }

            };
            pendingRequest.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(observer);
        } catch (JSONException e) {
            Timber.e(e);
        }
    }

    /**
     * Fetches the whole question set with the token; a failure leaves questions unchanged.
     */
    public void loadQuestions() {
        Single pendingRequest =
                this.api.getBizExamQuestions(this.user.token);
        SingleObserver observer = new SingleObserver<Resp<Questions>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onSuccess(Resp<Questions> data) {
                questions.setValue(data);
            }

            @Override
            public void onError(Throwable e) {
                ApiErrors.handleError(e, () -> stopLoading(), UiUtils::showToast);
            }

            private void stopLoading() {
                QuestionViewModel.this.setLoading(false);
            }

        };
        pendingRequest.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Posts commitSafetyExam with only the token and publishes the reply to cancelResult.
     */
    public void cancelExam() {
        Single pendingRequest = this.api.commitSafetyExam(this.user.token);

        SingleObserver observer = new SingleObserver<BaseResp>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onSuccess(BaseResp t) {
                cancelResult.setValue(t);
            }

            @Override
            public void onError(Throwable e) {
                ApiErrors.handleError(e, () -> stopLoading(), UiUtils::showToast);
            }

            private void stopLoading() {
                QuestionViewModel.this.setLoading(false);
            }

        };

        pendingRequest.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        .subscribe(observer);
}

    /**
     * The score and bizId go into a RequestAdConfigBean serialized by buildBody. String.valueOf
     * turns bizId into text, so 12 is sent as "12".
     */
    public void loadAdConfig(int score) {
        RequestAdConfigBean requestAdConfigBean = new RequestAdConfigBean();
        requestAdConfigBean.examScore = score;
        requestAdConfigBean.bizId = String.valueOf(user.bizId);
        Single pendingRequest = this.api.getAdviceInfo(this.user.token, buildBody(requestAdConfigBean));
        SingleObserver observer = new SingleObserver<Resp<ResultAdConfigBean>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onSuccess(Resp<ResultAdConfigBean> data) {
                adConfigResult.setValue(data);
            }

            @Override
            public void onError(Throwable e) {
                ApiErrors.handleError(e, () -> stopLoading(), UiUtils::showToast);
            }
            private void stopLoading() {
                QuestionViewModel.this.setLoading(false);
            }

        };
        pendingRequest.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    public LiveData<BaseResp> getAnswerResult() {
        if (this.answerResult == null) {
            this.answerResult = new MutableLiveData<BaseResp>();
        }
        return this.answerResult;
    }

    public LiveData<BaseResp> getCancelResult() {
        if (this.cancelResult == null) {
            this.cancelResult = new MutableLiveData<BaseResp>();
        }
        return this.cancelResult;
    }

    public LiveData<Resp<Questions>> getQuestions() {
        if (this.questions == null) {
            this.questions =
                    new MutableLiveData<Resp<Questions>>();
        }
        return questions;
    }

    public MutableLiveData<Resp<ResultAdConfigBean>> getAdConfig() {
        if (this.adConfigResult == null) {
            this.adConfigResult = new MutableLiveData<Resp<ResultAdConfigBean>>();
        }
        return adConfigResult;
    }

    /**
     * 获取学员信息
     */
    public void loadUserInfo() {
        // On a successful profile, this imports the record with operate 3 and score 0. An
        // unsuccessful Resp shows its message, and a null Resp is ignored.
        Single<Resp<UserInfo>> pendingRequest = this.api.getStudentInfo(user.token);
        SingleObserver<Resp<UserInfo>> observer = new SingleObserver<Resp<UserInfo>>() {

            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onSuccess(Resp<UserInfo> resp) {
                if (resp != null) {
                    if (resp.success) {
                        // The licence description is reduced to ASCII letters and digits, so "C1
                        // (manual)" becomes "C1manual".
                        importAdRecord(resp.data.driverTypeDesc.replaceAll("[^A-Za-z0-9]", ""), resp.data.linkPhone, 3, 0, resp.data.city);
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
                setLoading(false);
            }

        };
        pendingRequest.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * 导入执照
     */
    public void importLicense(int operate) {
        // Works like loadUserInfo, except that the caller chooses the operate code instead of 3.
        Single<Resp<UserInfo>> pendingRequest = this.api.getStudentInfo(user.token);
        SingleObserver<Resp<UserInfo>> observer = new SingleObserver<Resp<UserInfo>>() {

            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onSuccess(Resp<UserInfo> resp) {
                if (resp != null) {
                    if (resp.success) {
                        importAdRecord(resp.data.driverTypeDesc.replaceAll("[^A-Za-z0-9]", ""), resp.data.linkPhone, operate, 0, resp.data.city);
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
                setLoading(false);
            }

        };
        pendingRequest.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * 导入执照
     */
    public void importAdRecord(String licenseType, String phone, int operate, int score, String city) {
        // The phone comes from the profile just fetched; without one there is none to send (a
        // fetch again would only bring the same empty phone back here).
        if (phone == null) {
            return;
        }
        RequestAdImportBean requestAdImportBean = new RequestAdImportBean();
        requestAdImportBean.licenseType = licenseType;
        requestAdImportBean.phone = phone;
        requestAdImportBean.operate = operate;
        requestAdImportBean.score = score;
        requestAdImportBean.city = city;
        requestAdImportBean.platform = "Android";
        SingleObserver observer = new SingleObserver<Resp<String>>() {

            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onSuccess(Resp<String> resp) {

            }

            @Override
            public void onError(Throwable e) {
                ApiErrors.handleError(e, () -> stopLoading(), UiUtils::showToast);
            }
            private void stopLoading() {
                setLoading(false);
            }
        };
        this.api.importExaminee(buildBody(requestAdImportBean))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Serializes any bean with Gson. The media type carries no charset, unlike the hand-built
     * bodies in this class.
     */
    public RequestBody buildBody(Object o) {
        return RequestBody.create(MediaType.parse("application/json"), new Gson().toJson(o));
    }

}
