/*
 * Settings page whose rows route by view id to cache clearing, contract, privacy page, update
 * check, customer service, account removal, about and logout. A CacheViewModel drives it through
 * four observed values: loading state toggles a lazily built dialog, cache size fills a text view,
 * delete state triggers a fresh size calculation and the logout result clears the local user.
 * Clearing cache runs as confirm dialog, then clearCache, then a delete state update, then
 * calculateCacheSize, so the shown size refreshes after each clear. The loading dialog is created
 * on first use and dismissed in onDestroy.
 */
package com.edu.twohour.mvvm.ui.activity;

import com.brilaza.twohour.R;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.edu.common.model.entity.BaseResp;
import com.edu.common.ui.activity.MyWebActivity;
import com.edu.twohour.mvvm.viewmodel.CacheViewModel;

import java.util.HashMap;

import ui.dialog.ThemedAlertDialogBuilder;
import logging.Logger;
import v2.ComponentSetup;
import app.config.UiUtils;

/**
 * 个人设置页面
 */
@Route(path = "/2h/setting")
public class SettingActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Built on first use by getLoadingDialog and kept for the activity's lifetime so show and hide
     * reuse one window.
     */
    private AlertDialog loadingDialog;

    private CacheViewModel viewModel;

    //打开页面
    private void openActivity(Class<?> temp) {
        Intent intent = new Intent(this, temp);
        startActivity(intent);
    }

    /**
     * 监听加载弹框显示
     * true-显示
     * false-隐藏
     */
    private void onLoadingChanged(Boolean isLoading) {
        // The Boolean is unboxed here, so the loading value must be true or false.
        if (isLoading) {
            getLoadingDialog().show();
        } else {
            // hide keeps the dialog for the next show; only onDestroy dismisses it.
            getLoadingDialog().hide();
        }
    }

    /**
     * Whatever value the delete state carries, the size is recalculated so the text shows the size
     * after clearing.
     */
    private void onLoadRequested(Boolean resp) {
        this.viewModel.calculateCacheSize();
    }

    private void onSettingResult(BaseResp resp) {
        if (resp != null) {
            // On a successful logout the local user is cleared first and the need-login flag is
            // then set to true.
            if (resp.success) {
                viewModel.clearLocalUser();
                viewModel.setNeedLogin(true);
            } else {
                UiUtils.showToast(resp.message);
            }
        }
    }

    private void onClearCacheConfirmed(DialogInterface dialog, int which) {
        viewModel.clearCache();
    }

    private AlertDialog getLoadingDialog() {
        if (loadingDialog == null) {
            // The transparent ColorDrawable(0) background lets only the dialog_loading layout
            // show.
            ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(this)
                    .setView(R.layout.dialog_loading)
                    .setBackground(new ColorDrawable(0))
                    .setCancelable(false);
            loadingDialog = builder.create();
            // Window width is set to half the display width, for example 540 px on a 1080 px
            // display.
            Display display = getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams params = loadingDialog.getWindow().getAttributes();
            params.width = (int) (display.getWidth() * 0.5);
            Logger.debug("width->%d", params.width);
            // Attributes are applied after create because the window exists only once the dialog
            // is built.
            loadingDialog.getWindow().setAttributes(params);
        }
        return loadingDialog;
    }

    /**
     * 初始化view，并设置监听事件
     */
    private void initView() {
        //清除缓存
        RelativeLayout clearCache = findViewById(R.id.rl_setting_clearCache);
        //合同
        RelativeLayout contractTel = findViewById(R.id.rl_setting_contractTel);
        //隐私协议
        RelativeLayout privacyAgreement = findViewById(R.id.rl_setting_privacyAgreement);
        //检测更新
        RelativeLayout checkVersion = findViewById(R.id.rl_setting_checkVersion);
        //客服中心
        RelativeLayout rlServer = findViewById(R.id.rl_setting_server);
        //注销账号
        RelativeLayout rvLogoff = findViewById(R.id.rl_setting_logoff);
        //关于
        RelativeLayout rlAbout = findViewById(R.id.rl_setting_about);
        //显示总大小
        TextView txtCacheSize = findViewById(R.id.txt_setting_cacheSize);
        //退出登录
        Button btnLogout = findViewById(R.id.btn_setting_logout);
        //添加view监听
        clearCache.setOnClickListener(this);
        contractTel.setOnClickListener(this);
        checkVersion.setOnClickListener(this);
        privacyAgreement.setOnClickListener(this);
        rlServer.setOnClickListener(this);
        rvLogoff.setOnClickListener(this);
        rlAbout.setOnClickListener(this);
        btnLogout.setOnClickListener(this);
        //创建ViewModel
        viewModel = new ViewModelProvider(this).get(CacheViewModel.class);
        //监听弹框
        viewModel.getLoading().observe(this, this::onLoadingChanged);
        viewModel.getCacheSize().observe(this, txtCacheSize::setText);
        viewModel.getDeleteState().observe(this, this::onLoadRequested);
        viewModel.getLogoutResult().observe(this, this::onSettingResult);
        // Fills the cache size text once on opening; later values come through the delete state
        // observer.
        viewModel.calculateCacheSize();
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rl_setting_clearCache) {//1、清除缓存
            // Cancel has no handler and just closes; only OK clears the cache.
            ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(this)
                    .setTitle(R.string.app_name)
                    .setMessage("确定清除缓存？")
                    .setCancelable(false)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, this::onClearCacheConfirmed);
            AlertDialog dialog = builder.create();
            dialog.show();
        } else if (v.getId() == R.id.rl_setting_contractTel) {//2、合同
            // Contract, update check and account removal open routed pages by path instead of
            // activity classes.
            ComponentSetup.getInstance().build("/common/contract").navigation(this);
        } else if (v.getId() == R.id.rl_setting_privacyAgreement) {//3、隐私协议
            HashMap<String, String> map = new HashMap<>();
            map.put("title", "隐私协议");
            // The privacy address comes from a string resource and is passed with its title as one
            // map under "data".
            map.put("data", getResources().getString(R.string.text_privacy_url));
            Intent intent = new Intent(this, MyWebActivity.class);
            intent.putExtra("data", map);
            startActivity(intent);
        } else if (v.getId() == R.id.rl_setting_checkVersion) {//4、检测更新
            ComponentSetup.getInstance().build("/host/checkVersion").navigation(this);
        } else if (v.getId() == R.id.rl_setting_server) {//5、客服中心
            openActivity(ServerActivity.class);
        } else if (v.getId() == R.id.rl_setting_logoff) {//6、注销账号
            ComponentSetup.getInstance().build("/host/logoff").navigation(this);
        } else if (v.getId() == R.id.rl_setting_about) {//7、关于
            openActivity(AboutActivity.class);
        } else if (v.getId() == R.id.btn_setting_logout) {//8、退出当前登录
            // The result arrives later through onSettingResult.
            viewModel.logout();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting2);
        initView();
    }

    @Override
    protected void onDestroy() {
        // Dismissing before destruction releases the dialog window; the field is cleared so a late
        // getLoadingDialog call builds a new one.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        super.onDestroy();
    }
}
