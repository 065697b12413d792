/*
 * Shows a list of image paths as thumbnails loaded through Glide and opens an ImagePreviewDialog
 * for a path when its thumbnail is tapped. setPaths replaces the list and redraws all rows.
 */
package adapter2;

import com.brilaza.twohour.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import dialog.ImagePreviewDialog;

import holder2.ImageHolder;

import java.util.List;


public class ImagePreviewAdapter extends RecyclerView.Adapter<ImageHolder> {

    private List<String> paths;

    public ImagePreviewAdapter(List<String> paths) {
        this.paths = paths;
    }

    public void setPaths(List<String> paths) {
        this.paths = paths;
        notifyDataSetChanged();
    }


    @Override
    public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Uses the parent's context because the adapter holds none of its own.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image, parent, false);
        return new ImageHolder(view);
    }

    @Override
    public void onBindViewHolder(ImageHolder holder, int position) {
        String path = paths.get(position);
        Glide.with(holder.imageView).load(path).into(holder.imageView);
        // The listener captures this bind's path, so a recycled holder is rewired to its new
        // image.
        holder.imageView.setOnClickListener(view -> {
            openPreview(holder, path, view);
        });

    }

    private static void openPreview(ImageHolder holder, String path, View view) {
        // The dialog takes the tapped image's context and a background color resource.
        ImagePreviewDialog builder = new ImagePreviewDialog(holder.imageView.getContext(), path, R.color.previewBackground);
        builder.show();
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }
}
