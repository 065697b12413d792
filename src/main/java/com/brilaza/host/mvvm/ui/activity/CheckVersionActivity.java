/*
 * Checks whether a newer app build exists by asking LocationViewModel for update info and
 * comparing its version code with 113. onCreate sets up the views and registers an observer on
 * getUpdate. It requests a check at once, then again through delayTask two seconds later, and
 * onDestroy cancels that pending task. Each result reaches onUpdateLoaded. That either switches
 * the screen to the update state, with a red dot and a tap that opens the download URL, or shows
 * the installed version name.
 */
package com.brilaza.host.mvvm.ui.activity;

import android.content.Intent;
import android.net.Uri;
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
import androidx.lifecycle.ViewModelProvider;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.brilaza.twohour.R;
import com.edu.common.model.entity.Update;

import logging.Logger;
import viewmodel.LocationViewModel;

@Route(path = "/host/checkVersion")
public class CheckVersionActivity extends AppCompatActivity {
    private Handler handler;
    private View loadingView;
    private TextView descView;
    private TextView descView2;
    private LinearLayout contentLoading;
    private LinearLayout contentLoadComplete;
    private RotateAnimation rotateAnimation;
    private LocationViewModel viewModel;
    private ImageView redPointView;
    /**
     * Kept in a field so onDestroy removes the very Runnable instance that scheduleDelayedCheck
     * posted.
     */
    private Runnable delayTask;

    public CheckVersionActivity() {
        handler = new Handler();
        delayTask = () -> onDelayElapsed();
    }

    private void openUrl(String url) {
        Intent in = new Intent("android.intent.action.VIEW");
        in.setData(Uri.parse(url));
        startActivity(in);
    }

    private void scheduleDelayedCheck() {
        // initView has already sent the first check; this repeat runs 2000 ms later unless
        // onDestroy removed it first.
        handler.postDelayed(delayTask, 2000L);
    }

    private void onUpdateClick(Update update, View view) {
        openUrl(update.appUrl);
    }

    private void onUpdateLoaded(Update update) {
        // Worked cases: versionCode "120" parses to 120 > 113 and offers the update, while "113"
        // shows the installed version. A null or non-numeric code throws NumberFormatException,
        // which is only logged, so the screen stays in the loading state with the spinner running.
        try {
            // 113 is this build's version code
            if (Long.parseLong(update.versionCode) > 113L) {
                showVersionResult(true, update.appVersion);
                redPointView.setVisibility(View.VISIBLE);
                // The listener is set only on the update path, so when the app is up to date,
                // tapping the result area does nothing.
                contentLoadComplete.setOnClickListener((View.OnClickListener) view -> onUpdateClick(update, view));
            } else {
                showVersionResult(false, getAppVersionName());
            }
        } catch (NumberFormatException e) {
            Logger.logError(e);
        }
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onDelayElapsed() {
        // Checks again only when both description views were found in the layout by initView.
        if (descView != null && descView2 != null) {
            viewModel.checkUpdate();
        }
    }

    private void showLoadingState() {
        contentLoadComplete.setVisibility(View.GONE);
        contentLoading.setVisibility(View.VISIBLE);
        loadingView.startAnimation(rotateAnimation);
    }

    private void initView() {
        descView = findViewById(R.id.txtDesc);
        descView2 = findViewById(R.id.txtDesc2);
        Toolbar toolbar = findViewById(R.id.toolbar);
        loadingView = findViewById(R.id.loading);
        redPointView = findViewById(R.id.iv_red_point);
        rotateAnimation = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.pull_rotating);
        LinearInterpolator lin = new LinearInterpolator();
        rotateAnimation.setInterpolator(lin);
        contentLoading = findViewById(R.id.contentLoading);
        contentLoadComplete = findViewById(R.id.contentLoadComplete);
        // LiveData delivers to this observer only once the activity is started, so
        // showLoadingState below takes effect before any result arrives.
        viewModel.getUpdate().observe(this, update -> onUpdateLoaded(update));
        viewModel.checkUpdate();
        toolbar.setNavigationOnClickListener((View.OnClickListener) view -> onBackClick(view));
        showLoadingState();
    }

    public String getAppVersionName() {
        try {
            String pkName = getPackageName();
            return getPackageManager().getPackageInfo(pkName, 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Fallback text shown when the package lookup throws.
        return "找不到版本号";
    }

    public void showVersionResult(boolean hasUpdate, String version) {
        contentLoadComplete.setVisibility(View.VISIBLE);
        contentLoading.setVisibility(View.GONE);
        // Stops the rotation started in showLoadingState.
        loadingView.clearAnimation();
        if (hasUpdate) {
            descView.setText("检测到新版本！");
            descView2.setText(String.format("最新版本号：%s", version));
        } else {
            descView.setText("当前已经是最新版本");
            // A null version, such as a null versionName from getAppVersionName, is shown as a
            // placeholder instead.
            descView2.setText(String.format("最新版本号：%s", version == null ? "未知" : version));
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_check_version);
        viewModel = new ViewModelProvider(this).get(LocationViewModel.class);
        initView();
        scheduleDelayedCheck();
    }

    @Override
    protected void onDestroy() {
        // Removing the pending check keeps it from calling checkUpdate after the activity is gone.
        handler.removeCallbacks(delayTask);
        super.onDestroy();
    }
}
