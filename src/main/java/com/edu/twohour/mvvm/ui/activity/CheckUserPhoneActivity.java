/*
 * Confirms the account's phone number by SMS before opening ChangeUserPhoneActivity. The number
 * arrives as the "phone" extra and is shown masked, while LoginViewModel sends the code and checks
 * what the user types. A correct code launches the change screen, and this activity finishes when
 * that screen returns RESULT_OK. A three-minute countdown blocks resending while a code is live.
 */
package com.edu.twohour.mvvm.ui.activity;

import com.brilaza.twohour.R;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.edu.common.model.entity.BaseResp;
import com.edu.common.model.entity.Resp;

import app.viewmodel2.LoginViewModel;

public class CheckUserPhoneActivity extends AppCompatActivity {


    /**
     * Must be exactly 11 characters, or onCreate finishes at once.
     */
    private String phone;
    private SmsCountDownTimer countDownTimer;
    private LoginViewModel viewModel;

    TextView phoneTipView;
    TextView codeInput;
    TextView resendButton;
    View submitButton;

    /**
     * Lets this screen close itself only when the change screen reports success; other result
     * codes leave it open.
     */
    private ActivityResultLauncher<Intent> settingsLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), CheckUserPhoneActivity.this::onSettingsResult);

    private void onSettingsResult(ActivityResult r) {
        if (r.getResultCode() == Activity.RESULT_OK) {
            finish();
        }
    }

    /**
     * Observer of getCheckResult: a successful send starts the countdown and toasts the text in
     * data.data, while a failure toasts the message and leaves the resend button active.
     */
    private void handleSendCodeResult(Resp data) {
        if (data != null) {
            if (data.success) {
                CheckUserPhoneActivity.this.countDownTimer.start();
                Toast.makeText(CheckUserPhoneActivity.this, (CharSequence) data.data, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(CheckUserPhoneActivity.this, data.message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Observer of getLoginResult: a correct code opens the change screen, and null results are
     * ignored.
     */
    private void handleCheckResult(BaseResp data) {
        if (data != null) {
            if (data.success) {
                settingsLauncher.launch(new Intent(CheckUserPhoneActivity.this, ChangeUserPhoneActivity.class));
            } else {
                Toast.makeText(CheckUserPhoneActivity.this, data.message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stp_activity_check_user_phone);
        viewModel = new ViewModelProvider(this).get(LoginViewModel.class);


        phoneTipView = findViewById(R.id.tv_check_phone_tip);
        codeInput = findViewById(R.id.et_code);
        resendButton = findViewById(R.id.tv_get_code);
        submitButton = findViewById(R.id.tv_next);


        phone = getIntent().getStringExtra("phone");
        if (phone == null || phone.length() != 11) {
            showToast("当前账号未查到手机号，无法进行验证手机号操作");
            finish();
            return;
        }

        String tip = "为了确认您的身份,请用%s进行短信验证";

        // Masks the middle four digits, so 13812345678 becomes 138****5678.
        phoneTipView.setText(String.format(tip, phone.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2")));

        //初始化倒计时
        countDownTimer = new SmsCountDownTimer(3 * 60 * 1 * 1000, 1000);

        /*验证码至少6位时才可提交*/
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the length is checked, so any six or more characters enable submit.
                submitButton.setEnabled(s.length() >= 6);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // 发送验证码
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the raw phone number; the countdown starts only after a successful send
                // result arrives.
                viewModel.submitPlainText(phone);
            }
        });

        // 验证用户输入的验证码
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String code = codeInput.getText().toString().trim();
                if (TextUtils.isEmpty(code)) {
                    showToast("请填写正确的验证码");
                    return;
                }
                // The trimmed code is checked by the view model, and the verdict comes back
                // through getLoginResult.
                viewModel.verifyCode(code);
            }
        });

        // 监听验证码发送结果，以及用户输入的验证码是否正确
        viewModel.getCheckResult().observe(this, this::handleSendCodeResult);
        viewModel.getLoginResult().observe(this, this::handleCheckResult);
    }

    private void showToast(String message) {
        Toast.makeText(CheckUserPhoneActivity.this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops later ticks from touching views after the activity is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroy();
    }

    /**
     * Drives the resend button over 3*60*1*1000 = 180000 ms in 1000 ms steps, showing whole
     * seconds left; for example, 59000 ms shows 59(s).
     */
    private class SmsCountDownTimer extends CountDownTimer {

        public SmsCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (null == resendButton) return;
            resendButton.setTextColor(Color.parseColor("#ffffff"));
            // Making the button unclickable blocks resends until onFinish restores it.
            resendButton.setClickable(false);
            resendButton.setText(String.format(("%s(s)"), millisUntilFinished / 1000));
        }

        @Override
        public void onFinish() {
            if (null == resendButton) return;
            resendButton.setText("重新获取");
            resendButton.setClickable(true);
            resendButton.setTextColor(Color.parseColor("#ffffff"));
        }

    }


}
