/*
 * Paints a scrim drawable over the strips of a RelativeLayout that system window insets cover.
 * fitSystemWindows stores the insets and turns drawing on. draw then fills the top, bottom, left
 * and right strips after the normal content, so the scrim sits above the children. The drawable is
 * read at construction and is linked to the view only while it is attached.
 */
package com.GalviTia.Chip;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private Rect tempRect = new Rect();
    private InsetsCallback insetsCallback;
    private Drawable scrimDrawable;
    private Rect insets;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, AppStyles.StyleableAttrs.ScrimInsetsFrameLayout, defStyle, 0);
        if (attributes == null)
            return;
        // Index 0 of the styleable array holds the scrim drawable; if the attribute is unset it
        // stays null, and draw paints nothing.
        scrimDrawable = attributes.getDrawable(0);
        attributes.recycle();
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int saveCount = canvas.save();
            // Translating by the scroll offset keeps the strips pinned to the visible bounds
            // instead of moving with scrolled content.
            canvas.translate(getScrollX(), getScrollY());
            tempRect.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);
            tempRect.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);
            // Side strips span only between the top and bottom strips, so corners are not painted
            // twice; with height 1920, top 63 and bottom 126 they run from 63 to 1794.
            tempRect.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);
            tempRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The insets are copied, and drawing is enabled only when a scrim exists. Returning true
        // marks the insets as consumed.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The callback lets the drawable's invalidations reach this view; it is cleared on detach
        // so the drawable no longer refers to the view.
        if (scrimDrawable != null)
            scrimDrawable.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null)
            scrimDrawable.setCallback(null);
    }

    public void setOnInsetsCallback(InsetsCallback callback) { insetsCallback = callback; }

    static public interface InsetsCallback {
    }
}
