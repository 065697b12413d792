/*
 * Tests the version check screen against the local server. Each test sets the update the server
 * reports through server.host before opening the screen. open waits until the content view becomes
 * visible, which marks the check as complete. One test covers a newer version, whose click starts
 * a view intent for the download address; the other covers the same version as the installed one.
 */
package com.brilaza.host.mvvm.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.brilaza.twohour.R;
import com.brilaza.twohour.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CheckVersionActivityTest {

    private StandInServer server;

    @Before
    public void setUp() {
        server = TestServer.start();
    }

    private CheckVersionActivity open() {
        CheckVersionActivity screen = Robolectric.buildActivity(CheckVersionActivity.class).setup().get();
        // The check answers later, and contentLoadComplete stays hidden until it does.
        TestServer.await(() -> screen.findViewById(R.id.contentLoadComplete).getVisibility() == View.VISIBLE);
        return screen;
    }

    private String text(CheckVersionActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void newerVersionShowsItsNumberAndOpensItsUrl() {
        // Code 120 is above the 113 that the same-version test treats as installed, so the screen
        // announces a new version.
        server.host.setUpdate("120", "1.3.0", "https://app.example/download/app-1.3.0.apk");
        CheckVersionActivity screen = open();
        assertEquals("检测到新版本！", text(screen, R.id.txtDesc));
        assertEquals("最新版本号：1.3.0", text(screen, R.id.txtDesc2));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_red_point).getVisibility());

        // Tapping the finished content starts ACTION_VIEW on the download address rather than
        // downloading inside the app.
        screen.findViewById(R.id.contentLoadComplete).performClick();
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://app.example/download/app-1.3.0.apk", view.getDataString());
    }

    @Test
    public void sameVersionShowsTheInstalledOne() {
        // Code 113 equals the installed version, so the red dot stays gone and the text says the
        // app is current.
        server.host.setUpdate("113", "1.2.52", "https://app.example/download/app-1.2.52.apk");
        CheckVersionActivity screen = open();
        assertEquals("当前已经是最新版本", text(screen, R.id.txtDesc));
        assertEquals("最新版本号：1.2.52", text(screen, R.id.txtDesc2));
        assertEquals(View.GONE, screen.findViewById(R.id.iv_red_point).getVisibility());
        assertEquals("检查更新", text(screen, R.id.toolbar_title));
    }
}
