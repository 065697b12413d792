/*
 * Submits driving-school and coach details: submitSchoolInfo builds a JSON body off the main
 * thread, posts it with the user's token through handleStudentCheat and publishes the response in
 * submitResult. getSubmitResult creates that LiveData on first call and must run before a
 * submission finishes. Failures are passed to ApiErrors together with a callback that sets the
 * need-login flag and one that shows a toast.
 */
package app.viewmodel2;

import io.reactivex.schedulers.Schedulers;
import android.app.Application;

import androidx.lifecycle.MutableLiveData;

import com.edu.common.model.entity.Resp;

import app.config.ApiErrors;
import app.config.UiUtils;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;

import io.reactivex.disposables.Disposable;

import app.base.BaseViewModel;

import org.json.JSONObject;

public class SchoolInfoViewModel extends BaseViewModel {


    // 提交结果
    private MutableLiveData<Resp<Object>> submitResult;



    public SchoolInfoViewModel(Application application) {
        super(application);
    }


    public MutableLiveData<Resp<Object>> getSubmitResult() {
        if (submitResult == null) {
            submitResult = new MutableLiveData<>();
        }
        return submitResult;
    }


    /**
     * Maps the arguments to keys remark, schoolName, schoolPhone, coachName and coachPhone; a null
     * argument drops its key, because Android's JSONObject.put removes a mapping given null. Any
     * exception is rethrown through sneakyThrow and ends the chain in onError.
     */
    private static RequestBody buildSchoolInfoBody(String careerSchoolRemark,
                                            String careerSchoolName,
                                            String careerSchoolTel,
                                            String headmaName,
                                            String headmaTel)  {
        try {
            JSONObject schoolInfoObject = new JSONObject();

            schoolInfoObject.put("remark",careerSchoolRemark); //备注信息
            schoolInfoObject.put("schoolName",careerSchoolName); //驾校名称
            schoolInfoObject.put("schoolPhone",careerSchoolTel);//驾校电话号码
            schoolInfoObject.put("coachName",headmaName); //教练姓名
            schoolInfoObject.put("coachPhone",headmaTel);//教练电话号码

            return RequestBody.create(
                    MediaType.parse("application/json;charset=UTF-8"),
                    schoolInfoObject.toString()
            );

        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }



    /**
     * Reads user.token only when the chain reaches this step on the io thread.
     */
    private SingleSource postSchoolInfo(RequestBody schoolInfoBody) {
        return apiService.handleStudentCheat(
                user.token,
                schoolInfoBody);
    }


    public void submitSchoolInfo(String careerSchoolRemark,
                                 String careerSchoolName,
                                 String careerSchoolTel,
                                 String headmaName,
                                 String headmaTel)   {
        Single.fromCallable(() -> buildSchoolInfoBody(
                careerSchoolRemark,
                careerSchoolName,
                careerSchoolTel,
                headmaName,
                headmaTel))
                .flatMap(this::postSchoolInfo)
                .subscribeOn(Schedulers.io())//网络线程
                .subscribe(new SingleObserver<Resp<Object>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(Resp<Object> r) {
                        // postValue because no observeOn is applied, so this runs on the io
                        // thread.
                        submitResult.postValue(r);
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
        // The cast to the inferred RuntimeException lets a checked exception pass through without
        // a throws clause.
        throw (T) thrown;
    }


}
