/*
 * Finds the course list header's two notice views and its action view once; they are typed as
 * plain Views and left non-final.
 */
package holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brilaza.twohour.R;

/** The course list's header: the two notices and the action. */
public class VideoHeaderHolder extends RecyclerView.ViewHolder {
    public View videoNoticeView;
    public View userNoticeView;
    public View actionView;

    public VideoHeaderHolder(View itemView) {
        super(itemView);
        // Null if the header layout lacks video_notice.
        videoNoticeView = itemView.findViewById(R.id.video_notice);
        userNoticeView = itemView.findViewById(R.id.user_notice);
        actionView = itemView.findViewById(R.id.header_action);
    }
}
