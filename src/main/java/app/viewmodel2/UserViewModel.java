/*
 * Loads and updates the logged-in student's data: profile, progress, test eligibility, video
 * courses, identity check, exam questions, face-check method, head photo and a result text, each
 * published on the main thread into its own LiveData. Each field is created by its getter on first
 * call, so a screen calls the getter before the matching load. Every failure is passed to
 * ApiErrors with one callback that sets the need-login flag and one that shows a toast.
 * updateUserInfo chains into loadUserInfo on success, while setQuestions and getQuestionCount work
 * through the shared store instead of LiveData.
 */
package app.viewmodel2;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import com.google.gson.Gson;
import android.app.Application;

import androidx.lifecycle.LiveData;

import androidx.lifecycle.MutableLiveData;

import com.edu.common.model.entity.BaseResp;
import com.edu.common.model.entity.Item;
import com.edu.common.model.entity.NewUser;
import com.edu.common.model.entity.Resp;
import com.edu.common.model.entity.UserAuthBean;
import com.edu.common.model.entity.UserInfo;
import com.edu.twohour.model.entity.FaceConfigBean;
import com.edu.twohour.model.entity.HeadPhotoBean;
import com.edu.twohour.model.entity.Questions;
import com.edu.twohour.model.entity.VideoCourse;

import app.config.ApiErrors;
import app.config.UiUtils;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.util.HashMap;
import java.util.List;

import io.reactivex.SingleObserver;

import io.reactivex.disposables.Disposable;

import app.base.BaseViewModel;

/**
 * apiService, user, store and setNeedLogin all come from BaseViewModel.
 */
public class UserViewModel extends BaseViewModel {

    // 取用户信息
    private MutableLiveData<Resp<UserInfo>> userInfo;
    // 安全教育学时，时长，是否可测试
    private MutableLiveData<Resp<Item>> itemDetail;
    // 是否可以开始考试
    private MutableLiveData<Resp<Item>> userItem;
    // 视频教程列表
    private MutableLiveData<Resp<List<VideoCourse>>> videoCourses;
    // 是否通过身份认证
    private MutableLiveData<Resp<UserAuthBean>> userAuth;
    // 题目列表
    private MutableLiveData<Resp<Questions>> questions;
    // 人脸配置之人脸头像
    private MutableLiveData<Resp<HeadPhotoBean>> headPhoto;
    // 人脸识别方式
    private MutableLiveData<Resp<FaceConfigBean>> faceConfig;


    // 安全教育处理结果文字
    private MutableLiveData<Resp<String>> textResult;

    public UserViewModel(Application application) {
        super(application);
    }

    /**
     * Created on first call; loadQuestions writes into the same instance, so obtain it first.
     */
    public LiveData<Resp<Questions>> getQuestions() {
        if (questions == null) {
            questions = new MutableLiveData<>();
        }
        return questions;
    }

    // 取安全教育处理结果文字
    public void loadTextResult() {

        // Sends no token, unlike the other loads here; the text is published into textResult.
        apiService.getSafetyEducationProcessing()
                .subscribeOn(Schedulers.io())//取数据线程
                .observeOn(AndroidSchedulers.mainThread())//主线程回调
                .subscribe(new SingleObserver<Resp<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(Resp<String> stringResp) {
                        // setValue is valid because observeOn moved delivery to the main thread.
                        textResult.setValue(stringResp);
                    }

                    private void retry() {
                        setNeedLogin(true);
                    }

                    @Override
                    public void onError(Throwable e) {

                        ApiErrors.handleError(e, this::retry, UiUtils::showToast);
                    }
                });
    }

    /**
     * 取进度详情
     */
    public void loadItemDetail() {
        // Both checks must pass or nothing is requested and itemDetail keeps its value. bizId is
        // sent as text, so 42 becomes "42".
        if (user != null) {
            if (user.token != null) {
                apiService.getProgressStatus(
                                user.token,
                                String.valueOf(user.bizId)
                        )
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SingleObserver<Resp<Item>>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                            }

                            @Override
                            public void onSuccess(Resp<Item> r) {
                                // Replaces the previous progress value; observers of getItemDetail
                                // are notified on the main thread.
                                itemDetail.setValue(r);
                            }

                            private void retry() {
                                setNeedLogin(true);
                            }

                            @Override
                            public void onError(Throwable e) {

                                ApiErrors.handleError(e, this::retry, UiUtils::showToast);
                            }
                        });
            }
        }


    }

    public LiveData<Resp<Item>> getItemDetail() {
        if (itemDetail == null) {
            itemDetail = new MutableLiveData<>();
        }
        return itemDetail;
    }

    public LiveData<Resp<UserAuthBean>> getUserAuth() {
        if (userAuth == null) {
            userAuth = new MutableLiveData<>();
        }
        return userAuth;
    }

    /**
     * 取个人信息
     */
    public void loadUserInfo() {
        // Skips the request when there is no user or token; updateUserInfo calls this after a
        // successful update so getUserInfo observers see fresh data.
        if (user != null) {
            if (user.token != null) {
                apiService
                        .getStudentInfo(
                                user.token
                        )
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SingleObserver<Resp<UserInfo>>() {
                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onSuccess(Resp<UserInfo> p) {

                                userInfo.setValue(p);
                            }

                            private void retry() {
                                setNeedLogin(true);
                            }

                            @Override
                            public void onError(Throwable e) {

                                ApiErrors.handleError(e, this::retry, UiUtils::showToast);
                            }

                        });
            }
        }


    }

    public LiveData<Resp<UserInfo>> getUserInfo() {
        if (userInfo == null) {
            userInfo = new MutableLiveData<>();
        }
        return userInfo;
    }

    public LiveData<Resp<List<VideoCourse>>> getVideoCourses() {
        if (videoCourses == null) {
            videoCourses = new MutableLiveData<>();
        }
        return videoCourses;
    }

    public void loadUserItem() {
        // No null check here, unlike loadItemDetail, so user must be set before this is called. It
        // sends the same token and bizId text as getProgressStatus and puts the answer in
        // userItem.
        NewUser user1 = user;

        apiService.isCanTest(user1.token, String.valueOf(user1.bizId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<Resp<Item>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(Resp<Item> itemResp) {
                        userItem.setValue(itemResp);
                    }

                    private void retry() {
                        setNeedLogin(true);
                    }

                    @Override
                    public void onError(Throwable e) {

                        ApiErrors.handleError(e, this::retry, UiUtils::showToast);
                    }

                });

    }

    public void loadVideoCourses() {

        // Requires a non-null user; the course list replaces the value in videoCourses.
        apiService
                .getStudentCoursewares(
                        user.token
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<Resp<List<VideoCourse>>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(Resp<List<VideoCourse>> r) {
                        videoCourses.setValue(r);
                    }

                    private void retry() {
                        setNeedLogin(true);
                    }

                    @Override
                    public void onError(Throwable e) {

                        ApiErrors.handleError(e, this::retry, UiUtils::showToast);
                    }

                });
    }

    public void setQuestions(Questions value) {
        // Writes to the shared store, not to the questions LiveData; getQuestionCount reads from
        // that same store.
        store.questions = value;
    }

    public void updateUserInfo(
            String userRealName,
            String sex
    ) {

        if (user != null) {
            // Only non-null arguments become keys, so a null field is simply not sent. Gson turns
            // a map holding userRealName A into {"userRealName":"A"}; with both null the body is
            // {}.
            HashMap<String, String> items = new HashMap<>();
            if (userRealName != null) {
                items.put("userRealName", userRealName);
            }
            if (sex != null) {
                items.put("sex", sex);
            }
            Gson gson = new Gson();
            String json = gson.toJson(items);

            RequestBody r = RequestBody.create(
                    MediaType.parse("application/json;charset=UTF-8"),
                    json
            );
            apiService
                    .updateStudentSelf(
                            user.token,
                            r
                    )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleObserver<BaseResp>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onSuccess(BaseResp baseResp) {
                            // On success the user info is reloaded so that getUserInfo observers
                            // see the new values. A rejected update only shows its message.
                            // Network errors are handled in onError.
                            if (baseResp.success) {
                                loadUserInfo();
                            } else {
                                UiUtils.showToast(baseResp.message);
                            }
                        }

                        // Each retry helper only sets the need-login flag through BaseViewModel;
                        // nothing here sends the request again.
                        private void retry() {
                            setNeedLogin(true);
                        }

                        @Override
                        public void onError(Throwable e) {

                            ApiErrors.handleError(e, this::retry, UiUtils::showToast);
                        }

                    });
        }

    }


    /**
     * Requires a non-null user; the response replaces the value in questions, which getQuestions
     * returns.
     */
    public void loadQuestions() {
        apiService
                .getBizExamQuestions(
                        user.token
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<Resp<Questions>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(Resp<Questions> t) {
                        questions.setValue(t);
                    }

                    private void retry() {
                        setNeedLogin(true);
                    }

                    @Override
                    public void onError(Throwable e) {

                        ApiErrors.handleError(e, this::retry, UiUtils::showToast);
                    }
                });
    }

    public void loadFaceConfig() {
        // Only user is checked; a null token is still sent. Failures are reported and faceConfig
        // keeps its last value.
        if (user != null) {
            apiService.getFaceCheckMethod(user.token)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleObserver<Resp<FaceConfigBean>>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onSuccess(Resp<FaceConfigBean> r) {

                            faceConfig.setValue(r);
                        }

                        private void retry() {
                            setNeedLogin(true);
                        }

                        @Override
                        public void onError(Throwable e) {

                            ApiErrors.handleError(e, this::retry, UiUtils::showToast);
                        }

                    });
        }

    }

    public void loadUserAuth() {
        // Requires a non-null user; the authentication result goes to userAuth.
        apiService.getSelfIdentityAuth(
                        user.token
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<Resp<UserAuthBean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(Resp<UserAuthBean> userAuthBeanResp) {

                        userAuth.setValue(userAuthBeanResp);
                    }

                    private void retry() {
                        setNeedLogin(true);
                    }

                    @Override
                    public void onError(Throwable e) {

                        ApiErrors.handleError(e, this::retry, UiUtils::showToast);
                    }

                });
    }


    /**
     * Returned as MutableLiveData, so callers can also write to it; loadUserItem fills it.
     */
    public MutableLiveData<Resp<Item>> getUserItem() {
        if (userItem == null) {
            userItem = new MutableLiveData<>();
        }
        return userItem;
    }

    /**
     * Reads the count from the shared store that setQuestions writes to, not from the questions
     * LiveData.
     */
    public int getQuestionCount() {
        return store.getQuestionCount();
    }

    /**
     * loadFaceConfig writes into this instance, so it must exist before that call completes.
     */
    public MutableLiveData<Resp<FaceConfigBean>> getFaceConfig() {
        if (faceConfig == null) {
            faceConfig = new MutableLiveData<>();
        }
        return faceConfig;
    }

    public MutableLiveData<Resp<HeadPhotoBean>> getHeadPhoto() {
        if (headPhoto == null) {
            headPhoto = new MutableLiveData<>();
        }
        return headPhoto;
    }


    public void loadHeadPhoto() {
        if (user != null) {
            // Skipped when user is null; this uses getSelfHeadPhoto, a different endpoint from the
            // one FeedbackPhotoViewModel uses for its head photo.
            apiService.getSelfHeadPhoto(user.token)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleObserver<Resp<HeadPhotoBean>>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onSuccess(Resp<HeadPhotoBean> r) {
                            headPhoto.setValue(r);
                        }

                        private void retry() {
                            setNeedLogin(true);
                        }

                        @Override
                        public void onError(Throwable e) {

                            ApiErrors.handleError(e, this::retry, UiUtils::showToast);
                        }

                    });
        }

    }

    /**
     * Created on first call; loadTextResult writes into it on the main thread.
     */
    public MutableLiveData<Resp<String>> getTextResult() {
        if (textResult == null) {
            textResult = new MutableLiveData<>();
        }
        return textResult;
    }
}
