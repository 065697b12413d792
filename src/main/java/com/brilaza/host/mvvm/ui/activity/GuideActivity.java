/*
 * Acts as a first-launch gate: it shows a non-cancelable agreement dialog until the user accepts,
 * then opens LoginActivity. Accepting runs init, which starts statistics, sets the feature flags
 * and records AMap privacy consent. It then stores version code 113 under "Ver" in the
 * "VERSION_NAME" preferences, so later launches that find at least 113 skip the dialog and run
 * init directly. buildAgreementText supplies the dialog message with two clickable links, and
 * linkifyDialogMessage makes them respond to taps once the dialog is shown.
 */
package com.brilaza.host.mvvm.ui.activity;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.amap.api.location.AMapLocationClient;
import com.brilaza.twohour.R;
import com.edu.common.ui.activity.MyWebActivity;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import ui.dialog.ThemedAlertDialogBuilder;
import v2.ComponentSetup;
import stats.Statistics;
import sdk.SdkConfig;
import config.Bootstrap;
import util.Startup;
import logging.Logger;

public class GuideActivity extends AppCompatActivity {
    private SpannableStringBuilder buildAgreementText() {
        SpannableStringBuilder agreementText = new SpannableStringBuilder();
        CharSequence nameSource = getText(R.string.login_text);
        agreementText.append(nameSource);
        // Opens the contract screen through the router, using this activity as the navigation
        // context.
        ClickableSpan policyLinkSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                ComponentSetup.getRouter().build("/common/contract").navigation(GuideActivity.this);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(ds.linkColor);
                ds.setUnderlineText(false);
            }
        };
        // Opens the privacy page in MyWebActivity, passing a map with a title and the privacy_url
        // resource under the "data" extra.
        ClickableSpan serviceLinkSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Map<String, String> map = new HashMap<>();
                map.put("title", "隐私协议");
                map.put("data", GuideActivity.this.getResources().getString(R.string.privacy_url));
                Intent intent = new Intent(GuideActivity.this, MyWebActivity.class);
                intent.putExtra("data", (Serializable) map);
                GuideActivity.this.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(ds.linkColor);
                ds.setUnderlineText(false);
            }
        };
        // Character ranges 78–84 and 85–91 of the login_text resource become the two links, with
        // the end index exclusive. Flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE. If the resource
        // text changes length, these offsets must move with it.
        agreementText.setSpan(policyLinkSpan, 78, 84, 33);
        agreementText.setSpan(serviceLinkSpan, 85, 91, 33);
        return agreementText;
    }

    private SdkConfig.SdkOptions createSdkConfig(Context context) {
        SdkConfig.SdkOptions options = new SdkConfig.SdkOptions(context);
        options.setEnabled(true);
        return options;
    }

    private void initStatistics(Application app) {
        Statistics.setLogEnabled(app, false);
        // Reached only through init, which runs after consent is given or when consent was already
        // stored.
        Statistics.init(app.getApplicationContext(), "YOUR_APP_ID", false, createSdkConfig(app.getApplicationContext()));
    }

    private void enableFeatureFlags(Application app) {
        Bootstrap.flagW = true;
        Bootstrap.flagA = true;
        Bootstrap.flagB = true;
        Bootstrap.flagG = true;
    }

    private void onAgreeClick(SharedPreferences prefs, DialogInterface dialog, int which) {
        // Runs init first, then records 113 so the next launch takes the stored-consent branch in
        // onCreate, then moves to login and closes this screen. apply writes the preference
        // asynchronously.
        init();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("Ver", 113);
        editor.apply();
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    private void onDisagreeClick(DialogInterface dialog, int which) {
        // Declining closes the screen without storing anything, so the dialog appears again on the
        // next launch.
        finish();
    }

    // Makes the links in the dialog's message view clickable through AlertDialog's private fields
    private void linkifyDialogMessage(AlertDialog dlg) {
        // Reaches AlertDialog's mAlert controller and then its mMessageView by reflection. If any
        // of the caught exceptions occurs, it is logged and the message gets no movement method,
        // so its links cannot be tapped.
        try {
            Field fAlertField = dlg.getClass().getDeclaredField("mAlert");
            fAlertField.setAccessible(true);
            Object mAlert = fAlertField.get(dlg);
            Field mMessageField = mAlert.getClass().getDeclaredField("mMessageView");
            mMessageField.setAccessible(true);
            TextView mMessageTV = (TextView) mMessageField.get(mAlert);
            mMessageTV.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (NoSuchFieldException | IllegalAccessException | NullPointerException | ClassCastException e) {
            Logger.logError(e);
        }
    }

    private void init() {
        Startup.prepare();
        GuideActivity.this.initStatistics(GuideActivity.this.getApplication());
        GuideActivity.this.enableFeatureFlags(GuideActivity.this.getApplication());
        AMapLocationClient.updatePrivacyShow(GuideActivity.this, true, true);
        AMapLocationClient.updatePrivacyAgree(GuideActivity.this, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        // Reads this app's first task; when that task's root intent has no action, the activity
        // closes before showing anything.
        ActivityManager.AppTask appTask = (ActivityManager.AppTask) ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getAppTasks().get(0);
        if (appTask.getTaskInfo().baseIntent.getAction() == null) {
            this.finish();
            return;
        }
        SharedPreferences prefs = getSharedPreferences("VERSION_NAME", Context.MODE_PRIVATE);
        // "isFirst" is set to true in APP_CONFIG on every creation that gets past the task check.
        SharedPreferences.Editor appEditor = this.getSharedPreferences("APP_CONFIG", Context.MODE_PRIVATE).edit();
        appEditor.putBoolean("isFirst", true);
        appEditor.apply();
        // Defaults to -1 when nothing was stored, as on a fresh install; -1 is below 113, so the
        // dialog is shown.
        int currVersion = prefs.getInt("Ver", -1);
        // The agreement was already accepted for this version code
        if (currVersion >= 113) {
            // In this branch LoginActivity is started before init runs, the reverse of the order
            // in onAgreeClick.
            startActivity(new Intent(this, LoginActivity.class));
            init();
            this.finish();
            return;
        }
        GuideActivity self = this;
        AlertDialog dialog = new ThemedAlertDialogBuilder(self)
                .setTitle("用户协议与隐私政策")
                .setMessage(buildAgreementText())
                .setCancelable(false)
                .setPositiveButton("同意", (dialog1, i) -> self.onAgreeClick(prefs, dialog1, i))
                .setNegativeButton("暂不使用", (dialog1, i) -> self.onDisagreeClick(dialog1, i))
                .create();
        dialog.show();
        // Called after show() because the dialog builds its message view while being shown.
        this.linkifyDialogMessage(dialog);
    }
}
