/*
 * Lists items in a RecyclerView, with every row inflated from the one layout id given to the
 * constructor. setNewData puts the given items into the adapter's own list and redraws all rows.
 * The RecyclerView then calls onCreateViewHolder to inflate a row and onBindViewHolder to pass
 * that row and its item to the subclass's convert, which fills the row.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/** Rows of one layout, each filled by convert from its item. */
public abstract class PoiItemAdapter<T, VH extends PoiItemViewHolder> extends RecyclerView.Adapter<VH> {

    private final int layoutRes;
    private final List<T> data = new ArrayList<>();

    public PoiItemAdapter(int layoutRes) {
        this.layoutRes = layoutRes;
    }

    protected abstract void convert(VH holder, T item);

    public void setNewData(List<T> items) {
        data.clear();
        // A null list leaves the adapter empty, so getItemCount reports 0.
        if (items != null) {
            data.addAll(items);
        }
        notifyDataSetChanged();
    }

    @SuppressWarnings("unchecked")
    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        return (VH) new PoiItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        convert(holder, data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
