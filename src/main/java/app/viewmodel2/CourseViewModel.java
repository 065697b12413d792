package app.viewmodel2;

import android.app.Application;

import androidx.lifecycle.LiveData;

import b2.j_2;

import com.edu.common.model.entity.Resp;
import com.edu.twohour.model.entity.TestBean;
import com.edu.twohour.model.entity.VideoInfo;

import app.base.ApiViewModel;
import app.config.ApiErrors;

import id.a0_2;
import id.v_2;

import java.util.List;

import kb.l_2;
import kb.m_2;

import org.json.JSONException;
import org.json.JSONObject;

public class CourseViewModel extends ApiViewModel {


    /**
     * Both fields are created only by their getters, and the callbacks post to them directly, so
     * the getters must run before any request.
     */
    private j_2<ActionResult> operationResult;
    private j_2<TestBean> testResult;

    /**
     * Result of a like or cancel-like report. checked is true for a like (operation 1) and false
     * for a cancel (operation 2), so the UI can tell which action finished.
     */
    public static class ActionResult {
        public boolean checked;
        public boolean success;
        public String message;

        public ActionResult(boolean op, boolean success, String message) {
            this.checked = op;
            this.success = success;
            this.message = message;
        }
    }

    public CourseViewModel(Application application) {
        super(application);
    }

    /**
     * Reports operation 1 (like) or 2 (cancel) for one courseware. Without a user nothing is sent
     * and no result is posted.
     */
    private void postOperation(VideoInfo videoInfo, int operationType) {
        if (this.user == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("coursewareId", videoInfo.courseWareId);
            json.put("channelCode", videoInfo.channelCode);
            json.put("operationType", operationType);
            qe.a_2.b("json:%s", json);
            l_2 pendingRequest =
                    this.api.reportCoursewarePlay(this.user.token,
                            a0_2.d(v_2.g("application/json;charset=UTF-8"),
                                    json.toString()));
            m_2 observer = new m_2<Resp<Object>>() {
                @Override
                public void b(lb.b_2 d) {
                }

                @Override
                public void a(Resp<Object> resp) {
                    // resp is read without a null check.
                    operationResult.o(new ActionResult(operationType == 1,
                            resp.success,
                            resp.message));
                }

                @Override
                public void onError(Throwable e) {
                    // A failure posts an ActionResult with success false and the error message. It
                    // keeps the same checked flag a success would have.
                    ApiErrors.handleError(e, () -> stopLoading(), msg->{
                        postFailed(operationType, msg);
                    });
                }
                private void stopLoading() {
                    CourseViewModel.this.setLoading(true);
                }

                private void postFailed(int operationType, String msg) {
                    operationResult.o(new ActionResult(
                            operationType == 1,
                            false,
                            msg));
                }

            };
            pendingRequest.j(bc.a_2.b())
                    .h(jb.b_2.c())
                    .a(observer);
        } catch (JSONException e) {
            qe.a_2.c(e);
        }
    }

    public LiveData<ActionResult> getOperationResult() {
        if (this.operationResult == null) {
            this.operationResult = new j_2<ActionResult>();
        }
        return this.operationResult;
    }

    /**
     * Only the first test in the list is published. A null or empty list posts nothing.
     */
    public void loadTests(String courseId) {
        l_2 pendingRequest =
                this.api.getVideoExam(courseId);
        m_2 observer = new m_2<Resp<List<TestBean>>>() {
            @Override
            public void b(lb.b_2 d) {

            }

            @Override
            public void a(Resp<List<TestBean>> listResp) {
                if (listResp.data != null && listResp.data.size() > 0) {
                    testResult.o(listResp.data.get(0));
                }
            }

            // Errors are dropped, so testResult keeps whatever it held before.
            @Override
            public void onError(Throwable e) {

            }
        };
        pendingRequest.j(bc.a_2.b())
                .h(jb.b_2.c())
                .a(observer);
    }

    public LiveData<TestBean> getTestResult() {
        if (this.testResult == null) {
            this.testResult = new j_2<TestBean>();
        }
        return this.testResult;
    }

    public void cancelLike(VideoInfo videoInfo) {
        postOperation(videoInfo, 2);
    }

    public void like(VideoInfo videoInfo) {
        postOperation(videoInfo, 1);
    }

    public void stopPlayback() {
        this.player.stop();
    }

    public void setPlaybackPosition(int millis) {
        this.player.seekTo(millis);
    }

}
