/*
 * Shows one multiple-choice question passed in the launching Intent and grades a single tap.
 * onCreate reads the TestBean, connects the QuestionViewModel's ad-config LiveData to
 * handleAdConfig, builds the panel in initView, then requests the config. initView shows only the
 * options with non-empty text and sends their taps to onClick. onClick locks every option, marks
 * the tapped and the correct option, and writes a colored answer line. The adEnabled flag, set by
 * the config callback, decides at tap time whether two extra buttons appear.
 */
package com.edu.twohour.mvvm.ui.activity;

import com.brilaza.twohour.R;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.edu.common.model.entity.Resp;
import com.edu.twohour.model.entity.ResultAdConfigBean;
import com.edu.twohour.model.entity.TestBean;

import app.config.ColorTextBuilder;
import app.market.MarketLauncher;
import app.viewmodel2.QuestionViewModel;

public class TestActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Question shown on this screen, read once from the "data" extra in onCreate; every view and
     * grading step reads its fields.
     */
    private TestBean test;

    private ViewGroup optionALayout;
    private ViewGroup optionBLayout;
    private ViewGroup optionCLayout;
    private ViewGroup optionDLayout;

    private View optionAIcon;
    private View optionBIcon;
    private View optionCIcon;
    private View optionDIcon;

    private TextView optionAText;
    private TextView optionBText;
    private TextView optionCText;
    private TextView optionDText;

    private View optionAMark;
    private View optionBMark;
    private View optionCMark;
    private View optionDMark;
    private TextView answerText;
    private QuestionViewModel viewModel;
    private boolean adEnabled = false;

    /**
     * Sets adEnabled only when the response succeeded and its ResultAdConfigBean has isShow equal
     * to 1. Nothing here resets it to false, so a later response cannot hide the buttons again.
     * The cast assumes data is a ResultAdConfigBean whenever success is true.
     */
    private void handleAdConfig(Resp resp) {
        if (resp.success) {
            if (1 == ((ResultAdConfigBean) resp.data).isShow) {
                adEnabled = true;
            }
        }
    }

    private void initView() {
        ((TextView) findViewById(R.id.tv_title_question_panel)).setText(test.topicQuestion);

        optionALayout = findViewById(R.id.ll_option_a_question_panel);
        optionAIcon = findViewById(R.id.iv_icon_a_question_panel);
        optionAText = findViewById(R.id.tv_option_a_question_panel);
        optionAMark = findViewById(R.id.iv_answer_option_a_question_panel);

        optionBLayout = findViewById(R.id.ll_option_b_question_panel);
        optionBIcon = findViewById(R.id.iv_icon_b_question_panel);
        optionBText = findViewById(R.id.tv_option_b_question_panel);
        optionBMark = findViewById(R.id.iv_answer_option_b_question_panel);

        optionCLayout = findViewById(R.id.ll_option_c_question_panel);
        optionCIcon = findViewById(R.id.iv_icon_c_question_panel);
        optionCText = findViewById(R.id.tv_option_c_question_panel);
        optionCMark = findViewById(R.id.iv_answer_option_c_question_panel);

        optionDLayout = findViewById(R.id.ll_option_d_question_panel);
        optionDIcon = findViewById(R.id.iv_icon_d_question_panel);
        optionDText = findViewById(R.id.tv_option_d_question_panel);
        optionDMark = findViewById(R.id.iv_answer_option_d_question_panel);

        answerText = findViewById(R.id.tv_answer_result_question_panel);

        ((TextView) findViewById(R.id.tv_answer_group_question_panel)).setText(test.topicGroup);
        ((TextView) findViewById(R.id.tv_answer_note_question_panel)).setText(test.topicAnalysis);

        // Every option starts hidden, so a question with only A and B filled in shows two rows.
        // The checks below reveal each row whose text is non-null and non-empty.
        optionALayout.setVisibility(View.GONE);
        optionBLayout.setVisibility(View.GONE);
        optionCLayout.setVisibility(View.GONE);
        optionDLayout.setVisibility(View.GONE);

        // The activity handles all four option taps itself. A hidden row cannot be tapped, so
        // onClick only sees visible options.
        optionALayout.setOnClickListener(this);
        optionBLayout.setOnClickListener(this);
        optionCLayout.setOnClickListener(this);
        optionDLayout.setOnClickListener(this);

        if (test.topicOptionA != null && test.topicOptionA.length() > 0) {
            optionALayout.setVisibility(View.VISIBLE);
            optionAText.setText(test.topicOptionA);
        }
        if (test.topicOptionB != null && test.topicOptionB.length() > 0) {
            optionBLayout.setVisibility(View.VISIBLE);
            optionBText.setText(test.topicOptionB);
        }
        if (test.topicOptionC != null && test.topicOptionC.length() > 0) {
            optionCLayout.setVisibility(View.VISIBLE);
            optionCText.setText(test.topicOptionC);
        }
        if (test.topicOptionD != null && test.topicOptionD.length() > 0) {
            optionDLayout.setVisibility(View.VISIBLE);
            optionDText.setText(test.topicOptionD);
        }

        // This button and the next each send a different code to importLicense, then open the
        // store details page for the same fixed package name. Both stay hidden until onClick
        // reveals them with adEnabled set.
        findViewById(R.id.btn_complaint_test_panel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewModel.importLicense(4);
                MarketLauncher.openMarketDetails(TestActivity.this, "com.edu.dzxc");
            }
        });

        findViewById(R.id.btn_open_ad_test_panel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewModel.importLicense(5);
                MarketLauncher.openMarketDetails(TestActivity.this, "com.edu.dzxc");
            }
        });

        findViewById(R.id.btn_close_question_panel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Disabling all four rows first means the question can be answered only once, because
        // later taps on any option are ignored. The tapped row's child at index 2, its mark image,
        // is then shown with the failed icon. This assumes every option layout keeps its mark as
        // the third child.
        optionALayout.setEnabled(false);
        optionBLayout.setEnabled(false);
        optionCLayout.setEnabled(false);
        optionDLayout.setEnabled(false);

        ((ImageView) ((ViewGroup) v).getChildAt(2)).setVisibility(View.VISIBLE);
        ((ImageView) ((ViewGroup) v).getChildAt(2)).setImageResource(R.drawable.ic_answer_failed);
        // The explanation block is revealed only when there is analysis text to show, while the
        // close button appears after every answer.
        if (test.topicAnalysis != null && test.topicAnalysis.length() > 0) {
            findViewById(R.id.ll_answer_note_question_panel).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.btn_close_question_panel).setVisibility(View.VISIBLE);

        // adEnabled is read at tap time, so the two extra buttons appear only if a config response
        // with isShow 1 arrived before the tap.
        if (adEnabled) {
            findViewById(R.id.btn_complaint_test_panel).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_open_ad_test_panel).setVisibility(View.VISIBLE);
        }

        // Maps the tapped row's id back to its letter; the default "A" is kept if the id matches
        // none of the four rows.
        String optionIndex = "A";
        int i = v.getId();
        if (i == R.id.ll_option_a_question_panel) {
            optionIndex = "A";
        } else if (i == R.id.ll_option_b_question_panel) {
            optionIndex = "B";
        } else if (i == R.id.ll_option_c_question_panel) {
            optionIndex = "C";
        } else if (i == R.id.ll_option_d_question_panel) {
            optionIndex = "D";
        }
        v.setBackgroundResource(R.drawable.option_answer_failed);

        // The tapped row was already painted as failed. Painting the correct row afterwards
        // overwrites that when the tap was right, so a correct tap ends with the success
        // background and icon. If topicAnswer is none of "A" to "D", the A row is treated as
        // correct.
        ViewGroup option = optionALayout;
        switch (test.topicAnswer) {
            case "A":
                option = optionALayout;
                break;
            case "B":
                option = optionBLayout;
                break;
            case "C":
                option = optionCLayout;
                break;
            case "D":
                option = optionDLayout;
                break;
        }
        option.setBackgroundResource(R.drawable.option_answer_success);
        option.getChildAt(2).setVisibility(View.VISIBLE);
        ((ImageView) option.getChildAt(2)).setImageResource(R.drawable.ic_answer_success);
        // Builds a two-part line. The correct letter always uses the first color, and the user's
        // letter uses the same color on a match or the second color otherwise. For answer "B" and
        // a tap on C, the text gives the correct answer B, then the user's answer C in the second
        // color.
        answerText.setText(new ColorTextBuilder().append("正确答案是 ").append(test.topicAnswer).setForegroundColor(-14665068).append("    您的答案是 ").append(optionIndex).setForegroundColor(test.topicAnswer.equals(optionIndex) ? -14665068 : -3204838).create());
        answerText.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_q_dia);

        // Without a TestBean there is nothing to show, so the activity closes and returns before
        // any view or ViewModel is touched.
        test = (TestBean) getIntent().getSerializableExtra("data");
        if (test == null) {
            finish();
            return;
        }

        TestActivity _this = this;
        viewModel = new ViewModelProvider(this).get(QuestionViewModel.class);
        // The observer is attached before loadAdConfig is called so the response reaches
        // handleAdConfig; _this is a plain copy of this used inside the lambda.
        viewModel.getAdConfig().observe(this, resp -> _this.handleAdConfig(resp));

        initView();
        viewModel.loadAdConfig(-1);
    }
}
