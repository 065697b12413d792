/*
 * A view that fills itself with a mask colour except for a circular hole, then draws a 5 dp
 * coloured ring around the hole. The radius, the vertical offset of the hole's centre and the mask
 * colour come from the MaskView XML attributes. getRadius and the overridden getPaddingTop expose
 * the geometry. setBackgroundColor changes the mask colour rather than the view background.
 */
package com.edu.twohour.mvvm.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.brilaza.twohour.R;

/**
 * 自定义View，绘制带圆形镂空区域的遮罩
 */
public class MaskView extends View {
    /**
     * 圆心在Y方向的偏移量
     */
    private int topPadding;
    /**
     * 圆形区域的半径
     */
    private int radius;

    /**
     * Fill colour of the mask; defaults to black and is replaced through setBackgroundColor.
     */
    private int maskColor;

    private final Paint paint;

    /**
     * Reused circle path; reset before each draw.
     */
    private Path holePath;

    /**
     * Rebuilt on every draw at the view's current size.
     */
    private Bitmap maskBitmap;

    public MaskView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.MaskView);
        if (typedArray != null) {
            // The default radius is 100 dp, converted with the display density.
            radius = (int) typedArray.getDimension(R.styleable.MaskView_radius, getResources().getDisplayMetrics().density * 100f);
            topPadding = (int) typedArray.getDimension(R.styleable.MaskView_topPadding, 0f);
            maskColor = typedArray.getColor(R.styleable.MaskView_maskColor, Color.BLACK);
            typedArray.recycle();
        }
        holePath = new Path();
        paint = new Paint();
    }

    private int dpToPx(Context context, Float dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, context.getResources().getDisplayMetrics());
    }

    private Bitmap createMaskBitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(maskColor);
        return bitmap;
    }

    @Override
    public int getPaddingTop() {
        return topPadding;
    }

    public int getRadius() {
        return radius;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Hole centre: the view's centre shifted down by topPadding.
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        maskBitmap = createMaskBitmap(width, height);
        holePath.reset();
        holePath.addCircle(width / 2f, height / 2f + topPadding, radius, Path.Direction.CCW);
        // The DIFFERENCE clip removes the circle, so the bitmap covers everything but the hole.
        // The clip stays active, so the ring drawn at radius plus 5 dp shows only outside the
        // hole, leaving a 5 dp band.
        canvas.clipPath(holePath, Region.Op.DIFFERENCE);
        canvas.drawBitmap(maskBitmap, 0, 0, paint);

        int circleColor = -12143630;//0xFF46B3F2

        paint.setColor(circleColor);
        int circleSize = dpToPx(getContext(), 5f);
        canvas.drawCircle(width / 2f, height / 2f + topPadding, radius + circleSize, paint);
    }

    @Override
    public void setBackgroundColor(int color) {
        this.maskColor = color;
        invalidate();
    }
}
