/*
 * Shows a test page in a WebView once the view exists, requesting it by POSTing the inherited
 * token as a form field, and reposts the same body on reload.
 */
package app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.brilaza.twohour.R;
import app.base.BaseFragment;

/**
 * 知识测试网页，以 token 作为 POST 参数加载
 */
public class KnowledgeTestFragment extends BaseFragment {
    private WebView webView;
    private String url;
    private String postData;

    public static KnowledgeTestFragment newInstance(String token) {
        KnowledgeTestFragment fragment = new KnowledgeTestFragment();
        Bundle b = new Bundle();
        b.putString("token", token);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the web container layout; the WebView itself is created and attached in
        // onViewCreated.
        return inflater.inflate(R.layout.fragment_experience, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FrameLayout container = view.findViewById(R.id.web_container);
        url = "https://app.example:7081/twohour/api/appweb/knowledgeTest.do";
        postData = "token=" + token;
        // The base class builds the WebView for this URL, and it is attached to the container
        // before the POST is sent.
        webView = createWebView(url);
        container.addView(webView);
        webView.postUrl(url, postData.getBytes());
    }

    @Override
    protected WebView getWebView() {
        return webView;
    }

    @Override
    public void reload() {
        // Both fields are set only in onViewCreated, so a reload before the view exists sends
        // nothing; after that it reposts the same token body.
        if (url != null && postData != null) {
            webView.postUrl(url, postData.getBytes());
        }
    }
}
