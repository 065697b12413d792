/*
 * Runs one timed quiz session: it loads the question set through the view model, feeds the topics
 * into a ViewPager2 pager and, when a duration is given, counts it down on screen. Each answer the
 * pager reports is sent to the view model right away. Once every topic is answered, or the timer
 * runs out, a confirmation dialog triggers cancelExam, and the result of that call drives a
 * success dialog that leads to the score screen. finish() is overridden to ask first, so the
 * handlers that actually close the screen call super.finish().
 */
package com.edu.twohour.mvvm.ui.activity;

import com.brilaza.twohour.R;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.edu.common.model.entity.BaseResp;
import com.edu.common.model.entity.Resp;
import com.edu.twohour.model.entity.Questions;
import com.edu.twohour.model.entity.ResultAdConfigBean;
import com.edu.twohour.model.entity.Topic;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import adapter2.TopicAdapter;
import app.config.UiUtils;
import app.viewmodel2.QuestionViewModel;
import dialog.AnswerSheetDialog;

import java.util.ArrayList;
import java.util.Locale;

public class ExamActivity extends AppCompatActivity implements TopicAdapter.TopicActionListener {

    /**
     * Created only when the loaded set has a nonzero duration; cancelled and cleared in onDestroy
     * so ticks stop writing to a destroyed view.
     */
    private CountDownTimer timer;
    private QuestionViewModel viewModel;
    private TopicAdapter adapter;
    private TextView timerView;
    private Button progressButton;
    private Button submitButton;
    private ViewPager2 viewPager;


    private void startTimer(Questions data) {
        // Converts minutes to milliseconds with a long literal so the product cannot overflow int;
        // a duration of 30 gives 1,800,000 ms, ticking once a second.
        timer = new CountDownTimer(data.duration * 60 * 1000L, 1000L) {
            @Override
            public void onFinish() {
                showExamEnd("已到测试交卷时间，请提交");
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Splits the remaining time into minutes and seconds: 125,000 ms shows 02:05,
                // because 125000/60000 = 2 and 125000%60000 = 5000, which is 5 seconds.
                timerView.setText(String.format(Locale.CHINA, "倒计时%02d:%02d", millisUntilFinished / (1000 * 60), millisUntilFinished % (1000 * 60) / 1000));
            }
        }.start();
    }

    /**
     * Uses super.finish() because this class's finish() only opens the confirmation dialog, so
     * calling it here would open the dialog again.
     */
    private void onDiscardConfirmed(DialogInterface dialog, int which) {
        super.finish();
    }

    /**
     * Submitting is blocked until the adapter reports every topic answered; otherwise a dialog
     * with no action is shown.
     */
    private void onSubmitClick(View v) {
        if (adapter.isAllAnswered()) {
            showExamEnd("即将交卷");
        } else {
            showMessageDialog("请完成考试", null);
        }
    }

    private void onRetrySubmit(DialogInterface dialog, int which) {
        viewModel.cancelExam();
    }

    /**
     * Receives the result of cancelExam, which the end, retry and completion dialogs all trigger.
     * On success it reloads user info, and the OK button opens the score screen; on failure the
     * retry button calls cancelExam again.
     */
    private void onSubmitResult(BaseResp result) {
        if (result.success) {
            viewModel.loadUserInfo();
            showMessageDialog("交卷成功", this::openScore);
        } else {
            showRetryDialog(result.message, this::onRetrySubmit);
        }
    }

    private void onSheetItemSelected(AnswerSheetDialog sheet, int position) {
        // Jumps without animation, so picking a distant topic does not scroll through every page
        // in between.
        viewPager.setCurrentItem(position, false);
        sheet.dismiss();
    }

    private void showAnswerSheet(Toolbar toolbar, View v) {
        AnswerSheetDialog sheet = new AnswerSheetDialog(this);
        sheet.show(toolbar, adapter.getTopics(), i -> onSheetItemSelected(sheet, i));
    }

    /**
     * Must run after viewModel is assigned in onCreate, since it registers observers on it.
     */
    private void initView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        timerView = findViewById(R.id.tv_timer);
        viewPager = findViewById(R.id.view_pager);
        submitButton = findViewById(R.id.btn_submit);
        progressButton = findViewById(R.id.btn_progress);
        adapter = new TopicAdapter(this, new ArrayList<>());
        viewPager.setAdapter(adapter);
        // The adapter reports answers and navigation back through the TopicActionListener methods
        // at the end of this class.
        adapter.setListener(this);
        submitButton.setOnClickListener(this::onSubmitClick);
        progressButton.setOnClickListener(v -> showAnswerSheet(toolbar, v));
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {

            @Override
            public void onPageSelected(int position) {
                // Page positions are zero-based; updateProgress adds one for display.
                updateProgress(position, adapter.getItemCount());
            }
        });
        viewModel.getQuestions().observe(this, this::onQuestionsLoaded);
        viewModel.loadQuestions();
        viewModel.getAnswerResult().observe(this, this::onFinishResult);
        viewModel.getCancelResult().observe(this, this::onSubmitResult);
    }

    private void onLoadRetry(DialogInterface dialog, int which) {
        viewModel.loadQuestions();
    }

    private void onLoadReload(DialogInterface dialog, int which) {
        viewModel.loadQuestions();
    }

    /**
     * A successful response with a missing or empty topic list is treated as a failure. Both
     * failure branches offer a retry that reloads the questions, while the quit button closes the
     * screen via onQuitConfirm.
     */
    private void onQuestionsLoaded(Resp<Questions> result) {
        if (result.success) {
            Questions data = result.data;
            if (data == null || data.topicList == null || data.topicList.isEmpty()) {
                showRetryDialog("获取试题失败", this::onLoadRetry);
            } else {
                adapter.setTopics(data.topicList);
                // The first label uses the server's topicCount, while later page changes use the
                // adapter's item count.
                updateProgress(0, data.topicCount);
                // With a duration of 0 no timer starts, and the exam ends only through the submit
                // button or the completion prompt.
                if (data.duration != 0) {
                    startTimer(data);
                }
            }
        } else {
            showRetryDialog(result.message, this::onLoadReload);
        }
    }

    private void onSubmitConfirm(DialogInterface dialog, int which) {
        viewModel.cancelExam();
    }

    /**
     * Receives the result of submitAnswer for one topic. Failures only show a toast; after a
     * success, the completion prompt appears only when the adapter now reports all topics
     * answered.
     */
    private void onFinishResult(BaseResp result) {
        if (!result.success) {
            UiUtils.showToast(result.message);
        } else if (adapter.isAllAnswered()) {
            showMessageDialog("您已完成测试，请交卷", this::onSubmitConfirm);
        }
    }

    /**
     * Closes this screen with super.finish() to skip the discard prompt, then opens the score
     * screen with the showAd extra set to true.
     */
    private void openScore(DialogInterface dialog, int which) {
        super.finish();
        Intent intent = new Intent(this, ScoreActivity.class);
        intent.putExtra("showAd", true);
        startActivity(intent);
    }

    /**
     * Only an isShow value of exactly 1 enables the analysis view; any other value or a failed
     * response leaves the adapter unchanged.
     */
    private void onAdConfig(Resp<ResultAdConfigBean> result) {
        if (result.success) {
            if (1 == result.data.isShow) {
                adapter.setShowAnalysis(true);
            }
        }
    }

    private void onQuitConfirm(DialogInterface dialog, int which) {
        super.finish();
    }

    private void onEndConfirm(DialogInterface dialog, int which) {
        viewModel.cancelExam();
    }

    /**
     * Cannot be dismissed by tapping outside, so the user must pick retry or quit; the negative
     * button always closes the screen.
     */
    private void showRetryDialog(String message, DialogInterface.OnClickListener reload) {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.dialog_title)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton("退出", this::onQuitConfirm)
                .setPositiveButton("重试", reload)
                .create()
                .show();
    }

    private void updateProgress(int position, int itemCount) {
        progressButton.setText(String.format(Locale.CHINA, "%d/%d", position + 1, itemCount));
    }

    private void showMessageDialog(String message, DialogInterface.OnClickListener listener) {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.dialog_title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, listener)
                .create()
                .show();
    }

    private void showExamEnd(String message) {
        // Marks the timer text as ended and makes the OK button call cancelExam; used both for a
        // timeout and for a manual submit.
        timerView.setText("考试结束");
        showMessageDialog(message, this::onEndConfirm);
    }

    @Override
    public void finish() {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.dialog_title)
                .setMessage("放弃本次测试？")
                .setCancelable(false)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, this::onDiscardConfirmed)
                .create()
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam);
        // The ad-config observer is registered before initView and loadAdConfig(-1) is issued
        // after it, so the adapter that onAdConfig touches already exists when the load is
        // requested.
        viewModel = new ViewModelProvider(this).get(QuestionViewModel.class);
        viewModel.getAdConfig().observe(this, this::onAdConfig);
        initView();
        viewModel.loadAdConfig(-1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onPrevious() {
        int index = viewPager.getCurrentItem();
        // On the first page nothing moves and a toast is shown instead.
        if (index > 0) {
            viewPager.setCurrentItem(index - 1);
        } else {
            UiUtils.showToast("前面没有题目了");
        }
    }

    @Override
    public void refresh() {
        // Forwards to the view model's importLicense with the fixed argument 6.
        viewModel.importLicense(6);
    }

    @Override
    public void next() {
        // Reads the pager's own adapter, and this local hides the field of the same name. On the
        // last page a toast replaces navigation.
        RecyclerView.Adapter<?> adapter = viewPager.getAdapter();
        int index = viewPager.getCurrentItem();
        if (adapter != null) {
            if (index < adapter.getItemCount() - 1) {
                viewPager.setCurrentItem(index + 1);
            } else {
                UiUtils.showToast("后面没有题目了");
            }
        }
    }

    @Override
    public void onAnswered(Topic topic) {
        // The outcome of each submitted answer arrives in onFinishResult.
        viewModel.submitAnswer(topic);
    }
}
