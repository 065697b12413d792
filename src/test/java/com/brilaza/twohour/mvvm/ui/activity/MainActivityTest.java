/*
 * Checks MainActivity's tabs, toolbar title, options menu and back handling for a signed-in user.
 * The first test writes a module list into the cached user before the activity is built, so the
 * tabs follow it from setup onward, then switches tabs by calling the listener. The second opens
 * settings from the options menu and presses back twice.
 */
package com.brilaza.twohour.mvvm.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import com.brilaza.twohour.OldStudent;
import com.brilaza.twohour.R;
import com.brilaza.twohour.TestServer;
import com.edu.common.model.entity.OldUser;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import app.legacy.OldUserCache;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        TestServer.start();
    }

    @Test
    public void tabsFollowTheModuleListWithTitleAndMenuPerTab() {
        OldUser user = OldStudent.signIn();
        // Modules are separated by #; the unknown entry gets no tab, so three entries give two
        // tabs in the listed order.
        user.modelList = "MODULE_USERCENTER#UNKNOWN#MODULE_KEJIAN";
        OldUserCache.getInstance().saveOldUser(user);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu tabs = ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getMenu();
        assertEquals(2, tabs.size());
        assertEquals("个人中心", tabs.getItem(0).getTitle().toString());
        assertEquals("视频中心", tabs.getItem(1).getTitle().toString());
        TextView title = main.findViewById(R.id.toolbar_title);
        assertEquals("个人中心", title.getText().toString());
        // The options menu changes with the tab: settings shows on the first tab, and after the
        // switch it is hidden while refresh shows.
        Menu options = shadowOf(main).getOptionsMenu();
        assertTrue(options.findItem(R.id.action_setting).isVisible());

        // Calls the listener directly rather than clicking, then idles so posted updates to title
        // and menu run.
        main.onNavigationItemSelected(tabs.getItem(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("视频中心", title.getText().toString());
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.action_setting).isVisible());
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.action_refresh).isVisible());
    }

    @Test
    public void settingsOpenWithTheTokenAndBackTwiceExits() {
        OldUser user = OldStudent.signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_setting));
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
        // The settings screen receives the cached user's token as an extra.
        assertEquals(user.token, settings.getStringExtra("token"));

        // No clock moves between the two presses: the first only keeps the screen open, the second
        // finishes it.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
