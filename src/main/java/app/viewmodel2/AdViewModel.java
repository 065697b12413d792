/*
 * Issues four RxJava Single requests through the inherited api (getAdviceInfo, getStudentInfo,
 * importExaminee and getExamResult) and publishes each Resp to its own LiveData. Every request is
 * subscribed on the io scheduler and observed on the Android main thread, so onSuccess can use
 * setValue. The LiveData fields start null and only their getters create them, so a screen must
 * call the matching getter before the response arrives. Failures never reach the LiveData; they go
 * to ApiErrors.handleError with a setLoading(true) callback and a toast callback.
 */
package app.viewmodel2;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import android.app.Application;

import androidx.lifecycle.LiveData;

import androidx.lifecycle.MutableLiveData;

import com.edu.common.model.entity.Resp;
import com.edu.common.model.entity.UserInfo;
import com.edu.twohour.model.entity.Answer;
import com.edu.twohour.model.entity.RequestAdConfigBean;
import com.edu.twohour.model.entity.RequestAdImportBean;
import com.edu.twohour.model.entity.ResultAdConfigBean;

import app.base.BaseViewModel;

import app.config.ApiErrors;
import app.config.UiUtils;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import io.reactivex.SingleObserver;

import io.reactivex.disposables.Disposable;

import com.google.gson.Gson;

public class AdViewModel extends BaseViewModel {

    /**
     * Each of these four fields stays null until its getter creates it, and only the matching
     * fetch method writes to it.
     */
    private MutableLiveData<Resp<ResultAdConfigBean>> adConfigData;
    private MutableLiveData<Resp<UserInfo>> userInfoData;
    private MutableLiveData<Resp<String>> importData;
    private MutableLiveData<Resp<Answer>> answerData;

    public AdViewModel(Application application) {
        super(application);
    }

    /**
     * Posts the score and bizId to getAdviceInfo with the user's token; unlike fetchAnswer there
     * is no null check on user, so it must be set before calling.
     */
    public void fetchAdConfig(int integral) {
        RequestAdConfigBean body = new RequestAdConfigBean();
        body.examScore = integral;
        // String.valueOf sends bizId as text whatever its type, e.g. 12 becomes "12".
        body.bizId = String.valueOf(user.bizId);

        api.getAdviceInfo(user.token, toJsonBody(body))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Resp<ResultAdConfigBean>>() {
            @Override
            public void onSuccess(Resp<ResultAdConfigBean> value) {
                adConfigData.setValue(value);
            }

            @Override
            public void onError(Throwable e) {
                // handleError receives one callback that calls setLoading(true) and one that shows
                // a message through UiUtils.showToast; adConfigData keeps its previous value on
                // failure.
                ApiErrors.handleError(e, () -> setLoading(true), UiUtils::showToast);
            }

            @Override
            public void onSubscribe(Disposable d) {

            }
        });
    }


    /**
     * Unlike the other getters, this returns the MutableLiveData type itself rather than LiveData.
     */
    public MutableLiveData<Resp<ResultAdConfigBean>> getAdConfigResult() {
        // The first call creates the LiveData and later calls return the same instance, which is
        // the one fetchAdConfig writes to.
        if (adConfigData == null) {
            adConfigData = new MutableLiveData<>();
        }

        return adConfigData;
    }


    public LiveData<Resp<String>> getImportResult() {
        if (importData == null) {
            importData = new MutableLiveData<>();
        }

        return importData;
    }


    public LiveData<Resp<Answer>> getAnswerResult() {
        if (answerData == null) {
            answerData = new MutableLiveData<>();
        }

        return answerData;
    }

    /**
     * Requests the student info with the current token and publishes it to userInfoData;
     * importLicense also calls this when it gets no phone.
     */
    public void fetchUserInfo() {
        api.getStudentInfo(user.token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Resp<UserInfo>>() {
            @Override
            public void onSuccess(Resp<UserInfo> value) {
                userInfoData.setValue(value);
            }

            @Override
            public void onError(Throwable e) {
                ApiErrors.handleError(e, () -> setLoading(true), UiUtils::showToast);
            }

            @Override
            public void onSubscribe(Disposable d) {

            }
        });
    }

    public LiveData<Resp<UserInfo>> getUserInfoResult() {
        if (userInfoData == null) {
            userInfoData = new MutableLiveData<>();
        }

        return userInfoData;
    }

    /**
     * Builds the import request from the arguments: initLicence goes to licenseType, points to
     * score and approvalAuthorityCode to city, and platform is always "Android".
     */
    public void importLicense(String initLicence, String phone, int operate, int points, String approvalAuthorityCode) {
        // A null phone skips the import entirely and fetches user info instead, so the result
        // appears on userInfoData, not importData.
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
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Resp<String>>() {
            @Override
            public void onSuccess(Resp<String> value) {
                importData.setValue(value);
            }

            @Override
            public void onError(Throwable e) {
                ApiErrors.handleError(e, () -> setLoading(true), UiUtils::showToast);
            }

            @Override
            public void onSubscribe(Disposable d) {

            }
        });
    }

    /**
     * When user is null nothing is requested, so answerData gets no new value.
     */
    public void fetchAnswer() {
        if (this.user != null) {
            api.getExamResult(user.token)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Resp<Answer>>() {
                @Override
                public void onSuccess(Resp<Answer> value) {
                    answerData.setValue(value);
                }

                @Override
                public void onError(Throwable e) {
                    ApiErrors.handleError(e, () -> setLoading(true), UiUtils::showToast);
                }

                @Override
                public void onSubscribe(Disposable d) {

                }
            });
        }
    }

    /**
     * Serializes any bean with a new Gson instance and wraps the JSON as an application/json body
     * with no explicit charset; fetchAdConfig and importLicense build their bodies through this.
     */
    public RequestBody toJsonBody(Object object) {
        return RequestBody.create(MediaType.parse("application/json"), new Gson().toJson(object));
    }
}
