/*
 * Moves a LinearLayout header up and down by translation in response to vertical nested scrolls
 * from a RecyclerView, consuming each scroll step while the header moves. onInterceptTouchEvent
 * clears the per-gesture flags on each touch down. onNestedPreScroll then tracks the list's first
 * visible item and, through canScroll, decides whether the header or the list takes each scroll
 * step.
 */
package com.brilaza.twohour.mvvm.ui.behavior;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 使一个 Header 跟随当前列表上下滚动
 *
 * 滚动时 Header 向上移动，当移动到顶部时，列表才开始移动
 * 反过来当前列表下滚回列表顶部时，Header 才又继续下移，直到显示完整
 */
public class SampleHeaderBehavior extends CoordinatorLayout.Behavior<LinearLayout> {
    /**
     * Set once the list's first visible item returns to 0 from a higher position during the
     * current gesture. After that the header stays put until the next touch down.
     */
    private boolean topReached;
    /**
     * Set when the header is clamped fully hidden during the current gesture.
     */
    private boolean fullyCollapsed;
    /**
     * Holds the first visible item from the previous pre-scroll. It starts at -1 so the first call
     * cannot set topReached.
     */
    private int lastPosition = -1;

    public SampleHeaderBehavior() {
    }

    public SampleHeaderBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, LinearLayout child, View directTargetChild, View target, int nestedScrollAxes, int type) {
        return (nestedScrollAxes & View.SCROLL_AXIS_VERTICAL) != 0;
    }

    // 按下时重置滚动状态
    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, LinearLayout child, MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            topReached = false;
            fullyCollapsed = false;
        }

        return super.onInterceptTouchEvent(parent, child, ev);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, LinearLayout child, View target, int dx, int dy, int[] consumed, int type) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
        if (target instanceof RecyclerView) {
            RecyclerView recyclerView = (RecyclerView) target;
            // Assumes the list uses a LinearLayoutManager.
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int position = layoutManager.findFirstVisibleItemPosition();
            if (position == 0 && position < lastPosition) {
                topReached = true;
            }

            if (canScroll(child, (float) dy) && position == 0) {
                // A positive dy moves the header up. With height 300, translationY -250 and dy 80,
                // the result -330 is clamped to -300 and marks the header fully collapsed. Results
                // above 0 clamp to 0.
                float tranY = child.getTranslationY() - dy;
                if (tranY < -child.getHeight()) {
                    tranY = -child.getHeight();
                    fullyCollapsed = true;
                } else if (tranY > 0) {
                    tranY = 0;
                }
                child.setTranslationY(tranY);
                // 消费 Y 轴的滚动距离
                consumed[1] = dy;
            }
            lastPosition = position;
        }
    }

    private boolean canScroll(View child, float distance) {
        // Refuses an upward scroll when the header was already fully hidden before this gesture
        // began, which lets the list scroll instead.
        if (distance > 0 && child.getTranslationY() == -child.getHeight() && !fullyCollapsed) {
            return false;
        } else if (topReached) {
            return false;
        }
        return true;
    }

}
