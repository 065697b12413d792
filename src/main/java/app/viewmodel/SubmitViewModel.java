package app.viewmodel;

import android.app.Application;

import androidx.lifecycle.LiveData;

import base.AppLiveData;
import base.BaseViewModel;

import com.brilaza.twohour.mvvm.model.entity.Resp;

import app.config.ApiErrors;

import app.legacy.LegacyApi;
import app.legacy.LegacyApiClient;
import app.legacy.OldUserCache;

import lb.b_2;

import kb.m_2;

/**
 * Registers a new user. It sends no token or device id, so it needs no cached session, unlike the
 * other view models.
 */
public class SubmitViewModel extends BaseViewModel {

    private LegacyApi apiService = LegacyApiClient.getApi();
    private OldUserCache session;

    private AppLiveData<Resp<String>> submitResult;

    public SubmitViewModel(Application application) {
        super(application);
        session = OldUserCache.getInstance();
    }

    public LiveData<Resp<String>> getSubmitResult() {
        if (submitResult == null) {
            submitResult = new AppLiveData<>();
        }
        return submitResult;
    }

    public void submit(String studentId, String password, String idCard, String phone) {
        apiService.addUser(studentId, password, idCard, phone)
                .j(bc.a_2.b())
                .h(jb.b_2.c())
                .a(new m_2<Resp<String>>() {
                    @Override
                    public void a(Resp<String> value) {
                        submitResult.emit(value);
                    }

                    @Override
                    public void b(b_2 disposable) {
                    }

                    // Failures are emitted as an error response on submitResult, so success and
                    // failure arrive through one observer. getSubmitResult must have been called
                    // before the request completes.
                    @Override
                    public void onError(Throwable error) {
                        Resp<String> errorResp = Resp.netErrorResp(ApiErrors.getErrorMessage(error));
                        submitResult.emit(errorResp);
                    }
                });
    }
}
