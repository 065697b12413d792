package app.base;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.alibaba.android.arouter.launcher.ARouter;
import com.edu.common.model.entity.NewUser;
import com.edu.twohour.model.entity.Questions;

import app.config.SpUtils;
import app.remote.NewApi;
import app.remote.NewApiClient;
import app.remote.UserStore;

/**
 * The base of the new module's view models: the new API, the signed-in student (read once, when
 * the view model is made), the loading flag and the need-login step.
 */
public class BaseViewModel extends AndroidViewModel {

    /** The exam questions a screen keeps for later reads. */
    public static class QuestionStore {
        public Questions questions;

        public int getQuestionCount() {
            return questions == null ? 0 : questions.topicCount;
        }
    }

    /** The video position kept between visits ("curPosition"; -1 when there is none to resume). */
    public static class PlaybackStore {
        public void stop() {
            SpUtils.getDefault().putLong("curPosition", -1L);
        }

        public void seekTo(int millis) {
            SpUtils.getDefault().putLong("curPosition", millis);
        }
    }

    protected final NewApi api = NewApiClient.getApi();
    protected final NewApi apiService = api;
    protected final NewApi userService = api;
    protected final UserStore accountManager = UserStore.getInstance();
    protected final QuestionStore store = new QuestionStore();
    protected final PlaybackStore player = new PlaybackStore();
    protected NewUser user = accountManager.getUser();

    private final MutableLiveData<Boolean> loading = new MutableLiveData<>();

    public BaseViewModel(Application application) {
        super(application);
    }

    public LiveData<Boolean> getLoading() {
        return loading;
    }

    public void setLoading(boolean isLoading) {
        loading.postValue(isLoading);
    }

    /** True opens the host's login from the application context, so in a new task. */
    public void setNeedLogin(boolean need) {
        if (need) {
            ARouter.getInstance().build("/host/login").navigation(getApplication());
        }
    }
}
