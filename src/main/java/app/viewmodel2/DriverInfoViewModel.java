/*
 * Loads three lookup lists (areas for "ZHEJIANG", driver types and photo types) and submits three
 * kinds of JSON forms: driver info, identity data and an examinee profile. It extends
 * AndroidViewModel directly and keeps its own NewApi from NewApiClient, plus the user that the
 * constructor reads once from the UserStore singleton. Each request runs on the io scheduler and
 * delivers on the main thread. List and save responses land in LiveData that the getters create
 * lazily, so the getter must be called before the request finishes. saveDriverInfo and
 * submitIdentity also toggle the shared loading LiveData around their request.
 */
package app.viewmodel2;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import timber.log.Timber;
import android.app.Application;
import android.util.Pair;

import androidx.lifecycle.LiveData;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.edu.common.model.entity.Item;
import com.edu.common.model.entity.NewUser;
import com.edu.common.model.entity.Resp;
import com.edu.twohour.model.entity.City;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.util.List;

import io.reactivex.SingleObserver;

import app.config.ApiErrors;
import app.config.UiUtils;

import app.remote.NewApi;
import app.remote.NewApiClient;
import app.remote.UserStore;

import io.reactivex.disposables.Disposable;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverInfoViewModel extends AndroidViewModel {
    private MutableLiveData<Resp<List<City>>> cities;
    /**
     * Read once, in the constructor, through loadCachedUser.
     */
    protected NewUser user;
    private NewApi api = NewApiClient.getApi();
    protected UserStore userStore = UserStore.getInstance();

    private MutableLiveData<Resp<List<Item>>> types;
    private MutableLiveData<Resp<List<Item>>> subjects;
    private MutableLiveData<Pair<Resp<Object>, Pair<String, String>>> identitySubmitResult;
    private MutableLiveData<Resp<Object>> saveResult;
    /**
     * Shared busy flag for saveDriverInfo and submitIdentity; it stays null until getLoading is
     * called, and the start and stop helpers post to it directly, so getLoading must come first.
     */
    private MutableLiveData<Boolean> loading;

    /**
     * The Disposable parameter only lets this fit doOnSubscribe's Consumer signature; postValue
     * lets the flag be set from whichever thread subscribes or finishes.
     */
    private void startLoading(Disposable disposable) {
        loading.postValue(true);
    }

    private void stopLoading() {
        loading.postValue(false);
    }

    /**
     * Same effect as startLoading: both post to the one loading LiveData, so if two requests
     * overlap, the first to finish sets it back to false.
     */
    private void startSubmitLoading(Disposable disposable) {
        loading.postValue(true);
    }

    private void stopSubmitLoading() {
        loading.postValue(false);
    }

    private void loadCachedUser() {
        this.user = userStore.getUser();
    }

    public void loadCities() {
        // The area code is fixed, so the list is always for "ZHEJIANG" regardless of the user.
        api.getAreas("ZHEJIANG")

                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<Resp<List<City>>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onSuccess(Resp<List<City>> cityResp) {
                        cities.setValue(cityResp);
                    }

                    @Override
                    public void onError(Throwable e) {
                        UiUtils.showToast(ApiErrors.getErrorMessage(e));
                    }
                });
    }

    /**
     * Fills subjects from getDriverTypes; loadTypes, not this method, reads getPhotoTypes.
     */
    public void loadSubjects() {
        api.getDriverTypes()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<Resp<List<Item>>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onSuccess(Resp<List<Item>> resp) {
                        subjects.setValue(resp);
                    }

                    @Override
                    public void onError(Throwable e) {
                        UiUtils.showToast(ApiErrors.getErrorMessage(e));
                    }
                });
    }

    public void loadTypes() {
        api.getPhotoTypes()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<Resp<List<Item>>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onSuccess(Resp<List<Item>> photoTypeResp) {
                        types.setValue(photoTypeResp);
                    }

                    @Override
                    public void onError(Throwable e) {
                        UiUtils.showToast(ApiErrors.getErrorMessage(e));
                    }
                });
    }

    /**
     * Reads the cached user before any request can be made, so saveDriverInfo uses whatever
     * UserStore held at construction.
     */
    public DriverInfoViewModel(final Application application) {
        super(application);
        loadCachedUser();
    }

    public LiveData<Resp<List<City>>> getCities() {
        if (cities == null) {
            cities = new MutableLiveData<>();
        }
        return cities;
    }

    public LiveData<Resp<List<Item>>> getSubjects() {
        if (subjects == null) {
            subjects = new MutableLiveData<>();
        }
        return subjects;
    }

    public LiveData<Resp<List<Item>>> getTypes() {
        if (types == null) {
            types = new MutableLiveData<>();
        }
        return types;
    }

    /**
     * Each value pairs the server response with the idNumber and phone that were submitted, so an
     * observer knows which identity the result belongs to.
     */
    public LiveData<Pair<Resp<Object>, Pair<String, String>>> getIdentitySubmitResult() {
        if (identitySubmitResult == null) {
            identitySubmitResult = new MutableLiveData<>();
        }
        return identitySubmitResult;
    }

    /**
     * 加载状态
     */
    public LiveData<Boolean> getLoading() {
        if (loading == null) {
            loading = new MutableLiveData<>();
        }
        return loading;
    }

    public LiveData<Resp<Object>> getSaveResult() {
        if (saveResult == null) {
            saveResult = new MutableLiveData<>();
        }
        return saveResult;
    }

    /**
     * Sends the profile with the user's token to signStudent, publishes the response to saveResult
     * and toggles loading around the call.
     */
    public void saveDriverInfo(String phone, String type, String city, String name, String headUrl, int sex) {
        JSONObject data = new JSONObject();
        try {
            // Android's JSONObject.put removes the key when the value is null, so a null argument
            // is left out of the body rather than sent as null.
            data.put("linkPhone", phone);
            data.put("driverType", type);
            data.put("areaCode", city);
            data.put("userRealName", name);
            data.put("headPhotoUrl", headUrl);
            data.put("sex", sex);
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), data.toString());
            // Without a user or token nothing is sent, no loading change is posted and saveResult
            // is untouched, so the caller gets no signal.
            if (user != null) {
                if (user.token != null) {
                    api.signStudent(user.token, requestBody)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnSubscribe(this::startLoading).doFinally(this::stopLoading)
                            .subscribe(new SingleObserver<Resp<Object>>() {
                                @Override
                                public void onSubscribe(Disposable d) {

                                }

                                @Override
                                public void onSuccess(Resp<Object> objectResp) {
                                    saveResult.setValue(objectResp);
                                }

                                @Override
                                public void onError(Throwable e) {
                                    UiUtils.showToast(ApiErrors.getErrorMessage(e));
                                }
                            });
                }
            }
        } catch (JSONException e) {
            // The exception is only logged through Timber, and no request is sent.
            Timber.e(e);
        }

    }

    /**
     * 提交身份信息
     */
    public void submitIdentity(int idNumberType, String idNumber, String phone, String driverType, String areaCode, String userRealName, String headPhotoUrl, int sex) {
        // Unlike saveDriverInfo, this needs no cached user: registStudent is called without a
        // token, and the body adds idNumberType and idNumber to the same fields.
        JSONObject data = new JSONObject();
        try {
            data.put("idNumberType", idNumberType);
            data.put("idNumber", idNumber);
            data.put("linkPhone", phone);
            data.put("driverType", driverType);
            data.put("areaCode", areaCode);
            data.put("userRealName", userRealName);
            data.put("headPhotoUrl", headPhotoUrl);
            data.put("sex", sex);
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), data.toString());
            api.registStudent(requestBody)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(this::startSubmitLoading).doFinally(this::stopSubmitLoading)
                    .subscribe(new SingleObserver<Resp<Object>>() {

                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onSuccess(Resp<Object> objectResp) {
                            // idNumber and phone come from the method arguments, not from the
                            // response.
                            identitySubmitResult.setValue(Pair.create(objectResp, Pair.create(idNumber, phone)));
                        }

                        @Override
                        public void onError(Throwable e) {
                            UiUtils.showToast(ApiErrors.getErrorMessage(e));
                        }
                    });
        } catch (JSONException e) {
            Timber.e(e);
        }
    }

    /**
     * Sends a profile to addExaminee with "from" set to "Android"; both callbacks are empty, so
     * neither the response nor an error reaches any LiveData or toast, and no loading is shown.
     */
    public void submitUserProfile(String idValue, String linkPhone, String driverType, String address, String userRealName, String residentialCoordinates, int sex) {
        JSONObject json = new JSONObject();
        try {
            // The keys differ from saveDriverInfo: userRealName goes under "name", linkPhone under
            // "phoneNumber" and idValue under "idNumber".
            json.put("name", userRealName);
            json.put("sex", sex);
            json.put("idNumber", idValue);
            json.put("phoneNumber", linkPhone);
            json.put("residentialAddress", address);
            json.put("residentialCoordinates", residentialCoordinates);
            json.put("driverType", driverType);
            json.put("from", "Android");

            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), json.toString());
            api.addExaminee(requestBody)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleObserver<Resp<Object>>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onSuccess(Resp<Object> objectResp) {
                        }

                        @Override
                        public void onError(Throwable e) {
                        }
                    });
        } catch (JSONException e) {
            Timber.e(e);
        }
    }
}
