package app.viewmodel2;

import android.app.Application;

import androidx.lifecycle.LiveData;

import b2.j_2;

import com.edu.common.model.entity.Resp;
import com.edu.twohour.model.entity.City;

import app.base.ViewModelBase;

import app.config.ApiErrors;
import app.config.UiUtils;

import app.remote.NewApi;
import app.remote.NewApiClient;

import kb.m_2;

import lb.b_2;

import java.util.List;

/**
 * Loads the area list and sends a phone update; each result holder is created by its getter on
 * first call, not in the constructor.
 */
public class CityViewModel extends ViewModelBase {
    private j_2<Resp<List<City>>> cities;
    private NewApi remoteApi = NewApiClient.getApi();

    /**
     * getCities must have run first, because the response goes straight to the cities holder. The
     * area code sent is always "ZHEJIANG".
     */
    public void loadCities() {
        remoteApi.getAreas("ZHEJIANG").j(bc.a_2.b()).h(jb.b_2.c()).a(new m_2<Resp<List<City>>>() {

            @Override
            public void a(Resp<List<City>> cityResp) {

                cities.o(cityResp);
            }

            @Override
            public void onError(Throwable th) {
                UiUtils.showToast(ApiErrors.getErrorMessage(th));
            }

            @Override
            public void b(b_2 disposable) {
            }
        });
    }

    /**
     * Creates the holder once, so later calls and loadCities share the same instance.
     */
    public LiveData<Resp<List<City>>> getCities() {
        if (cities == null) {
            cities = new j_2<>();
        }
        return cities;
    }

    private j_2<Resp<String>> tokenResult;

    public CityViewModel(Application application) {
        super(application);
    }

    public LiveData<Resp<String>> getTokenResult() {
        if (tokenResult == null) {
            tokenResult = new j_2<>();
        }
        return tokenResult;
    }

    /**
     * The phone is sent through updateCity with the user's token; getTokenResult must have run
     * first so tokenResult exists.
     */
    public void bindPhone(String phone) {
        remoteApi.updateCity(user.token, phone).j(bc.a_2.b()).h(jb.b_2.c()).a(new m_2<Resp<String>>() {
            @Override
            public void a(Resp<String> stringResp) {
                tokenResult.o(stringResp);
            }

            @Override
            public void onError(Throwable th) {
                ApiErrors.handleError(th, () -> setLoading(true), new ApiErrors.MessageCallback() {

                    @Override
                    public void onError(String str) {
                        UiUtils.showToast(str);
                    }
                });
            }

            @Override
            public void b(b_2 disposable) {
            }
        });
    }
}
