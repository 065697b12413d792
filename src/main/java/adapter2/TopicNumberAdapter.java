/*
 * Draws one numbered cell per topic and forwards a tapped cell's position to an optional listener.
 * Each cell is colored by whether the topic is fully answered and, if so, whether it is right or
 * wrong. setTopics swaps the list and redraws everything.
 */
package adapter2;

import com.brilaza.twohour.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.edu.twohour.model.entity.Topic;

import java.util.List;


import holder.TopicViewHolder;

/**
 * 题目序号
 */
public class TopicNumberAdapter extends RecyclerView.Adapter<TopicViewHolder> {
    private List<Topic> topics;
    private OnTopicClickListener listener;

    public TopicNumberAdapter(List<Topic> topics) {
        this.topics = topics;
    }

    @Override
    public void onBindViewHolder(TopicViewHolder holder, int position) {
        TextView topicView = holder.topicView;
        Topic topic = topics.get(position);
        // Checked first: a topic that is not fully answered gets the default background whatever
        // isRight would return.
        if (topic.isAllAnswered()) {
            if (topic.isRight()) {
                topicView.setBackgroundResource(R.drawable.bg_right);
            } else {
                topicView.setBackgroundResource(R.drawable.bg_wrong);
            }
        } else {
            topicView.setBackgroundResource(R.drawable.bg_default);
        }
        // Numbers are 1-based, so position 0 shows "1".
        topicView.setText(String.valueOf(position + 1));
        topicView.setOnClickListener(v -> onItemClick(holder, v));
    }

    private void onItemClick(TopicViewHolder holder, View v) {
        if (listener != null) {
            // Reads the position at click time rather than at bind time; it can be
            // RecyclerView.NO_POSITION, which is passed on unchanged.
            listener.onTopicClick(holder.getAdapterPosition());
        }
    }

    @Override
    public TopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.topic_item, parent, false);
        return new TopicViewHolder(item);
    }

    @Override
    public int getItemCount() {
        return topics.size();
    }

    public void setTopics(List<Topic> topics) {
        this.topics = topics;
        notifyDataSetChanged();
    }

    public void setOnTopicClickListener(OnTopicClickListener listener) {
        this.listener = listener;
    }

    public interface OnTopicClickListener {
        void onTopicClick(int topicIndex);
    }
}
