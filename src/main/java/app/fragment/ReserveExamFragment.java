/*
 * Shows the exam reservation page in a WebView by POSTing the inherited token as a form field, and
 * reposts that body on reload.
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
 * 考试预约网页
 */
public class ReserveExamFragment extends BaseFragment {
    private WebView webView;
    private String url;
    private String postData;

    public static ReserveExamFragment newInstance(String token) {
        ReserveExamFragment fragment = new ReserveExamFragment();
        Bundle args = new Bundle();
        args.putString("token", token);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_experience, container, false);
        FrameLayout main = v.findViewById(R.id.web_container);
        url = "https://app.example:7081/twohour/api/appweb/reserveExam.do";
        // The body is one token=value pair, encoded with the platform default charset, which is
        // UTF-8 on Android.
        postData = "token=" + token;
        // The base class creates the WebView for this URL, and the POST is sent before the view is
        // added to the container.
        webView = super.createWebView(url);
        webView.postUrl(url, postData.getBytes());
        main.addView(webView);
        return v;
    }

    @Override
    protected WebView getWebView() {
        return webView;
    }

    @Override
    public void reload() {
        // url and postData are first set in onCreateView, so calling reload before that does
        // nothing.
        if (url != null && postData != null) {
            webView.postUrl(url, postData.getBytes());
        }
    }
}
