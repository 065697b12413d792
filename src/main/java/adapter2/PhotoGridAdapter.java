/*
 * Backs a grid of up to three photo paths with a trailing add tile. Tapping the add tile calls the
 * add listener, and tapping a photo removes it from the list. Counting and binding share one rule:
 * when the list holds fewer than maxCount paths, one extra position after the last photo is the
 * add tile. Removal relies on the RecyclerView captured on attach to map the tapped view back to
 * its position. The photo list is shared with the caller, which reads it back through getPhotos.
 */
package adapter2;

import com.brilaza.twohour.R;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import app.remote.NewApiClient;


public class PhotoGridAdapter extends RecyclerView.Adapter<PhotoGridAdapter.PhotoViewHolder> {
    private List<String> photos;
    /**
     * Cap on photos; it also decides whether the add tile is shown.
     */
    private int maxCount = 3;
    private RecyclerView recyclerView;

    private View.OnClickListener itemClickListener;

    private OnAddClickListener addListener;

    public PhotoGridAdapter(List<String> photos, OnAddClickListener addListener) {
        this.photos = photos;
        this.addListener = addListener;
        // One shared listener serves every photo row; the row is found from the tapped view at
        // click time, so it stays right after earlier removals.
        this.itemClickListener = v -> removeItemAt(v);
    }

    private void removeItemAt(View item) {
        if (recyclerView != null) {
            // Looks up the tapped view's current position rather than its bound one; NO_POSITION
            // means the row is mid-change, and the tap is ignored.
            int pos = recyclerView.getChildAdapterPosition(item);
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            photos.remove(pos);
            // Redrawing everything also brings back the add tile once the count drops below
            // maxCount.
            notifyDataSetChanged();
        }
    }

    public void addPhoto(String path) {
        if (photos == null) {
            photos = new ArrayList<>();
        }
        photos.add(path);
        notifyDataSetChanged();
    }

    public boolean canAddPhoto() {
        if (photos == null) {
            return true;
        }
        return photos.size() < maxCount;
    }

    public List<String> getPhotos() {
        return photos;
    }

    /**
     * True when there are no paths or every path is null or empty, so a list of two empty strings
     * counts as empty.
     */
    public boolean isAllEmpty() {
        if (photos == null || photos.isEmpty()) {
            return true;
        }
        for (String p : photos) {
            if (!TextUtils.isEmpty(p)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder holder, int position) {
        // The position just past the last photo is the add tile; with 2 photos that is position 2.
        if (photos.size() == position) {
            holder.imageView.setImageResource(R.drawable.photo_placeholder);
            holder.deleteView.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (addListener != null) {
                        addListener.onAddClick();
                    }
                }
            });
        } else {
            holder.deleteView.setVisibility(View.VISIBLE);
            String path = photos.get(position);
            // A null path is passed as null instead of being concatenated, so Glide is never asked
            // for a URL ending in "null".
            Glide.with(holder.imageView)
                    .load((path == null ? null :
                            NewApiClient.fileHost("https://files.example/") + path))
                    .placeholder(R.drawable.photo_placeholder)
                    .into(holder.imageView);
            holder.itemView.setOnClickListener(itemClickListener);
        }
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PhotoViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                R.layout.photo_item, parent, false
        ));
    }

    @Override
    public int getItemCount() {
        // With 2 photos this returns 3 (two photos plus the add tile); at 3 photos it returns 3
        // and the tile disappears.
        if (photos.size() < maxCount) {
            return photos.size() + 1;
        } else {
            return photos.size();
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Needed by removeItemAt; before the adapter is attached, taps on photos do nothing.
        this.recyclerView = recyclerView;
    }

    public interface OnAddClickListener {
        void onAddClick();
    }

    protected static class PhotoViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public ImageView deleteView;

        public PhotoViewHolder(View v) {
            super(v);
            imageView = v.findViewById(R.id.PHOTO_IMAGE);
            deleteView = v.findViewById(R.id.PHOTO_DELETE);
        }
    }
}
