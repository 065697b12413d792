/*
 * Handles login by ID number and phone, plus a verification-code request with a 60-second resend
 * lockout. onCreate injects the optional "id" and "phone" route parameters and checks the version.
 * It then binds views and wires observers. A stored current user skips straight to MainActivity,
 * and injected credentials trigger an automatic login. A successful login saves the returned
 * OldUser through the ViewModel. A loading dialog covers each request and is hidden when its
 * result arrives. onNewIntent can prefill both fields from a "#"-separated extra.
 */
package com.brilaza.twohour.mvvm.ui.activity;

import com.brilaza.twohour.R;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.brilaza.twohour.mvvm.model.entity.BaseResp;
import com.brilaza.twohour.mvvm.model.entity.Resp;
import com.edu.common.model.entity.OldUser;
import com.google.android.material.snackbar.Snackbar;

import java.util.Locale;

import common.LoadingDialog;
import ui.dialog.ThemedAlertDialogBuilder;
import logging.Logger;
import app.viewmodel.UserViewModel;

/**
 * ARouter routes to this path, filling userId and userPhone from its "id" and "phone" parameters.
 */
@Route(path = "/twohour/login")
public class LoginActivity extends AppCompatActivity {
    private UserViewModel viewModel;

    private EditText authCodeEdit;

    private Button sendCodeButton;
    private Button loginButton;
    private Button registerButton;

    private EditText phoneView;
    private EditText idCardView;

    private LoadingDialog loadingDialog;

    private void observeViewModel() {
        // If a stored user already exists, onUserLoaded opens MainActivity and finishes before any
        // login is needed.
        viewModel.getCurrentUser().observe(this, this::onUserLoaded);
        viewModel.loadCurrentUser();
        viewModel.getUserResult().observe(LoginActivity.this, this::onLoginResult);
        // Automatic login runs only when both injected values are non-empty. No loading dialog is
        // shown for it, though onLoginResult still calls hideLoading.
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(userPhone)) {
            viewModel.login(this.userId, this.userPhone);
        }
        viewModel.getBaseResult().observe(LoginActivity.this, this::onSendCodeResult);
        // The timer is created here and started in onSendCodeResult. LiveData delivers values only
        // once the activity is started, which happens after onCreate, so the field is set by then.
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                sendCodeButton.setClickable(false);
                // The remaining milliseconds are shown as whole seconds; for example, 45300 ms
                // gives 45 followed by the suffix text.
                sendCodeButton.setText(String.format(Locale.CHINA, "%d%s", millisUntilFinished / 1000, "\u79d2\u540e\u53ef\u91cd\u53d1"));
                sendCodeButton.setTextColor(getResources().getColor(R.color.send_code_disabled));
                sendCodeButton.setBackgroundResource(R.drawable.bg_send_code_disabled);
            }

            @Override
            public void onFinish() {
                sendCodeButton.setClickable(true);
                sendCodeButton.setText("\u91cd\u65b0\u53d1\u9001");
                sendCodeButton.setTextColor(getResources().getColor(R.color.send_code_enabled));
                sendCodeButton.setBackgroundResource(R.drawable.bg_send_code_enabled);
            }
        };
    }

    private CountDownTimer countDownTimer;

    /**
     * Injected by ARouter in onCreate; they stay null when the activity is opened without these
     * parameters.
     */
    @Autowired(name = "id")
    String userId;
    @Autowired(name = "phone")
    String userPhone;

    private void loadInitData() {
        viewModel.checkVersion();
    }

    private void onUserLoaded(OldUser loadedUser) {
        if (loadedUser != null) {
            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private void onLoginResult(Resp user) {
        // Hides the dialog first so it closes on success, failure and a null response alike.
        hideLoading();
        Logger.i("observer->%s", user);
        if (user != null) {
            if (user.isSuccess()) {
                viewModel.saveUser((OldUser) user.result);
            } else {
                showMessage(user.resMsg);
            }
        }
    }

    private void onSendCodeResult(BaseResp resp) {
        hideLoading();
        if (resp != null) {
            if (resp.isSuccess()) {
                // The lockout starts only on success, but the server message is shown in both
                // cases.
                countDownTimer.start();
            }
            showMessage(resp.resMsg);
        }
    }

    private void onSendCodeClick(View v) {
        sendCode();
    }

    private void onLoginClick(View v) {
        login();
    }

    private void navigateToRegister(DialogInterface dialog, int which) {
        startActivity(new Intent(LoginActivity.this, RegActivity.class));
    }

    private void showRegisterNotice(View v) {
        // Not cancelable, so only the buttons close it; the negative button with a null listener
        // just dismisses.
        new ThemedAlertDialogBuilder(LoginActivity.this)
                .setCancelable(false)
                .setTitle("\u6ce8\u518c\u987b\u77e5")
                .setMessage("\u4ea4\u901a\u5b89\u5168\u8b66\u793a\u6559\u80b2\u4ec5\u9650\u79d1\u76ee\u4e00\u5b66\u5458\u6ce8\u518c\u5b66\u4e60")
                .setPositiveButton(
                        "\u786e\u5b9a",
                        (dialog, which) -> navigateToRegister(dialog, which)
                )
                .setNegativeButton("\u53d6\u6d88", null)
                .create()
                .show();
    }

    private void showMessage(String msg) {
        Snackbar.make(idCardView, msg, Snackbar.LENGTH_SHORT).show();
    }

    private void initView() {
        sendCodeButton = findViewById(R.id.btn_send_code);
        phoneView = findViewById(R.id.et_phone);
        idCardView = findViewById(R.id.et_id_card);
        authCodeEdit = findViewById(R.id.et_auth_code);
        loginButton = findViewById(R.id.btn_login);
        registerButton = findViewById(R.id.btn_register);
        loadingDialog = new LoadingDialog(this, "\u6570\u636e\u52a0\u8f7d\u4e2d\u2026\u2026");

        sendCodeButton.setOnClickListener(this::onSendCodeClick);
        loginButton.setOnClickListener(this::onLoginClick);
        registerButton.setOnClickListener(this::showRegisterNotice);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login2);
        viewModel = new ViewModelProvider(this).get(UserViewModel.class);
        // Injection must precede observeViewModel, which reads userId and userPhone for the
        // automatic login.
        ARouter.getInstance().inject(this);
        Logger.d("id:%s\ttel:%s", userId, userPhone);
        loadInitData();
        initView();
        observeViewModel();
    }

    public void sendCode() {
        String id = idCardView.getText().toString().trim();
        // Only emptiness is checked here; the length rule in login is not applied before
        // requesting a code.
        if (id.length() == 0) {
            showMessage("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u8bc1\u4ef6\u53f7\u7801");
            return;
        }
        String telephone = phoneView.getText().toString().trim();
        if (TextUtils.isEmpty(telephone)) {
            showMessage("\u8bf7\u8f93\u5165\u624b\u673a\u53f7\u7801");
            return;
        }
        showLoading("\u6b63\u5728\u83b7\u53d6\uff0c\u8bf7\u7a0d\u540e...");
        viewModel.bindAccount(id, telephone);
    }

    public void showLoading(String msg) {
        // A call made while the dialog is already showing is ignored, so its message is not
        // applied.
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.setMessage(msg);
            loadingDialog.show();
        }
    }

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void login() {
        String id = idCardView.getText().toString().trim();
        int idLen = id.length();
        // 空的或长度为16、17位的证件号码视为无效
        if (idLen == 0 || idLen == 16 || idLen == 17) {
            showMessage("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u8bc1\u4ef6\u53f7\u7801");
            return;
        }
        String phone = phoneView.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            showMessage("\u8bf7\u8f93\u5165\u624b\u673a\u53f7\u7801");
            return;
        }
        showLoading("\u6b63\u5728\u767b\u5f55\u4e2d..");
        viewModel.login(id, phone);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops pending ticks from updating the button after the activity is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String loginSign = intent.getStringExtra("login");
        Logger.d(loginSign);
        if (loginSign != null) {
            // For example, "A#B" fills the ID field with A and the phone field with B. A value
            // with no "#" fills only the ID field.
            String[] values = loginSign.split("#");
            idCardView.setText(values[0]);
            if (values.length > 1) {
                phoneView.setText(values[1]);
            }
        }
    }
}
