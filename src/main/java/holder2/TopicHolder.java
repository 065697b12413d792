/*
 * Caches every view of one exam topic page at construction: title, result, analysis text and its
 * layout, cost, submit, image, the nested option list, and the review, previous and next controls.
 */
package holder2;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brilaza.twohour.R;

/** The views of one row, looked up once. */
public class TopicHolder extends RecyclerView.ViewHolder {
    public final TextView titleView;
    public final TextView resultView;
    public final TextView analysisView;
    public final TextView costView;
    public final TextView submitView;
    public final ImageView imageView;
    public final RecyclerView optionList;
    public final View analysisLayout;
    public final View reviewView;
    /**
     * previousView and nextView are plain Views, as is reviewView, so only clicks or visibility
     * apply to them.
     */
    public final View previousView;
    public final View nextView;

    public TopicHolder(View view) {
        super(view);
        titleView = view.findViewById(R.id.titleView);
        resultView = view.findViewById(R.id.resultView);
        analysisView = view.findViewById(R.id.analysisView);
        costView = view.findViewById(R.id.costView);
        submitView = view.findViewById(R.id.submitView);
        imageView = view.findViewById(R.id.imageView);
        optionList = view.findViewById(R.id.optionList);
        analysisLayout = view.findViewById(R.id.analysisLayout);
        reviewView = view.findViewById(R.id.reviewView);
        previousView = view.findViewById(R.id.previousView);
        nextView = view.findViewById(R.id.nextView);
    }
}
