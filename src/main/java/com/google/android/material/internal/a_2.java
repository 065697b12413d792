/*
 * Lays out children as a flow: left to right, mirrored in RTL, with a new row started whenever the
 * next child would pass the width minus end padding. itemSpacing separates items and lineSpacing
 * separates rows; both come from the FlowLayout styleable attributes. onMeasure runs a wrapping
 * pass to find the widest edge and the last bottom, then resolves each axis against its
 * MeasureSpec. onLayout repeats the pass using the sizes measured there, records the row count,
 * and tags each child with its row, which b reads back. Single-line mode turns off wrapping in
 * both passes.
 */
package com.google.android.material.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.MarginLayoutParamsCompat;
import androidx.core.view.ViewCompat;

import com.brilaza.twohour.R;

public class a_2 extends ViewGroup {

    private int itemSpacing;

    private int lineSpacing;

    /**
     * Rows used by the last onLayout; 0 when there are no children.
     */
    private int rowCount;
    
    private boolean singleLine = false;

    public a_2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public a_2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        readAttributes(context, attrs);
    }

    /**
     * Resolves one axis. For example, content of 320px under an AT_MOST 500 spec gives 320,
     * EXACTLY 500 gives 500, and UNSPECIFIED gives 320.
     */
    private static int measureDimension(int size, int mode, int childrenEdge) {
        int result;

        switch (mode) {
            case MeasureSpec.EXACTLY:
                result = size;
                break;
            case MeasureSpec.AT_MOST:
                result = Math.min(childrenEdge, size);
                break;
            case MeasureSpec.UNSPECIFIED:
            default:
                result = childrenEdge;
        }

        return result;
    }

    /**
     * Both spacings default to 0 when the attribute is absent. recycle is called once the values
     * have been copied out.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.FlowLayout, 0, 0);
        lineSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_lineSpacing, 0);
        itemSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_itemSpacing, 0);
        a.recycle();
    }

    // Row index tagged on the child during layout, or -1 if it has none.
    public int b(View view) {
        Object rowTag = view.getTag(R.id.row_index_key);

        return (rowTag instanceof Integer) ? (int) rowTag : -1;
    }

    /**
     * Single-line flag that onMeasure consults to suppress wrapping.
     */
    public boolean c() {
        return singleLine;
    }

    protected int getItemSpacing() {
        return itemSpacing;
    }

    protected int getLineSpacing() {
        return lineSpacing;
    }

    protected int getRowCount() {
        return rowCount;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (getChildCount() == 0) {
            rowCount = 0;
            return;
        }

        rowCount = 1;

        boolean rtl = (ViewCompat.getLayoutDirection(this) == LAYOUT_DIRECTION_RTL);

        // In RTL the padding roles swap: right padding becomes the start offset and left padding
        // the end offset.
        int childLeft = rtl ? getPaddingRight() : getPaddingLeft();
        int childRight = rtl ? getPaddingLeft() : getPaddingRight();
        int childTop = getPaddingTop();
        int childBottom = getPaddingTop();

        // childRight holds the end padding at this point. It is then reused below as the current
        // child's right edge.
        int allowedLineWidth = right - left - childRight;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            // GONE children take no space and are tagged -1, so b reports them as having no row.
            if (child.getVisibility() == GONE) {
                child.setTag(R.id.row_index_key, -1);
                continue;
            }

            int marginStart = 0;
            int marginEnd = 0;

            LayoutParams childLayoutParams = child.getLayoutParams();

            if (childLayoutParams instanceof MarginLayoutParams) {
                MarginLayoutParams marginLayoutParams = (MarginLayoutParams) childLayoutParams;

                marginStart = MarginLayoutParamsCompat.getMarginStart(marginLayoutParams);
                marginEnd = MarginLayoutParamsCompat.getMarginEnd(marginLayoutParams);
            }

            // A child that would end past the allowed width moves to a new row. In single-line
            // mode it stays on the current row and may overflow.
            if (childLeft + marginStart + child.getMeasuredWidth() > allowedLineWidth) {
                if (!singleLine) {
                    childLeft = (rtl ? getPaddingRight() : getPaddingLeft());
                    // The new row starts lineSpacing below the bottom of the most recently placed
                    // child, not the tallest child in the row.
                    childTop = childBottom + lineSpacing;
                    rowCount++;
                }
            }

            // rowCount counts from 1, so the tag is the zero-based row index.
            child.setTag(R.id.row_index_key, rowCount - 1);

            childLeft += marginStart;
            // With allowedLineWidth 300, a child spanning 10 to 60 is placed at 240 to 290 in RTL.
            childRight = childLeft + child.getMeasuredWidth();
            childBottom = childTop + child.getMeasuredHeight();

            // In RTL the horizontal position is mirrored within the allowed line width.
            if (rtl)
                child.layout(allowedLineWidth - childRight, childTop, allowedLineWidth - childLeft, childBottom);
            else
                child.layout(childLeft, childTop, childRight, childBottom);

            // Advances past the end margin, the child and itemSpacing to the next child's start.
            childLeft += marginEnd + child.getMeasuredWidth() + itemSpacing;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // An UNSPECIFIED width gives an effectively unlimited line, so nothing wraps during
        // measurement.
        int availableWidth = (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.EXACTLY) ?
                widthSize : Integer.MAX_VALUE;

        int childRight = getPaddingLeft();
        int childTop = getPaddingTop();
        int childBottom = getPaddingTop();

        int internalWidth = 0;
        int internalHeight = 0;

        int rightMargin = 0;

        int allowedLineWidth = availableWidth - getPaddingRight();

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            if (child.getVisibility() == GONE) {
                continue;
            }

            // measureChild accounts for this view's padding but not the child's margins, which are
            // added separately below.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);

            int marginStart = 0;
            int marginEnd = 0;

            LayoutParams childLayoutParams = child.getLayoutParams();

            if (childLayoutParams instanceof MarginLayoutParams) {
                MarginLayoutParams marginLayoutParams = (MarginLayoutParams) childLayoutParams;

                // Measurement uses left and right margins, while onLayout uses start and end
                // margins; the two agree in LTR.
                marginStart = marginLayoutParams.leftMargin;
                marginEnd = marginLayoutParams.rightMargin;
            }

            if (childRight + marginStart + child.getMeasuredWidth() > allowedLineWidth && !c()) {
                childRight = getPaddingLeft();
                childTop = childBottom + lineSpacing;
            }

            rightMargin = marginEnd;

            childRight += marginStart + child.getMeasuredWidth();
            childBottom = childTop + child.getMeasuredHeight();

            // Tracks the furthest right edge of any child, excluding trailing margin and spacing.
            if (childRight > internalWidth)
                internalWidth = childRight;

            childRight += marginEnd + itemSpacing;

            // Only the final child's end margin is added, and only when that child is not GONE,
            // since GONE children reach continue first.
            if (i == getChildCount() - 1) {
                internalWidth += rightMargin;
            }
        }

        internalWidth += getPaddingRight();

        // With no visible children, the height is just the top and bottom padding.
        internalHeight = childBottom + getPaddingBottom();

        setMeasuredDimension(
                measureDimension(widthSize, widthMode, internalWidth),
                measureDimension(heightSize, heightMode, internalHeight)
        );
    }

    protected void setItemSpacing(int itemSpacing) {
        this.itemSpacing = itemSpacing;
    }

    protected void setLineSpacing(int lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    /**
     * Only stores the flag; it takes effect on the next measure and layout pass.
     */
    public void setSingleLine(boolean singleLine) {
        this.singleLine = singleLine;
    }
}
