package com.bumptech.glide;

// Stands in for Glide's GlideBuilder (shrunken to f_2): the setting a GlideModule may change.

import com.bumptech.glide.load.a_2;

public class f_2 {
    /** The decode format for bitmaps. */
    public a_2 g = a_2.PREFER_RGB_565;
}
