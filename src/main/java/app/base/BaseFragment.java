package app.base;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * A tab of the old module's main screen. It reads "token" and "userId" from its arguments; a web
 * tab goes back and reloads through its WebView and tells the activity whether it can go back.
 */
public abstract class BaseFragment extends Fragment implements PageController {

    /** The host shows its back bar while the page has history. */
    public interface OnBackStateListener {
        void setBackVisible(boolean show);
    }

    protected String token;
    protected String userId;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            token = args.getString("token");
            userId = args.getString("userId");
        }
    }

    protected WebView createWebView(String url) {
        WebView webView = new WebView(requireContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String loaded) {
                super.onPageFinished(view, loaded);
                notifyBackState();
            }
        });
        return webView;
    }

    protected abstract WebView getWebView();

    private void notifyBackState() {
        if (getActivity() instanceof OnBackStateListener) {
            ((OnBackStateListener) getActivity()).setBackVisible(canGoBack());
        }
    }

    @Override
    public boolean canGoBack() {
        WebView webView = getWebView();
        return webView != null && webView.canGoBack();
    }

    @Override
    public void goBack() {
        WebView webView = getWebView();
        if (webView != null) {
            webView.goBack();
            notifyBackState();
        }
    }

    @Override
    public void reload() {
        WebView webView = getWebView();
        if (webView != null) {
            webView.reload();
        }
    }
}
