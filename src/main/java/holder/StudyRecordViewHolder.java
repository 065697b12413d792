/*
 * Caches a study record row's title, time, two photo views and its action view at construction, so
 * an adapter binds one record without searching the row again.
 */
package holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brilaza.twohour.R;

/** The views of one row, looked up once. */
public class StudyRecordViewHolder extends RecyclerView.ViewHolder {
    public final TextView titleView;
    public final TextView timeView;
    public final ImageView firstPhotoView;
    public final ImageView secondPhotoView;
    /**
     * A plain View found by id, for the row's action rather than for text.
     */
    public final View actionView;

    public StudyRecordViewHolder(View view) {
        super(view);
        titleView = view.findViewById(R.id.titleView);
        timeView = view.findViewById(R.id.timeView);
        firstPhotoView = view.findViewById(R.id.firstPhotoView);
        secondPhotoView = view.findViewById(R.id.secondPhotoView);
        actionView = view.findViewById(R.id.actionView);
    }
}
