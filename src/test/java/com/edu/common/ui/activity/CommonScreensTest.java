/*
 * Robolectric tests for the contract, privacy and two web screens. Each test builds an activity,
 * runs it through setup and reads what it shows: the action bar title, the first text view under
 * the content view, or the WebView placed in web_container. webIntent packs a title and a data
 * string into one HashMap extra under "data", which is the input both web screens read. A web
 * screen started without that extra is expected to add no WebView.
 */
package com.edu.common.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.test.core.app.ApplicationProvider;

import com.brilaza.twohour.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class CommonScreensTest {

    /**
     * Application context, used both to resolve string resources for comparison and to build the
     * screens' intents.
     */
    private final Context context = ApplicationProvider.getApplicationContext();

    /**
     * Both keys go into one HashMap, which is Serializable, so the whole map travels as a single
     * "data" extra. Each test then only varies the two strings.
     */
    private Intent webIntent(Class<?> screen, String title, String data) {
        HashMap<String, String> map = new HashMap<>();
        map.put("title", title);
        map.put("data", data);
        return new Intent(context, screen).putExtra("data", map);
    }

    /**
     * The WebView is added to this container at runtime, so tests read it as the container's first
     * child and count children to see whether one was added.
     */
    private ViewGroup webContainer(AppCompatActivity activity) {
        return activity.findViewById(R.id.web_container);
    }

    @Test
    public void contractAndPrivacyShowTheirTitleAndText() {
        ContractActivity contract = Robolectric.buildActivity(ContractActivity.class).setup().get();
        assertEquals("用户协议", contract.getSupportActionBar().getTitle().toString());
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        assertEquals("隐私政策", privacy.getSupportActionBar().getTitle().toString());
        assertEquals(context.getString(R.string.contract_text), shownText(contract));
        assertEquals(context.getString(R.string.privacy_text), shownText(privacy));
    }

    private String shownText(AppCompatActivity activity) {
        // Walks from the content view to its first child ViewGroup and then to that group's first
        // child, cast to TextView. If the layout wraps the text one level deeper, the cast fails.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return ((TextView) scroll.getChildAt(0)).getText().toString();
    }

    @Test
    public void webScreenLoadsAUrlOrContentUnderItsTitle() {
        MyWebActivity page = Robolectric.buildActivity(MyWebActivity.class,
                webIntent(MyWebActivity.class, "隐私协议", "https://app.example/privacy.html")).setup().get();
        WebView web = (WebView) webContainer(page).getChildAt(0);
        assertEquals("https://app.example/privacy.html", shadowOf(web).getLastLoadedUrl());
        assertEquals("隐私协议", page.getSupportActionBar().getTitle().toString());

        // Data that is markup rather than an address is expected to reach loadDataWithBaseURL, so
        // the shadow's last loaded data is checked instead of the last URL.
        MyWebActivity content = Robolectric.buildActivity(MyWebActivity.class,
                webIntent(MyWebActivity.class, "说明", "<p>说明</p>")).setup().get();
        assertEquals("<p>说明</p>", shadowOf((WebView) webContainer(content).getChildAt(0)).getLastLoadDataWithBaseURL().data);

        // MyWebActivity2 takes the same intent shape and uses the same container id.
        MyWebActivity2 chat = Robolectric.buildActivity(MyWebActivity2.class,
                webIntent(MyWebActivity2.class, "客服", "https://app.example/chat")).setup().get();
        assertEquals("https://app.example/chat", shadowOf((WebView) webContainer(chat).getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    public void missingDataClosesWithoutLoading() {
        MyWebActivity page = Robolectric.buildActivity(MyWebActivity.class).setup().get();
        // With no "data" extra the screen must finish during setup and leave web_container empty.
        assertTrue(page.isFinishing());
        assertEquals(0, webContainer(page).getChildCount());

        MyWebActivity2 chat = Robolectric.buildActivity(MyWebActivity2.class).setup().get();
        // For MyWebActivity2 only the empty container is checked; whether it finishes is not
        // asserted.
        assertEquals(0, webContainer(chat).getChildCount());
    }
}
