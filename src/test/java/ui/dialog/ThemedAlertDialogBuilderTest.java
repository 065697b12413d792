/*
 * Checks that ThemedAlertDialogBuilder, with its setters chained, builds a dialog that shows its
 * message and whose background is an InsetDrawable padded by the insets DialogInsets resolves.
 */
package ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.graphics.drawable.InsetDrawable;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.edu.common.ui.activity.ContractActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThemedAlertDialogBuilderTest {

    @Test
    public void chainedRealNamesBuildAnInsetDialog() {
        ContractActivity screen = Robolectric.buildActivity(ContractActivity.class).setup().get();
        ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(screen)
                .setTitle("标题")
                .setMessage("内容")
                .setCancelable(false)
                .setPositiveButton("确定", null)
                .setNegativeButton("取消", null);
        AlertDialog dialog = builder.create();
        dialog.show();

        assertEquals("内容", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(dialog.getWindow().getDecorView().getBackground() instanceof InsetDrawable);
        // The expected insets come from the builder's own context, attribute and default style, so
        // the test follows theme values rather than fixed numbers.
        Rect insets = DialogInsets.resolveInsets(builder.getContext(), com.brilaza.twohour.R.attr.alertDialogStyle,
                com.brilaza.twohour.R.style.MaterialAlertDialog_MaterialComponents);
        Rect padding = new Rect();
        dialog.getWindow().getDecorView().getBackground().getPadding(padding);
        assertEquals(insets.left, padding.left);
        // A positive inset rules out an equality that holds only because both sides are zero.
        assertTrue(insets.left > 0);
    }
}
