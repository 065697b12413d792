// Stand-in for the player widget's tips (Aliyun demo player, no served build): taps on a tip.
package tips;

public class TipClickHandler {
    /** Both versions of the widget's names; the widget calls each, a screen overrides its own. */
    public interface TipClickListener {
        default void onContinuePlay() {
        }

        default void onStopPlay() {
        }

        default void onRetryPlay(int errorCode) {
        }

        default void onReplay() {
        }

        default void onTipClick(int errorCode) {
        }

        default void onTipRetry() {
        }

        default void onTipBack() {
        }

        default void onTipLineSwitch() {
        }
    }
}
