package app.viewmodel2;

import android.app.Application;

import androidx.lifecycle.LiveData;

import b2.j_2;

import com.edu.common.model.entity.Item;
import com.edu.common.model.entity.Resp;
import com.edu.twohour.model.entity.StudyRecord;

import app.base.ApiViewModel;
import app.config.ApiErrors;
import app.config.UiUtils;

import java.util.List;

import kb.l_2;
import kb.m_2;

/**
 * itemResult and studyRecords exist only after their getters run. The callbacks post to them
 * directly, so call the getters first.
 */
public class StudyRecordViewModel extends ApiViewModel {

    private j_2<Resp<List<StudyRecord>>> studyRecords;

    private j_2<Resp<Item>> itemResult;

    public StudyRecordViewModel(Application application) {
        super(application);
    }

    public void loadItem() {
        // Without a logged-in user or token this returns silently, and itemResult receives
        // nothing.
        if (this.user == null || this.user.token == null) {
            return;
        }
        // bizId is sent as a string.
        l_2<Resp<Item>> request = this.api.getProgressStatus(this.user.token, String.valueOf(this.user.bizId));
        m_2<Resp<Item>> observer = new m_2<Resp<Item>>() {

            @Override
            public void b(lb.b_2 d) {

            }

            @Override
            public void a(Resp<Item> resp) {
                itemResult.o(resp);
            }

            @Override
            public void onError(Throwable e) {
                ApiErrors.handleError(e, () -> stopLoading(), UiUtils::showToast);
            }
            private void stopLoading() {
                StudyRecordViewModel.this.setLoading(true);
            }

        };
        request.j(bc.a_2.b())
                .h(jb.b_2.c())
                .a(observer);
    }


    public LiveData<Resp<Item>> getItemResult() {
        if (this.itemResult == null) {
            this.itemResult =
                    new j_2<Resp<Item>>();
        }
        return this.itemResult;
    }

    public LiveData<Resp<List<StudyRecord>>> getStudyRecords() {
        if (this.studyRecords == null) {
            this.studyRecords = new j_2<>();
        }
        return this.studyRecords;
    }

    /**
     * Unlike loadItem, this does not check for a user or a token first.
     */
    public void loadStudyRecords() {
        l_2 pendingRequest =
                this.api.getStudyRecords(this.user.token);
        m_2 observer = new m_2<Resp<List<StudyRecord>>>() {
            @Override
            public void b(lb.b_2 d) {
            }

            @Override
            public void a(Resp<List<StudyRecord>> resp) {
                studyRecords.o(resp);
            }

            @Override
            public void onError(Throwable e) {
                // Errors become a failed Resp on studyRecords, so the list observer also handles
                // failures.
                ApiErrors.handleError(e, () -> stopLoading(), error-> {
                    showError(error);
                });
            }
            private void stopLoading() {
                StudyRecordViewModel.this.setLoading(true);
            }

            private void showError(String msg) {
                Resp<List<StudyRecord>> resp = new Resp<List<StudyRecord>>();
                resp.success = false;
                resp.message = msg;
                studyRecords.o(resp);
            }

        };
        pendingRequest.j(bc.a_2.b())
                .h(jb.b_2.c())
                .a(observer);
    }

}
