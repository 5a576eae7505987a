package com.GalviTia.Chip;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a {
    @Override
    public final void a(f_2 builder) {
        // ARGB_8888 uses 4 bytes per pixel and keeps full colour and alpha, at a higher memory
        // cost.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
