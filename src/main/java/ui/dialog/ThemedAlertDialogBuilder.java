/*
 * Alert dialog builder that applies the Material alert dialog theme, a rounded surface background
 * and margins around the window. The constructor wraps the context in a theme, takes the insets
 * from DialogInsets and prepares a MaterialShapeDrawable filled with colorSurface. create() then
 * sets the drawable's elevation from the decor view, wraps it in the insets as the window
 * background and adds an InsetDialogOnTouchListener built from the same insets. Each setter
 * override returns this type, so chained calls can still reach setBackground.
 */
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

import com.brilaza.twohour.R;
import com.google.android.material.dialog.InsetDialogOnTouchListener;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;


public class ThemedAlertDialogBuilder extends AlertDialog.Builder {
    /**
     * DEFAULT_ATTR and DEFAULT_STYLE_RES are used as a pair for the theme wrap, the inset lookup
     * and the shape's style.
     */
    private static final int DEFAULT_ATTR = R.attr.alertDialogStyle;

    private static final int DEFAULT_STYLE_RES = R.style.MaterialAlertDialog_MaterialComponents;

    private static final int THEME_ATTR = R.attr.materialAlertDialogTheme;

    /**
     * Computed once in the constructor and used in create() for both the inset drawable and the
     * touch listener.
     */
    private final Rect insets;

    /**
     * Starts as the shape drawable; setBackground can replace it, and only a MaterialShapeDrawable
     * gets the elevation step in create().
     */
    private Drawable background;

    /**
     * Theme id 0 means the theme is taken from the materialAlertDialogTheme attribute.
     */
    public ThemedAlertDialogBuilder(@NonNull Context context){
        this(context, 0);
    }

    @NonNull
    private static Context createThemedContext(@NonNull Context context){
        int themeOverlay = resolveThemeOverlay(context);
        Context themedContext = MaterialThemeOverlay.wrap(context, null, DEFAULT_ATTR, DEFAULT_STYLE_RES);

        return (Context)(themeOverlay == 0 ? themedContext : new androidx.appcompat.view.ContextThemeWrapper(themedContext, themeOverlay));
    }

    private static int resolveThemeOverlay(@NonNull Context context) {
        TypedValue materialThemeOverlay = MaterialAttributes.resolve(context, THEME_ATTR);
        // TypedValue.data holds the theme resource id, and 0 signals that the attribute is not
        // set.
        return materialThemeOverlay == null ? 0 : materialThemeOverlay.data;
    }

    private static int resolveThemeId(@NonNull Context context, int userThemeId) {
        // A nonzero theme id from the caller wins over the attribute.
        return userThemeId == 0 ? resolveThemeOverlay(context) : userThemeId;
    }

    public ThemedAlertDialogBuilder(@NonNull Context context, int themeResId) {
        // Both super arguments come from static helpers because no instance code may run before
        // the super call.
        super(createThemedContext(context), resolveThemeId(context, themeResId));
        // getContext() returns the builder's themed context, so the following lookups read the
        // dialog theme rather than the caller's.
        Context dialogContext = getContext();
        Resources.Theme theme = dialogContext.getTheme();
        insets = DialogInsets.resolveInsets(dialogContext, DEFAULT_ATTR, DEFAULT_STYLE_RES);
        // MaterialColors.getColor throws if colorSurface is unset, and the class name labels that
        // error.
        int backgroundColor = MaterialColors.getColor(dialogContext, R.attr.colorSurface, this.getClass().getCanonicalName());
        MaterialShapeDrawable shape = new MaterialShapeDrawable(dialogContext, null, DEFAULT_ATTR, DEFAULT_STYLE_RES);
        // The elevation overlay is set up here so the setElevation call in create() can tint the
        // fill.
        shape.initializeElevationOverlay(dialogContext);
        shape.setFillColor(ColorStateList.valueOf(backgroundColor));

        // From API 28 the platform dialogCornerRadius replaces the corner size, but only when it
        // resolves to a non-negative dimension.
        if (Build.VERSION.SDK_INT >= 28) {
            TypedValue value = new TypedValue();
            theme.resolveAttribute(android.R.attr.dialogCornerRadius, value, true);
            float dimension = value.getDimension(this.getContext().getResources().getDisplayMetrics());
            if (value.type == TypedValue.TYPE_DIMENSION && dimension >= 0.0F) {
                shape.setCornerSize(dimension);
            }
        }

        background = shape;
    }

    /**
     * Setters that return the type still take effect when a caller drops the result.
     */
    @Override
    public ThemedAlertDialogBuilder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener){
        return (ThemedAlertDialogBuilder) super.setAdapter(adapter, listener);
    }

    public ThemedAlertDialogBuilder setBackground(@Nullable Drawable background) {
        this.background = background;
        return this;
    }

    @Override
    public ThemedAlertDialogBuilder setCancelable(boolean cancelable){
        return (ThemedAlertDialogBuilder) super.setCancelable(cancelable);
    }

    @Override
    public ThemedAlertDialogBuilder setView(View customTitleView){
        return (ThemedAlertDialogBuilder) super.setView(customTitleView);
    }

    @Override
    public ThemedAlertDialogBuilder setCustomTitle(View view) {
        return (ThemedAlertDialogBuilder) super.setCustomTitle(view);
    }

    @Override public ThemedAlertDialogBuilder setIcon(Drawable drawable) {
        return (ThemedAlertDialogBuilder) super.setIcon(drawable);
    }

    @Override
    public ThemedAlertDialogBuilder setMessage(CharSequence title) {
        return (ThemedAlertDialogBuilder) super.setMessage(title);
    }

    public ThemedAlertDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        return (ThemedAlertDialogBuilder) super.setNegativeButton(textId, listener);
    }

    public ThemedAlertDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        return (ThemedAlertDialogBuilder) super.setNegativeButton(text, listener);
    }

    public ThemedAlertDialogBuilder setOnDismissListener(DialogInterface.OnDismissListener listener){
        return (ThemedAlertDialogBuilder) super.setOnDismissListener(listener);
    }

    @Override
    public ThemedAlertDialogBuilder setOnKeyListener(DialogInterface.OnKeyListener listener){
        return (ThemedAlertDialogBuilder) super.setOnKeyListener(listener);
    }

    @Override
    public ThemedAlertDialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        return (ThemedAlertDialogBuilder) super.setPositiveButton(textId, listener);
    }

    @Override
    public ThemedAlertDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        return (ThemedAlertDialogBuilder) super.setPositiveButton(text, listener);
    }

    @Override
    public ThemedAlertDialogBuilder setSingleChoiceItems(ListAdapter adapter, int checkedItem, DialogInterface.OnClickListener listener){
        return (ThemedAlertDialogBuilder) super.setSingleChoiceItems(adapter, checkedItem, listener);
    }

    @Override
    public ThemedAlertDialogBuilder setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener){
        return (ThemedAlertDialogBuilder) super.setSingleChoiceItems(items, checkedItem, listener);
    }

    public ThemedAlertDialogBuilder setTitle(@StringRes int titleId) {
        return (ThemedAlertDialogBuilder) super.setTitle(titleId);
    }

    @Override
    public ThemedAlertDialogBuilder setTitle(CharSequence text) {
        return (ThemedAlertDialogBuilder) super.setTitle(text);
    }

    @Override
    public ThemedAlertDialogBuilder setView(int layoutResId) {
        return (ThemedAlertDialogBuilder) super.setView(layoutResId);
    }

    @Override
    public AlertDialog create() {
        AlertDialog dialog = super.create();
        Window window = dialog.getWindow();
        View dialogView = window.getDecorView();
        // The shape takes the decor view's elevation so its overlay tint matches the window.
        if (background instanceof MaterialShapeDrawable) {
            ((MaterialShapeDrawable)background).setElevation(ViewCompat.getElevation(dialogView));
        }
        // The inset wrapper leaves empty margins around the visible background; a null background
        // gives an inset drawable with nothing inside.
        window.setBackgroundDrawable(DialogInsets.createInsetDrawable(background, insets));
        // The listener gets the same insets as the drawable, so touch handling follows the visible
        // area.
        dialogView.setOnTouchListener(new InsetDialogOnTouchListener(dialog, insets));

        return dialog;
    }
}
