/*
 * Groups the attribute-id arrays through which the custom views read their XML attributes, one
 * array per view type.
 */
package com.GalviTia.Chip;

/**
 * The attribute arrays the custom views pass to obtainStyledAttributes. Index N of an array is
 * the attribute the view reads at N; each array is in ascending attribute-id order, which
 * attrs.xml gives by declaring the attributes in the same order.
 */
public final class AppStyles {
	private AppStyles() {}

	/**
	 * No index constants are declared; each view reads by the position noted above its array, so
	 * inserting an attribute shifts every later index.
	 */
	public static final class StyleableAttrs {
		private StyleableAttrs() {}

		// 0 adjust flags (1 width, 2 height), 1 ancestor id, 2 ancestor width ratio, 3 ancestor height ratio
		public static final int[] AspectRatioImageView = {
			R.attr.aspectAdjust, R.attr.aspectAncestor, R.attr.aspectWidthRatio, R.attr.aspectHeightRatio
		};

		// 0 tint colour or colour state list
		public static final int[] TintableImageView = { R.attr.tint };

		// 0 animation duration in ms
		public static final int[] SlidingPanel = { R.attr.animationDuration };

		// 0 scrim drawable; shared by the three ScrimInsets layouts
		public static final int[] ScrimInsetsFrameLayout = { R.attr.insetForeground };
	}
}
