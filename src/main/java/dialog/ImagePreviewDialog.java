/*
 * Builds a fullscreen dialog holding one ImageView, once, in the constructor; show() then opens
 * it, and a tap on the image dismisses it.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

/** Shows one image over the whole screen on a background colour; a tap closes it. */
public class ImagePreviewDialog {

    private final Dialog dialog;

    public ImagePreviewDialog(Context context, String path, int colorRes) {
        dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView image = new ImageView(context);
        // colorRes is a colour resource id, resolved through the context.
        image.setBackgroundColor(ContextCompat.getColor(context, colorRes));
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setOnClickListener(v -> dialog.dismiss());
        // Glide loads the path asynchronously, so the image may appear after the dialog is already
        // open.
        Glide.with(context).load(path).into(image);
        dialog.setContentView(image);
    }

    public void show() {
        dialog.show();
    }
}
