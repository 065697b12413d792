// Stand-in for the player widget's screen helper (Aliyun demo player, no served build).
package screen;

import android.content.Context;

public final class ScreenUtils {
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
