package adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/** A list row that sets the texts of its views by id. */
public class PoiItemViewHolder extends RecyclerView.ViewHolder {

    public PoiItemViewHolder(View itemView) {
        super(itemView);
    }

    public PoiItemViewHolder setText(int viewId, CharSequence text) {
        ((TextView) itemView.findViewById(viewId)).setText(text);
        return this;
    }
}
