/*
 * Clips the camera preview to a circle once turnRound() installs an outline provider and turns on
 * clipping.
 */
package com.calveza.facestaticcheck.view;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * The camera preview, clipped to a circle once turnRound is called.
 */
public class RoundTextureView extends TextureView {

    public RoundTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void turnRound() {
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The circle's diameter is the shorter side, and it starts at the top-left corner:
                // a 300x400 view shows a 300-wide circle over the top 300 pixels.
                int size = Math.min(view.getWidth(), view.getHeight());
                outline.setOval(0, 0, size, size);
            }
        });
        setClipToOutline(true);
        invalidateOutline();
    }
}
