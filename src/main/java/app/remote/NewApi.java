package app.remote;

import com.edu.common.model.entity.Login;
import com.edu.common.model.entity.Resp;
import com.edu.common.model.entity.ResultMapLocationInfoBean;
import com.edu.common.model.entity.Update;

import io.reactivex.Single;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/** The new API (Retrofit). Calls that need a student send its token in the "token" header. */
public interface NewApi {

    @GET("app/update")
    Single<Update> checkUpdate();

    /** The captcha drawn for the key: an image, or a JSON Resp whose data is the image in base64. */
    @GET("captcha")
    Single<ResponseBody> getCaptcha(@Query("key") String key);

    @POST("login")
    Single<Resp<Login>> login(@Body RequestBody body);

    @POST("login/sms")
    Single<Resp<String>> loginSmsCode(@Query("region") String region, @Query("phone") String phone, @Query("code") String code);

    /** The place at "latitude,longitude"; source names the coordinate system. */
    @GET("location")
    Single<Resp<ResultMapLocationInfoBean>> getLocationInfo(@Query("destination") String destination, @Query("source") String source);
}
