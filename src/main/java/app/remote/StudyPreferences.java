/*
 * Reads and writes two flags in the default SpUtils store through one shared instance; each flag
 * is kept as the int 1 or 0 under its own key.
 */
package app.remote;

import app.config.SpUtils;

/** The exam's one-time hints, kept across starts: the first-analysis hint and a review prompt. */
public final class StudyPreferences {

    private static final StudyPreferences INSTANCE = new StudyPreferences();

    public static StudyPreferences getInstance() {
        return INSTANCE;
    }

    public boolean isHintShown() {
        // A missing key reads as 0, so a flag is false until it is set; any stored value other
        // than 1 also reads as false.
        return SpUtils.getDefault().getInt("study.hintShown", 0) == 1;
    }

    public void setHintShown(boolean shown) {
        SpUtils.getDefault().putInt("study.hintShown", shown ? 1 : 0);
    }

    public boolean isFeedbackPending() {
        return SpUtils.getDefault().getInt("study.feedbackPending", 0) == 1;
    }

    public void setFeedbackPending(boolean pending) {
        SpUtils.getDefault().putInt("study.feedbackPending", pending ? 1 : 0);
    }
}
