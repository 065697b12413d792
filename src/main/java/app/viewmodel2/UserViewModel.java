package app.viewmodel2;

import android.app.Application;

import androidx.lifecycle.LiveData;

import b2.j_2;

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

import id.a0_2;
import id.v_2;

import java.util.HashMap;
import java.util.List;

import kb.m_2;

import lb.b_2;

import app.base.BaseViewModel;

/**
 * Each load method writes to its holder with no null check. The matching getter must run first.
 * Every retry callback only flags need-login; it does not resend the request.
 */
public class UserViewModel extends BaseViewModel {

    // 取用户信息
    private j_2<Resp<UserInfo>> userInfo;
    // 安全教育学时，时长，是否可测试
    private j_2<Resp<Item>> itemDetail;
    // 是否可以开始考试
    private j_2<Resp<Item>> userItem;
    // 视频教程列表
    private j_2<Resp<List<VideoCourse>>> videoCourses;
    // 是否通过身份认证
    private j_2<Resp<UserAuthBean>> userAuth;
    // 题目列表
    private j_2<Resp<Questions>> questions;
    // 人脸配置之人脸头像
    private j_2<Resp<HeadPhotoBean>> headPhoto;
    // 人脸识别方式
    private j_2<Resp<FaceConfigBean>> faceConfig;


    // 安全教育处理结果文字
    private j_2<Resp<String>> textResult;

    public UserViewModel(Application application) {
        super(application);
    }

    /**
     * Holds only what loadQuestions fetches. setQuestions writes to store instead and does not
     * update this holder.
     */
    public LiveData<Resp<Questions>> getQuestions() {
        if (questions == null) {
            questions = new j_2<>();
        }
        return questions;
    }

    // 取安全教育处理结果文字
    public void loadTextResult() {

        // No token is sent. On failure the message is toasted, and an auth-type error flags
        // need-login through retry.
        apiService.getSafetyEducationProcessing()
                .j(bc.a_2.b())//取数据线程
                .h(jb.b_2.c())//主线程回调
                .a(new m_2<Resp<String>>() {
                    @Override
                    public void b(b_2 d) {

                    }

                    @Override
                    public void a(Resp<String> stringResp) {
                        textResult.o(stringResp);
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
        // Skipped silently when there is no user or token; no result is posted. bizId is sent as
        // text, so 42 becomes "42".
        if (user != null) {
            if (user.token != null) {
                apiService.getProgressStatus(
                                user.token,
                                String.valueOf(user.bizId)
                        )
                        .j(bc.a_2.b())
                        .h(jb.b_2.c())
                        .a(new m_2<Resp<Item>>() {
                            @Override
                            public void b(b_2 d) {
                            }

                            @Override
                            public void a(Resp<Item> r) {
                                itemDetail.o(r);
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
            itemDetail = new j_2<>();
        }
        return itemDetail;
    }

    public LiveData<Resp<UserAuthBean>> getUserAuth() {
        if (userAuth == null) {
            userAuth = new j_2<>();
        }
        return userAuth;
    }

    /**
     * 取个人信息
     */
    public void loadUserInfo() {
        if (user != null) {
            if (user.token != null) {
                apiService
                        .getStudentInfo(
                                user.token
                        )
                        .j(bc.a_2.b())
                        .h(jb.b_2.c())
                        .a(new m_2<Resp<UserInfo>>() {
                            @Override
                            public void b(b_2 d) {

                            }

                            @Override
                            public void a(Resp<UserInfo> p) {

                                userInfo.o(p);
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
            userInfo = new j_2<>();
        }
        return userInfo;
    }

    public LiveData<Resp<List<VideoCourse>>> getVideoCourses() {
        if (videoCourses == null) {
            videoCourses = new j_2<>();
        }
        return videoCourses;
    }

    public void loadUserItem() {
        // There is no null check here, unlike loadItemDetail, so user must be set before calling.
        NewUser user1 = user;

        apiService.isCanTest(user1.token, String.valueOf(user1.bizId))
                .j(bc.a_2.b())
                .h(jb.b_2.c())
                .a(new m_2<Resp<Item>>() {
                    @Override
                    public void b(b_2 d) {

                    }

                    @Override
                    public void a(Resp<Item> itemResp) {
                        userItem.o(itemResp);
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

        // user must be non-null; user.token is read directly.
        apiService
                .getStudentCoursewares(
                        user.token
                )
                .j(bc.a_2.b())
                .h(jb.b_2.c())
                .a(new m_2<Resp<List<VideoCourse>>>() {
                    @Override
                    public void b(b_2 d) {

                    }

                    @Override
                    public void a(Resp<List<VideoCourse>> r) {
                        videoCourses.o(r);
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
     * Writes to store only. getQuestionCount reads the store, while observers of getQuestions are
     * not notified.
     */
    public void setQuestions(Questions value) {
        store.questions = value;
    }

    public void updateUserInfo(
            String userRealName,
            String sex
    ) {

        // Null arguments are left out of the map, so only the given fields go into the body.
        // updateUserInfo("A", null) sends only userRealName, and with both null the map is empty.
        if (user != null) {
            HashMap<String, String> items = new HashMap<>();
            if (userRealName != null) {
                items.put("userRealName", userRealName);
            }
            if (sex != null) {
                items.put("sex", sex);
            }
            t8.e_2 gson = new t8.e_2();
            String json = gson.l(items);

            a0_2 r = a0_2.d(
                    v_2.g("application/json;charset=UTF-8"),
                    json
            );
            apiService
                    .updateStudentSelf(
                            user.token,
                            r
                    )
                    .j(bc.a_2.b())
                    .h(jb.b_2.c())
                    .a(new m_2<BaseResp>() {
                        @Override
                        public void b(b_2 d) {

                        }

                        @Override
                        public void a(BaseResp baseResp) {
                            // On success the user info is reloaded so that getUserInfo observers
                            // see the new values. A rejected update only shows its message.
                            // Network errors are ignored in onError.
                            if (baseResp.success) {
                                loadUserInfo();
                            } else {
                                UiUtils.showToast(baseResp.message);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                    });
        }

    }


    public void loadQuestions() {
        // user must be non-null. The result goes to the questions holder, not to store.
        apiService
                .getBizExamQuestions(
                        user.token
                )
                .j(bc.a_2.b())
                .h(jb.b_2.c())
                .a(new m_2<Resp<Questions>>() {
                    @Override
                    public void b(b_2 d) {

                    }

                    @Override
                    public void a(Resp<Questions> t) {
                        questions.o(t);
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
        // Only user is checked; a null token is still sent. Failures are ignored and faceConfig
        // keeps its last value.
        if (user != null) {
            apiService.getFaceCheckMethod(user.token)
                    .j(bc.a_2.b())
                    .h(jb.b_2.c())
                    .a(new m_2<Resp<FaceConfigBean>>() {
                        @Override
                        public void b(b_2 d) {

                        }

                        @Override
                        public void a(Resp<FaceConfigBean> r) {

                            faceConfig.o(r);
                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                    });
        }

    }

    public void loadUserAuth() {
        // There is no user check, so user must be set before calling.
        apiService.getSelfIdentityAuth(
                        user.token
                )
                .j(bc.a_2.b())
                .h(jb.b_2.c())
                .a(new m_2<Resp<UserAuthBean>>() {
                    @Override
                    public void b(b_2 d) {

                    }

                    @Override
                    public void a(Resp<UserAuthBean> userAuthBeanResp) {

                        userAuth.o(userAuthBeanResp);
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


    public j_2<Resp<Item>> getUserItem() {
        if (userItem == null) {
            userItem = new j_2<>();
        }
        return userItem;
    }

    /**
     * Counts what was passed to setQuestions, not the latest loadQuestions result.
     */
    public int getQuestionCount() {
        return store.getQuestionCount();
    }

    public j_2<Resp<FaceConfigBean>> getFaceConfig() {
        if (faceConfig == null) {
            faceConfig = new j_2<>();
        }
        return faceConfig;
    }

    public j_2<Resp<HeadPhotoBean>> getHeadPhoto() {
        if (headPhoto == null) {
            headPhoto = new j_2<>();
        }
        return headPhoto;
    }


    public void loadHeadPhoto() {
        if (user != null) {
            // Uses getSelfHeadPhoto with the token. This differs from
            // FeedbackPhotoViewModel.loadHeadPhoto, which calls getUserCertificates.
            apiService.getSelfHeadPhoto(user.token)
                    .j(bc.a_2.b())
                    .h(jb.b_2.c())
                    .a(new m_2<Resp<HeadPhotoBean>>() {
                        @Override
                        public void b(b_2 d) {

                        }

                        @Override
                        public void a(Resp<HeadPhotoBean> r) {
                            headPhoto.o(r);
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

    public j_2<Resp<String>> getTextResult() {
        if (textResult == null) {
            textResult = new j_2<>();
        }
        return textResult;
    }
}
