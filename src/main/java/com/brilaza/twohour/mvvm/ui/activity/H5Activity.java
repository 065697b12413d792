/*
 * Shows a server-hosted web page inside a WebView created in code. onCreate reads the page name,
 * token and title from the launching intent and appends the page to a fixed base URL. It then
 * loads that URL with an HTTP POST whose body carries the token as a form field. Navigation from
 * the page stays inside the same WebView, and a menu action reloads it.
 */
package com.brilaza.twohour.mvvm.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.brilaza.twohour.R;

import logging.Logger;

public class H5Activity extends AppCompatActivity {
    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private WebView webView;

    private void onBackClicked(View view){
        finish();
    }

    /**
     * Returns a full-size WebView with JavaScript on, wide-viewport overview scaling, zoom
     * controls hidden and caching off, so every load goes to the network. baseUrl is used only in
     * the navigation log.
     */
    private WebView createWebView(String baseUrl, String postData){
        WebView webView = new WebView(this);
        webView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        final WebSettings wSets = webView.getSettings();
        // 启用 javascript
        wSets.setJavaScriptEnabled(true);
        wSets.setLoadWithOverviewMode(true);
        wSets.setSupportZoom(true);

        // 设置Web页自适应屏幕大小
        wSets.setUseWideViewPort(true);
        wSets.setLoadWithOverviewMode(true);
        // 自适应屏幕
        wSets.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        wSets.setBuiltInZoomControls(false);
        // 设置可解析的页面编码
        wSets.setDefaultTextEncodingName("utf-8");
        // 缓存模式
        wSets.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // 加载完成
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 内部处理
                Logger.info("over url->%s\tbaseUrl->%s", url, baseUrl);
                return false;
            }
        });
        return webView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_h5);

        Intent intent = getIntent();
        String page = intent.getStringExtra("page");
        String token = intent.getStringExtra("token");
        String titleName = intent.getStringExtra("title");

        FrameLayout container = findViewById(R.id.content);
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The toolbar's navigation icon simply finishes the activity.
        toolbar.setNavigationOnClickListener((vw) -> onBackClicked(vw));
        toolbarTitle.setText(titleName);
        setTitle(titleName);

        // Plain string concatenation: a missing page extra makes the path end in the text null,
        // and a missing token sends the body token=null.
        String siteUrl = "https://service.example:7081/twohour/api/appweb/" + page;
        String postData = "token=" + token;

        webView = createWebView(siteUrl, postData);
        // 不记录token
        Logger.debug("page->%s", siteUrl);
        // postUrl sends postData as the request body, so the token is not part of the URL that was
        // just logged.
        webView.postUrl(siteUrl, postData.getBytes());

        container.addView(webView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_h5, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_reload_h5) {
            // Reloads the WebView that onCreate created and added to the container.
            webView.reload();
            return true;
        }
        return false;
    }
}
