/*
 * Static helpers that read display metrics from a Context's resources and forward loading and
 * toast calls to the ActivityTracker singleton.
 */
package app.config;

import android.content.Context;
import android.content.res.Resources;

import app.interceptor.ActivityTracker;

public class UiUtils {


    public static Resources getResources(Context context) {
        return context.getResources();
    }

    public static int dpToPxWithContext(Context context, float dp) {
        Resources resources = getResources(context);
        float density = resources.getDisplayMetrics().density;

        // Adding 0.5 before truncation rounds to the nearest pixel: 10 dp at density 2.75 gives
        // 27.5 + 0.5 = 28 px.
        return (int) (dp * density + 0.5f); // 四舍五入
    }

    public static int getScreenWidth(Context context){
        return getResources(context).getDisplayMetrics().widthPixels;
    }

    public static void cancelLoading(){
        ActivityTracker.getInstance().cancelLoading();
    }

    public static void showToast(String message){
        ActivityTracker.getInstance().showToast(message,false);
    }

    public static void dismissLoading(){
        ActivityTracker.getInstance().dismissLoading();
    }

}
