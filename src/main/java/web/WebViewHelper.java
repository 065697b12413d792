/*
 * Builds one WebView with JavaScript and DOM storage switched on and adds it to fill the screen's
 * web_container. Callers then load a URL or HTML into it, and may set a script that runs whenever
 * a page finishes loading. Navigation decisions go to the caller's WebViewListener. A file-chooser
 * request waits in fileCallback until the owning screen passes its onActivityResult here, so the
 * chooser only gets an answer if the screen forwards that call.
 */
package web;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brilaza.twohour.R;

/**
 * Puts a WebView into the screen's web_container, loads a page or raw HTML into it, runs the
 * page's extra script once a page has loaded, and answers the page's file chooser through the
 * screen's result for request code 1.
 */
public class WebViewHelper {

    /**
     * The return value goes straight back to the WebView: true stops the WebView from loading the
     * URL itself.
     */
    public interface WebViewListener {
        boolean shouldOverrideUrlLoading(WebView view, String url);
    }

    private static final int FILE_CHOOSER_REQUEST = 1;

    private final WebView webView;
    /**
     * Read again on each onPageFinished, so a value set after loading still runs on the next
     * finished page; null or empty runs nothing.
     */
    private String loadJs;
    /**
     * Holds only the latest pending chooser request; a second chooser opened before a result
     * replaces it, and it is cleared once answered.
     */
    private ValueCallback<Uri[]> fileCallback;

    public WebViewHelper(Activity activity, WebViewListener listener) {
        webView = new WebView(activity);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return listener.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs each time a page finishes loading, reloads included, not only after the
                // first load.
                if (loadJs != null && !loadJs.isEmpty()) {
                    view.evaluateJavascript(loadJs, null);
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                fileCallback = callback;
                // Returning true tells the WebView the request is handled, so the callback must
                // later receive a value through onActivityResult.
                activity.startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST);
                return true;
            }
        });
        ((ViewGroup) activity.findViewById(R.id.web_container)).addView(webView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setLoadJs(String loadJs) {
        this.loadJs = loadJs;
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public void loadData(String html) {
        // Base URL and history URL are null; the string is given as UTF-8 text/html.
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or with no pending chooser, are ignored; parseResult
        // turns a cancelled result into null for the page.
        if (requestCode == FILE_CHOOSER_REQUEST && fileCallback != null) {
            fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            // Cleared so that a later result with request code 1 does not reach a callback that
            // was already answered.
            fileCallback = null;
        }
    }

    public WebView getWebView() {
        return webView;
    }
}
