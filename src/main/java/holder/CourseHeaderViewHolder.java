/*
 * Holds a course header row's nested RecyclerView, found once by id when the holder is made.
 */
package holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brilaza.twohour.R;

/** The views of one row, looked up once. */
public class CourseHeaderViewHolder extends RecyclerView.ViewHolder {
    /**
     * Null when the row's layout has no innerList.
     */
    public final RecyclerView innerList;

    public CourseHeaderViewHolder(View view) {
        super(view);
        innerList = view.findViewById(R.id.innerList);
    }
}
