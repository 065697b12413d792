/*
 * Moves a LinearLayout header up and down by taking vertical nested pre-scroll from a
 * RecyclerView, but only while the list's first visible item is position 0. The header's
 * translation is kept between minus its height and 0. Two per-touch flags, reset on ACTION_DOWN,
 * decide whether a touch that starts with the header already hidden or that scrolls the list back
 * to its top may still move the header. The list's own behavior follows the translated header.
 */
package com.edu.twohour.mvvm.ui.behavior;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Header向上滚动行为
 */
public class SampleHeaderBehavior extends CoordinatorLayout.Behavior<LinearLayout> {
    /**
     * Set when the current touch pushed the header to full hide, so this touch keeps consuming
     * upward scroll.
     */
    private boolean headerFullyHidden;
    /**
     * Set when the list returned to its first item during this touch; it blocks header movement
     * until the next ACTION_DOWN.
     */
    private boolean scrollBlocked;

    /**
     * First visible position at the previous pre-scroll; -1 until the first one.
     */
    private int lastFirstPosition = -1;

    public SampleHeaderBehavior() {
    }

    public SampleHeaderBehavior(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull LinearLayout child, @NonNull View directTargetChild, @NonNull View target, int axes, int type) {
        return (axes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

    /**
     * dyFloat > 0 is upward scroll. Example: a 120 px header already at -120 when the touch begins
     * has headerFullyHidden false, so this returns false and the list scrolls instead.
     */
    private boolean canScrollHeader(View child, float dyFloat) {
        //header已完全移出且不是本次触摸推出时，不再处理向上滚动
        if (dyFloat > 0 && child.getTranslationY() == -child.getHeight() && !headerFullyHidden) {
            return false;
        } else if (scrollBlocked) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull CoordinatorLayout parent, @NonNull LinearLayout child, @NonNull MotionEvent ev) {
        // Each new gesture clears both per-touch flags before any nested scroll arrives.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            scrollBlocked = false;
            headerFullyHidden = false;
        }
        return super.onInterceptTouchEvent(parent, child, ev);
    }

    @Override
    public void onNestedPreScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull LinearLayout child, @NonNull View target, int dx, int dy, @NonNull int[] consumed, int type) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
        if (target instanceof RecyclerView) {
            RecyclerView childTarget = (RecyclerView) target;
            // Requires a LinearLayoutManager; any other manager type fails this cast.
            LinearLayoutManager layoutManager = (LinearLayoutManager) childTarget.getLayoutManager();
            int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
            //列表滚回到第一项时，本次触摸不再移动header
            if (firstVisiblePosition == 0) {
                // Example: last position 1, now 0 means the list just scrolled back to its first
                // item within this touch.
                if (firstVisiblePosition < lastFirstPosition) {
                    scrollBlocked = true;
                }
            }
            if (canScrollHeader(child, dy) && firstVisiblePosition == 0) {
                // Positive dy moves the header up: translation -40 with dy 30 gives -70. With a
                // 120 px header, a result of -130 is clamped to -120 and the flag is set; any
                // value above 0 is clamped to 0.
                float translationY = child.getTranslationY() - dy;
                if (translationY < -child.getHeight()) {
                    translationY = -child.getHeight();
                    headerFullyHidden = true;
                } else if (translationY > 0) {
                    translationY = 0;
                }
                child.setTranslationY(translationY);
                // Consumes all of dy, even when clamped, so the list does not scroll while the
                // header is handling the gesture.
                consumed[1] = dy;
            }
            lastFirstPosition = firstVisiblePosition;
        }
    }

}
