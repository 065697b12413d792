/*
 * Same web host as MyWebActivity: it reads a HashMap extra named data into url, data, title and
 * loadJs and loads them through WebViewHelper. Here, though, finish() is overridden to send the
 * task to the background, so the activity stays alive when closed. onCreate therefore decides
 * whether to load by checking the extra itself rather than isFinishing(). Back walks the WebView
 * history before falling back to the default.
 */
package com.edu.common.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import app.config.StatusBarUtils;

import com.brilaza.twohour.R;

import web.WebViewHelper;

import java.util.HashMap;

public class MyWebActivity2 extends AppCompatActivity {
    public String className = getClass().getName();

    private String url;
    private String data;
    private String title;
    private String loadJs;
    private WebViewHelper webHelper;

    public MyWebActivity2() {
        super(R.layout.activity_my_web);
    }

    public void readIntentData() {
        @SuppressWarnings("unchecked")
        HashMap<String, String> what = (HashMap<String, String>) getIntent().getSerializableExtra("data");
        if (what == null) {
            // Because finish() only moves the task back here, the activity keeps running with
            // every field null.
            finish();
        } else {
            url = what.get("url");
            data = what.get("data");
            title = what.get("title");
            loadJs = what.get("loadJs");
        }
    }

    public void initWebView() {
        webHelper = new WebViewHelper(this, new WebViewHelper.WebViewListener() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load every link itself.
                return false;
            }
        });
        webHelper.setLoadJs(loadJs);

        // data is either a URL or raw content to render
        if (data != null && !data.isEmpty()) {
            // Data that begins with http after trimming loads as a URL, and anything else loads as
            // content; url is used only when data is null or empty.
            if (data.trim().startsWith("http")) {
                webHelper.loadUrl(data);
            } else {
                webHelper.loadData(data);
            }
        } else {
            webHelper.loadUrl(url);
        }
    }

    public void startActivityForResultWrapper(Intent intent) {
        startActivityForResult(intent, 1);
    }

    // keeps the activity alive in the background instead of closing it
    @Override
    public void finish() {
        // Passing true moves the whole task back even when this activity is not the task's root.
        moveTaskToBack(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        webHelper.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public void onBackPressed() {
        // The null check covers the case where the extra was missing and initWebView never ran.
        if (webHelper != null && webHelper.getWebView().canGoBack()) {
            webHelper.getWebView().goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StatusBarUtils.setTransparent(this);
        StatusBarUtils.setBarColors(this,Color.TRANSPARENT, Color.TRANSPARENT);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        readIntentData();
        // Without its "data" extra the screen is closing and has nothing to load.
        if (getIntent().getSerializableExtra("data") != null) {
            initWebView();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (title != null && title.length() > 0) {
            setTitle(title);
        }
    }
}
