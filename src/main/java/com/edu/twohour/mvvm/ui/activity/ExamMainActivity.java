/*
 * Entry screen for the quiz: on creation it loads the question set, and the start button gets a
 * click handler only after a successful load. Pressing start fetches a user item whose id picks
 * the next step. An id of "1" shows a ready dialog that keeps its next-step link disabled for ten
 * seconds before it opens ExamActivity. "2" opens the score screen, "0" warns and offers the video
 * list, and any other id does nothing. The activity-result launcher reloads video courses when a
 * launched screen returns RESULT_OK.
 */
package com.edu.twohour.mvvm.ui.activity;

import com.brilaza.twohour.R;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.edu.common.model.entity.Item;
import com.edu.common.model.entity.Resp;
import com.edu.twohour.model.entity.Questions;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.config.ColorTextBuilder;
import app.config.UiUtils;
import app.market.MarketLauncher;
import app.viewmodel2.UserViewModel;

public class ExamMainActivity extends AppCompatActivity {

    /**
     * Registered as a field initializer, which meets the activity result API's rule that
     * registration happen before the activity starts.
     */
    ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onResultReturned);
    private View openAppView;
    private AlertDialog readyDialog;
    /**
     * Seconds left on the ready dialog's countdown; reset to 10 on every show.
     */
    private int countdown = 10;
    /**
     * Holds the self-reposting countdown runnable so onPause can remove its pending callback.
     */
    private Runnable countdownTask;
    private TextView nextStepText;

    private UserViewModel viewModel;
    private Button startButton;

    private void observeViewModel() {
        viewModel.getQuestions().observe(this, this::onQuestionsLoaded);
        viewModel.getUserItem().observe(this, this::onItemLoaded);
        viewModel.loadQuestions(); // 加载试题
    }

    private void onStartClick(View view) {
        // The response arrives in onItemLoaded, which chooses the next screen.
        viewModel.loadUserItem();
    }

    private void onQuestionsLoaded(Resp<Questions> resp) {
        // Until this succeeds with data, the start button has no listener and taps do nothing; a
        // failure only shows a toast, and nothing here retries the load.
        if (resp.success) {
            Questions data = resp.data;
            if (data != null) {
                viewModel.setQuestions(data);
                startButton.setOnClickListener(this::onStartClick);
            } else {
                UiUtils.showToast("获取试题失败");
            }
        } else {
            UiUtils.showToast(resp.message);
        }
    }

    private void openVideoList(DialogInterface dialog, int which) {
        startActivity(new Intent(this, VideoListActivity.class));
    }

    private void onItemLoaded(Resp<Item> result) {
        if (result.success) {
            Item data = result.data;
            if (data != null) {
                // The id is compared as a string; ids other than the three cases fall through the
                // switch with no action.
                switch (data.id) {
                    case "1":
                        showReadyDialog();
                        break;
                    case "2":
                        startActivity(new Intent(this, ScoreActivity.class));
                        break;
                    case "0":
                        new MaterialAlertDialogBuilder(this)
                                .setTitle("警示")
                                .setMessage("请前往“教学中心”完成理论教学后进行“测试”")
                                .setNegativeButton(android.R.string.cancel, null)
                                .setPositiveButton("去学习", this::openVideoList)
                                .create()
                                .show();
                        break;
                }
            } else {
                UiUtils.showToast("无法获取考试信息");
            }
        } else {
            UiUtils.showToast(result.message);
        }
    }

    private void onOpenAppClick(View v) {
        openDzxcApp();
    }

    private void onResultReturned(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            viewModel.loadVideoCourses();
        }
    }

    /**
     * Opens the app-market details page for a fixed package id through MarketLauncher.
     */
    private void openDzxcApp() {
        MarketLauncher.openMarketDetails(this, "com.edu.dzxc");
    }

    private void showReadyDialog() {
        // The dialog and its views are built once and reused; the show listener restarts the
        // countdown on every show, so each display waits the full ten seconds again.
        if (readyDialog == null) {
            View view = View.inflate(this, R.layout.layout_ready, null);
            nextStepText = view.findViewById(R.id.text_next_step);
            nextStepText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(ExamMainActivity.this, ExamActivity.class));
                }
            });
            readyDialog = new AlertDialog.Builder(this, R.style.dialog_theme)
                    .setCancelable(false)
                    .setView(view)
                    .create();
            readyDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // Keep "next step" disabled for ten seconds, ticking once a second
                    countdown = 10;
                    nextStepText.setText("下一步(10)");
                    nextStepText.setEnabled(false);
                    // The runnable is stored in countdownTask before posting, so onPause can
                    // cancel it at any tick, since it reposts the same instance.
                    nextStepText.postDelayed(countdownTask = new Runnable() {
                        @Override
                        public void run() {
                            // Starting from 10, the first run one second after showing displays 9.
                            // The tenth run, ten seconds in, reaches 0, stops reposting and
                            // enables the link.
                            countdown--;
                            if (countdown > 0) {
                                nextStepText.setText("下一步(" + countdown + ")");
                                nextStepText.postDelayed(this, 1000);
                            } else {
                                nextStepText.setText("下一步");
                                nextStepText.setEnabled(true);
                            }
                        }
                    }, 1000);
                }
            });
        }
        readyDialog.show();
    }

    private void initView() {
        startButton = findViewById(R.id.btn_start);
        TextView notice = findViewById(R.id.tv_notice);
        notice.setText(new ColorTextBuilder()
                .append("说明：题目主要针对安全警示教育的掌握情况进项模拟测试，")
                .append("试题均从考试题库中抽取哦~")
                .setForegroundColor(0xFFF53A36)
                .create());
        openAppView = findViewById(R.id.view_open_app);
        openAppView.setOnClickListener(this::onOpenAppClick);
        // Hidden at start; its click handler still opens the market page if the view is made
        // visible.
        openAppView.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam_main);
        // viewModel is assigned before observeViewModel uses it, and initView runs first so
        // startButton exists when onQuestionsLoaded sets its listener.
        viewModel = new ViewModelProvider(this).get(UserViewModel.class);
        initView();
        observeViewModel();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A non-null readyDialog means nextStepText was set too, since showReadyDialog assigns
        // both together. Removing the pending tick before dismissing stops the runnable from
        // updating a hidden dialog.
        if (readyDialog != null) {
            nextStepText.removeCallbacks(countdownTask);
            readyDialog.dismiss();
        }
    }

}
