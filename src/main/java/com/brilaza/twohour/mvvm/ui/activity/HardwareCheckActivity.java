/*
 * Shows whether the camera and voice checks have passed and lets the user start either check. The
 * status comes from HardwareCheckViewModel as observed data: onCreate subscribes renderStatus and
 * then asks the model to load. Tapping a row whose check has not passed launches the matching
 * check activity. A RESULT_OK reply tells the model to mark that check, and the observer redraws
 * the rows. A passed row is recolored and made unclickable, and its flag also stops further taps
 * from relaunching the check.
 */
package com.brilaza.twohour.mvvm.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;

import com.brilaza.twohour.R;
import com.brilaza.twohour.mvvm.model.entity.HardwareCheck;

import app.viewmodel.HardwareCheckViewModel;

/**
 * 设备检测界面
 */
public class HardwareCheckActivity extends AppCompatActivity implements View.OnClickListener {
    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private ActivityResultLauncher<Intent> voiceLauncher, cameraLauncher;

    private LinearLayout voiceRow, cameraRow;
    private TextView cameraStatusText, voiceStatusText;
    private TextView cameraDoneText, voiceDoneText;

    private HardwareCheckViewModel viewModel;

    /**
     * The launchers are registered in the constructor because the activity result API requires
     * registration before the activity is started. Results are delivered only once the activity is
     * started again, after onCreate has set viewModel.
     */
    public HardwareCheckActivity(){
        voiceLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),  this::onVoiceResult);
        cameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onCameraResult);
    }

    private void onBackClicked(View view){
        finish();
    }

    /**
     * Any other result code, such as the RESULT_CANCELED a back press from the check screen
     * produces, leaves the status unchanged.
     */
    private void onVoiceResult(ActivityResult result){
        if(result.getResultCode() == RESULT_OK){
            // 已检测
            viewModel.markVoiceChecked();
        }
    }

    private void onCameraResult(ActivityResult result){
        if(result.getResultCode() == RESULT_OK){
            viewModel.markCameraChecked();
        }
    }

    /**
     * Has three states: with no record, both checks show as unchecked; with enable false, both
     * show as expired; otherwise each check is drawn from its own flag. A passed check sets its
     * passed flag and disables its row. No branch resets those flags, so a row that has passed
     * stays locked even if a later status is null or expired.
     */
    private void renderStatus(HardwareCheck status){
        if(status == null){
            this.cameraStatusText.setText("未检测");
            voiceStatusText.setText("未检测");
            this.cameraStatusText.setTextColor(getResources().getColor(R.color.unchecked));
            voiceStatusText.setTextColor(getResources().getColor(R.color.unchecked));
        }
        else if(!status.enable){
            this.cameraStatusText.setText("检测过期");
            voiceStatusText.setText("检测过期");
            this.cameraStatusText.setTextColor(getResources().getColor(R.color.unchecked));
            voiceStatusText.setTextColor(getResources().getColor(R.color.unchecked));
        }
        else {
            if (status.checkCamera) {
                this.cameraStatusText.setText("摄像头检测通过");
                this.cameraStatusText.setTextColor(getResources().getColor(R.color.checked));
                cameraPassed = true;
                cameraRow.setBackgroundColor(getResources().getColor(R.color.passed_bg));
                // Turns off the clickable state that setOnClickListener switched on in initView.
                cameraRow.setClickable(false);
                cameraDoneText.setText("摄像头已检测");
                cameraDoneText.setTextColor(getResources().getColor(R.color.passed_text));
            } else {
                this.cameraStatusText.setText("未检测");
                this.cameraStatusText.setTextColor(getResources().getColor(R.color.unchecked));
            }

            if (status.checkVoice) {
                voiceStatusText.setText("语音检测通过");
                voiceStatusText.setTextColor(getResources().getColor(R.color.checked));
                voicePassed = true;
                voiceRow.setBackgroundColor(getResources().getColor(R.color.passed_bg));
                voiceRow.setClickable(false);
                voiceDoneText.setText("语音已检测");
                voiceDoneText.setTextColor(getResources().getColor(R.color.passed_text));
            } else {
                voiceStatusText.setText("未检测");
                voiceStatusText.setTextColor(getResources().getColor(R.color.unchecked));
            }
        }
    }

    private void initView(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener((view) -> onBackClicked(view));

        voiceRow = findViewById(R.id.voice_row);
        cameraRow = findViewById(R.id.camera_row);

        cameraStatusText = findViewById(R.id.camera_check_status);
        voiceStatusText = findViewById(R.id.voice_check_status);
        cameraDoneText = findViewById(R.id.camera_check_result);
        voiceDoneText = findViewById(R.id.voice_check_result);

        // Both rows share this activity's onClick, which tells them apart by view id.
        voiceRow.setOnClickListener(this);
        cameraRow.setOnClickListener(this);
    }

    /**
     * 是否进行了语音检测
     */
    private boolean voicePassed = false;
    /**
     * 是否进行了摄像头检测
     */
    private boolean cameraPassed = false;

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if(viewId == R.id.voice_row){
            // The passed flag blocks relaunching a check that has already passed, even if the row
            // still gets a click.
            if(!voicePassed) {
                voiceLauncher.launch(new Intent(HardwareCheckActivity.this, VoiceCheckActivity.class));
            }
        }
        else if(viewId == R.id.camera_row){
            if(!cameraPassed) {
                cameraLauncher.launch(new Intent(HardwareCheckActivity.this, CheckCameraActivity.class));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_equipment);

        // 初始化View
        initView();

        // ViewModelProvider returns the same model across configuration changes. Observing with
        // this activity as owner delivers updates only while it is at least started and removes
        // the observer on destroy.
        viewModel = new ViewModelProvider(this).get(HardwareCheckViewModel.class);
        viewModel.getCheckResult().observe(this, (status) -> renderStatus(status));
        viewModel.loadCheck();
    }
}
