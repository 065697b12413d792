package app.config;

import android.content.res.Resources;

/**
 * 尺寸转换工具类
 */
public final class DensityUtils {

    /**
     * dp 转 px
     *
     * @param dp 虚拟像素
     * @return 对应 dp 的像素大小
     */
    public static int dpToPx(float dp) {

        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

}
