/*
 * Loads the area list for the fixed code "ZHEJIANG" and sends a phone number through updateCity,
 * publishing each Resp to a LiveData that its getter creates lazily. Both requests run on the io
 * scheduler and deliver on the main thread, using the remoteApi taken from NewApiClient.getApi()
 * when the view model is built. onSuccess writes to the fields directly, so getCities or
 * getTokenResult must be called before the matching request completes.
 */
package app.viewmodel2;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import android.app.Application;

import androidx.lifecycle.LiveData;

import androidx.lifecycle.MutableLiveData;

import com.edu.common.model.entity.Resp;
import com.edu.twohour.model.entity.City;

import app.base.BaseViewModel;

import app.config.ApiErrors;
import app.config.UiUtils;

import app.remote.NewApi;
import app.remote.NewApiClient;

import io.reactivex.SingleObserver;

import io.reactivex.disposables.Disposable;

import java.util.List;

public class CityViewModel extends BaseViewModel {
    private MutableLiveData<Resp<List<City>>> cities;
    private NewApi remoteApi = NewApiClient.getApi();

    public void loadCities() {
        remoteApi.getAreas("ZHEJIANG").subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Resp<List<City>>>() {

            @Override
            public void onSuccess(Resp<List<City>> cityResp) {

                cities.setValue(cityResp);
            }

            @Override
            public void onError(Throwable th) {
                // On failure cities keeps its previous value, and only a toast with the message
                // from ApiErrors.getErrorMessage is shown.
                UiUtils.showToast(ApiErrors.getErrorMessage(th));
            }

            @Override
            public void onSubscribe(Disposable disposable) {
            }
        });
    }

    public LiveData<Resp<List<City>>> getCities() {
        if (cities == null) {
            cities = new MutableLiveData<>();
        }
        return cities;
    }

    /**
     * Receives bindPhone responses; stays null until getTokenResult creates it.
     */
    private MutableLiveData<Resp<String>> tokenResult;

    public CityViewModel(Application application) {
        super(application);
    }

    public LiveData<Resp<String>> getTokenResult() {
        if (tokenResult == null) {
            tokenResult = new MutableLiveData<>();
        }
        return tokenResult;
    }

    /**
     * Sends the inherited user's token and the given phone to updateCity; user must be non-null
     * when this is called.
     */
    public void bindPhone(String phone) {
        remoteApi.updateCity(user.token, phone).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Resp<String>>() {
            @Override
            public void onSuccess(Resp<String> stringResp) {
                tokenResult.setValue(stringResp);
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
            public void onSubscribe(Disposable disposable) {
            }
        });
    }
}
