/*
 * Each show() builds a fresh grid of TopicNumberAdapter cells in a focusable PopupWindow dropped
 * below the anchor. The adapter's click is handed to onPick, and dismiss() closes the last window
 * shown.
 */
package dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.edu.twohour.model.entity.Topic;

import java.util.List;
import java.util.function.IntConsumer;

import adapter2.TopicNumberAdapter;

/** The answer sheet: every topic's number, marked by its answer, below the anchor; a tap picks one. */
public class AnswerSheetDialog {

    private final Context context;
    private PopupWindow window;

    public AnswerSheetDialog(Context context) {
        this.context = context;
    }

    public void show(View anchor, List<Topic> topics, IntConsumer onPick) {
        RecyclerView grid = new RecyclerView(context);
        // Five cells per row: 23 topics fill four full rows and three cells of a fifth.
        grid.setLayoutManager(new GridLayoutManager(context, 5));
        grid.setBackgroundColor(0xFFFFFFFF);
        TopicNumberAdapter adapter = new TopicNumberAdapter(topics);
        adapter.setOnTopicClickListener(onPick::accept);
        grid.setAdapter(adapter);
        // Full width and as tall as the grid needs; focusable, so the window takes input from the
        // screen below it.
        window = new PopupWindow(grid, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.showAsDropDown(anchor);
    }

    public void dismiss() {
        if (window != null) {
            window.dismiss();
        }
    }
}
