/*
 * A CoordinatorLayout behavior for a RecyclerView that depends on any LinearLayout sibling. Each
 * time that sibling moves, it sets the list's y to the sibling's visible bottom edge, so the list
 * stays directly below the header as the header translates.
 */
package com.edu.twohour.mvvm.ui.behavior;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 列表跟随头部 LinearLayout 的位移，始终位于其下方
 */
public class RecyclerViewBehavior extends CoordinatorLayout.Behavior<RecyclerView> {
    public RecyclerViewBehavior() {
    }

    public RecyclerViewBehavior(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean layoutDependsOn(@NonNull CoordinatorLayout parent, RecyclerView child, @NonNull View dependency) {
        // Any LinearLayout sibling counts as the dependency, so the layout should hold only the
        // header as a LinearLayout.
        return dependency instanceof LinearLayout;
    }

    @Override
    public boolean onDependentViewChanged(@NonNull CoordinatorLayout parent, RecyclerView child, @NonNull View dependency) {
        // Visible bottom of the header: a 200 px header translated by -150 puts the list at y=50.
        // At -200 or beyond the result is 0 or less and is clamped to 0, keeping the list below
        // the top edge. Returning true reports that the child moved.
        float translationY = dependency.getHeight() + dependency.getTranslationY();
        if (translationY < 0) {
            translationY = 0;
        }
        child.setY(translationY);
        return true;
    }
}
