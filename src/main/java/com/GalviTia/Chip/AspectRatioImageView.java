/*
 * Image view that sizes itself from its drawable's proportions. The constructor reads styled
 * attributes: a mask of which sides to adjust, an optional ancestor id, and width and height
 * ratios. onMeasure first caps the padding-free size at that ratio of the nearest matching
 * ancestor's size. It then derives the adjusted sides from the drawable's intrinsic size and hands
 * EXACTLY specs to ImageView.
 */
package com.GalviTia.Chip;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean adjustWidth,
		adjustHeight;
	private final int ancestorId;
	/**
	 * Fractions of the ancestor's width and height this view may take; both default to 1.0.
	 */
	private final double widthRatio, heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray a = context.obtainStyledAttributes(attrs, AppStyles.StyleableAttrs.AspectRatioImageView, defStyle, 0);

		// Attribute 0 is a bit mask: bit 1 adjusts width and bit 2 adjusts height, so 3 sets both
		// and 0 neither.
		adjustWidth = (a.getInt(0, 0) & 1) == 1;
		adjustHeight = (a.getInt(0, 0) & 2) == 2;
		// View.NO_ID means no ancestor id was given, which skips the ratio clamp below.
		ancestorId = a.getResourceId(1, View.NO_ID);
		widthRatio = a.getFloat(2, 1.0f);
		heightRatio = a.getFloat(3, 1.0f);

		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Only the spec sizes are used; the spec modes are not consulted.
		double desiredWidth = MeasureSpec.getSize(widthMeasureSpec),
				desiredHeight = MeasureSpec.getSize(heightMeasureSpec);

		// Adjust desired size by padding
		int paddingWidth = getPaddingLeft() + getPaddingRight(),
				paddingHeight = getPaddingTop() + getPaddingBottom();

		desiredWidth -= paddingWidth;
		desiredHeight -= paddingHeight;

		if (ancestorId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View ancestor = getParent() instanceof View ? (View)getParent() : null;

			while(ancestor != null) {
				// Only the nearest matching ancestor counts; the loop stops there even when its
				// layout params are null.
				if (ancestor.getId() == ancestorId) {
					ViewGroup.LayoutParams params = ancestor.getLayoutParams();

					if (params != null) {
						double newWidth = desiredWidth;
						double newHeight = desiredHeight;

						// A fixed positive layout width wins; MATCH_PARENT and WRAP_CONTENT are
						// negative and fall back to the last measured width. Example: width 400,
						// ratio 0.5 and padding 20 give 180.
						if (params.width > 0) {
							newWidth = (params.width * widthRatio) - paddingWidth;
						} else {
							newWidth = (ancestor.getMeasuredWidth() * widthRatio) - paddingWidth;
						}

						if (params.height > 0) {
							newHeight = (params.height * heightRatio) - paddingHeight;
						} else {
							newHeight = (ancestor.getMeasuredHeight() * heightRatio) - paddingHeight;
						}

						// The ancestor can only shrink the desired size, and a non-positive limit
						// is ignored.
						if (newHeight > 0 && desiredHeight > newHeight) {
							desiredHeight = newHeight;
						}

						if (newWidth > 0 && desiredWidth > newWidth) {
							desiredWidth = newWidth;
						}
					}

					break;
				}

				// The root view's parent is not a View, which ends the climb.
				ancestor = ancestor.getParent() instanceof View ? (View)ancestor.getParent() : null;
			}
		}

		final Drawable d = getDrawable();

		if (d != null) {
			if (adjustWidth && adjustHeight) {
				double w = d.getIntrinsicWidth(),
						h = d.getIntrinsicHeight();

				// A drawable with no intrinsic size reports -1, so it falls back to ImageView's
				// own measuring.
				if (w > 0 && h > 0) {
					// Scaling by the smaller ratio makes the drawable fit both sides; the +0.5 rounds.
					double wRatio = Math.abs(desiredWidth / w);
					double hRatio = Math.abs(desiredHeight / h);

					double minRatio = Math.min(wRatio, hRatio);

					// Example: with 300x200 space and a 100x50 drawable, the ratios are 3 and 4,
					// and the minimum of 3 gives 300x150 plus padding.
					int newWidth = (int)((w * minRatio) + 0.5) + paddingWidth;
					int newHeight = (int)((h * minRatio) + 0.5) + paddingHeight;
					super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {
				// Example: a desired width of 200 and a 100x50 drawable give a height of 100 plus
				// vertical padding.
				double dWidth = d.getIntrinsicWidth();

				if (dWidth > 0) {
					// The width spec is kept and the height is derived from it.
					int height = (int)(((desiredWidth * d.getIntrinsicHeight()) / dWidth) + 0.5) + paddingHeight;

					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) {
				double dHeight = d.getIntrinsicHeight();

				if (dHeight > 0) {
					// This mirrors the width case: the width is the desired height times the
					// drawable's width-to-height ratio.
					int width = (int)(((desiredHeight * d.getIntrinsicWidth()) / dHeight) + 0.5) + paddingWidth;

					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			// With no drawable there is no ratio, so ImageView measures as usual.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
