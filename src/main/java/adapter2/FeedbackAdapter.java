/*
 * Shows a list of question and answer pairs, where tapping a row toggles its answer open or shut.
 * Each bind resets the answer to hidden, so a recycled row never carries over an expanded state.
 */
package adapter2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.edu.twohour.model.entity.FeedbackQuestions;

import java.util.ArrayList;

import com.brilaza.twohour.R;

public class FeedbackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private ArrayList<FeedbackQuestions> feedbacks;

    public FeedbackAdapter(Context context, ArrayList<FeedbackQuestions> feedbacks) {
        this.context = context;
        this.feedbacks = feedbacks;
    }


    @Override
    public int getItemCount() {
        return this.feedbacks.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FeedbackViewHolder) {
            ((FeedbackViewHolder) holder).bind(position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        return new FeedbackViewHolder(LayoutInflater.from(context).inflate(R.layout.item_feedback, parent, false));
    }

    /**
     * Holds the question and answer views of one row and the feedback it last bound.
     */
    class FeedbackViewHolder extends RecyclerView.ViewHolder {
        private int position = -1;
        private FeedbackQuestions feedback;
        TextView questionView, answerView;

        public FeedbackViewHolder(View view) {
            super(view);
            // The listener reads answerView only when the row is clicked, and by then the lines
            // below have assigned it.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips between GONE and VISIBLE; any state other than GONE becomes GONE.
                    answerView.setVisibility(answerView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                }
            });

            questionView = view.findViewById(R.id.question);
            answerView = view.findViewById(R.id.answer);
        }

        void bind(int position) {
            this.position = position;
            feedback = feedbacks.get(position);

            questionView.setText(feedback.ask);
            answerView.setText(feedback.answer);
            // Because every bind collapses the answer, a row that was opened and then scrolled
            // away comes back collapsed.
            answerView.setVisibility(View.GONE);
        }
    }
}
