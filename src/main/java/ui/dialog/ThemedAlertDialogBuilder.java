package ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;

import app.resources.AppAttrs;
import app.resources.AppStyles;

import ui.attr.ThemeResolver;
import ui.color.ColorResolver;
import ui.shape.RoundedDrawable;
import ui.theme.ThemeContexts;

/**
 * Wraps the context in the dialog style and theme overlay. It then draws a rounded, inset
 * background behind the built dialog's window.
 */
public class ThemedAlertDialogBuilder extends AlertDialog.Builder {
    private static final int DEFAULT_ATTR = AppAttrs.dialogStyle;

    private static final int DEFAULT_STYLE_RES = AppStyles.defaultDialogStyle;

    private static final int THEME_ATTR = AppAttrs.dialogThemeOverlay;

    private final Rect insets;

    private Drawable background;

    public ThemedAlertDialogBuilder(@NonNull Context context){
        this(context, 0);
    }

    @NonNull
    private static Context createThemedContext(@NonNull Context context){
        // The overlay is read from the caller's context before any wrapping is applied.
        int themeOverlay = resolveThemeOverlay(context);
        Context themedContext = ThemeContexts.wrap(context, null, DEFAULT_ATTR, DEFAULT_STYLE_RES);

        // An overlay of 0 means none was resolved, so no extra wrapper is added.
        return (Context)(themeOverlay == 0 ? themedContext : new androidx.appcompat.view.ContextThemeWrapper(themedContext, themeOverlay));
    }

    private static int resolveThemeOverlay(@NonNull Context context) {
        TypedValue materialThemeOverlay = ThemeResolver.resolve(context, THEME_ATTR);
        // A missing attribute yields 0, which callers treat as "no overlay".
        return materialThemeOverlay == null ? 0 : materialThemeOverlay.data;
    }

    private static int resolveThemeId(@NonNull Context context, int userThemeId) {
        // An explicit theme id wins. Only 0 falls back to the resolved overlay.
        return userThemeId == 0 ? resolveThemeOverlay(context) : userThemeId;
    }

    public ThemedAlertDialogBuilder(@NonNull Context context, int themeResId) {
        // Static helpers are required here because nothing can run before the super call.
        super(createThemedContext(context), resolveThemeId(context, themeResId));
        Context dialogContext = b();
        Resources.Theme theme = dialogContext.getTheme();
        insets = DialogInsets.resolveInsets(dialogContext, DEFAULT_ATTR, DEFAULT_STYLE_RES);
        int backgroundColor = ColorResolver.getColor(dialogContext, AppAttrs.dialogBackgroundColor, this.getClass().getCanonicalName());
        RoundedDrawable shape = new RoundedDrawable(dialogContext, null, DEFAULT_ATTR, DEFAULT_STYLE_RES);
        shape.init(dialogContext);
        shape.setFillColor(ColorStateList.valueOf(backgroundColor));

        // The platform dialogCornerRadius attribute only exists from API 28. Older devices keep
        // the shape's own radius.
        if (Build.VERSION.SDK_INT >= 28) {
            TypedValue value = new TypedValue();
            theme.resolveAttribute(android.R.attr.dialogCornerRadius, value, true);
            float dimension = value.getDimension(this.b().getResources().getDisplayMetrics());
            // The radius applies only when the attribute is a non-negative dimension. Otherwise
            // the shape's radius stays as it is.
            if (value.type == TypedValue.TYPE_DIMENSION && dimension >= 0.0F) {
                shape.setCornerRadius(dimension);
            }
        }

        // This is the default background. setBackground may replace it any time before the dialog
        // is built.
        background = shape;
    }

    /**
     * These overrides narrow the return type so chained calls keep access to setBackground.
     */
    @Override
    public ThemedAlertDialogBuilder c(ListAdapter adapter, DialogInterface.OnClickListener listener){
        return (ThemedAlertDialogBuilder) super.c(adapter, listener);
    }

    public ThemedAlertDialogBuilder setBackground(@Nullable Drawable background) {
        this.background = background;
        return this;
    }

    @Override
    public ThemedAlertDialogBuilder d(boolean cancelable){
        return (ThemedAlertDialogBuilder) super.d(cancelable);
    }

    @Override
    public ThemedAlertDialogBuilder s(View customTitleView){
        return (ThemedAlertDialogBuilder) super.s(customTitleView);
    }

    @Override
    public ThemedAlertDialogBuilder e(View view) {
        return (ThemedAlertDialogBuilder) super.e(view);
    }

    @Override public ThemedAlertDialogBuilder f(Drawable drawable) {
        return (ThemedAlertDialogBuilder) super.f(drawable);
    }

    @Override
    public ThemedAlertDialogBuilder g(CharSequence title) {
        return (ThemedAlertDialogBuilder) super.g(title);
    }

    public ThemedAlertDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        return (ThemedAlertDialogBuilder) super.h(textId, listener);
    }

    public ThemedAlertDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        return (ThemedAlertDialogBuilder) super.i(text, listener);
    }

    public ThemedAlertDialogBuilder setOnDismissListener(DialogInterface.OnDismissListener listener){
        return (ThemedAlertDialogBuilder) super.j(listener);
    }

    @Override
    public ThemedAlertDialogBuilder k(DialogInterface.OnKeyListener listener){
        return (ThemedAlertDialogBuilder) super.k(listener);
    }

    @Override
    public ThemedAlertDialogBuilder l(int textId, DialogInterface.OnClickListener listener) {
        return (ThemedAlertDialogBuilder) super.l(textId, listener);
    }

    @Override
    public ThemedAlertDialogBuilder m(CharSequence text, DialogInterface.OnClickListener listener) {
        return (ThemedAlertDialogBuilder) super.m(text, listener);
    }

    @Override
    public ThemedAlertDialogBuilder n(ListAdapter adapter, int checkedItem, DialogInterface.OnClickListener listener){
        return (ThemedAlertDialogBuilder) super.n(adapter, checkedItem, listener);
    }

    @Override
    public ThemedAlertDialogBuilder o(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener){
        return (ThemedAlertDialogBuilder) super.o(items, checkedItem, listener);
    }

    public ThemedAlertDialogBuilder setTitle(@StringRes int titleId) {
        return (ThemedAlertDialogBuilder) super.p(titleId);
    }

    @Override
    public ThemedAlertDialogBuilder q(CharSequence text) {
        return (ThemedAlertDialogBuilder) super.q(text);
    }

    public ThemedAlertDialogBuilder setMessage(int messageId){
      return (ThemedAlertDialogBuilder) super.r(messageId);
    }

    @Override
    public AlertDialog a() {
        // The window is configured only after the base builder returns the dialog, since it needs
        // that dialog's window.
        AlertDialog dialog = super.a();
        Window window = dialog.getWindow();
        View dialogView = window.getDecorView();
        // Only a RoundedDrawable takes the decor view's elevation. A custom background set through
        // setBackground gets none.
        if (background instanceof RoundedDrawable) {
            ((RoundedDrawable)background).setElevation(ViewCompat.w(dialogView));
        }
        // The background is wrapped so the dialog keeps its inset margins whatever drawable is
        // used.
        window.setBackgroundDrawable(DialogInsets.createInsetDrawable(background, insets));
        // The listener receives the same insets as the background, so the two must stay in step.
        dialogView.setOnTouchListener(new OutsideTouchListener(dialog, insets));

        return dialog;
    }
}
