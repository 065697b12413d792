/*
 * Settings screen opened from MainActivity with the user's token as an Intent extra. initView
 * routes clicks on the eight rows and the logout button to onClick, which opens H5, native, routed
 * or web pages. Logout calls AccountViewModel.refreshToken, and its result returns through
 * getTokenResult to handleActionResult. token and viewModel are set in setupViewModel, right after
 * initView in onCreate.
 */
package com.brilaza.twohour.mvvm.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;

import com.brilaza.twohour.mvvm.model.entity.Resp;
import com.edu.common.ui.activity.MyWebActivity;
import com.google.android.material.snackbar.Snackbar;

import v2.ComponentSetup;
import com.brilaza.twohour.R;
import app.config.UiUtils;
import app.viewmodel.AccountViewModel;

import java.util.HashMap;

public class SettingActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Taken from the "token" Intent extra and null when that extra is absent. It is forwarded to
     * H5 pages.
     */
    private String token;
    private Toolbar toolbar;
    private AccountViewModel viewModel;

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initView();
        setupViewModel();
    }

    private void setupViewModel() {
        token = getIntent().getStringExtra("token");
        viewModel = new ViewModelProvider(this).get(AccountViewModel.class);
        // Observation is tied to this activity's lifecycle, so results stop arriving once it is
        // destroyed.
        viewModel.getTokenResult().observe(this, this::handleActionResult);
    }

    private void openActivityOf(Class<?> clazz) {
        startActivity(new Intent(this, clazz));
    }

    /**
     * Opens H5Activity with the page name, the user's token and the toolbar title as extras.
     */
    private void openH5Page(String page, String title) {
        Intent intent = new Intent(this, H5Activity.class);
        intent.putExtra("page", page);
        intent.putExtra("token", token);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    /**
     * For any non-null result, the server message is shown in a snackbar. Success then clears the
     * session and cancels the loading indicator, and a login-required result navigates to login. A
     * null result is ignored.
     */
    private void handleActionResult(Resp resp) {
        if (resp != null) {
            Snackbar.make(toolbar, resp.resMsg, Snackbar.LENGTH_SHORT).show();
            if (resp.isSuccess()) {
                viewModel.clearSession();
                UiUtils.cancelLoading();
            } else if (resp.isNeedLogin()) {
                viewModel.navigateToLogin(true);
            }
        }
    }

    private void onNavigateBack(View view) { finish(); }

    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        View kejianView = findViewById(R.id.rl_course_detail);
        View infoView = findViewById(R.id.rl_info_setting);
        View contractView = findViewById(R.id.rl_contract);
        View privacyView = findViewById(R.id.rl_privacy);
        View versionView = findViewById(R.id.rl_check_version);
        View serverView = findViewById(R.id.rl_server);
        View aboutView = findViewById(R.id.rl_about);
        View logoutButton = findViewById(R.id.btn_logout);
        kejianView.setOnClickListener(this);
        infoView.setOnClickListener(this);
        contractView.setOnClickListener(this);
        versionView.setOnClickListener(this);
        privacyView.setOnClickListener(this);
        serverView.setOnClickListener(this);
        aboutView.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
        toolbar.setNavigationOnClickListener(this::onNavigateBack);
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        if (vid == R.id.rl_course_detail) {
            openH5Page("kejianDetails.do", "课件详情");
        } else if (vid == R.id.rl_info_setting) {
            startActivity(new Intent(this, InfoSettingActivity.class));
        } else if (vid == R.id.rl_contract) {
            // Opens the screen registered under this route path through ComponentSetup's router
            // builder.
            ComponentSetup.getInstance().build("/common/contract").navigation(this);
        } else if (vid == R.id.rl_privacy) {
            // The title and the privacy text from string resources travel to MyWebActivity as one
            // HashMap under the "data" extra.
            HashMap<String, String> params = new HashMap<>();
            params.put("title", "隐私协议");
            params.put("data", getResources().getString(R.string.privacy_policy));
            Intent intent = new Intent(this, MyWebActivity.class);
            intent.putExtra("data", params);
            startActivity(intent);
        } else if (vid == R.id.rl_check_version) {
            ComponentSetup.getInstance().build("/host/checkVersion").navigation(this);
        } else if (vid == R.id.rl_server) {
            openActivityOf(ServerActivity.class);
        } else if (vid == R.id.rl_about) {
            openActivityOf(AboutActivity.class);
        } else if (vid == R.id.btn_logout) {
            // The logout button triggers refreshToken, and its outcome is handled in
            // handleActionResult.
            viewModel.refreshToken();
        }
    }
}
