/*
 * Changes the user's phone number in two steps: a button asks LoginViewModel to send a code to an
 * 11-character number, and submit sends the number and the typed code to loginByCode. A successful
 * send starts a 180-second timer that keeps the send button unclickable and shows the seconds
 * left. A successful login result finishes the activity with RESULT_OK. Submit is enabled only
 * once the code field holds at least six characters.
 */
package com.edu.twohour.mvvm.ui.activity;

import com.brilaza.twohour.R;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.edu.common.model.entity.BaseResp;
import com.edu.common.model.entity.Resp;

import app.viewmodel2.LoginViewModel;

public class ChangeUserPhoneActivity extends AppCompatActivity {

    private LoginViewModel viewModel;
    TextView phoneText;
    TextView codeText;
    TextView sendCodeButton;
    View submitView;

    /**
     * Created in onCreate before any listener can start it; cancelled and cleared in onDestroy.
     */
    private CodeCountDownTimer codeTimer;

    /**
     * Null responses are ignored; on success the timer starts and the returned data text is shown
     * as a toast.
     */
    private void onSendCodeResult(Resp<String> resp) {
        if (resp != null) {
            if (resp.success) {
                codeTimer.start();
                Toast.makeText(this, resp.data, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, resp.message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void onBindResult(BaseResp resp) {
        if (resp != null) {
            if (resp.success) {
                // RESULT_OK tells the caller that the number was changed.
                setResult(RESULT_OK);
                finish();
            } else {
                Toast.makeText(this, resp.message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_user_phone);

        viewModel = new ViewModelProvider(this).get(LoginViewModel.class);

        phoneText = findViewById(R.id.et_new_phone);
        codeText = findViewById(R.id.et_code);
        sendCodeButton = findViewById(R.id.tv_get_code);
        submitView = findViewById(R.id.btn_confirm);

        codeTimer = new CodeCountDownTimer(180000, 1000); // 180秒，1秒间隔

        codeText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // For example, typing the sixth character enables submit and deleting one disables
                // it again.
                submitView.setEnabled(s.length() >= 6);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // 验证码按钮
        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobile = phoneText.getText().toString().trim();
                // Only the length is checked, so any 11 characters pass.
                if (TextUtils.isEmpty(mobile) || mobile.length() != 11) {
                    showToast("请填写正确的手机号");
                    return;
                }

                // 请求发送验证码
                viewModel.submitPlainText(mobile);
            }
        });

        // 提交手机号和验证码
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobile = phoneText.getText().toString().trim();
                if (TextUtils.isEmpty(mobile) || mobile.length() != 11) {
                    showToast("请填写正确的手机号");
                    return;
                }

                String code = codeText.getText().toString().trim();
                // Submit is already gated at six characters; this catches a code of spaces only,
                // which trim reduces to empty.
                if (TextUtils.isEmpty(code)) {
                    showToast("请填写正确的验证码");
                    return;
                }

                viewModel.loginByCode(mobile, code);
            }
        });

        viewModel.getCheckResult().observe(this, this::onSendCodeResult);
        viewModel.getLoginResult().observe(this, this::onBindResult);
    }


    @Override
    protected void onDestroy() {
        // Cancelling stops further ticks from updating views after the activity is destroyed.
        if (codeTimer != null) {
            codeTimer.cancel();
            codeTimer = null;
        }
        super.onDestroy();
    }

    /**
     * 验证码倒计时
     */
    private class CodeCountDownTimer extends CountDownTimer {

        public CodeCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Makes the button clickable again so another code can be requested.
         */
        @Override
        public void onFinish() {
            if (sendCodeButton == null) {
                return;
            }
            sendCodeButton.setText("重新获取");
            sendCodeButton.setClickable(true);
            sendCodeButton.setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (sendCodeButton == null) {
                return;
            }
            sendCodeButton.setTextColor(Color.parseColor("#ffffff"));
            sendCodeButton.setClickable(false);
            // Integer division truncates, so 179500 ms remaining shows "(179s)".
            sendCodeButton.setText(String.format("(%ss)", millisUntilFinished / 1000));
        }
    }
}
