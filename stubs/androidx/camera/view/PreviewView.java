// Stand-in for CameraX (no JVM build is served): the view that shows the camera preview, here the
// scene that camera.CameraFeed shows when the preview starts.
package androidx.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.camera.core.Preview;

public class PreviewView extends FrameLayout {

    private final ImageView surface;

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surface = new ImageView(context);
        surface.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return (argb, width, height) -> post(() ->
                surface.setImageBitmap(Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888)));
    }
}
