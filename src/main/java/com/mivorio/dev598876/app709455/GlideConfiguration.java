package com.mivorio.dev598876.app709455;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    
    // Decode images as ARGB_8888 so the alpha channel is kept
    @Override
    public final void a(f_2 builder) {
        // Only this decode-format field is changed; the builder keeps its other settings.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
