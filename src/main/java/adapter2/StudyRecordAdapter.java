/*
 * Lists study records, each with a title combining the courseware name and audit-status text, the
 * study time, up to two photo thumbnails and an action button. Photo paths are turned into full
 * URLs before binding, and every bind resets visibility first because rows are recycled. The
 * action button is shown only for records whose auditStatus is 2, and it opens the video list
 * screen using the adapter's context.
 */
package adapter2;

import com.brilaza.twohour.R;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.edu.twohour.model.entity.StudyRecord;
import com.edu.twohour.mvvm.ui.activity.VideoListActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;


import app.remote.NewApiClient;
import holder.StudyRecordViewHolder;

/**
 * *学习记录
 */
public class StudyRecordAdapter extends RecyclerView.Adapter<StudyRecordViewHolder> {
    private List<StudyRecord> records;
    private Context context;

    public StudyRecordAdapter(Context context, List<StudyRecord> records) {
        this.context = context;
        this.records = records;
    }

    /**
     * Prefixes each non-null photoUrl with the file host. Null entries are skipped and a null list
     * yields an empty list, so the bind step needs no null checks.
     */
    private List<String> extractPhotoUrls(List<StudyRecord.PhotoVo> photoVoList) {
        List<String> paths = new ArrayList<>();
        if (photoVoList == null) {
            return paths;
        }
        for (StudyRecord.PhotoVo item : photoVoList) {
            if (item.photoUrl != null) {
                paths.add(NewApiClient.fileHost("https://files.example/") + item.photoUrl);
            }
        }
        return paths;
    }

    @Override
    public void onBindViewHolder(StudyRecordViewHolder holder, int position) {
        StudyRecord record = records.get(position);
        // Produces "name(status)"; a record named Lesson 1 with status text Passed shows "Lesson
        // 1(Passed)".
        holder.titleView.setText(String.format(Locale.CHINA, "%s(%s)",
                record.coursewareName, record.auditStatusDesc));
        holder.timeView.setText(record.studyTime);

        List<String> paths = extractPhotoUrls(record.photoVoList);
        // Both photo views start hidden, so a recycled row never keeps a previous record's photos;
        // three or more paths still show only the first two.
        holder.firstPhotoView.setVisibility(View.GONE);
        holder.secondPhotoView.setVisibility(View.GONE);
        if (paths.size() == 1) {
            //有一张照片
            holder.firstPhotoView.setVisibility(View.VISIBLE);
            Glide.with(context)
                    .load(paths.get(0))
                    .into(holder.firstPhotoView);
        } else if (paths.size() > 1) {
            //有多张照片，显示前两张
            holder.firstPhotoView.setVisibility(View.VISIBLE);
            holder.secondPhotoView.setVisibility(View.VISIBLE);
            Glide.with(context)
                    .load(paths.get(0))
                    .into(holder.firstPhotoView);
            Glide.with(context)
                    .load(paths.get(1))
                    .into(holder.secondPhotoView);
        }

        //操作
        holder.actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, VideoListActivity.class));
            }
        });
        // Hidden by default and shown only for auditStatus 2; the click listener is set on every
        // row regardless.
        holder.actionView.setVisibility(View.GONE);
        if (record.auditStatus == 2) {
            holder.actionView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public StudyRecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new StudyRecordViewHolder(LayoutInflater.from(context).inflate(
                R.layout.record_item, parent, false));
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    /**
     * Replaces the whole list and redraws every row.
     */
    public void setRecords(List<StudyRecord> records) {
        this.records = records;
        notifyDataSetChanged();
    }
}
