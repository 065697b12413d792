/*
 * Keeps the one TextView of a topic row, found by the topicView id when the holder is built.
 */
package holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brilaza.twohour.R;

/** The views of one row, looked up once. */
public class TopicViewHolder extends RecyclerView.ViewHolder {
    public final TextView topicView;

    public TopicViewHolder(View view) {
        super(view);
        topicView = view.findViewById(R.id.topicView);
    }
}
