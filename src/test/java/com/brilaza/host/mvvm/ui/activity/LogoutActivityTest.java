/*
 * Checks that LogoutActivity opens with its toolbar title and that the toolbar's back button
 * closes it.
 */
package com.brilaza.host.mvvm.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.brilaza.twohour.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogoutActivityTest {

    @Test
    public void opensWithItsTitleAndBackCloses() {
        LogoutActivity screen = Robolectric.buildActivity(LogoutActivity.class).setup().get();
        assertEquals("注销账号", ((TextView) screen.findViewById(R.id.toolbar_title)).getText().toString());

        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // The navigation button is found as an ImageButton child of the toolbar; each such child
        // is clicked, and then the screen must be finishing.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(screen.isFinishing());
    }
}
