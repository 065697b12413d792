/*
 * Declares the new server's calls for Retrofit, each an RxJava Single of the parsed reply.
 * NewApiClient.getApi makes one implementation per configured base URL, and BaseViewModel hands it
 * to the new module's view models. Most calls take a RequestBody built by the caller, who chooses
 * its content type and shape. Query parameters go on the URL, and every header parameter is the
 * "token" header.
 */
package app.remote;

import com.edu.common.model.entity.Login;
import com.edu.common.model.entity.Resp;
import com.edu.common.model.entity.ResultMapLocationInfoBean;
import com.edu.common.model.entity.Update;

import com.edu.common.model.entity.BaseResp;
import com.edu.common.model.entity.Item;
import com.edu.common.model.entity.UserAuthBean;
import com.edu.twohour.model.entity.Answer;
import com.edu.twohour.model.entity.City;
import com.edu.twohour.model.entity.FaceConfigBean;
import com.edu.twohour.model.entity.FeedbackQuestions;
import com.edu.twohour.model.entity.HeadPhotoBean;
import com.edu.twohour.model.entity.Questions;
import com.edu.twohour.model.entity.ResultAdConfigBean;
import com.edu.twohour.model.entity.StudyRecord;
import com.edu.twohour.model.entity.TestBean;
import com.edu.twohour.model.entity.VideoCourse;

import java.util.List;

import io.reactivex.Single;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.Part;
import retrofit2.http.POST;
import retrofit2.http.Query;

/** The new API (Retrofit). Calls that need a student send its token in the "token" header. */
public interface NewApi {

    /**
     * Sends no token and returns a bare Update instead of a Resp wrapper.
     */
    @GET("app/update")
    Single<Update> checkUpdate();

    /** The captcha drawn for the key: an image, or a JSON Resp whose data is the image in base64. */
    @GET("captcha")
    Single<ResponseBody> getCaptcha(@Query("key") String key);

    /**
     * Takes the whole sign-in request as a caller-built body, with no token header.
     */
    @POST("login")
    Single<Resp<Login>> login(@Body RequestBody body);

    /**
     * Region, phone and code go as query parameters on a POST that has no body.
     */
    @POST("login/sms")
    Single<Resp<String>> loginSmsCode(@Query("region") String region, @Query("phone") String phone, @Query("code") String code);

    /** The place at "latitude,longitude"; source names the coordinate system. */
    @GET("location")
    Single<Resp<ResultMapLocationInfoBean>> getLocationInfo(@Query("destination") String destination, @Query("source") String source);

    // The new module's calls (/new/...). A student's token goes in the "token" header.

    @GET("new/student/info")
    Single<Resp<com.edu.common.model.entity.UserInfo>> getStudentInfo(@Header("token") String token);

    /**
     * Sends both the token header and a body; the reply is a bare BaseResp.
     */
    @POST("new/student/update")
    Single<BaseResp> updateStudentSelf(@Header("token") String token, @Body RequestBody body);

    /**
     * Shares its path with the POST below: GET reads the head photo and POST sends a new one.
     */
    @GET("new/student/headPhoto")
    Single<Resp<HeadPhotoBean>> getSelfHeadPhoto(@Header("token") String token);

    @POST("new/student/headPhoto")
    Single<BaseResp> updateHeadPhoto(@Header("token") String token, @Body RequestBody body);

    @GET("new/student/capturePhoto")
    Single<Resp<String>> openCapturePhoto(@Header("token") String token);

    /**
     * Sends no token, unlike the other student calls around it.
     */
    @GET("new/certificates")
    Single<Resp<HeadPhotoBean>> getUserCertificates();

    /**
     * The base64 upload and the multipart upload below both return a String payload.
     */
    @POST("new/upload/base64")
    Single<Resp<String>> uploadBase64Image(@Body RequestBody body);

    @Multipart
    @POST("new/upload/image")
    Single<Resp<String>> uploadSafetyImage(@Part MultipartBody.Part file);

    /**
     * GET and POST on the same path read and send the identity check.
     */
    @GET("new/auth")
    Single<Resp<UserAuthBean>> getSelfIdentityAuth(@Header("token") String token);

    @POST("new/auth")
    Single<Resp<String>> uploadIdentityAuth(@Header("token") String token, @Body RequestBody imageUrl);

    /**
     * Takes an area code as a query parameter and returns a list of City, with no token.
     */
    @GET("new/areas")
    Single<Resp<List<City>>> getAreas(@Query("code") String code);

    /**
     * A POST with the area code on the URL and no body.
     */
    @POST("new/student/city")
    Single<Resp<String>> updateCity(@Header("token") String token, @Query("areaCode") String areaCode);

    /**
     * The driver types, photo types and feedback types calls all return plain Item lists without a
     * token.
     */
    @GET("new/driverTypes")
    Single<Resp<List<Item>>> getDriverTypes();

    @GET("new/photoTypes")
    Single<Resp<List<Item>>> getPhotoTypes();

    @POST("new/student/sign")
    Single<Resp<Object>> signStudent(@Header("token") String token, @Body RequestBody body);

    /**
     * Registering and adding an examinee carry no token, while signing above does.
     */
    @POST("new/student/register")
    Single<Resp<Object>> registStudent(@Body RequestBody body);

    @POST("new/examinee")
    Single<Resp<Object>> addExaminee(@Body RequestBody body);

    @POST("new/sms")
    Single<Resp<String>> submitText(@Body RequestBody phone);

    /**
     * Checking and updating the linked phone are separate calls, each with the token and a body.
     */
    @POST("new/phone/check")
    Single<BaseResp> checkOriginLinkPhone(@Header("token") String token, @Body RequestBody body);

    @POST("new/phone/update")
    Single<BaseResp> updateLinkPhone(@Header("token") String token, @Body RequestBody body);

    @GET("new/feedback/types")
    Single<Resp<List<Item>>> getCoupleBlackItems();

    @POST("new/feedback")
    Single<Resp<Object>> addCoupleBack(@Header("token") String token, @Body RequestBody body);

    /**
     * Reads the feedback questions for the token's student.
     */
    @GET("new/feedback/questions")
    Single<Resp<List<FeedbackQuestions>>> getFeedbackQuestions(@Header("token") String token);

    @POST("new/logout")
    Single<BaseResp> logout(@Header("token") String token);

    /**
     * bizId goes as a query parameter next to the token; the reply is a single Item, as in the
     * can-test call.
     */
    @GET("new/progress")
    Single<Resp<Item>> getProgressStatus(@Header("token") String token, @Query("bizId") String bizId);

    @GET("new/study/records")
    Single<Resp<List<StudyRecord>>> getStudyRecords(@Header("token") String token);

    @POST("new/cheat")
    Single<Resp<Object>> handleStudentCheat(@Header("token") String token, @Body RequestBody body);

    @GET("new/faceMethod")
    Single<Resp<FaceConfigBean>> getFaceCheckMethod(@Header("token") String token);

    @GET("new/courses")
    Single<Resp<List<VideoCourse>>> getStudentCoursewares(@Header("token") String token);

    /**
     * Takes neither a token nor parameters.
     */
    @GET("new/processing")
    Single<Resp<String>> getSafetyEducationProcessing();

    /**
     * The course ware id goes on the URL; no token is sent.
     */
    @GET("new/course/test")
    Single<Resp<List<TestBean>>> getVideoExam(@Query("courseWareId") String courseWareId);

    @POST("new/course/play")
    Single<Resp<Object>> reportCoursewarePlay(@Header("token") String token, @Body RequestBody body);

    /**
     * Questions is the type that BaseViewModel.QuestionStore holds, and its topicCount feeds
     * getQuestionCount.
     */
    @GET("new/exam/questions")
    Single<Resp<Questions>> getBizExamQuestions(@Header("token") String token);

    @POST("new/exam/answer")
    Single<BaseResp> submitExamAnswer(@Header("token") String token, @Body RequestBody body);

    /**
     * Sends only the token, with no body.
     */
    @POST("new/exam/commit")
    Single<BaseResp> commitSafetyExam(@Header("token") String token);

    @GET("new/exam/canTest")
    Single<Resp<Item>> isCanTest(@Header("token") String token, @Query("bizId") String bizId);

    @GET("new/exam/result")
    Single<Resp<Answer>> getExamResult(@Header("token") String token);

    /**
     * Token plus body; the payload is a ResultAdConfigBean.
     */
    @POST("new/advice")
    Single<Resp<ResultAdConfigBean>> getAdviceInfo(@Header("token") String token, @Body RequestBody body);

    /**
     * Sends no token, only the body.
     */
    @POST("new/advice/report")
    Single<Resp<String>> importExaminee(@Body RequestBody body);

    // Face checks (/face/...): a captured face kept per student and key, polled until decided.

    @POST("face/capture")
    Single<BaseResp> captureFace(@Header("token") String token, @Body RequestBody body);

    /**
     * Returns the new module's FaceDetect, not the old type used by LegacyApi. The resource key
     * goes on the URL.
     */
    @GET("face/check")
    Single<Resp<com.edu.twohour.model.entity.FaceDetect>> checkFace(@Query("resourceKey") String resourceKey, @Header("token") String token);

    @POST("face/report")
    Single<BaseResp> saveFaceCheck(@Header("token") String token, @Body RequestBody body);

    /**
     * Sends only a body, with no token header.
     */
    @POST("face/detect")
    Single<Resp<String>> detectFace(@Body RequestBody body);
}
