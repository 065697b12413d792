/*
 * Caches an answer option row's description, index label and the option's container view once, at
 * construction, for the adapter to bind.
 */
package holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brilaza.twohour.R;

/** The views of one row, looked up once. */
public class OptionViewHolder extends RecyclerView.ViewHolder {
    public final TextView descView;
    public final TextView indexView;
    public final View optionView;

    public OptionViewHolder(View view) {
        super(view);
        descView = view.findViewById(R.id.descView);
        indexView = view.findViewById(R.id.indexView);
        optionView = view.findViewById(R.id.optionView);
    }
}
