/*
 * Shows a question's options as lettered rows and records a tap by setting that option's answer
 * flag, then redraws and reports the question's index to an optional listener. An option whose
 * answer is already non-null is drawn as locked: it is shaded with the correct color when true and
 * the normal color when false. Only options with a null answer take clicks. In single-choice mode
 * a tap first sets every option to false, so after one tap every row is locked on the next bind.
 * getSelectedLetters builds its result from each option's separate selected flag.
 */
package adapter2;

import com.brilaza.twohour.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.edu.twohour.model.entity.Option;

import java.util.List;


import holder.OptionViewHolder;

public class OptionAdapter extends RecyclerView.Adapter<OptionViewHolder> {
    private List<Option> options;
    private OptionSelectListener listener;
    /**
     * Index of the question these options belong to; it is only passed back to the listener.
     */
    private int index;
    private boolean singleChoice;

    public OptionAdapter(List<Option> options, int index, boolean singleChoice) {
        this.options = options;
        this.singleChoice = singleChoice;
        this.index = index;
    }

    /**
     * Maps each option with selected set to a letter by its position, so options 0 and 2 selected
     * give "AC"; none selected gives an empty string.
     */
    public String getSelectedLetters() {
        StringBuilder selected = new StringBuilder();
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).selected) {
                selected.append((char) (65 + i));
            }
        }
        return selected.toString();
    }

    @Override
    public void onBindViewHolder(OptionViewHolder holder, int position) {
        Option option = options.get(position);
        holder.descView.setText(option.optionDesc);
        // Letters follow list position: 65 is 'A', so position 1 shows "B".
        holder.indexView.setText(String.valueOf((char) (position + 65)));
        if (option.answer != null) {//已有答案时不可点击
            holder.optionView.setEnabled(false);
            // Clears any click listener left from a recycled row, so a locked option cannot be
            // answered again.
            holder.optionView.setOnClickListener(null);
            if (option.answer) {
                holder.optionView.setBackgroundColor(
                        holder.optionView.getContext().getResources().getColor(R.color.COLOR_CORRECT));
            } else {
                holder.optionView.setBackgroundColor(
                        holder.optionView.getContext().getResources().getColor(R.color.COLOR_NORMAL));
            }
        } else {
            holder.optionView.setBackgroundColor(
                    holder.optionView.getContext().getResources().getColor(R.color.COLOR_NORMAL));
            // Views are recycled, so enabling and the normal color must be restored here for rows
            // that previously showed a locked option.
            holder.optionView.setEnabled(true);
            holder.optionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (singleChoice) {
                        //清空
                        for (int i = 0; i < options.size(); i++) {
                            options.get(i).answer = false;
                        }
                        option.answer = true;
                        // Redraws all rows, since every option's state may have changed, not just
                        // this position.
                        notifyDataSetChanged();
                        //通知当前题目已作答
                        if (listener != null) {
                            listener.onOptionSelected(index);
                        }
                    } else {
                        option.answer = true;
                        notifyDataSetChanged();
                        //通知当前题目已作答
                        if (listener != null) {
                            listener.onOptionSelected(index);
                        }
                    }
                }
            });
        }
    }


    @Override
    public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new OptionViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                R.layout.option_item, parent, false));
    }

    public void setListener(OptionSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Turns every still-unanswered option into false so it draws as locked; it does not notify the
     * adapter itself.
     */
    public void fillDefaultAnswers() {
        for (Option option : options) {
            if (option.answer == null) {
                option.answer = false;
            }
        }
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    public interface OptionSelectListener {
        void onOptionSelected(int index);
    }
}
