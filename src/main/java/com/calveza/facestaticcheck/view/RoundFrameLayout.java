package com.calveza.facestaticcheck.view;

import android.content.Context;
import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

/**
 * The frame around the preview, clipped to a circle of the given radius once turnRound is called.
 */
public class RoundFrameLayout extends FrameLayout {

    private int radius;

    public RoundFrameLayout(Context context) {
        super(context);
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public void turnRound() {
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        setClipToOutline(true);
        invalidateOutline();
    }
}
