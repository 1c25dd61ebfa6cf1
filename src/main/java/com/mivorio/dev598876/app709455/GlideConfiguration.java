/*
 * Glide module that sets the decode format for loaded images; it changes builder options only and
 * leaves component registration at Glide's defaults.
 */
package com.mivorio.dev598876.app709455;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    
    // Decode images as ARGB_8888 so the alpha channel is kept
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Registers no custom components, so Glide keeps its built-in loaders.
     */
    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
