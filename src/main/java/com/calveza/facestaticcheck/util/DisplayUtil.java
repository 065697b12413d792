/*
 * Static helpers that convert between dp, sp and pixel units using the screen density, turn
 * bitmaps into Base64 text through a size-bounded JPEG step and back, and read screen and view
 * sizes. The methods share no state; each reads what it needs from the Context, Bitmap or View
 * passed in.
 */
package com.calveza.facestaticcheck.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class DisplayUtil {
    /**
     * Adding 0.5 before the cast rounds to nearest: at density 2.0, 10.3 dp gives 20.6 + 0.5 =
     * 21.1, cast to 21.
     */
    public static int dip2px(Context context, float dpValue) {
        return (int) ((context.getResources().getDisplayMetrics().density * dpValue) + 0.5f);
    }

    public static int px2dip(Context context, float pxValue) {
        return (int) ((pxValue / context.getResources().getDisplayMetrics().density) + 0.5f);
    }

    public static int px2sp(Context context, float pxValue) {
        return (int) ((pxValue / context.getResources().getDisplayMetrics().scaledDensity) + 0.5f);
    }

    public static int sp2px(Context context, float spValue) {
        return (int) ((context.getResources().getDisplayMetrics().scaledDensity * spValue) + 0.5f);
    }

    /**
     * Flag 0 decodes with default options; the result is whatever BitmapFactory yields for the
     * bytes, which is null if they are not an image.
     */
    public static Bitmap base64ToBitmap(String base64Data) {
        byte[] bytes = Base64.decode(base64Data, 0);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @SuppressLint({"NewApi"})
    public static String bitmapToBase64(Bitmap bitmap) {
        String result = null;
        ByteArrayOutputStream baos = null;
        if (bitmap != null) {
            try {
                baos = new ByteArrayOutputStream();
                // Each pass compresses at the current quality and then lowers it by 10, so the
                // loop tries 30, tries 20 only if the first output is over 100 KB, and never tries
                // 10.
                int sourceQuality = 30;
                // Lower the JPEG quality until the output is at most 100 KB
                while (sourceQuality > 10 && (baos.size() == 0 || (baos.size() / 1024.0f) > 100.0f)) {
                    baos.reset();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, sourceQuality, baos);
                    sourceQuality -= 10;
                }
                baos.reset();
                // Recompresses at the last quality tried: 30 if the first pass was small enough,
                // otherwise 20, even when that output is still over 100 KB.
                bitmap.compress(Bitmap.CompressFormat.JPEG, sourceQuality + 10, baos);
                baos.flush();
                baos.close();
                byte[] bitmapBytes = baos.toByteArray();
                // Flag 2 encodes without line breaks; a null bitmap or an IOException leaves
                // result null.
                result = Base64.encodeToString(bitmapBytes, 2);
                if (baos != null) {
                    try {
                        baos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException e2) {
                e2.printStackTrace();
                if (baos != null) {
                    try {
                        baos.close();
                    } catch (IOException e5) {
                        e5.printStackTrace();
                    }
                }
            } catch (Throwable th) {
                if (baos != null) {
                    try {
                        baos.close();
                    } catch (IOException e6) {
                        e6.printStackTrace();
                    }
                }
                throw th;
            }
        }
        return result;
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService("window")).getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public static int[] unDisplayViewSize(View view) {
        int[] wh = new int[2];
        // Size 0 with mode 0 puts no limit on the view, so it reports the size it wants, which
        // works before the view has been laid out.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
        wh[0] = view.getMeasuredWidth();
        wh[1] = view.getMeasuredHeight();
        return wh;
    }
}
