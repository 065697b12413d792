/*
 * Tests the launch screen's agreement dialog through AppLauncher. Agreeing stores a version in the
 * VERSION_NAME preferences under Ver and opens login; a later launch with that value stored skips
 * the dialog. Disagreeing finishes the screen without storing, and a task started without an
 * action closes at once. The dialog text carries two links, which open the contract screen and the
 * privacy page.
 */
package com.brilaza.host.mvvm.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import com.brilaza.twohour.AppLauncher;
import com.edu.common.ui.activity.ContractActivity;
import com.edu.common.ui.activity.MyWebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

    private final Context context = ApplicationProvider.getApplicationContext();

    private AlertDialog agreementDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * -1 is returned when the key is absent, so it means nothing was stored.
     */
    private int storedVersion() {
        return context.getSharedPreferences("VERSION_NAME", Context.MODE_PRIVATE).getInt("Ver", -1);
    }

    @Test
    public void firstLaunchAgreeStoresVersionAndOpensLoginAndALaterLaunchSkipsTheDialog() {
        GuideActivity guide = AppLauncher.launch().get();
        AlertDialog dialog = agreementDialog();
        assertTrue(dialog.isShowing());
        assertEquals("用户协议与隐私政策", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click so that the stored value and the started activity are
        // in place before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(113, storedVersion());
        assertEquals(LoginActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());

        GuideActivity later = AppLauncher.launch().get();
        // The latest dialog is still the first one, which shows that the second launch opened no
        // dialog.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals(LoginActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
        assertTrue(later.isFinishing());
    }

    @Test
    public void disagreeClosesWithoutStoring() {
        GuideActivity guide = AppLauncher.launch().get();
        agreementDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(guide.isFinishing());
        assertEquals(-1, storedVersion());
        assertNull(shadowOf(guide).getNextStartedActivity());
    }

    @Test
    public void taskWithoutActionClosesAtOnce() {
        // The intent names only the class and carries no action, so the screen finishes before any
        // dialog is shown.
        GuideActivity guide = AppLauncher.startTask(new Intent(context, GuideActivity.class)).get();
        assertTrue(guide.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void agreementLinksOpenContractAndPrivacy() {
        GuideActivity guide = AppLauncher.launch().get();
        TextView message = agreementDialog().findViewById(android.R.id.message);
        // LinkMovementMethod is what lets taps reach the ClickableSpans in a TextView.
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
        Spanned text = (Spanned) message.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // The test relies on the agreement span coming first and the privacy span second.
        assertEquals(2, links.length);
        assertEquals("《用户协议》", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());

        links[0].onClick(message);
        assertEquals(ContractActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());

        links[1].onClick(message);
        Intent web = shadowOf(guide).getNextStartedActivity();
        assertEquals(MyWebActivity.class.getName(), web.getComponent().getClassName());
        // The privacy link passes a map under data whose own data entry is the privacy_url string.
        Map<?, ?> data = (Map<?, ?>) web.getSerializableExtra("data");
        assertEquals(context.getString(com.brilaza.twohour.R.string.privacy_url), data.get("data"));
        // Following a link leaves the guide open, so the dialog can still be answered afterwards.
        assertFalse(guide.isFinishing());
    }
}
