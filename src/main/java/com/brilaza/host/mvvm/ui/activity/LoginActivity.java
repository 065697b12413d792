/*
 * Login screen where the user enters an id number, phone and captcha, accepts the agreements and
 * submits through LocationViewModel. onCreate builds the views first; observeViewModel then
 * registers observers on the view model's LiveData and starts an update check and a captcha fetch.
 * A successful login stores the id number and passes the returned user to saveNewUser or
 * saveOldUser. The newUser and oldUser observers route to different main screens and close this
 * one. Captcha images arrive either as raw bytes or as an encoded string inside a response, and
 * both paths end up in captchaImage.
 */
package com.brilaza.host.mvvm.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.brilaza.twohour.R;
import com.edu.common.model.entity.Login;
import com.edu.common.model.entity.NewUser;
import com.edu.common.model.entity.OldUser;
import com.edu.common.model.entity.Resp;
import com.edu.common.model.entity.Update;
import com.edu.common.ui.activity.ContractActivity;
import com.edu.common.ui.activity.MyWebActivity;
import com.google.android.material.snackbar.Snackbar;

import app.config.SpUtils;
import viewmodel.LocationViewModel;
import ui.dialog.ThemedAlertDialogBuilder;
import v2.ComponentSetup;
import util.ImageCodec;
import logging.Logger;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@Route(path = "/host/login")
public class LoginActivity extends AppCompatActivity {
    private EditText phoneInput;
    private EditText idNumberInput;
    private EditText codeInput;
    private ImageView captchaImage;
    private Button submitButton;
    private Button registerButton;
    private LocationViewModel viewModel;
    /**
     * Package-private, unlike the other views; submitLogin refuses to log in while it is
     * unchecked.
     */
    CheckBox agreementCheck;

    private void observeViewModel() {
        LoginActivity self = this;
        // A non-null NewUser routes to /2h/main and a non-null OldUser to /twohour/main; null
        // values are ignored by both handlers.
        viewModel.getNewUser().observe(self, newUser -> self.navigateToMain(newUser));
        viewModel.clearNewUser();
        viewModel.getOldUser().observe(self, oldU -> self.navigateToOldMain(oldU));
        viewModel.clearOldUser();
        viewModel.getCaptcha().observe(self, byteArr -> self.showCaptcha(byteArr));
        viewModel.getLoginResult().observe(self, resp -> self.onLoginResult(resp));
        viewModel.getUpdate().observe(self, update -> self.checkAppUpdate(update));
        viewModel.getCaptchaResult().observe(self, resp -> self.onCaptchaResult(resp));
        // Both requests are made after every observer is registered, so their results have a
        // receiver.
        viewModel.checkUpdate();
        viewModel.refreshCaptcha();
    }

    private void navigateToMain(NewUser newUser) {
        if (newUser != null) {
            ComponentSetup.getRouter().build("/2h/main").navigation(LoginActivity.this);
            finish();
        }
    }

    private void navigateToOldMain(OldUser oldU) {
        if (oldU != null) {
            ComponentSetup.getRouter().build("/twohour/main").navigation(LoginActivity.this);
            finish();
        }
    }

    private void showCaptcha(byte[] byteArr) {
        // Glide decodes the byte array and loads it into the captcha view asynchronously.
        com.bumptech.glide.Glide.with(this).load(byteArr).into(captchaImage);
    }

    private void onLoginResult(Resp resp) {
        if (resp == null) {
            return;
        }
        if (!resp.success) {
            showMessage(resp.message);
            return;
        }
        SpUtils spUtils = SpUtils.getDefault();
        // Stores the raw field text, while submitLogin sent the trimmed value.
        spUtils.putString("idNumber", idNumberInput.getText().toString());
        // On success resp.data is cast to Login. A NewUser built from login.user takes precedence
        // over login.oldUser. When both are null, nothing is saved and no navigation follows.
        Login login = (Login) resp.data;
        if (login.user != null) {
            viewModel.saveNewUser(new NewUser(login));
        } else if (login.oldUser != null) {
            viewModel.saveOldUser(login.oldUser);
        }
    }

    private void checkAppUpdate(Update update) {
        boolean needsUpdate = false;
        try {
            // Worked cases: "120" gives 120 > 113 and shows the dialog. A code that fails to parse
            // is logged and needsUpdate stays false, so no dialog appears.
            long remoteCode = Long.parseLong(update.versionCode);
            long localCode = 113L;
            needsUpdate = remoteCode > localCode;
        } catch (NumberFormatException e) {
            Logger.logError(e);
        }
        if (needsUpdate) {
            // The dialog is not cancelable and has no negative button, so the only way out is the
            // update button, which opens update.appUrl in a viewing app.
            AlertDialog dialog = new ThemedAlertDialogBuilder(LoginActivity.this)
                    .setTitle("温馨提示")
                    .setMessage("发现新版本，请安装成功后使用")
                    .setCancelable(false)
                    .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent in = new Intent("android.intent.action.VIEW");
                            in.setData(Uri.parse(update.appUrl));
                            startActivity(in);
                        }
                    })
                    .create();
            dialog.show();
        }
    }

    private void onCaptchaResult(Resp resp) {
        if (resp == null) {
            return;
        }
        if (!resp.success) {
            showMessage(resp.message);
            return;
        }
        String encodedSource = (String) resp.data;
        // Handles captchas sent as an encoded string inside Resp; showCaptcha handles the raw-byte
        // path.
        Bitmap bmp = ImageCodec.getInstance().decode(encodedSource);
        captchaImage.setImageBitmap(bmp);
    }

    private void onCaptchaClick(View view) {
        viewModel.refreshCaptcha();
    }

    private void onSubmitClick(View view) {
        submitLogin();
    }

    private void navigateToRegister(DialogInterface dialog, int which) {
        ComponentSetup.getRouter().build("/2h/reg").navigation(LoginActivity.this);
    }

    private void onRegisterClick(View view) {
        LoginActivity self = this;
        // Confirming routes to /2h/reg; the cancel button has no listener and only dismisses the
        // dialog.
        new ThemedAlertDialogBuilder(this)
                .setCancelable(false)
                .setTitle("注册须知")
                .setMessage("交通安全警示教育仅限科目一学员注册学习")
                .setPositiveButton("确定", (dialog, i) -> self.navigateToRegister(dialog, i))
                .setNegativeButton("取消", null)
                .create()
                .show();
    }

    private void setAgreementLinks(TextView view) {
        SpannableStringBuilder agreementText = new SpannableStringBuilder();
        agreementText.append("我已阅读并同意《服务协议》和《隐私政策》");
        ClickableSpan contractSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                startActivity(new Intent(LoginActivity.this, ContractActivity.class));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(ds.linkColor);
                ds.setUnderlineText(false);
            }
        };
        ClickableSpan privacySpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Map<String, String> map = new HashMap<>();
                map.put("title", "隐私协议");
                map.put("data", LoginActivity.this.getResources().getString(R.string.privacy_url));
                Intent intent = new Intent(LoginActivity.this, MyWebActivity.class);
                intent.putExtra("data", (Serializable) map);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(ds.linkColor);
                ds.setUnderlineText(false);
            }
        };
        // In the 20-character text, indices 7–12 hold the first bracketed title and 14–19 the
        // second. Ranges 7–13 and 14–20 therefore cover them, since the end index is exclusive.
        // Flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE. Editing the text means moving these
        // offsets.
        agreementText.setSpan(contractSpan, 7, 13, 33);
        agreementText.setSpan(privacySpan, 14, 20, 33);
        view.setText(agreementText);
        // LinkMovementMethod is what routes taps on the ClickableSpans to their onClick; the spans
        // sit on the checkbox's own label.
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setText(agreementText);
    }

    private void showMessage(String msg) {
        // -1 is Snackbar.LENGTH_SHORT; the id field serves as the anchor view.
        Snackbar.make(idNumberInput, msg, -1).show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    private void initView() {
        captchaImage = findViewById(R.id.btnCode);
        phoneInput = findViewById(R.id.edPhone);
        idNumberInput = findViewById(R.id.edIdNo);
        codeInput = findViewById(R.id.edCode);
        submitButton = findViewById(R.id.btn_submit);
        registerButton = findViewById(R.id.btn_register);
        agreementCheck = findViewById(R.id.cb_agreement);
        captchaImage.setOnClickListener(v -> this.onCaptchaClick(v));
        submitButton.setOnClickListener(v -> this.onSubmitClick(v));
        registerButton.setOnClickListener(v -> this.onRegisterClick(v));
        setAgreementLinks(agreementCheck);
        // The registration hands on its student's id number and phone.
        idNumberInput.setText(getIntent().getStringExtra("id"));
        phoneInput.setText(getIntent().getStringExtra("phone"));
    }

    public void submitLogin() {
        String idNumber = idNumberInput.getText().toString().trim();
        // Checks run in the order id, phone, captcha, agreement. The first failing check shows its
        // message and stops, so at most one message appears per tap.
        if (idNumber.length() == 0) {
            showMessage("请输入正确的证件号码");
            return;
        }
        String phone = phoneInput.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            showMessage("请输入手机号码");
            return;
        }
        String code = codeInput.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            showMessage("请输入验证码");
            return;
        }
        if (!agreementCheck.isChecked()) {
            showMessage("您需要同意服务协议和隐私协议才能登录");
            return;
        }
        // The result comes back through getLoginResult to onLoginResult, which observeViewModel
        // registered.
        viewModel.login(idNumber, phone, code);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_login);
        viewModel = new ViewModelProvider(this).get(LocationViewModel.class);
        TextView versionLabel = findViewById(R.id.tv_app_version);
        // Shown as "v1.2.52". The label is fixed here, separate from the 113 code that
        // checkAppUpdate compares against.
        String ver = "1.2.52";
        versionLabel.setText(String.format("v%s", ver));
        // initView must run before observeViewModel because the observers write into captchaImage
        // and read idNumberInput.
        initView();
        observeViewModel();
    }
}
