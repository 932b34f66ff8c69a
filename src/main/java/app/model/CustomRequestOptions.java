/*
 * Keeps RequestOptions chains typed as CustomRequestOptions, which CustomRequestManager relies on
 * when it stores default options. Each call passes straight to Glide's implementation, so
 * behaviour, including locking and cloning, matches plain RequestOptions. Only the static type of
 * each result changes.
 */
package app.model;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Subclass of RequestOptions whose overrides only narrow the return type, by casting the superclass
 * result, so chained calls keep CustomRequestOptions. Each cast holds only while the superclass
 * returns this object or a copy of the same class. Any other result throws ClassCastException.
 */
public final class CustomRequestOptions extends RequestOptions implements Cloneable {
    @Override
    public CustomRequestOptions priority(Priority priority) {
        // Sets where this load stands against other loads waiting in the same queue.
        return (CustomRequestOptions) super.priority(priority);
    }

    @Override
    public <T> CustomRequestOptions set(Option<T> option, T value) {
        // Stores the value under option. A later call with the same option overwrites it.
        return (CustomRequestOptions) super.set(option, value);
    }

    @Override
    public CustomRequestOptions signature(Key signature) {
        // The key becomes part of the cache key, so a new signature makes older cache entries for
        // the same model miss.
        return (CustomRequestOptions) super.signature(signature);
    }

    @Override
    public CustomRequestOptions sizeMultiplier(float sizeMultiplier) {
        // Values outside 0 to 1 raise IllegalArgumentException. For example, 0.25 on a 1000-pixel
        // target gives 250 pixels.
        return (CustomRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public CustomRequestOptions skipMemoryCache(boolean flag) {
        return (CustomRequestOptions) super.skipMemoryCache(flag);
    }

    @Override
    public CustomRequestOptions transform(Transformation<Bitmap> transformation) {
        return (CustomRequestOptions) super.transform(transformation);
    }

    @Override
    @Deprecated
    @SafeVarargs
    public final CustomRequestOptions transforms(Transformation<Bitmap>... transformations) {
        // Java allows @SafeVarargs only on static, final or private methods, which is why this one
        // is final. The transformations are applied in array order.
        return (CustomRequestOptions) super.transforms(transformations);
    }

    @Override
    public CustomRequestOptions useAnimationPool(boolean flag) {
        return (CustomRequestOptions) super.useAnimationPool(flag);
    }

    @Override
    public CustomRequestOptions apply(BaseRequestOptions<?> requestOptions) {
        // Copies each value that is set in requestOptions onto this object. Values left unset in
        // requestOptions leave this object's values alone.
        return (CustomRequestOptions) super.apply(requestOptions);
    }

    @Override
    public CustomRequestOptions autoClone() {
        // After autoClone, a change made once the options are locked goes to a copy instead of
        // throwing, so callers must keep using the returned object.
        return (CustomRequestOptions) super.autoClone();
    }

    @Override
    public CustomRequestOptions clone() {
        // The copy is unlocked, so it can be changed even when this object is locked.
        return (CustomRequestOptions) super.clone();
    }

    @Override
    public CustomRequestOptions decode(Class<?> resourceClass) {
        return (CustomRequestOptions) super.decode(resourceClass);
    }

    @Override
    public CustomRequestOptions diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return (CustomRequestOptions) super.diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public CustomRequestOptions downsample(DownsampleStrategy downsampleStrategy) {
        return (CustomRequestOptions) super.downsample(downsampleStrategy);
    }

    @Override
    public CustomRequestOptions error(int resourceId) {
        return (CustomRequestOptions) super.error(resourceId);
    }

    @Override
    public CustomRequestOptions lock() {
        // Freezes the options. Any later modifier call throws IllegalStateException unless
        // autoClone was called first.
        return (CustomRequestOptions) super.lock();
    }

    @Override
    public CustomRequestOptions onlyRetrieveFromCache(boolean flag) {
        // With true, loads that miss the cache fail instead of fetching the model.
        return (CustomRequestOptions) super.onlyRetrieveFromCache(flag);
    }

    @Override
    public CustomRequestOptions optionalCenterCrop() {
        return (CustomRequestOptions) super.optionalCenterCrop();
    }

    @Override
    public CustomRequestOptions optionalCenterInside() {
        return (CustomRequestOptions) super.optionalCenterInside();
    }

    @Override
    public CustomRequestOptions optionalCircleCrop() {
        return (CustomRequestOptions) super.optionalCircleCrop();
    }

    @Override
    public CustomRequestOptions override(int width, int height) {
        // Pass Target.SIZE_ORIGINAL for a side to keep the source size on that side.
        return (CustomRequestOptions) super.override(width, height);
    }

    @Override
    public CustomRequestOptions placeholder(int resourceId) {
        // Takes an Android resource id that is shown while a load runs.
        return (CustomRequestOptions) super.placeholder(resourceId);
    }
}
