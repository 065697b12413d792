package ui.dialog;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.resources.AttributeIds;
import app.resources.AppDimens;

import ui.style.StyleUtils;

public class DialogInsets {

    /**
     * Style attributes override the dimension resources. The returned Rect is physical
     * left/top/right/bottom, not start/end.
     */
    @NonNull public static Rect resolveInsets(@NonNull Context context, int defaultAttr, int defaultStyleRes) {
        TypedArray dialogStyle = StyleUtils.obtainStyledAttributes(context, null, AttributeIds.DialogInset, defaultAttr, defaultStyleRes);
        int defaultInsetStart = context.getResources().getDimensionPixelSize(AppDimens.dialogInsetStart);
        int defaultInsetTop = context.getResources().getDimensionPixelSize(AppDimens.dialogInsetTop);
        int defaultInsetEnd = context.getResources().getDimensionPixelSize(AppDimens.dialogInsetEnd);
        int defaultInsetBottom = context.getResources().getDimensionPixelSize(AppDimens.dialogInsetBottom);
        int insetStart = dialogStyle.getDimensionPixelSize(AttributeIds.DialogInset_insetStart, defaultInsetStart);
        int insetTop = dialogStyle.getDimensionPixelSize(AttributeIds.DialogInset_insetTop, defaultInsetTop);
        int insetEnd = dialogStyle.getDimensionPixelSize(AttributeIds.DialogInset_insetEnd, defaultInsetEnd);
        int insetBottom = dialogStyle.getDimensionPixelSize(AttributeIds.DialogInset_insetBottom, defaultInsetBottom);

        // The array is recycled only after all four reads, since it can't be read afterwards.
        dialogStyle.recycle();
        // Under RTL, start is the right edge, so the values swap. For example, start 16 and end 24
        // give left 24 and right 16.
        if (context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            int temp = insetStart;
            insetStart = insetEnd;
            insetEnd = temp;
        }

        return new Rect(insetStart, insetTop, insetEnd, insetBottom);
    }

    /**
     * A null background is passed through to InsetDrawable unchanged.
     */
    @NonNull public static InsetDrawable createInsetDrawable(@Nullable Drawable background, @NonNull Rect insets) {
        return new InsetDrawable(background, insets.left, insets.top, insets.right, insets.bottom);
    }
}
