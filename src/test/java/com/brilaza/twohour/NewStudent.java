package com.brilaza.twohour;

import com.edu.common.model.entity.Login;
import com.edu.common.model.entity.NewUser;
import com.edu.common.model.entity.Resp;

import app.remote.NewApiClient;
import app.remote.UserStore;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import server.StandInServer;

/** Signs the seeded new-style student in through the host's /login and saves it as the app does. */
public final class NewStudent {

    public static final String ID_NUMBER = "110101199001011234";
    public static final String PHONE = "13800000001";

    /** TestServer.start(), with the new module's students back as seeded. */
    public static StandInServer server() {
        StandInServer server = TestServer.start();
        server.newModule.reset();
        return server;
    }

    public static NewUser signIn(StandInServer server) {
        NewApiClient.getApi().getCaptcha("test").blockingGet().close();
        String json = "{\"captchaKey\":\"test\",\"code\":\"" + server.host.lastCaptcha()
                + "\",\"idNumber\":\"" + ID_NUMBER + "\",\"phone\":\"" + PHONE + "\"}";
        Resp<Login> resp = NewApiClient.getApi().login(RequestBody.create(MediaType.parse("application/json"), json)).blockingGet();
        NewUser user = new NewUser(resp.data);
        UserStore.getInstance().setUser(user);
        return user;
    }
}
