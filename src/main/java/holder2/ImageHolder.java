/*
 * Keeps a single ImageView from the row, found by the imageView id when the holder is made.
 */
package holder2;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brilaza.twohour.R;

/** The views of one row, looked up once. */
public class ImageHolder extends RecyclerView.ViewHolder {
    public final ImageView imageView;

    public ImageHolder(View view) {
        super(view);
        imageView = view.findViewById(R.id.imageView);
    }
}
