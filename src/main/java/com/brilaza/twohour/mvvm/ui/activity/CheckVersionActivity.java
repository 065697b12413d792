/*
 * Shows a version-check screen. onCreate builds the views through initView, which shows the
 * checking layout with a spinning indicator, and then schedules checkVersion two seconds later.
 * checkVersion reads the upgrade info from UpgradeManager and calls showResult, which swaps in the
 * result layout and stops the spinner. When upgrade info exists, tapping the result layout starts
 * the upgrade. onDestroy removes the pending check so it cannot run on a destroyed screen.
 */
package com.brilaza.twohour.mvvm.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import res.Anims;
import res.Ids;
import res.Layouts;

import timber.log.Timber;
import upgrade.UpgradeInfo;
import upgrade.UpgradeManager;

public class CheckVersionActivity extends AppCompatActivity {
    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private TextView titleView;
    private TextView versionView;
    private ImageView upgradeIcon;

    private View spinnerView;
    private RotateAnimation rotateAnimation;
    private LinearLayout checkingLayout;
    private LinearLayout resultLayout;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, the
     * main thread, so checkVersion runs there and may touch views.
     */
    private Handler handler = new Handler();
    /**
     * Kept as one field instance because removeCallbacks in onDestroy only cancels this exact
     * Runnable; a new lambda would not match it.
     */
    private Runnable checkRunnable = () -> checkVersion();

    private void postCheckDelayed() {
        // The checking spinner is shown for at least 2000 ms before any result appears.
        handler.postDelayed(checkRunnable, 2000);
    }

    private void onNavigationClick(View view) {
        finish();
    }

    private static void onDownloadClick(View view) {
        UpgradeManager.startUpgrade();
    }

    private void checkVersion() {
        // Returns without updating anything if initView has not assigned the text views yet.
        if (titleView == null || versionView == null) {
            return;
        }

        UpgradeInfo upgradeInfo = UpgradeManager.getUpgradeInfo();

        // A null info means no upgrade, so the fixed current version is shown as the latest one.
        if (upgradeInfo == null) {
            showResult(false, "1.1.4");
        } else {
            Timber.i("upgradeInfo->%s\ttitle->%s\tid->%s\turl->%s",
                    upgradeInfo.versionName, upgradeInfo.title, upgradeInfo.id, upgradeInfo.url);
            showResult(true, upgradeInfo.versionName);
            upgradeIcon.setVisibility(View.VISIBLE);
            // The tap handler is attached only in this branch, so in the no-upgrade case tapping
            // the result layout does nothing.
            resultLayout.setOnClickListener(view -> onDownloadClick(view));
        }
    }

    private void showChecking() {
        resultLayout.setVisibility(View.GONE);
        checkingLayout.setVisibility(View.VISIBLE);

        spinnerView.startAnimation(rotateAnimation);
    }

    private void initView() {
        titleView = findViewById(Ids.versionTitleText);
        versionView = findViewById(Ids.latestVersionText);
        Toolbar toolbar = findViewById(Ids.toolbar);
        spinnerView = findViewById(Ids.loadingSpinner);
        upgradeIcon = findViewById(Ids.upgradeIcon);

        // The cast requires the rotate resource to load as a RotateAnimation, or it throws
        // ClassCastException. The linear interpolator set next replaces any other interpolator, so
        // the spinner turns at a constant speed.
        rotateAnimation = (RotateAnimation) AnimationUtils.loadAnimation(
                this, Anims.rotate);
        LinearInterpolator interpolator = new LinearInterpolator();
        rotateAnimation.setInterpolator(interpolator);

        checkingLayout = findViewById(Ids.checkingLayout);
        resultLayout = findViewById(Ids.resultLayout);

        toolbar.setNavigationOnClickListener(view -> onNavigationClick(view));

        showChecking();
    }

    /**
     * Hides the checking layout and stops the spinner before setting the texts. Only the
     * no-upgrade branch replaces a null ver with a placeholder; with bNewVersion true,
     * String.format prints a null ver as null.
     */
    public void showResult(boolean bNewVersion, String ver) {
        resultLayout.setVisibility(View.VISIBLE);
        checkingLayout.setVisibility(View.GONE);
        spinnerView.clearAnimation();

        if (bNewVersion) {
            titleView.setText("检测到新版本！");
            versionView.setText(String.format("最新版本号：%s", ver));
        } else {
            titleView.setText("当前已经是最新版本");
            versionView.setText(String.format("最新版本号：%s",
                    ver == null ? "未知" : ver));
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        setContentView(Layouts.activityCheckVersion);

        initView();

        postCheckDelayed();
    }

    @Override
    protected void onDestroy() {
        // Cancelling before super.onDestroy keeps a check that is still queued from touching views
        // after the activity is gone.
        handler.removeCallbacks(checkRunnable);
        super.onDestroy();
    }
}
