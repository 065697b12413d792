/*
 * Checks the web tabs and the H5 screen by replacing the WebView shadow with one that records
 * postUrl calls, because these pages are loaded by posting the user's token as a form. The first
 * test builds MainActivity with two web modules and reads the WebView in web_container. It checks
 * the posted address and body, a second post on refresh, and going back inside the page. The
 * second test builds H5Activity from its extras and checks the title, the post and a reload.
 */
package app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brilaza.twohour.OldStudent;
import com.brilaza.twohour.R;
import com.brilaza.twohour.TestServer;
import com.brilaza.twohour.mvvm.ui.activity.H5Activity;
import com.brilaza.twohour.mvvm.ui.activity.MainActivity;
import com.edu.common.model.entity.OldUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import app.legacy.OldUserCache;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebTabsTest.ShadowPostingWebView.class)
public class WebTabsTest {

    /** The WebView as a device has it for postUrl: it keeps the address and the form it posted. */
    @Implements(WebView.class)
    public static class ShadowPostingWebView extends ShadowWebView {
        /**
         * The address and body keep only the last post, while posts counts every call, so posting
         * again on refresh shows as 2.
         */
        String postedUrl;
        String postedData;
        int posts;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            // Decoded with the default charset so it can be compared with the expected form
            // string.
            postedData = new String(postData);
            posts++;
        }
    }

    private static ShadowPostingWebView posted(WebView web) {
        // Returns this shadow class because the test's Config registers it for WebView.
        return Shadow.extract(web);
    }

    @Before
    public void setUp() {
        TestServer.start();
    }

    @Test
    public void aWebTabPostsTheTokenReloadsAndGoesBackInItsPage() {
        OldUser user = OldStudent.signIn();
        user.modelList = "MODULE_CESHI#MODULE_XINDE";
        OldUserCache.getInstance().saveOldUser(user);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs queued main-looper work so the tab has posted its page before the WebView is read.
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = (WebView) ((FrameLayout) main.findViewById(R.id.web_container)).getChildAt(0);
        assertEquals("https://app.example:7081/twohour/api/appweb/knowledgeTest.do", posted(web).postedUrl);
        assertEquals("token=" + user.token, posted(web).postedData);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        // Refresh posts the form again instead of reloading, so the count reaches 2.
        assertEquals(2, posted(web).posts);

        // When the WebView reports back history, back steps back inside the page instead of
        // leaving the screen.
        shadowOf(web).setCanGoBack(true);
        main.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void theH5PageShowsItsTitleAndReloads() {
        OldStudent.signIn();
        H5Activity h5 = Robolectric.buildActivity(H5Activity.class, new Intent()
                .putExtra("page", "kejianDetails.do").putExtra("token", "t-1").putExtra("title", "课件详情")).setup().get();
        assertEquals("课件详情", ((TextView) h5.findViewById(R.id.toolbar_title)).getText().toString());
        // Here the WebView is the first child of the content frame; the page extra ends the posted
        // path and the token extra forms the body.
        WebView web = (WebView) ((FrameLayout) h5.findViewById(R.id.content)).getChildAt(0);
        assertEquals("https://service.example:7081/twohour/api/appweb/kejianDetails.do", posted(web).postedUrl);
        assertEquals("token=t-1", posted(web).postedData);
        h5.onOptionsItemSelected(new RoboMenuItem(R.id.action_reload_h5));
        // This menu item calls reload on the WebView rather than posting again.
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }
}
