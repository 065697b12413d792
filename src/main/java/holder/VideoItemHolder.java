/*
 * Finds one video row's title, status, cover and open views by id once, at construction, for the
 * course list adapter to fill.
 */
package holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brilaza.twohour.R;

/** A video of the course list. */
public class VideoItemHolder extends RecyclerView.ViewHolder {
    public TextView titleView;
    public TextView statusView;
    public ImageView coverView;
    public View openView;

    public VideoItemHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.video_title);
        statusView = itemView.findViewById(R.id.video_status);
        coverView = itemView.findViewById(R.id.video_cover);
        // video_open is kept as a plain View, so only view-level calls, such as setting a click
        // listener, apply to it.
        openView = itemView.findViewById(R.id.video_open);
    }
}
