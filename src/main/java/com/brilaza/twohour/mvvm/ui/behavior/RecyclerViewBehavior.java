/*
 * Keeps a RecyclerView directly below any LinearLayout sibling in a CoordinatorLayout, so the list
 * follows that sibling as it is translated.
 */
package com.brilaza.twohour.mvvm.ui.behavior;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewBehavior extends CoordinatorLayout.Behavior<RecyclerView> {
    public RecyclerViewBehavior() {
    }

    public RecyclerViewBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, RecyclerView child, View dependency) {
        return dependency instanceof LinearLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, RecyclerView child, View dependency) {
        // This is the dependency's visible bottom edge. With height 200 and translationY -150 the
        // list sits at 50; at -250 it would be -50, which is clamped to 0 so the list never rises
        // above the parent's top.
        float tranY = (dependency.getHeight() + dependency.getTranslationY());
        if (tranY < 0) {
            tranY = 0;
        }
        child.setY(tranY);
        return true;
    }
}
