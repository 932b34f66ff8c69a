/*
 * Configures Glide for the whole app through its annotated module hook, raising the logging
 * threshold so only error-level messages are written.
 */
package com.dralebex.dralebex.model;

import android.content.Context;
import android.util.Log;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public final class MyAppGlideModule extends AppGlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // Only log errors
        builder.setLogLevel(Log.ERROR);
    }
}
