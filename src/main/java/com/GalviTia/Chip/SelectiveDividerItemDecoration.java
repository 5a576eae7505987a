/*
 * Adds spacing and dividers between RecyclerView items in a linear list, letting each view holder
 * decide whether it gets a divider. getItemOffsets reserves the room: extra spacing at the start
 * of the first counted item and the end of the last one, plus padding and the divider's thickness
 * before each later item that takes a divider. onDraw then paints the divider along the leading
 * edge of each such child except the first visible one. Orientation is fixed at construction and
 * picks the axis both methods use.
 */
package com.GalviTia.Chip;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;
    private int padding, spacing, orientation;
    private boolean skipFirst, drawAll;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // The divider comes from the theme's listDivider attribute. Padding and spacing both start
        // as the material_padding dimension, and skipFirst is on, so position 1 counts as the
        // list's first item.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{ android.R.attr.listDivider });
        divider = a.getDrawable(0);
        a.recycle();
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL)
            throw new IllegalArgumentException("invalid orientation");
        this.orientation = orientation;
        skipFirst = true;
        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        spacing = padding;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        int leadingOffset = 0, trailingOffset = 0;
        // With skipFirst and five items, position 1 gets leading spacing and position 4 trailing
        // spacing; when one item is both, the else-if gives it only the leading spacing.
        if (position == (skipFirst ? 1 : 0))
            leadingOffset = spacing;
        else if (position == parent.getAdapter().getItemCount() - 1)
            trailingOffset = spacing;
        // Position 0 gets no divider gap even if its holder asks for one.
        if (position > 0 && hasDivider(view, parent)) {
            leadingOffset += padding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, leadingOffset + divider.getIntrinsicHeight(), 0, trailingOffset);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(leadingOffset + divider.getIntrinsicWidth(), 0, trailingOffset, 0);
            }
        } else if (orientation == LinearLayoutManager.VERTICAL)
            outRect.set(0, leadingOffset, 0, trailingOffset);
        else
            outRect.set(leadingOffset, 0, trailingOffset, 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            int childCount = parent.getChildCount();
            int dividerHeight = divider.getIntrinsicHeight();
            // The loop starts at child index 1, so the first visible child gets no divider,
            // whatever its adapter position.
            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (hasDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Rounded, so dividers follow items while they animate.
                    int translation = (int)(child.getTranslationY() + 0.5f);
                    // The divider is anchored at the child's top edge less its top margin, shifted
                    // by the rounded translation.
                    int top = child.getTop() - params.topMargin + translation;
                    divider.setBounds(left, top, right, top + dividerHeight);
                    divider.draw(c);
                }
            }
        } else {
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();
            int childCount = parent.getChildCount();
            int dividerWidth = divider.getIntrinsicWidth();
            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (hasDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    int translation = (int)(child.getTranslationX() + 0.5f);
                    int left = child.getLeft() - params.leftMargin + translation;
                    divider.setBounds(left, top, left + dividerWidth, bottom);
                    divider.draw(c);
                }
            }
        }
    }

    /**
     * Holders that implement DividerAware decide per item; all others follow drawAll, which is
     * false by default.
     */
    private boolean hasDivider(View view, RecyclerView recyclerView) {
        RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(view);
        return viewHolder instanceof DividerAware ? ((DividerAware)viewHolder).isDividerEnabled() : drawAll;
    }

    public static interface DividerAware {
        boolean isDividerEnabled();
    }
}
