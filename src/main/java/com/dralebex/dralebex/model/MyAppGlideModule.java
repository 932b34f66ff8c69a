package com.dralebex.dralebex.model;

import android.content.Context;
import android.util.Log;

import com.bumptech.glide.d_2;

import y0.a_2;

/**
 * Glide module whose single override passes Log.ERROR to the builder and changes nothing else.
 */
public final class MyAppGlideModule extends a_2 {
    @Override
    public void b(Context context, d_2 builder) {
        // Only log errors
        builder.b(Log.ERROR);
    }
}
