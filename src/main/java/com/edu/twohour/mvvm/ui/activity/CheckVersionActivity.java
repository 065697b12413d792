/*
 * Shows a screen that checks whether an app upgrade is available. onCreate binds the views and
 * starts a spinning loading icon, then posts checkVersion on a Handler to run two seconds later;
 * onDestroy removes that pending callback so it cannot run after the activity is gone.
 * checkVersion asks UpgradeManager for upgrade info and switches to the result layout, showing
 * either the installed version or the new one with a red dot, and in the second case tapping the
 * result starts the upgrade.
 */
package com.edu.twohour.mvvm.ui.activity;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.brilaza.twohour.R;

import logging.Logger;
import upgrade.UpgradeInfo;
import upgrade.UpgradeManager;

public class CheckVersionActivity extends AppCompatActivity {

    private TextView statusText;
    private TextView versionText;
    private View loadingIcon;
    private ImageView redPointView;
    private LinearLayout loadingLayout;
    private LinearLayout completeLayout;
    private RotateAnimation rotateAnimation;

    /**
     * Created during field initialisation on the main thread, so it binds to the main looper and
     * the posted check runs on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Kept in a field so the same instance posted in scheduleCheck can be removed in onDestroy.
     */
    private Runnable checkRunnable = () -> checkVersion();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_version);
        initViews();
        scheduleCheck();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(checkRunnable);
        super.onDestroy();
    }

    private void initViews() {
        statusText = findViewById(R.id.txtDesc);
        versionText = findViewById(R.id.txtDesc2);
        Toolbar toolbar = findViewById(R.id.toolbar);

        loadingIcon = findViewById(R.id.loading);
        redPointView = findViewById(R.id.iv_red_point);
        // The cast requires the pull_rotating resource to be a rotate animation; the linear
        // interpolator keeps the spin at a constant speed instead of easing on each turn.
        rotateAnimation = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.pull_rotating);
        LinearInterpolator lirInterpolator = new LinearInterpolator();
        rotateAnimation.setInterpolator(lirInterpolator);

        loadingLayout = findViewById(R.id.contentLoading);
        completeLayout = findViewById(R.id.contentLoadComplete);
        toolbar.setNavigationOnClickListener(v -> finish());

        // Starts in the loading state so the spinner runs throughout the delay before
        // checkVersion.
        showLoading();
    }

    private void showLoading() {
        completeLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        loadingIcon.startAnimation(rotateAnimation);
    }

    private void checkVersion() {
        // Returns without changing anything if the text views were not found.
        if (statusText == null || versionText == null) return;
        UpgradeInfo upgradeInfo = UpgradeManager.getUpgradeInfo();
        // A null result means no upgrade is known, so the installed version name is shown as the
        // current one.
        if (upgradeInfo == null) {
            showUpdateResult(false, getVersionName());
        } else {
            Logger.debug("upgradeInfo->%s\ttitle->%s\tid->%s\turl->%s",
                    upgradeInfo.versionName,
                    upgradeInfo.title,
                    upgradeInfo.id,
                    upgradeInfo.url);
            showUpdateResult(true, upgradeInfo.versionName);
            //显示红点提示
            redPointView.setVisibility(View.VISIBLE);
            // Only when an upgrade exists is a click listener set; tapping the result layout then
            // starts the upgrade.
            completeLayout.setOnClickListener(v -> UpgradeManager.startUpgrade());
        }
    }

    private void scheduleCheck() {
        // The 2000 ms delay keeps the spinner visible until showUpdateResult clears it.
        handler.postDelayed(checkRunnable, 2000);
    }

    /**
     * 获取版本号
     */
    public String getVersionName() {
        // Reads versionName for this app's own package; on any exception it prints the stack trace
        // and falls back to a fixed text rather than null.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "找不到版本号";
    }

    /**
     * 显示升级结果
     *
     * @param isUpdate 是否有新版本
     */
    public void showUpdateResult(boolean isUpdate, String version) {
        // Swaps the loading layout for the result layout and stops the spin before filling in the
        // texts.
        completeLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
        loadingIcon.clearAnimation();
        if (isUpdate) {
            statusText.setText("检测到新版本！");
            versionText.setText(String.format("最新版本号：%s", version));
        } else {
            statusText.setText("当前已经是最新版本");
            // A null version, possible if the package has no versionName, is shown as the unknown
            // placeholder.
            versionText.setText(String.format("最新版本号：%s", version == null ? "未知" : version));
        }
    }
}
