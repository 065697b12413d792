/*
 * Binds study log records into a RecyclerView, one row per log, showing the course name, study
 * time, two photos loaded through Glide and a colored review status. setLogs swaps the whole list
 * and redraws every row. formatCount summarizes the log count against a number the caller
 * supplies.
 */
package adapter;

import com.brilaza.twohour.R;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brilaza.twohour.mvvm.model.entity.Date;
import com.brilaza.twohour.mvvm.model.entity.StudyLog;
import com.bumptech.glide.Glide;

import holder.StudyLogHolder;

import java.util.List;
import java.util.Locale;


public class StudyLogAdapter extends RecyclerView.Adapter<StudyLogHolder> {

    private Context context;
    private List<StudyLog> logs;

    public StudyLogAdapter(Context context, List<StudyLog> logs) {
        this.context = context;
        this.logs = logs;
    }

    public void setLogs(List<StudyLog> logs) {
        this.logs = logs;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return logs.size();
    }

    @Override
    public void onBindViewHolder(StudyLogHolder holder, int position) {
        StudyLog log = logs.get(position);
        Date date = log.studyDate;

        holder.nameView.setText(String.format(Locale.CHINA, "课程名称　　%s", log.countentName));
        // The date fields follow the java.util.Date convention: the year is counted from 1900 and
        // the month from zero, so a stored month of 0 prints as 1. Each part prints without zero
        // padding.
        holder.timeView.setText(String.format(Locale.CHINA, "学习时间　　%d-%d-%d %d:%d:%d",
                (1900 + date.year), (1 + date.month), date.date, date.hours, date.minutes, date.seconds));
        Glide.with(context).load(log.photoPath0).into(holder.firstPhotoView);
        Glide.with(context).load(log.photoPath1).into(holder.secondPhotoView);

        // The result code is a string. Each of "0", "1" and "2" sets the text, color and
        // background together, and any other code sets none of them.
        switch (log.studyResult) {
            case "0":
                {
                    holder.resultView.setText("未审核");
                    holder.resultView.setTextColor(Color.parseColor("#D2691E"));
                    holder.resultView.setBackgroundResource(R.drawable.status_pending);
                }
                break;

            case "1":
                {
                    holder.resultView.setText("通过");
                    holder.resultView.setTextColor(Color.GREEN);
                    holder.resultView.setBackgroundResource(R.drawable.status_passed);
                }
                break;

            case "2":
                {
                    holder.resultView.setText("不合格");
                    holder.resultView.setTextColor(Color.RED);
                    holder.resultView.setBackgroundResource(R.drawable.status_failed);
                }
                break;
        }
    }

    @Override
    public StudyLogHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new StudyLogHolder(LayoutInflater.from(context).inflate(R.layout.item_study_log, parent, false));
    }


    /**
     * Produces "count/coin". With 3 logs, a coin of 0 gives "3/-" and a coin of 5 gives "3/5".
     */
    public String formatCount(int coin) {
        return String.format(Locale.CHINA, "%d/%s", logs.size(), (coin == 0 ? "-" : String.valueOf(coin)));
    }
}
