/*
 * Extends Glide's RequestBuilder so that every chained call returns CustomRequestBuilder instead
 * of the base type. Each override only calls the superclass method and casts its result. The cast
 * works because the base methods hand back this builder or a clone of it, and a clone keeps the
 * runtime class. Builders come from CustomRequestManager.as, which passes in the manager itself,
 * so the loads they start belong to that manager.
 */
package app.model;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

public class CustomRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    /**
     * Package-private, so code outside app.model cannot call it and gets builders through
     * CustomRequestManager instead. transcodeClass fixes the result type, such as Bitmap or
     * Drawable.
     */
    CustomRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> addListener(RequestListener<TranscodeType> requestListener) {
        // Adds this listener to those already set, whereas listener replaces the whole set.
        return (CustomRequestBuilder<TranscodeType>) super.addListener(requestListener);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> apply(BaseRequestOptions<?> requestOptions) {
        // Merges the given options onto this builder, so values set in requestOptions override
        // earlier ones.
        return (CustomRequestBuilder<TranscodeType>) super.apply(requestOptions);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> clone() {
        // Object.clone underneath keeps the runtime class, so the cast holds. Use it to split one
        // configured builder into two independent requests.
        return (CustomRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    public CustomRequestBuilder<TranscodeType> decode(Class<?> resourceClass) {
        // Sets the resource class to decode into before transcoding to TranscodeType.
        return (CustomRequestBuilder<TranscodeType>) super.decode(resourceClass);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return (CustomRequestBuilder<TranscodeType>) super.diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> downsample(DownsampleStrategy downsampleStrategy) {
        return (CustomRequestBuilder<TranscodeType>) super.downsample(downsampleStrategy);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> error(int resourceId) {
        // Takes an Android resource id that is shown when the load fails.
        return (CustomRequestBuilder<TranscodeType>) super.error(resourceId);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> listener(RequestListener<TranscodeType> requestListener) {
        // Replaces any listeners added before with this one.
        return (CustomRequestBuilder<TranscodeType>) super.listener(requestListener);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> load(Integer resourceId) {
        return (CustomRequestBuilder<TranscodeType>) super.load(resourceId);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> load(Object model) {
        // Accepts any model type Glide has a loader for. The Integer and String overloads are
        // narrower forms of the same call.
        return (CustomRequestBuilder<TranscodeType>) super.load(model);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> load(String s) {
        return (CustomRequestBuilder<TranscodeType>) super.load(s);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> lock() {
        // Once the builder is locked, changing its options throws IllegalStateException. Clone
        // first to get a copy that can be changed.
        return (CustomRequestBuilder<TranscodeType>) super.lock();
    }

    @Override
    public CustomRequestBuilder<TranscodeType> onlyRetrieveFromCache(boolean flag) {
        // With true, a model that is not found in the cache fails instead of being fetched.
        return (CustomRequestBuilder<TranscodeType>) super.onlyRetrieveFromCache(flag);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> optionalCenterCrop() {
        return (CustomRequestBuilder<TranscodeType>) super.optionalCenterCrop();
    }

    @Override
    public CustomRequestBuilder<TranscodeType> optionalCenterInside() {
        return (CustomRequestBuilder<TranscodeType>) super.optionalCenterInside();
    }

    @Override
    public CustomRequestBuilder<TranscodeType> optionalCircleCrop() {
        return (CustomRequestBuilder<TranscodeType>) super.optionalCircleCrop();
    }

    @Override
    public CustomRequestBuilder<TranscodeType> override(int width, int height) {
        // Width and height are target sizes in pixels used for decoding.
        return (CustomRequestBuilder<TranscodeType>) super.override(width, height);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> placeholder(int resourceId) {
        // Takes an Android resource id that is shown while the load runs.
        return (CustomRequestBuilder<TranscodeType>) super.placeholder(resourceId);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> priority(Priority priority) {
        return (CustomRequestBuilder<TranscodeType>) super.priority(priority);
    }

    @Override
    public <T> CustomRequestBuilder<TranscodeType> set(Option<T> option, T value) {
        // T ties the option to its value type. The value is stored with the other options and
        // takes part in the cache key.
        return (CustomRequestBuilder<TranscodeType>) super.set(option, value);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> signature(Key signature) {
        // The signature is mixed into the cache key, so changing it makes a cached result for the
        // same model miss.
        return (CustomRequestBuilder<TranscodeType>) super.signature(signature);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> sizeMultiplier(float sizeMultiplier) {
        // Glide rejects a multiplier below 0 or above 1 with IllegalArgumentException. For
        // example, 0.5 on an 800-pixel target decodes at 400 pixels.
        return (CustomRequestBuilder<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> skipMemoryCache(boolean flag) {
        return (CustomRequestBuilder<TranscodeType>) super.skipMemoryCache(flag);
    }

    @Deprecated
    @Override
    public CustomRequestBuilder<TranscodeType> thumbnail(float sizeMultiplier) {
        // Starts a second, smaller load of the same model at sizeMultiplier times the target size,
        // which is shown until the full load arrives.
        return (CustomRequestBuilder<TranscodeType>) super.thumbnail(sizeMultiplier);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> transform(Transformation<Bitmap> transformation) {
        // Applies one bitmap transformation to the loaded image.
        return (CustomRequestBuilder<TranscodeType>) super.transform(transformation);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> useAnimationPool(boolean flag) {
        // Controls whether animated GIF frames are decoded on Glide's animation executor pool.
        return (CustomRequestBuilder<TranscodeType>) super.useAnimationPool(flag);
    }
}
