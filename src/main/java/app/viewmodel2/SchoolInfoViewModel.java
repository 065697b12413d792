package app.viewmodel2;

import android.app.Application;

import b2.j_2;

import com.edu.common.model.entity.Resp;

import app.config.ApiErrors;
import app.config.UiUtils;

import id.a0_2;
import id.v_2;

import kb.l_2;
import kb.m_2;
import kb.n_2;

import lb.b_2;

import app.base.BaseViewModel;

import org.json.JSONObject;

public class SchoolInfoViewModel extends BaseViewModel {


    // 提交结果
    private j_2<Resp<Object>> submitResult;



    public SchoolInfoViewModel(Application application) {
        super(application);
    }


    public j_2<Resp<Object>> getSubmitResult() {
        if (submitResult == null) {
            submitResult = new j_2<>();
        }
        return submitResult;
    }


    /**
     * With org.json, putting a null value removes the key, so null arguments are omitted from the
     * body. A JSONException is rethrown unchecked so that the method need not declare it.
     */
    private static a0_2 buildSchoolInfoBody(String careerSchoolRemark,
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

            return a0_2.d(
                    v_2.g("application/json;charset=UTF-8"),
                    schoolInfoObject.toString()
            );

        } catch (Throwable e) {
            // sneakyThrow always throws. The throw keyword only tells the compiler that this
            // branch does not fall through.
            throw sneakyThrow(e);
        }
    }



    /**
     * user must be non-null; user.token is read directly.
     */
    private n_2 postSchoolInfo(a0_2 schoolInfoBody) {
        return apiService.handleStudentCheat(
                user.token,
                schoolInfoBody);
    }


    /**
     * Failures toast the message, and an auth-type error flags need-login through retry.
     */
    public void submitSchoolInfo(String careerSchoolRemark,
                                 String careerSchoolName,
                                 String careerSchoolTel,
                                 String headmaName,
                                 String headmaTel)   {
        l_2.g(() -> buildSchoolInfoBody(
                careerSchoolRemark,
                careerSchoolName,
                careerSchoolTel,
                headmaName,
                headmaTel))
                .f(this::postSchoolInfo)
                .j(bc.a_2.b())//网络线程
                .a(new m_2<Resp<Object>>() {
                    @Override
                    public void b(b_2 d) {

                    }

                    @Override
                    public void a(Resp<Object> r) {
                        submitResult.m(r);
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
        // T is erased, so this cast never fails and the original exception escapes unchanged.
        // Nothing is ever returned.
        throw (T) thrown;
    }


}
