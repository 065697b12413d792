/*
 * Rebuilds the row of text nodes on every setPoints call, colouring each one by whether its index
 * is in the marked set.
 */
package com.edu.twohour.mvvm.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Set;

/**
 * The progress nodes in a row, one named point each; the marked points are lit.
 */
public class PointProcessBar extends LinearLayout {

    public PointProcessBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPoints(List<String> points, Set<Integer> marked) {
        removeAllViews();
        for (int i = 0; i < points.size(); i++) {
            TextView point = new TextView(getContext());
            point.setText(points.get(i));
            point.setGravity(Gravity.CENTER);
            // marked holds positions in points, not the point names.
            point.setTextColor(marked.contains(i) ? 0xFF1E88E5 : 0xFF9E9E9E);
            // Zero width with weight 1 shares the row equally, so four points each get a quarter.
            addView(point, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }
}
