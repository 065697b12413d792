/*
 * Looks up a study log row's course name, time, two photos and result views once; unlike most
 * holders here, the fields are not final, so a binder may replace them.
 */
package holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brilaza.twohour.R;

/** A study log: course, time, the two photos and the result. */
public class StudyLogHolder extends RecyclerView.ViewHolder {
    public TextView nameView;
    public TextView timeView;
    public ImageView firstPhotoView;
    public ImageView secondPhotoView;
    public TextView resultView;

    public StudyLogHolder(View itemView) {
        super(itemView);
        nameView = itemView.findViewById(R.id.log_name);
        timeView = itemView.findViewById(R.id.log_time);
        // log_photo0 and log_photo1 map to the first and second photo.
        firstPhotoView = itemView.findViewById(R.id.log_photo0);
        secondPhotoView = itemView.findViewById(R.id.log_photo1);
        resultView = itemView.findViewById(R.id.log_result);
    }
}
