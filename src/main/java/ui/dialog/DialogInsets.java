/*
 * Works out the Material alert dialog's background insets and wraps a background drawable in them.
 * resolveInsets reads the four insets from the dialog style, using the library dimension resources
 * as defaults. It then returns a Rect in physical left/top/right/bottom order, which
 * createInsetDrawable hands to an InsetDrawable.
 */
package ui.dialog;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brilaza.twohour.R;
import com.google.android.material.internal.ThemeEnforcement;

public class DialogInsets {

    @NonNull public static Rect resolveInsets(@NonNull Context context, int defaultAttr, int defaultStyleRes) {
        // The null attribute set means only the theme, defaultAttr and defaultStyleRes supply the
        // values.
        TypedArray dialogStyle = ThemeEnforcement.obtainStyledAttributes(context, null, R.styleable.MaterialAlertDialog, defaultAttr, defaultStyleRes);
        int defaultInsetStart = context.getResources().getDimensionPixelSize(R.dimen.mtrl_alert_dialog_background_inset_start);
        int defaultInsetTop = context.getResources().getDimensionPixelSize(R.dimen.mtrl_alert_dialog_background_inset_top);
        int defaultInsetEnd = context.getResources().getDimensionPixelSize(R.dimen.mtrl_alert_dialog_background_inset_end);
        int defaultInsetBottom = context.getResources().getDimensionPixelSize(R.dimen.mtrl_alert_dialog_background_inset_bottom);
        int insetStart = dialogStyle.getDimensionPixelSize(R.styleable.MaterialAlertDialog_backgroundInsetStart, defaultInsetStart);
        int insetTop = dialogStyle.getDimensionPixelSize(R.styleable.MaterialAlertDialog_backgroundInsetTop, defaultInsetTop);
        int insetEnd = dialogStyle.getDimensionPixelSize(R.styleable.MaterialAlertDialog_backgroundInsetEnd, defaultInsetEnd);
        int insetBottom = dialogStyle.getDimensionPixelSize(R.styleable.MaterialAlertDialog_backgroundInsetBottom, defaultInsetBottom);

        // The TypedArray is recycled only after all four reads, because reading from a recycled
        // array is not allowed.
        dialogStyle.recycle();
        // Start and end are swapped under right-to-left layout so the Rect holds physical sides;
        // with start 24 and end 8 the Rect gets left 8 and right 24.
        if (context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            int temp = insetStart;
            insetStart = insetEnd;
            insetEnd = temp;
        }

        return new Rect(insetStart, insetTop, insetEnd, insetBottom);
    }

    @NonNull public static InsetDrawable createInsetDrawable(@Nullable Drawable background, @NonNull Rect insets) {
        // The Rect fields map to InsetDrawable's left, top, right and bottom margins.
        return new InsetDrawable(background, insets.left, insets.top, insets.right, insets.bottom);
    }
}
