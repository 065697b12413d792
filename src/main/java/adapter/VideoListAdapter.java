/*
 * Lists course videos in a RecyclerView beneath a single header row, so adapter position 0 is the
 * header and position p shows videos.get(p - 1). The header opens two instruction screens and a
 * hardware check, and its action view shows only when no video is unpassed. Each video row shows a
 * status label, a cover image and an open button. A row hands a playback intent to the
 * CourseListCallbacks listener only after the listener reports a completed hardware check; with no
 * listener set, it starts HardwareCheckActivity itself.
 */
package adapter;

import com.brilaza.twohour.R;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.base.CourseListCallbacks;

import com.brilaza.twohour.mvvm.model.entity.Video;
import com.brilaza.twohour.mvvm.ui.activity.HardwareCheckActivity;
import com.brilaza.twohour.mvvm.ui.activity.InstructionsActivity;
import com.brilaza.twohour.mvvm.ui.activity.VideoActivity;
import com.bumptech.glide.Glide;

import holder.VideoHeaderHolder;
import holder.VideoItemHolder;

import java.util.List;
import com.bumptech.glide.request.RequestOptions;


public class VideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Video> videos;
    private Context context;

    /**
     * Optional. When it is null, both the header action and the row clicks start
     * HardwareCheckActivity directly instead of delegating.
     */
    private CourseListCallbacks listener;

    public void setListener(CourseListCallbacks listener) {
        this.listener = listener;
    }

    public VideoListAdapter(List<Video> videos, Context context) {
        this.videos = videos;
        this.context = context;
    }

    public void setVideos(List<Video> videos) {
        this.videos = videos;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The extra slot is for the header row, so an empty list still yields a count of 1.
        return videos.size() + 1;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof VideoHeaderHolder) {
            VideoHeaderHolder holder1 = (VideoHeaderHolder) holder;
            holder1.videoNoticeView.setOnClickListener(this::openVideoNotice);
            holder1.userNoticeView.setOnClickListener(this::openUserNotice);
            // Visibility is recomputed on each header bind, so the full refresh in setVideos
            // updates it.
            holder1.actionView.setVisibility(getOverlayVisibility());
            holder1.actionView.setOnClickListener(this::startHardwareCheck);
        }

        if (holder instanceof VideoItemHolder) {
            Video video = videos.get(position - 1);
            VideoItemHolder target = (VideoItemHolder) holder;
            target.titleView.setText(video.title);
            // The status label is set in two passes: open or not first, and then a passed video
            // overrides it with the finished label and color.
            if (video.isOpen()) {
                target.statusView.setText("已解锁");
                target.statusView.setBackgroundColor(context.getResources().getColor(R.color.unlocked));
            } else {
                target.statusView.setText("未观看");
                target.statusView.setBackgroundColor(context.getResources().getColor(R.color.unwatched));
            }

            if (video.isPass != null && video.isPass()) {
                target.statusView.setText("已学完");
                target.statusView.setBackgroundColor(context.getResources().getColor(R.color.finished));
            }


            // The cover URL is derived from mediaPath plus a .jpg suffix, and the placeholder
            // shows until the image loads.
            Glide.with(context)
                    .load("http://cdn.example/app/image/video/" + video.mediaPath + ".jpg")
                    .apply(new RequestOptions().placeholder(R.drawable.video_placeholder))
                    .into(target.coverView);
            target.openView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks do nothing unless the video is open and not yet passed.
                    if (video.isNotPass() && video.isOpen()) {
                        if (listener == null || !listener.isHardwareChecked()) {
                            Intent intent = new Intent(context, HardwareCheckActivity.class);
                            context.startActivity(intent);
                            return;
                        }
                        Intent intent = new Intent(context, VideoActivity.class);
                        intent.putExtra("info", video);
                        // The intent is already built, but an empty or null mediaPath stops here
                        // with a toast and starts nothing.
                        if (TextUtils.isEmpty(video.mediaPath)) {
                            Toast.makeText(context.getApplicationContext(), "视频源不能为空", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The listener is non-null here because the earlier branch returns when it
                        // is null.
                        listener.playVideo(intent);
                    }
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Matches the 11 that getItemViewType returns for every position past 0; any other type
        // gets a header.
        if (viewType == 11) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_video, parent, false);
            return new VideoItemHolder(view);
        }
        View view = LayoutInflater.from(context).inflate(R.layout.header_video, parent, false);
        return new VideoHeaderHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 10;
        }
        return 11;
    }

    /**
     * Returns VISIBLE when videos is null, empty or all passed, and GONE at the first entry that
     * is not passed. For example, pass states true, false, true yield GONE.
     */
    public int getOverlayVisibility() {
        if (videos == null) {
            return View.VISIBLE;
        }

        boolean allPass = true;
        for (Video video : videos) {
            if (!video.isPass()) {
                allPass = false;
                break;
            }
        }

        return allPass ? View.VISIBLE : View.GONE;
    }


    private void openVideoNotice(View view) {
        Intent intent = new Intent();
        intent.setClass(context, InstructionsActivity.class);
        intent.putExtra("key", "KJXZ");
        intent.putExtra("title", "视频须知");
        context.startActivity(intent);
    }

    private void openUserNotice(View view) {
        Intent intent = new Intent();
        intent.setClass(context, InstructionsActivity.class);
        intent.putExtra("key", "YHXZ");
        intent.putExtra("title", "用户须知");
        context.startActivity(intent);
    }

    private void startHardwareCheck(View view) {
        if (listener == null) {
            context.startActivity(new Intent(context, HardwareCheckActivity.class));
            return;
        }
        listener.startHardwareCheck();
    }

}
