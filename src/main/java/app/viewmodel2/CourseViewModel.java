/*
 * Reports like and unlike actions on a courseware video, loads the first exam attached to a
 * course, and forwards playback control to the player inherited from BaseViewModel. like and
 * cancelLike both go through postOperation, which differs only in the operation code, 1 or 2. Its
 * outcome, success or failure, is published as an ActionResult. Results reach observers through
 * lazily created LiveData fields, so their getters must be called before a request completes.
 */
package app.viewmodel2;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.disposables.Disposable;
import timber.log.Timber;
import android.app.Application;

import androidx.lifecycle.LiveData;

import androidx.lifecycle.MutableLiveData;

import com.edu.common.model.entity.Resp;
import com.edu.twohour.model.entity.TestBean;
import com.edu.twohour.model.entity.VideoInfo;

import app.base.BaseViewModel;
import app.config.ApiErrors;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.util.List;

import io.reactivex.Single;
import io.reactivex.SingleObserver;

import org.json.JSONException;
import org.json.JSONObject;

public class CourseViewModel extends BaseViewModel {


    private MutableLiveData<ActionResult> operationResult;
    private MutableLiveData<TestBean> testResult;

    /**
     * Outcome of a like or unlike report. checked is true only when the operation code was 1, so
     * an observer can tell which action the success flag and message belong to.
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
     * Does nothing without a user. Sends a JSON body with the courseware id, channel code and
     * operation code to reportCoursewarePlay. A JSONException while building the body is only
     * logged, and then no request is sent.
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
            Timber.e("json:%s", json);
            Single pendingRequest =
                    this.api.reportCoursewarePlay(this.user.token,
                            RequestBody.create(MediaType.parse("application/json;charset=UTF-8"),
                                    json.toString()));
            SingleObserver observer = new SingleObserver<Resp<Object>>() {
                @Override
                public void onSubscribe(Disposable d) {
                }

                @Override
                public void onSuccess(Resp<Object> resp) {
                    // Maps the reply into an ActionResult. For cancelLike the code is 2, so
                    // checked is false.
                    operationResult.setValue(new ActionResult(operationType == 1,
                            resp.success,
                            resp.message));
                }

                @Override
                public void onError(Throwable e) {
                    // A failed ActionResult is built from the message ApiErrors supplies, so
                    // failures reach observers through the same LiveData as successes.
                    ApiErrors.handleError(e, () -> stopLoading(), msg->{
                        postFailed(operationType, msg);
                    });
                }
                private void stopLoading() {
                    CourseViewModel.this.setLoading(false);
                }

                private void postFailed(int operationType, String msg) {
                    operationResult.setValue(new ActionResult(
                            operationType == 1,
                            false,
                            msg));
                }

            };
            // Runs the call on an io thread and the callbacks on the main thread, where setValue
            // must be called.
            pendingRequest.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(observer);
        } catch (JSONException e) {
            Timber.e(e);
        }
    }

    public LiveData<ActionResult> getOperationResult() {
        if (this.operationResult == null) {
            this.operationResult = new MutableLiveData<ActionResult>();
        }
        return this.operationResult;
    }

    /**
     * The course id is the only argument sent; no user token is attached to this request.
     */
    public void loadTests(String courseId) {
        Single pendingRequest =
                this.api.getVideoExam(courseId);
        SingleObserver observer = new SingleObserver<Resp<List<TestBean>>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onSuccess(Resp<List<TestBean>> listResp) {
                // Only the first exam in the list is published. A null or empty list, like a
                // failure in onError below, leaves testResult unchanged.
                if (listResp.data != null && listResp.data.size() > 0) {
                    testResult.setValue(listResp.data.get(0));
                }
            }

            @Override
            public void onError(Throwable e) {

            }
        };
        pendingRequest.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    public LiveData<TestBean> getTestResult() {
        if (this.testResult == null) {
            this.testResult = new MutableLiveData<TestBean>();
        }
        return this.testResult;
    }

    public void cancelLike(VideoInfo videoInfo) {
        postOperation(videoInfo, 2);
    }

    public void like(VideoInfo videoInfo) {
        postOperation(videoInfo, 1);
    }

    /**
     * Both playback methods act on the player inherited from BaseViewModel and add no checks of
     * their own. setPlaybackPosition passes its argument straight to seekTo.
     */
    public void stopPlayback() {
        this.player.stop();
    }

    public void setPlaybackPosition(int millis) {
        this.player.seekTo(millis);
    }

}
