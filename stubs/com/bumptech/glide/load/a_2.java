package com.bumptech.glide.load;

// Stands in for Glide's DecodeFormat (shrunken to a_2).

public enum a_2 {
    /** 4 bytes per pixel, full colour and alpha. */
    PREFER_ARGB_8888,
    /** 2 bytes per pixel, no alpha. */
    PREFER_RGB_565
}
