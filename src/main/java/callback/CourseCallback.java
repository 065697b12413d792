package callback;

import android.content.Intent;

/** What the course list's adapter asks of its screen: open a course, and the course in study. */
public interface CourseCallback {
    void launch(Intent intent);

    int getCurrentCourseId();
}
