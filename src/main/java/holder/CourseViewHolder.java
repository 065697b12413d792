/*
 * Caches a course row's title, status, duration and cover views at construction, so binding skips
 * repeated findViewById lookups.
 */
package holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brilaza.twohour.R;

/** The views of one row, looked up once. */
public class CourseViewHolder extends RecyclerView.ViewHolder {
    public final TextView titleView;
    public final TextView statusView;
    public final TextView durationView;
    public final ImageView coverView;

    public CourseViewHolder(View view) {
        super(view);
        // Any of these is null if the inflated layout lacks that id.
        titleView = view.findViewById(R.id.titleView);
        statusView = view.findViewById(R.id.statusView);
        durationView = view.findViewById(R.id.durationView);
        coverView = view.findViewById(R.id.coverView);
    }
}
