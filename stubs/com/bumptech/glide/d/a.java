package com.bumptech.glide.d;

// Stands in for Glide's GlideModule (shrunken to d.a): a module adjusts the builder.

import com.bumptech.glide.f_2;

public interface a {
    void a(f_2 builder);
}
