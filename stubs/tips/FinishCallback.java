// Stand-in for the player widget's tips (Aliyun demo player, no served build): its back button.
package tips;

public interface FinishCallback {
    default void onBackClick() {
    }

    default void onFinish() {
    }
}
