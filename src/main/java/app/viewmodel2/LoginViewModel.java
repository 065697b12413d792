package app.viewmodel2;

import android.app.Application;

import b2.a_2;
import b2.j_2;

import com.edu.common.model.api.service.INewUser;
import com.edu.common.model.entity.BaseResp;
import com.edu.common.model.entity.NewUser;
import com.edu.common.model.entity.Resp;

import app.config.ApiErrors;
import app.config.SpUtils;
import app.config.UiUtils;

import app.net.NetworkUtils;

import app.remote.NewApi;
import app.remote.NewApiClient;

import id.a0_2;
import id.v_2;

import java.util.UUID;

import kb.l_2;
import kb.m_2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Phone verification and phone change. loginResult and checkResult exist only after their getters
 * run, and the callbacks post to them directly.
 */
public class LoginViewModel extends a_2 {

    protected NewApi repository = NewApiClient.getApi();

    private INewUser newUserService;
    private NewUser user;

    private j_2<Resp<String>> checkResult;
    private j_2<BaseResp> loginResult;

    public LoginViewModel(Application application) {
        super(application);
        Object service = v2.a_2.c().a("/2h/newUser").navigation();
        if (service instanceof INewUser) {
            this.newUserService = (INewUser) service;
        }
        // As in ProfileViewModel, this needs the route to resolve to an INewUser.
        this.user = this.newUserService.getUser();
    }

    /**
     * Returns a stable device id. The first call stores a new random UUID, and later calls read
     * the stored value and write it back unchanged. A new UUID is still generated on every call
     * but is kept only when nothing is stored yet.
     */
    private String getDeviceId() {
        String deviceId = SpUtils.getDefault().getString("deviceId", UUID.randomUUID().toString());
        SpUtils.getDefault().putString("deviceId", deviceId);
        return deviceId;
    }

    public void loginByCode(String phone, String code) {
        // Without a user nothing is sent and loginResult is not touched.
        if (user == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("linkPhone", phone);
            // checkType is always 2, here and in verifyCode.
            json.put("checkType", 2);
            json.put("checkCode", code);
            json.put("deviceId", getDeviceId());
            json.put("ip", NetworkUtils.getIpAddress(f()));
            json.put("mac", NetworkUtils.getMacAddress(f()));
            a0_2 body =
                    a0_2.d(v_2.g("application/json;charset=UTF-8"),
                            json.toString());
            // loginByCode and verifyCode both post to loginResult, so an observer cannot tell
            // which request a reply answers.
            l_2<BaseResp> request = this.repository.updateLinkPhone(user.token, body);
            m_2<BaseResp> observer = new m_2<BaseResp>() {

                @Override
                public void b(lb.b_2 d) {

                }

                @Override
                public void a(BaseResp baseResp) {
                    loginResult.o(baseResp);
                }

                @Override
                public void onError(Throwable e) {
                    // Errors only show a toast, and loginResult receives nothing.
                    UiUtils.showToast(ApiErrors.getErrorMessage(e));
                }

            };
            request
                    .j(bc.a_2.b())
                    .h(jb.b_2.c())
                    .a(observer);
        } catch (JSONException e) {
            qe.a_2.c(e);
        }
    }

    /**
     * Sends the same body as loginByCode without linkPhone, against the current linked phone.
     */
    public void verifyCode(String code) {
        if (user == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("checkType", 2);
            json.put("checkCode", code);
            json.put("deviceId", getDeviceId());
            json.put("ip", NetworkUtils.getIpAddress(f()));
            json.put("mac", NetworkUtils.getMacAddress(f()));
            a0_2 body =
                    a0_2.d(v_2.g("application/json;charset=UTF-8"),
                            json.toString());
            l_2<BaseResp> request = this.repository.checkOriginLinkPhone(user.token, body);
            m_2<BaseResp> observer = new m_2<BaseResp>() {

                @Override
                public void b(lb.b_2 d) {

                }

                @Override
                public void a(BaseResp baseResp) {
                    loginResult.o(baseResp);
                }

                @Override
                public void onError(Throwable e) {
                    UiUtils.showToast(ApiErrors.getErrorMessage(e));
                }

            };
            request
                    .j(bc.a_2.b())
                    .h(jb.b_2.c())
                    .a(observer);
        } catch (JSONException e) {
            qe.a_2.c(e);
        }
    }

    /**
     * value is sent unchanged with a JSON content type, so callers must pass JSON text. No token
     * is included.
     */
    public void submitPlainText(String value) {
        if (this.repository != null) {
            a0_2 body =
                    a0_2.d(v_2.g("application/json;charset=UTF-8"),
                            value);
            l_2<Resp<String>> request = this.repository.submitText(body);
            m_2<Resp<String>> observer = new m_2<Resp<String>>() {

                @Override
                public void b(lb.b_2 d) {

                }

                @Override
                public void a(Resp<String> baseResp) {
                    checkResult.o(baseResp);
                }

                @Override
                public void onError(Throwable e) {
                    UiUtils.showToast(ApiErrors.getErrorMessage(e));
                }

            };
            request
                    .j(bc.a_2.b())
                    .h(jb.b_2.c())
                    .a(observer);
        }
    }

    public j_2<BaseResp> getLoginResult() {
        if (this.loginResult == null) {
            this.loginResult = new j_2<BaseResp>();
        }
        return this.loginResult;
    }

    public j_2<Resp<String>> getCheckResult() {
        if (this.checkResult == null) {
            this.checkResult = new j_2<Resp<String>>();
        }
        return this.checkResult;
    }

}
