// Stand-in for the player widget's listener types (Aliyun demo player, no served build).
package control;

public class VideoPlayerListeners {
    /** The viewer asked for another line (the widget's line button). */
    public interface OnDataChangeListener {
        void onDataChange();
    }
}
