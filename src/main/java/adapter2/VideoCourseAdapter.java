/*
 * Lists video courses under a header row at position 0 that hosts a nested image list, and decides
 * on each tap whether a course may be played. Course rows sit at adapter positions 1 to n, so
 * every lookup subtracts one. A tap first passes through onCourseClick, which applies the
 * play-order rule, and then through startVideo. startVideo checks the stored face data and the
 * video source before handing an intent to the callback. updateCourses and the callback's current
 * course id together mark which course counts as in progress. Both the RecyclerView from
 * onAttachedToRecyclerView and a callback set through setCallback must be present before a course
 * is tapped.
 */
package adapter2;

import com.brilaza.twohour.R;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.edu.twohour.model.entity.VideoCourse;
import com.edu.twohour.model.entity.VideoInfo;
import com.edu.twohour.mvvm.ui.activity.VideoActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.config.SpUtils;


import callback.CourseCallback;

import holder.CourseHeaderViewHolder;
import holder.CourseViewHolder;

import logging.Logger;

/**
 * *视频课
 */
public class VideoCourseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<VideoCourse> courses;
    private Context context;
    private CourseCallback callback;
    private ImagePreviewAdapter innerAdapter;//头部
    private RecyclerView recyclerView;
    private View.OnClickListener itemClickListener;

    public VideoCourseAdapter(List<VideoCourse> courses, Context context) {
        this.courses = courses;
        this.context = context;
        // The header's nested adapter is created once and reused on every header bind, so setTip
        // updates it in place.
        this.innerAdapter = new ImagePreviewAdapter(new ArrayList<>());
        this.itemClickListener = v -> onCourseClick(v);
    }

    private boolean allCoursesNotStarted() {
        for (VideoCourse course : courses) {
            if (course.status != 0) {
                return false;
            }
        }
        return true;
    }

    private void onCourseClick(View v) {
        // Subtracts the header row; a tap resolving to the header or to NO_POSITION gives a
        // negative value and is ignored.
        int pos = recyclerView.getChildAdapterPosition(v) - 1;
        Logger.debug("onClick:pos->%d", pos);
        if (pos < 0) {
            return;
        }
        VideoCourse course = courses.get(pos);
        if (allCoursesNotStarted()) {//都出于未开始状态,点谁都行
            startVideo(course);
        } else {
            // Otherwise only the first course with status 2 may be played, and if none has status
            // 2, any course with status 0 may. For statuses [1, 2, 0] only index 1 starts, and
            // tapping index 2 does nothing.
            int studyingIndex = findLearningIndex();
            if (studyingIndex != -1) {
                if (pos == studyingIndex) {
                    startVideo(course);
                }
            } else {
                if (course.status == 0) {
                    startVideo(course);
                }
            }
        }
    }

    private void startVideo(VideoCourse course) {
        // Playback needs stored face data; with none, only a waiting message is shown and nothing
        // launches.
        String faceBase64 = SpUtils.getDefault().getString("faceBase64", "");
        if (faceBase64.length() == 0) {
            Toast.makeText(context, "正在获取证件照数据请稍后", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(context, VideoActivity.class);
            VideoInfo videoInfo = new VideoInfo(course);
            intent.putExtra("info", videoInfo);
            // The channel list travels both inside the info object and as its own extra.
            intent.putExtra("video_list", videoInfo.channelList);
            if (TextUtils.isEmpty(videoInfo.channelUrl)) {
                Toast.makeText(context, "视频源不能为空", Toast.LENGTH_SHORT).show();
            } else {
                // Resets the stored playback position to -1 before each launch.
                SpUtils.getDefault().putLong("curPosition", -1L);
                callback.launch(intent);
            }
        }
    }

    /**
     * Returns the index of the first course with status 2, or -1 when no course has it.
     */
    private int findLearningIndex() {
        int studyingIndex = -1;
        for (int i = 0; i < courses.size(); i++) {
            if (courses.get(i).status == 2) {
                studyingIndex = i;
                break;
            }
        }
        return studyingIndex;
    }

    public void setCallback(CourseCallback callback) {
        this.callback = callback;
    }

    public void setTip(String text) {
        // The text becomes the inner adapter's only path, shown in the header row.
        innerAdapter.setPaths(Arrays.asList(text));
        notifyDataSetChanged();
    }

    /**
     * After swapping the list, the course matching the callback's current id is moved from status
     * 0 to 2, so onCourseClick then lets only that course start. Courses with other statuses are
     * left as they are, and nothing changes when no callback is set.
     */
    public void updateCourses(List<VideoCourse> courses) {
        this.courses = courses;
        if (callback != null) {
            int courseId = callback.getCurrentCourseId();
            for (VideoCourse course : courses) {
                if (course.id == courseId) {
                    if (course.status == 0) {
                        course.status = 2;
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Position 0 is always the header row (empty until the tip loads), so 5 courses give 6
        // items.
        return courses.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            // Type 1 is the header and type 2 a course row; onCreateViewHolder relies on the same
            // values.
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Stores the list without calling super; onCourseClick needs it to map a tapped view to
        // its position.
        this.recyclerView = recyclerView;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CourseViewHolder) {
            CourseViewHolder vh = (CourseViewHolder) holder;
            // Minus one skips the header: position 1 binds courses.get(0).
            VideoCourse course = courses.get(position - 1);
            vh.titleView.setText(course.courseTitle);
            vh.statusView.setText(course.statusValue);
            vh.durationView.setText(course.getDuration());
            // Status 2 also overrides the status text. Statuses other than 0, 1 and 2 leave the
            // background as it was on the recycled view.
            switch (course.status) {
                case 0: {//未开始
                    vh.statusView.setBackgroundColor(Color.GREEN);
                }
                break;
                case 1: {
                    vh.statusView.setBackgroundColor(Color.GRAY);
                }
                break;
                case 2: {//学习中
                    vh.statusView.setText("学习中");
                    vh.statusView.setBackgroundColor(Color.RED);
                }
                break;
            }
            // A null cover path loads null instead of a URL ending in "null", so Glide shows the
            // placeholder.
            Glide.with(context)
                    .load((course.coverPath == null ? null :
                            "https://files.example/" + course.coverPath))
                    .placeholder(R.drawable.cover_placeholder)
                    .into(vh.coverView);
            vh.itemView.setOnClickListener(itemClickListener);
        } else if (holder instanceof CourseHeaderViewHolder) {
            CourseHeaderViewHolder hv = (CourseHeaderViewHolder) holder;
            // Reattaching the shared inner adapter on each bind keeps the header showing the
            // latest tip.
            hv.innerList.setAdapter(innerAdapter);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View header = LayoutInflater.from(context).inflate(
                    R.layout.course_header, parent, false);
            return new CourseHeaderViewHolder(header);
        } else {
            View item = LayoutInflater.from(context).inflate(
                    R.layout.course_item, parent, false);
            return new CourseViewHolder(item);
        }
    }
}
