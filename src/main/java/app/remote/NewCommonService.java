/*
 * Serves the shared login, update and map-location calls. Each method hands its arguments
 * unchanged to the interface that NewApiClient.getApi() returns and gives back that call's Single.
 * Threading and error handling are left to the subscriber, as LocationViewModel does.
 */
package app.remote;

import android.content.Context;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.edu.common.model.api.service.INewCommonService;
import com.edu.common.model.entity.Login;
import com.edu.common.model.entity.Resp;
import com.edu.common.model.entity.ResultMapLocationInfoBean;
import com.edu.common.model.entity.Update;

import io.reactivex.Single;
import okhttp3.RequestBody;

/** The common service that ARouter hands out: the shared calls, made on the new API. */
@Route(path = "/common/newService")
public class NewCommonService implements INewCommonService {

    /**
     * Nothing to set up, since each call asks NewApiClient for the API itself.
     */
    @Override
    public void init(Context context) {
    }

    @Override
    public Single<Resp<String>> loginSmsCode(String region, String phone, String code) {
        return NewApiClient.getApi().loginSmsCode(region, phone, code);
    }

    @Override
    public Single<Resp<Login>> login(RequestBody params) {
        return NewApiClient.getApi().login(params);
    }

    @Override
    public Single<Update> checkUpdate() {
        return NewApiClient.getApi().checkUpdate();
    }

    @Override
    public Single<Resp<ResultMapLocationInfoBean>> getLocationInfo(String destination, String source) {
        // LocationViewModel passes the point as latitude,longitude text for destination and a
        // coordinate-system name for source.
        return NewApiClient.getApi().getLocationInfo(destination, source);
    }
}
