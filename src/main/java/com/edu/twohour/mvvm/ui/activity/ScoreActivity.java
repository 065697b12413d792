/*
 * Shows the result of the last exam and, when the launching intent asks for it, a promotion chosen
 * by the score. onCreate creates the AdViewModel, and initView registers observers and then calls
 * fetchAnswer. When the answer arrives, the score and exam info are drawn, and if showAd is set
 * the ad config is fetched for that mark. A handled config sets state to 1 and fetches the user
 * info, whose arrival sends importLicense with the stored driverType, phone, state, mark and city.
 * Tapping the ad image opens a store page, sends the report again with state 2 and hides the ad.
 */
package com.edu.twohour.mvvm.ui.activity;

import com.brilaza.twohour.R;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.edu.common.model.entity.Resp;
import com.edu.common.model.entity.UserInfo;
import com.edu.twohour.model.entity.Answer;
import com.edu.twohour.model.entity.ResultAdConfigBean;

import java.util.Locale;

import ui.dialog.ThemedAlertDialogBuilder;
import app.market.MarketLauncher;
import app.config.UiUtils;
import app.viewmodel2.AdViewModel;

/**
 * 考试结果页面
 */
public class ScoreActivity extends AppCompatActivity {

    private AdViewModel viewModel;

    /**
     * Holds the ad image; made visible only for "img" content, and hidden again by back or by
     * tapping the image.
     */
    private View adContainer;

    private ImageView adImage;

    /**
     * Whole-number score of the last exam; stays 0 until onScoreLoaded runs and is sent with every
     * importLicense report.
     */
    private int mark = 0;

    /**
     * phone, city and driverType are filled only by onUserInfoLoaded, so a report sent by the
     * image tap before user info arrives carries nulls.
     */
    private String phone;
    private String city;

    private String driverType;

    /**
     * Read from the intent extra "showAd" in onCreate; when false, the score never leads to an ad
     * config request.
     */
    private boolean showAd = false;

    /**
     * Report state for importLicense: 1 once an ad config has been handled, 2 after the ad image
     * was tapped.
     */
    private int state = 1;

    //返回
    private void onBackClick(View view) {
        onBackPressed();
    }

    //关闭
    private void onCloseClick(View view) {
        finish();
    }

    //下载
    private void onDownloadClick(View view) {
        // Reports state 2 with the values already stored, then hides the ad so a later back press
        // leaves the page.
        MarketLauncher.openMarketDetails(this, "com.edu.dzxc");
        state = 2;
        viewModel.importLicense(driverType, phone, state, mark, city);
        adContainer.setVisibility(View.GONE);
    }

    //接受用户信息
    private void onUserInfoLoaded(Resp<UserInfo> resp) {
        if (resp != null) {
            if (resp.success) {
                phone = resp.data.linkPhone;
                // Keeps only ASCII letters and digits, so a description such as "C1（小型汽车）" becomes
                // "C1".
                driverType = resp.data.driverTypeDesc.replaceAll("[^A-Za-z0-9]", "");
                city = resp.data.city;
                // Reports with the state current when the user info arrives, which is 1 after an
                // ad config was handled. Without a phone there is none to send (the view model
                // would fetch the user info again).
                if (phone != null) {
                    viewModel.importLicense(driverType, phone, state, mark, city);
                }
            } else {
                UiUtils.showToast(resp.message);
            }
        }
    }

    //接受广告配置
    private void onAdConfigLoaded(Resp<ResultAdConfigBean> data) {
        if (data.success) {
            // Nothing is shown or reported unless isShow is exactly 1; contentType then picks
            // dialog, link or image.
            if (1 == data.data.isShow) {
                switch (data.data.contentType) {
                    case "txt":
                    case "html":
                        showAdTextDialog(data.data.content);
                        break;
                    case "url":
                        showAdUrl(data.data.content);
                        break;
                    case "img":
                        adContainer.setVisibility(View.VISIBLE);
                        com.bumptech.glide.Glide.with(this).load(data.data.content).into(adImage);
                        break;
                    default:
                        break;
                }
                // Runs for every contentType, including unknown ones, so the user info fetch and
                // the report that follows it happen even when nothing was shown.
                state = 1;
                viewModel.fetchUserInfo();
            }
        }
    }

    //接受分数
    private void onScoreLoaded(TextView txtSubject1Score2, TextView txtSubject1Time2,
                               TextView txtSubject1Score, Resp<Answer> answerResp) {
        if (answerResp.success) {
            Answer lastExam = answerResp.data;
            if (lastExam != null) {
                // The cast drops any fraction of the mark before it is shown and reported.
                mark = (int) lastExam.mark;
                // For mark 95 and full score 100 this gives "95分\n满分100".
                String scoreString = String.format(Locale.CHINA, "%d分\n满分%d", mark, lastExam.getFullScore());
                // The first length equals the digit count of the mark, so for 95 only "95" is
                // enlarged and bolded.
                setScoreText(txtSubject1Score2, (mark + "").length(), scoreString);
                setExamInfo(txtSubject1Time2, lastExam.getDuration(), lastExam.getDate());
                // The ad request is made only after a successful answer with data, so the ad
                // config always depends on a real mark.
                if (this.showAd) viewModel.fetchAdConfig(mark);
            }
        } else {
            txtSubject1Score.setText(answerResp.message);
            // With length 1 only the first "0" of "0/0" gets the large style.
            setScoreText(txtSubject1Score2, 1, "0/0");
            setExamInfo(txtSubject1Time2, "-", "-");
        }
    }

    private void onDownloadConfirm(DialogInterface dialog, int which) {
        MarketLauncher.openMarketDetails(this, "com.edu.dzxc");
    }

    private void openUrlFromDialog(String[] temp, DialogInterface dialog, int which) {
        // temp[1] is the text after the first '|' of the "url" content, prepared by showAdUrl.
        Uri uri = Uri.parse(temp[1]);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(it);
    }

    /**
     * 设置考试其他信息
     */
    private void setExamInfo(TextView exam_used_time, String usedTime, String date) {
        exam_used_time.setText(String.format(Locale.CHINA, "考试用时：%s\n考试时间：%s", usedTime, date));
    }

    /**
     * 设置分数样式
     */
    private void setScoreText(TextView txtScore, int firstLength, String scoreString) {
        // All three spans cover characters 0 up to firstLength; the rest of the text keeps the
        // TextView's own style.
        SpannableString ss = new SpannableString(scoreString);
        ss.setSpan(new RelativeSizeSpan(1.8f), 0, firstLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(Color.BLACK), 0, firstLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new StyleSpan(Typeface.BOLD), 0, firstLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtScore.setText(ss);
    }

    /**
     * 内容为文本则弹窗类型
     */
    private void showAdTextDialog(String text) {
        // Not cancelable, so the dialog closes only through "去下载" (which opens the store page) or
        // "取消".
        ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(this)
                .setTitle("温馨提示")
                .setMessage(text)
                .setCancelable(false)
                .setPositiveButton("去下载", this::onDownloadConfirm)
                .setNegativeButton("取消", ScoreActivity::onCancelDialog);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private static void onCancelDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * 内容为 URL 则弹窗类型
     */
    private void showAdUrl(String text) {
        // Splits the content on a literal '|' as "message|address". Java's split drops trailing
        // empty parts, so "message|" yields one part and falls through to the else branch.
        final String[] temp = text.split("\\|");
        if (temp.length > 1) {
            // With a message part, the address is opened only after the user confirms.
            ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(this)
                    .setTitle("温馨提示")
                    .setMessage(temp[0])
                    .setCancelable(false)
                    .setPositiveButton("确定", (dialog, which) -> openUrlFromDialog(temp, dialog, which))
                    .setNegativeButton("取消", ScoreActivity::onDismissDialog);
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            // Without a '|', the whole content is parsed as a URI and opened at once with no
            // dialog.
            Uri uri = Uri.parse(text);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(it);
        }
    }

    private static void onDismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Receives the result of importLicense and takes no action on it.
     */
    private static void onIgnoredResp(Resp data) {

    }

    /**
     * Needs viewModel, which onCreate sets first; the observers must be in place before
     * fetchAnswer starts the answer, ad config, user info and report chain.
     */
    private void initView() {
        TextView txtSubject1Score2 = findViewById(R.id.txt_subject1_score_2);
        TextView txtSubject1Time2 = findViewById(R.id.txt_subject1_time_2);
        TextView txtSubject1Score = findViewById(R.id.txt_subject1_score);
        TextView txtScoreTip = findViewById(R.id.txt_score_tip);
        Button btnClose = findViewById(R.id.btn_close);
        adContainer = findViewById(R.id.scroll_ad_container);
        adImage = findViewById(R.id.img_ad);
        findViewById(R.id.iv_back).setOnClickListener(this::onBackClick);
        btnClose.setOnClickListener(this::onCloseClick);
        // The ad image acts as the download button.
        adImage.setOnClickListener(this::onDownloadClick);
        viewModel.getUserInfoResult().observe(this, this::onUserInfoLoaded);
        viewModel.getAdConfigResult().observe(this, this::onAdConfigLoaded);
        viewModel.getAnswerResult().observe(this, resp -> onScoreLoaded(txtSubject1Score2, txtSubject1Time2, txtSubject1Score, resp));
        viewModel.getImportResult().observe(this, ScoreActivity::onIgnoredResp);
        viewModel.fetchAnswer();
    }

    @Override
    public void onBackPressed() {
        // While the ad is visible, back only hides it; a second back leaves the page.
        if (adContainer.getVisibility() == View.VISIBLE) {
            adContainer.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_score);
        // Created before initView because initView registers observers on it.
        this.viewModel = new ViewModelProvider(this).get(AdViewModel.class);
        initView();
        this.showAd = getIntent().getBooleanExtra("showAd", false);
    }
}
