package app.viewmodel2;

import android.app.Application;

import androidx.lifecycle.LiveData;

import b2.a_2;
import b2.j_2;

import com.edu.common.model.api.service.INewUser;
import com.edu.common.model.entity.BaseResp;
import com.edu.common.model.entity.NewUser;
import com.edu.common.model.entity.Resp;
import com.edu.twohour.model.entity.HeadPhotoBean;

import app.config.ApiErrors;
import app.config.UiUtils;

import app.remote.NewApi;
import app.remote.NewApiClient;

import id.a0_2;
import id.v_2;

import java.util.HashMap;
import java.util.Map;

import kb.l_2;
import kb.m_2;

/**
 * Unlike ApiViewModel subclasses, this holds its own API client and user. The result fields and
 * loadingState exist only after their getters run, so the getters must be called before any
 * request.
 */
public class ProfileViewModel extends a_2 {

    private NewApi api = NewApiClient.getApi();

    private INewUser newUserService;
    private NewUser user;
    private j_2<Resp<HeadPhotoBean>> headPhotoResult;
    private j_2<BaseResp> updateHeadResult;
    private j_2<Boolean> loadingState;
    private j_2<Resp<String>> headPhotoUrlResult;
    private j_2<Resp<String>> bindResult;


    public ProfileViewModel(Application application) {
        super(application);
        // newUserService is set only when the routed object implements INewUser. loadUser reads
        // from it at once, so the route must resolve to one.
        Object service = v2.a_2.c().a("/2h/newUser").navigation();
        if (service instanceof INewUser) {
            this.newUserService = (INewUser) service;
        }
        loadUser();
    }

    /**
     * The user is read once here. Later changes in the service, including logout, do not update
     * this field.
     */
    private void loadUser() {
        this.user = this.newUserService.getUser();
    }

    private void showLoading(lb.b_2 d) {
        this.loadingState.m(Boolean.TRUE);
    }

    private void hideLoading() {
        this.loadingState.m(Boolean.FALSE);
    }

    /**
     * Does nothing without a user. Errors are ignored, so headPhotoUrlResult receives nothing on
     * failure.
     */
    public void fetchHeadPhotoUrl() {
        if (this.user != null) {
            l_2<Resp<String>> pendingRequest =
                    this.api.openCapturePhoto(this.user.token);
            m_2<Resp<String>> observer = new m_2<Resp<String>>() {

                @Override
                public void b(lb.b_2 d) {

                }

                @Override
                public void a(Resp<String> t) {
                    headPhotoUrlResult.o(t);
                }

                @Override
                public void onError(Throwable e) {
                }
            };
            pendingRequest.j(bc.a_2.b())
                    .h(jb.b_2.c())
                    .a(observer);
        }
    }

    public j_2<Resp<String>> getHeadPhotoUrlResult() {
        if (this.headPhotoUrlResult == null) {
            this.headPhotoUrlResult = new j_2<Resp<String>>();
        }
        return this.headPhotoUrlResult;
    }

    public j_2<Resp<HeadPhotoBean>> getHeadPhotoResult() {
        if (this.headPhotoResult == null) {
            this.headPhotoResult = new j_2<Resp<HeadPhotoBean>>();
        }
        return this.headPhotoResult;
    }

    public void fetchHeadPhoto() {
        if (this.user != null) {
            l_2<Resp<HeadPhotoBean>> pendingRequest =
                    this.api.getSelfHeadPhoto(this.user.token);
            m_2<Resp<HeadPhotoBean>> observer = new m_2<Resp<HeadPhotoBean>>() {

                @Override
                public void b(lb.b_2 d) {

                }

                @Override
                public void a(Resp<HeadPhotoBean> t) {
                    headPhotoResult.o(t);
                }

                @Override
                public void onError(Throwable e) {
                    // The first callback clears the stored user and opens the login route.
                    ApiErrors.handleError(e, () -> logoutAndExit(), UiUtils::showToast);
                }
                private void logoutAndExit() {
                    ProfileViewModel.this.logout(true);
                }

            };
            pendingRequest.j(bc.a_2.b())
                    .h(jb.b_2.c())
                    .a(observer);
        }
    }

    public LiveData<Boolean> getLoadingState() {
        if (this.loadingState == null) {
            this.loadingState = new j_2<Boolean>();
        }
        return this.loadingState;
    }


    public j_2<BaseResp> getUpdateHeadResult() {
        if (this.updateHeadResult == null) {
            this.updateHeadResult = new j_2<BaseResp>();
        }
        return this.updateHeadResult;
    }

    public LiveData<Resp<String>> getBindResult() {
        if (this.bindResult == null) {
            this.bindResult = new j_2<>();
        }
        return this.bindResult;
    }

    /**
     * Logout user.
     */
    public void logout(boolean clearUser) {
        // Only the service's user is cleared. this.user keeps its old value until loadUser runs
        // again.
        if (clearUser) {
            this.newUserService.setUser(null);
        }
        UiUtils.dismissLoading();
        v2.a_2.c().a("/host/login").navigation();
    }

    public void updateHeadPhoto(String url) {
        if (this.user != null) {
            // Builds the body {"headPhotoUrl": url}.
            Map<String, String> body = new HashMap<String, String>();
            body.put("headPhotoUrl", url);
            String json = new t8.e_2().l(body);
            l_2<BaseResp> request = this.api.updateHeadPhoto(this.user.token,
                    a0_2.d(v_2.g("application/json;charset=UTF-8"), json));
            m_2<BaseResp> observer = new m_2<BaseResp>() {
                @Override
                public void b(lb.b_2 d) {

                }

                @Override
                public void a(BaseResp resp) {
                    updateHeadResult.o(resp);
                }

                @Override
                public void onError(Throwable e) {
                    ApiErrors.handleError(e, () -> logoutAndExit(), UiUtils::showToast);
                }
                private void logoutAndExit() {
                    ProfileViewModel.this.logout(true);
                }

            };
            // showLoading and hideLoading are hooked into this chain and write to loadingState, so
            // getLoadingState must have created it first.
            request
                    .j(bc.a_2.b())
                    .h(jb.b_2.c())
                    .e(d->showLoading(d))
                    .d(() -> hideLoading())
                    .a(observer);
        }

    }

}
