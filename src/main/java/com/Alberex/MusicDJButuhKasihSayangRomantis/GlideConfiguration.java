package com.Alberex.MusicDJButuhKasihSayangRomantis;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Glide module that makes decoded images prefer 32-bit ARGB_8888 bitmaps.
 */
public class GlideConfiguration implements GlideModule {
    @Override
    public final void a(GlideBuilder builder) {
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
