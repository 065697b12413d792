package app.base;

import android.content.Intent;

/**
 * What the course list tab offers its adapter and the main screen.
 */
public interface CourseListCallbacks {
    void onTabSelected();

    boolean isHardwareChecked();

    void playVideo(Intent intent);

    void startHardwareCheck();

    boolean isLoadMoreEnabled();

    void startForResult(Intent intent);

    void refreshData();
}
