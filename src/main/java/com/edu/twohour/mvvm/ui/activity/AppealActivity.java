/*
 * Collects a five-field appeal form, rejects it if any field is empty, and hands the values to
 * SchoolInfoViewModel for submission. onCreate obtains the view model, binds the views and then
 * subscribes to the submit result. A successful result shows a dialog whose OK button closes the
 * screen. A failed result shows the server message as a toast.
 */
package com.edu.twohour.mvvm.ui.activity;

import com.brilaza.twohour.R;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.edu.common.model.entity.Resp;

import ui.dialog.ThemedAlertDialogBuilder;
import app.config.UiUtils;
import app.viewmodel2.SchoolInfoViewModel;

public class AppealActivity extends AppCompatActivity {
    private EditText descriptionInput;
    private EditText schoolNameInput;
    private EditText schoolPhoneInput;
    private EditText teacherNameInput;
    private EditText teacherPhoneInput;
    private Button submitButton;
    private SchoolInfoViewModel viewModel;
    private int appealState = -1;

    private void observeViewModel() {
        // Observing with the activity as owner ties the subscription to its lifecycle, so results
        // arrive only while the screen is at least started.
        this.viewModel.getSubmitResult().observe(this, resp -> onAppealResult(resp));
    }

    private void onDialogConfirmed(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * The dialog is non-cancelable, so its OK button, which calls onDialogConfirmed, is the only
     * way to dismiss it and it also closes the screen.
     */
    private void onAppealResult(Resp resp) {
        if (resp.success) {
            ThemedAlertDialogBuilder dialog = new ThemedAlertDialogBuilder(this);
            dialog.setTitle(R.string.dialog_title).setMessage("申述内容已提交，学习记录标记为不合格，请学员本人认真学习。").setCancelable(false).setPositiveButton(android.R.string.ok, (dialogInterface, i) -> onDialogConfirmed(dialogInterface, i)).create().show();
            return;
        }
        UiUtils.showToast(resp.message);
    }

    /**
     * Fields are checked in form order and the first empty one stops with its own toast. For
     * example, filling every field except the school phone reports only the school phone and
     * submits nothing. isEmpty does not trim, so whitespace-only input passes.
     */
    private void onSubmitClick(View view) {
        String description = this.descriptionInput.getText().toString();
        if (description.isEmpty()) {
            UiUtils.showToast("请输入处理描述");
            return;
        }
        String schoolName = this.schoolNameInput.getText().toString();
        if (schoolName.isEmpty()) {
            UiUtils.showToast("请输入驾校名称");
            return;
        }
        String schoolPhone = this.schoolPhoneInput.getText().toString();
        if (schoolPhone.isEmpty()) {
            UiUtils.showToast("请输入驾校电话");
            return;
        }
        String teacherName = this.teacherNameInput.getText().toString();
        if (teacherName.isEmpty()) {
            UiUtils.showToast("请输入教练名称");
            return;
        }
        String teacherPhone = this.teacherPhoneInput.getText().toString();
        if (teacherPhone.isEmpty()) {
            UiUtils.showToast("请输入教练电话");
        } else {
            this.viewModel.submitSchoolInfo(description, schoolName, schoolPhone, teacherName, teacherPhone);
        }
    }

    private void initView() {
        this.descriptionInput = findViewById(R.id.appealDescription);
        this.schoolNameInput = findViewById(R.id.schoolName);
        this.schoolPhoneInput = findViewById(R.id.schoolPhone);
        this.teacherNameInput = findViewById(R.id.coachName);
        this.teacherPhoneInput = findViewById(R.id.coachPhone);
        Button button = findViewById(R.id.submit);
        this.submitButton = button;
        button.setOnClickListener(view -> onSubmitClick(view));
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_appeal);
        // The activity-scoped provider returns the same view model across configuration changes,
        // so a pending submit result still reaches the recreated screen.
        this.viewModel = new ViewModelProvider(this).get(SchoolInfoViewModel.class);
        initView();
        observeViewModel();
    }
}
