/*
 * Pages through quiz topics, one topic per row, each with its own nested option list. answerItems
 * holds one OptionAdapter per topic at the same index, and each adapter reports selections back
 * through onOptionSelected with that index; topics of answer type 2 are answered through a submit
 * button instead. Once a topic is answered, the row shows whether the answer was right. When
 * analysis is enabled, a wrong answer can also show the analysis text, a one-time cost note or a
 * review prompt, driven by two flags loaded from StudyPreferences. Navigation, answering and
 * refresh go to an optional TopicActionListener.
 */
package adapter2;

import com.brilaza.twohour.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.ColorTextBuilder;
import app.config.UiUtils;
import app.market.MarketLauncher;
import app.remote.StudyPreferences;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.edu.twohour.model.entity.Option;
import com.edu.twohour.model.entity.Topic;

import holder2.TopicHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import logging.Logger;


import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;

public class TopicAdapter extends RecyclerView.Adapter<TopicHolder> implements OptionAdapter.OptionSelectListener {

    private Context context;
    private List<Topic> topics;

    /**
     * Runs parallel to topics by index, so it must be rebuilt whenever topics is replaced.
     */
    private List<OptionAdapter> answerItems;

    /**
     * Read only during bind, so a change has no effect until the rows are rebound.
     */
    private boolean showAnalysis = false;
    /**
     * Starts from the stored value and is set true in memory on the first analysis bind. It is
     * written back to StudyPreferences only from the review prompt's click.
     */
    private boolean hintShown;

    private boolean feedbackPending;

    public TopicAdapter(Context context, List<Topic> topics) {
        this.context = context;
        this.topics = topics;

        hintShown = StudyPreferences.getInstance().isHintShown();
        feedbackPending = StudyPreferences.getInstance().isFeedbackPending();

        buildAnswerItems(topics);
    }

    private void buildAnswerItems(List<Topic> topics) {
        answerItems = new ArrayList<>(topics.size());
        for (int i = 0; i < topics.size(); i++) {
            Topic topic = topics.get(i);
            // The index i becomes the page index that onOptionSelected later uses to find the
            // topic. The last argument is false only for answer type 2.
            OptionAdapter answerItem = new OptionAdapter(topic.options, i, topic.answerType != 2);
            answerItem.setListener(this);
            answerItems.add(answerItem);
        }
    }

    private void submitAnswer(OptionAdapter answerItem, Topic topic, View view) {
        // Fills in default answers before the listener hears of the answer, then redraws both the
        // option list and every topic row so the result shows.
        answerItem.fillDefaultAnswers();
        if (listener != null) listener.onAnswered(topic);
        answerItem.notifyDataSetChanged();
        notifyDataSetChanged();
    }

    private void onPreviousClick(View view) {
        if (listener != null) listener.onPrevious();
    }

    private void onNextClick(View view) {
        if (listener != null) listener.next();
    }

    private void loadTopicImage(ImageView target, String resourceUrl) {
        // The placeholder shows while the image loads and the error image shows on failure. The
        // image is decoded as a Bitmap so that its size can drive the layout.
        RequestBuilder builder = ((RequestBuilder) ((RequestBuilder) Glide.with(target)
                .asBitmap().placeholder(R.drawable.image_placeholder))
                .error(R.drawable.image_error))
                .load(resourceUrl);
        builder.into(new CustomViewTarget<ImageView, Bitmap>(target) {
            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                view.setImageDrawable(errorDrawable);
            }

            @Override
            public void onResourceCleared(@Nullable Drawable placeholder) {
            }

            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                int width = resource.getWidth();
                int height = resource.getHeight();
                int screenWidth = UiUtils.getScreenWidth(view.getContext());
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                // A bitmap narrower than the screen keeps its natural size; a wider one is scaled
                // to screen width with its aspect ratio kept. For example, 2160x1080 on a screen
                // 1080 wide becomes 1080x540.
                if (width < screenWidth) {
                    lp.height = height;
                    lp.width = width;
                } else {
                    lp.height = height * screenWidth / width;
                    lp.width = screenWidth;
                }
                // 这里设置imageView显示的图片。
                view.setImageBitmap(resource);
            }
        });
    }

    public List<Topic> getTopics() {
        return this.topics;
    }

    /**
     * Returns true for an empty list; otherwise returns false at the first topic that is not fully
     * answered.
     */
    public boolean isAllAnswered() {
        for (Topic topic : topics) {
            if (!topic.isAllAnswered()) {
                return false;
            }
        }
        return true;
    }


    @Override
    public void onBindViewHolder(TopicHolder holder, int position) {
        Topic topic = topics.get(position);
        holder.titleView.setText(String.format(Locale.CHINA, "%d、(%s)%s", (position + 1), topic.getAnswerType(), topic.topicDesc));

        Logger.debug("%d->%s", position, topic);

        // Only resource type 1 shows an image. Any other type hides the view, so a recycled row
        // drops its previous image.
        if (1 == topic.resourceType) {
            holder.imageView.setVisibility(View.VISIBLE);
            loadTopicImage(holder.imageView, topic.resourceUrl);
        } else {
            holder.imageView.setVisibility(View.GONE);
        }

        Logger.debug("pos:%d\tLayoutManager:%s\tAdapter:%s", position, holder.optionList.getLayoutManager(), holder.optionList.getAdapter());

        // Holders are recycled, so each holder gets its layout manager once, while its adapter is
        // swapped on every bind.
        if (holder.optionList.getLayoutManager() == null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            holder.optionList.setLayoutManager(layoutManager);
        }

        OptionAdapter answerItem = answerItems.get(position);
        holder.optionList.setAdapter(answerItem);

        // Submit appears only for answer type 2. The analysis block starts hidden and is shown
        // only in the wrong-answer branch below.
        holder.submitView.setVisibility(topic.answerType == 2 ? View.VISIBLE : View.GONE);
        holder.analysisLayout.setVisibility(View.GONE);

        // An answered topic disables submit and clears its click handler, so the answer cannot be
        // sent again.
        if (topic.isAllAnswered()) {
            holder.submitView.setText("已答");
            holder.submitView.setEnabled(false);
            holder.submitView.setOnClickListener(null);
            holder.resultView.setVisibility(View.VISIBLE);
            if (topic.isRight()) {
                holder.resultView.setTextColor(holder.resultView.getContext().getResources().getColor(R.color.answerRight));
                holder.resultView.setText("回答正确");
            } else {
                holder.resultView.setTextColor(holder.resultView.getContext().getResources().getColor(R.color.answerWrong));
                holder.resultView.setText(String.format(Locale.CHINA, "回答错误，正确答案是%s", answerItem.getSelectedLetters()));

                if (showAnalysis) {
                    // Analysis shows only when it is enabled and the topic has non-empty analysis
                    // text.
                    if (topic.analysisDesc != null && topic.analysisDesc.length() > 0) {

                        holder.analysisView.setText(topic.analysisDesc);
                        holder.costView.setVisibility(View.GONE);

                        // 隐藏好评提示
                        ((View) holder.reviewView.getParent()).setVisibility(View.GONE);

                        // Because hintShown flips here, the cost note appears on the first such
                        // bind only. Later rebinds fall through to the review prompt while
                        // feedbackPending holds.
                        if (!hintShown) {
                            hintShown = true;
                            holder.costView.setVisibility(View.VISIBLE);
                            holder.costView.setText(new ColorTextBuilder().append("消耗").append("1").setForegroundColor(-3599077).append("次学习机会").create());
                        } else if (feedbackPending) {
                            ((View) holder.reviewView.getParent()).setVisibility(View.VISIBLE);
                            ((View) holder.reviewView.getParent()).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Clearing feedbackPending and saving both flags keeps the
                                    // prompt from coming back, both here and after the adapter is
                                    // recreated.
                                    feedbackPending = false;
                                    StudyPreferences.getInstance().setHintShown(hintShown);
                                    StudyPreferences.getInstance().setFeedbackPending(feedbackPending);

                                    MarketLauncher.openMarketDetails(context, "com.edu.dzxc");

                                    ((View) holder.reviewView.getParent()).setVisibility(View.GONE);

                                    if (listener != null) listener.refresh();
                                }
                            });
                        }

                        holder.analysisLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            holder.submitView.setText("提交");
            holder.submitView.setEnabled(true);
            // Each bind installs a fresh handler bound to this topic and its option adapter.
            holder.submitView.setOnClickListener(view -> submitAnswer(answerItem, topic, view));

            holder.resultView.setVisibility(View.GONE);

            // 隐藏好评提示
            ((View) holder.reviewView.getParent()).setVisibility(View.GONE);
        }

        holder.previousView.setOnClickListener(view -> onPreviousClick(view));
        holder.nextView.setOnClickListener(view -> onNextClick(view));
    }

    @Override
    public TopicHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TopicHolder holder = new TopicHolder(LayoutInflater.from(context).inflate(R.layout.item_topic, parent, false));
        return holder;
    }

    @Override
    public int getItemCount() {
        return topics.size();
    }

    /**
     * Only this path turns answer type 3 topics into two generated options; the constructor uses
     * the topic options as given. The passed topics are modified in place.
     */
    public void setTopics(List<Topic> topics) {
        for (Topic topic : topics) {
            if (topic.answerType == 3) { // 判断题
                topic.options = Arrays.asList(Option.genY(topic.isY()), Option.genN(topic.isN()));
            }
        }

        this.topics = topics;
        buildAnswerItems(topics);
        notifyDataSetChanged();
    }

    public void setShowAnalysis(boolean showAnalysis) {
        this.showAnalysis = showAnalysis;
    }

    public interface TopicActionListener {
        void refresh();

        void next();

        void onPrevious();

        void onAnswered(Topic topic);
    }

    private TopicActionListener listener;

    public void setListener(TopicActionListener listener) {
        this.listener = listener;
    }

    /**
     * Types other than 2 count as answered as soon as an option is selected, while type 2 waits
     * for submit. Every selection redraws all rows.
     */
    @Override
    public void onOptionSelected(int pageIndex) {
        Logger.debug("pageIndex->%d", pageIndex);
        Topic topic = topics.get(pageIndex);
        if (topic.answerType != 2) {
            if (listener != null) listener.onAnswered(topic);
        }

        notifyDataSetChanged();
    }
}
