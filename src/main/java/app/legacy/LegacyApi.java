/*
 * Declares the old study server's calls for Retrofit, each an RxJava Single that emits one parsed
 * reply or fails. Form calls send their fields in a URL-encoded body. The two face calls send
 * multipart text parts plus a photo file part. Replies come as Resp with a typed payload or as a
 * bare BaseResp. LegacyApiClient builds the implementation on the shared Retrofit client, so these
 * paths resolve against the same base URL as the new API.
 */
package app.legacy;

import com.brilaza.twohour.mvvm.model.entity.BaseResp;
import com.brilaza.twohour.mvvm.model.entity.FaceDetect;
import com.brilaza.twohour.mvvm.model.entity.Instruction;
import com.brilaza.twohour.mvvm.model.entity.LearnState;
import com.brilaza.twohour.mvvm.model.entity.Resp;
import com.brilaza.twohour.mvvm.model.entity.StudyLog;
import com.brilaza.twohour.mvvm.model.entity.StudyTime;
import com.brilaza.twohour.mvvm.model.entity.UserInfo;
import com.brilaza.twohour.mvvm.model.entity.Video;
import com.edu.common.model.entity.OldUser;

import java.util.List;

import io.reactivex.Single;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * The old study API. Most calls send the platform, the app key and the device id first, then the
 * signed-in user's token.
 */
public interface LegacyApi {

    /**
     * Takes no parameters, so it sends no platform, device fields or token; the reply's payload is
     * a String.
     */
    @GET("old/notice")
    Single<Resp<String>> getNotice();

    /**
     * Sends only the id number, phone, car type and city, with no platform, app key, device id or
     * token.
     */
    @FormUrlEncoded
    @POST("old/user/add")
    Single<Resp<String>> addUser(@Field("idNumber") String idNumber, @Field("phone") String phone,
                                 @Field("carType") String carType, @Field("city") String city);

    /**
     * Carries the identity fields and the id number and phone but no token; the reply is a bare
     * BaseResp.
     */
    @FormUrlEncoded
    @POST("old/login/code")
    Single<BaseResp> sendLoginCode(@Field("platform") String platform, @Field("appKey") String appKey,
                                   @Field("deviceId") String deviceId, @Field("idNumber") String idNumber,
                                   @Field("phone") String phone);

    /**
     * Uses the same fields as the code request and returns an OldUser, the type OldUserCache keeps
     * as JSON.
     */
    @FormUrlEncoded
    @POST("old/login")
    Single<Resp<OldUser>> login(@Field("platform") String platform, @Field("appKey") String appKey,
                                @Field("deviceId") String deviceId, @Field("idNumber") String idNumber,
                                @Field("phone") String phone);

    /**
     * Sends the identity fields and the token alone.
     */
    @FormUrlEncoded
    @POST("old/logout")
    Single<Resp<String>> logOut(@Field("platform") String platform, @Field("appKey") String appKey,
                                @Field("deviceId") String deviceId, @Field("token") String token);

    /**
     * The flag travels before the token here, unlike the study calls where the token comes first.
     */
    @FormUrlEncoded
    @POST("old/remark")
    Single<Resp<Instruction>> getRemark(@Field("platform") String platform, @Field("appKey") String appKey,
                                        @Field("deviceId") String deviceId, @Field("flag") String flag,
                                        @Field("token") String token);

    /**
     * studyStatus is a string field placed between the device id and the token; the reply is a
     * list of Video.
     */
    @FormUrlEncoded
    @POST("old/videos")
    Single<Resp<List<Video>>> getVideoListForUser(@Field("platform") String platform, @Field("appKey") String appKey,
                                                  @Field("deviceId") String deviceId, @Field("studyStatus") String studyStatus,
                                                  @Field("token") String token);

    /**
     * One of two calls that send a userId next to the token, the other being the submit call
     * below.
     */
    @FormUrlEncoded
    @POST("old/learn/state")
    Single<Resp<LearnState>> checkLearningFinished(@Field("platform") String platform, @Field("appKey") String appKey,
                                                   @Field("deviceId") String deviceId, @Field("userId") String userId,
                                                   @Field("token") String token);

    /**
     * Takes the same five fields as the learning-state call but returns only a String payload.
     */
    @FormUrlEncoded
    @POST("old/learn/submit")
    Single<Resp<String>> submitToManager(@Field("platform") String platform, @Field("appKey") String appKey,
                                         @Field("deviceId") String deviceId, @Field("userId") String userId,
                                         @Field("token") String token);

    /**
     * type and videoId follow the token.
     */
    @FormUrlEncoded
    @POST("old/study/log")
    Single<Resp<String>> addStudyLog(@Field("platform") String platform, @Field("appKey") String appKey,
                                     @Field("deviceId") String deviceId, @Field("token") String token,
                                     @Field("type") String type, @Field("videoId") String videoId);

    /**
     * Sends the fields of the log call plus a state string between type and videoId.
     */
    @FormUrlEncoded
    @POST("old/study/time")
    Single<Resp<String>> saveStudyTimes(@Field("platform") String platform, @Field("appKey") String appKey,
                                        @Field("deviceId") String deviceId, @Field("token") String token,
                                        @Field("type") String type, @Field("state") String state,
                                        @Field("videoId") String videoId);

    /**
     * Every text part is a RequestBody that the caller builds, so the caller also sets its content
     * type. The photo part's name and file name come from the caller's MultipartBody.Part, and
     * keyName and keyValue go alongside it.
     */
    @Multipart
    @POST("old/face/compare")
    Single<Resp<FaceDetect>> detectFaceToFace(@Part("platform") RequestBody platform, @Part("appKey") RequestBody appKey,
                                              @Part("deviceId") RequestBody deviceId, @Part("token") RequestBody token,
                                              @Part("keyName") RequestBody keyName, @Part("keyValue") RequestBody keyValue,
                                              @Part MultipartBody.Part photo);

    /**
     * Same text parts as the face-compare call, without the key pair; the reply is a bare
     * BaseResp.
     */
    @Multipart
    @POST("old/face/photo")
    Single<BaseResp> detectFaceInImage(@Part("platform") RequestBody platform, @Part("appKey") RequestBody appKey,
                                       @Part("deviceId") RequestBody deviceId, @Part("token") RequestBody token,
                                       @Part MultipartBody.Part photo);

    /**
     * The photo travels as a base64 string inside the URL-encoded form, not as a file part.
     */
    @FormUrlEncoded
    @POST("old/user/photo")
    Single<BaseResp> submitUserInfo(@Field("platform") String platform, @Field("appKey") String appKey,
                                    @Field("deviceId") String deviceId, @Field("token") String token,
                                    @Field("photo") String photoBase64);

    /**
     * A flag string after the token; the payload is a String.
     */
    @FormUrlEncoded
    @POST("old/user/photo/path")
    Single<Resp<String>> getZjPath(@Field("platform") String platform, @Field("appKey") String appKey,
                                   @Field("deviceId") String deviceId, @Field("token") String token,
                                   @Field("flag") String flag);

    /**
     * Returns the old UserInfo type, not the new module's type of the same name.
     */
    @FormUrlEncoded
    @POST("old/user/info")
    Single<Resp<UserInfo>> getUserInfo(@Field("platform") String platform, @Field("appKey") String appKey,
                                       @Field("deviceId") String deviceId, @Field("token") String token);

    /**
     * Sends only the identity fields and the token and reads a bare BaseResp.
     */
    @FormUrlEncoded
    @POST("old/user/renew")
    Single<BaseResp> createYqDate(@Field("platform") String platform, @Field("appKey") String appKey,
                                  @Field("deviceId") String deviceId, @Field("token") String token);

    /**
     * The reply is a list of StudyLog for the token's user.
     */
    @FormUrlEncoded
    @POST("old/study/logs")
    Single<Resp<List<StudyLog>>> getStudyLogs(@Field("platform") String platform, @Field("appKey") String appKey,
                                              @Field("deviceId") String deviceId, @Field("token") String token);

    /**
     * Same fields as the logs call; the payload is a single StudyTime.
     */
    @FormUrlEncoded
    @POST("old/study/total")
    Single<Resp<StudyTime>> getUserStudyTime(@Field("platform") String platform, @Field("appKey") String appKey,
                                             @Field("deviceId") String deviceId, @Field("token") String token);
}
