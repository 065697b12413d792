/*
 * Fetches the user's study time through StudyTimeViewModel and shows the hours, minutes and a
 * remark. observeStudyTime registers the observer before calling fetchStudyTime so the response
 * reaches onStudyTimeLoaded. A login-required response hands off to the view model's login
 * navigation, and other failures show a toast.
 */
package com.brilaza.twohour.mvvm.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;

import com.brilaza.twohour.mvvm.model.entity.Resp;
import com.brilaza.twohour.mvvm.model.entity.StudyTime;

import com.brilaza.twohour.R;
import app.config.UiUtils;
import app.viewmodel.StudyTimeViewModel;

import java.util.Locale;

public class StudyTimeActivity extends AppCompatActivity {
	private Toolbar toolbar;
	private TextView hoursText;
	private TextView remarkText;
	private StudyTimeViewModel viewModel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_study_time);
		viewModel = new ViewModelProvider(this).get(StudyTimeViewModel.class);
		initView();
		observeStudyTime();
	}

	private void onStudyTimeLoaded(Resp resp) {
		// A null response is ignored. A successful response with a null result leaves both texts
		// unchanged.
		if (resp != null) {
			if (resp.isSuccess()) {
				StudyTime studyTime = (StudyTime) resp.result;
				if (studyTime != null) {
					// Example: yiXue_hours 3 and yiXue_mins 5 give "3小时5分". Locale.CHINA fixes the
					// number formatting.
					hoursText.setText(String.format(Locale.CHINA, "%d小时%d分", studyTime.yiXue_hours, studyTime.yiXue_mins));
					remarkText.setText(studyTime.zxs);
				}
			} else if (resp.isNeedLogin()) {
				viewModel.navigateToLogin(true);
			} else {
				UiUtils.showToast(resp.resMsg);
			}
		}
	}

	private void observeStudyTime() {
		// The observer is registered first so the fetch result is delivered to onStudyTimeLoaded.
		viewModel.getStudyTimeResult().observe(this, this::onStudyTimeLoaded);
		viewModel.fetchStudyTime();
	}

	private void onNavigateBack(View view) {
		finish();
	}

	private void initView() {
		toolbar = findViewById(R.id.toolbar);
		hoursText = findViewById(R.id.tv_studied_time);
		remarkText = findViewById(R.id.tv_zxs);
		toolbar.setNavigationOnClickListener(this::onNavigateBack);
	}
}
