/*
 * An ImageView that tints its drawable through a color filter taken from a ColorStateList for the
 * current drawable state. The list is read from styleable index 0 at construction and reapplied
 * when a stateful list sees a state change. bindTint can replace it with a single colour.
 */
package com.GalviTia.Chip;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.databinding.ObservableInt;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tint;
    /**
     * SRC_IN keeps the drawable's alpha and replaces its colour with the tint.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readTintAttributes(context, attrs, defStyle);
    }

    private void applyTint() {
        if (tint != null)
            setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
    }

    private void readTintAttributes(Context context, AttributeSet attrs, int defStyle) {
        try {
            if (context == null)
                return;
            TintTypedArray attributes = TintTypedArray.obtainStyledAttributes(context, attrs, AppStyles.StyleableAttrs.TintableImageView, defStyle, 0);
            // A resource id is resolved through AppCompatResources; otherwise the attribute is
            // read as an inline colour. A missing resource is swallowed, leaving tint as it was.
            int id = attributes.getResourceId(0, 0);
            if (id != 0) {
                tint = android.support.v7.content.res.AppCompatResources.getColorStateList(context, id);
            } else
                tint = attributes.getColorStateList(0);
            attributes.recycle();
            applyTint();
        } catch (Resources.NotFoundException e) {

        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A non-stateful list gives the same colour in every state, so it needs no reapply.
        if (tint != null && tint.isStateful())
            applyTint();
    }

    public static void bindTint(TintableImageView view, ObservableInt color) {
        ColorStateList tint = ColorStateList.valueOf(color.get());
        PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
        view.tint = tint;
        view.tintMode = tintMode;
        if (tint != null) {
            view.setColorFilter(tint.getColorForState(view.getDrawableState(), 0), tintMode);
            view.invalidate();
        } else
            view.clearColorFilter();
    }
}
