/*
 * Shows the exam introduction. Once the view is bound, it observes the activity-scoped
 * UserViewModel for question data and requests a load. Each successful result fills the info text,
 * stores the questions back in the view model and arms the start button. Until then the start
 * button has no listener, so tapping it does nothing; after that, tapping it asks the view model
 * to load the user item.
 */
package app.fragment2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.config.ColorTextBuilder;
import app.config.UiUtils;
import app.market.MarketLauncher;
import app.viewmodel2.UserViewModel;

import com.edu.common.model.entity.Resp;
import com.edu.twohour.model.entity.Questions;

import com.brilaza.twohour.R;

import java.util.Locale;

public class ExamIntroFragment extends Fragment {
    /**
     * Shared with other fragments of the same activity because it comes from the activity's
     * ViewModelProvider.
     */
    private UserViewModel viewModel;
    private TextView infoText;
    private Button startButton;
    private View helpView;

    private void openDzxcApp(){
        MarketLauncher.openMarketDetails(getActivity(), "com.edu.dzxc");
    }

    private void onStartClick(View view){
        viewModel.loadUserItem();
    }

    /**
     * A failed response shows the server message. A successful one with null data shows a generic
     * failure toast and leaves the start button unarmed.
     */
    private void showExamInfo(Resp<Questions> response){
        if (response.success) {
            Questions questions = response.data;
            if (questions != null) {
                // 显示试题信息
                if (questions.duration != 0) {
                    infoText.setText(String.format(Locale.CHINA, "本试卷共%d道题  满分%d分\n考试时间%d分钟", questions.topicCount, questions.fullMark, questions.duration));
                } else {
                    infoText.setText(String.format(Locale.CHINA, "本试卷共%d道题  满分%d分", questions.topicCount, questions.fullMark));
                }
                viewModel.setQuestions(questions);
                startButton.setOnClickListener(this::onStartClick);
            }else {
                UiUtils.showToast("获取试题失败");
            }
        }else {
            UiUtils.showToast(response.message);
        }
    }

    private void onHelpClick(View view){
        openDzxcApp();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ViewModelProvider activityProvider = new ViewModelProvider(requireActivity());
        viewModel = activityProvider.get(UserViewModel.class);
        // onCreateView and onViewCreated run before onActivityCreated, so infoText and startButton
        // are already bound when this observer first delivers a value.
        viewModel.getQuestions().observe(getViewLifecycleOwner(), this::showExamInfo);
        // 加载试题
        viewModel.loadQuestions();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_exam_intro, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        infoText = view.findViewById(R.id.tv_exam_info);
        startButton = view.findViewById(R.id.btn_start_exam);

        TextView explain = view.findViewById(R.id.tv_exam_explain);
        explain.setText(new ColorTextBuilder().append("说明：题目主要针对安全警示教育的掌握情况进项模拟测试，")
                .append("试题均从考试题库中抽取哦~").setForegroundColor(0xfff53a36).create());

        helpView = view.findViewById(R.id.layout_help);
        helpView.setOnClickListener(this::onHelpClick);
        // The help row is hidden right after its listener is set, so openDzxcApp runs only if the
        // row is made visible again.
        helpView.setVisibility(View.GONE);
    }
}
