package com.brilaza.twohour;

import com.edu.common.model.entity.Login;
import com.edu.common.model.entity.NewUser;
import com.edu.common.model.entity.Resp;

import app.remote.NewApiClient;
import app.remote.UserStore;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import server.StandInServer;

/** Signs a seeded new-style student in through the host's /login and saves it as the app does. */
public final class NewStudent {

    public static final String ID_NUMBER = "110101199001011234";
    public static final String PHONE = "13800000001";
    /** The seeded student (1002) whom the school entered by id number and phone alone. */
    public static final String UNFINISHED_ID_NUMBER = "110101199203031236";
    public static final String UNFINISHED_PHONE = "13800000003";

    /** TestServer.start(), with the new module's students back as seeded. */
    public static StandInServer server() {
        StandInServer server = TestServer.start();
        server.newModule.reset();
        return server;
    }

    public static NewUser signIn(StandInServer server) {
        return signIn(server, ID_NUMBER, PHONE);
    }

    public static NewUser signIn(StandInServer server, String idNumber, String phone) {
        NewUser user = new NewUser(hostLogin(server, idNumber, phone));
        UserStore.getInstance().setUser(user);
        return user;
    }

    /** The host's /login, as the login screen sends it, with the captcha read off its image. */
    public static Login hostLogin(StandInServer server, String idNumber, String phone) {
        NewApiClient.getApi().getCaptcha("test").blockingGet().close();
        String json = "{\"captchaKey\":\"test\",\"code\":\"" + server.host.lastCaptcha()
                + "\",\"idNumber\":\"" + idNumber + "\",\"phone\":\"" + phone + "\"}";
        Resp<Login> resp = NewApiClient.getApi().login(RequestBody.create(MediaType.parse("application/json"), json)).blockingGet();
        return resp.data;
    }
}
