/*
 * Swaps Glide's stock builder and options for the custom ones inside a request manager. Every
 * typed builder is created in as, and the typed entry points only cast what the base class
 * returns, so chains started from this manager stay on CustomRequestBuilder. Default options pass
 * through setRequestOptions, which converts them when needed.
 */
package app.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

/**
 * RequestManager that hands out CustomRequestBuilder. The casts in asBitmap, asDrawable, asFile and
 * load hold only while the superclass creates its builders through as.
 */
public class CustomRequestManager extends RequestManager {

    public CustomRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public <ResourceType> CustomRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        // Creates a fresh builder on each call, passing in this manager and its context. The new
        // builder starts from the manager's current default options.
        return new CustomRequestBuilder<>(this.glide, this, resourceClass, context);
    }

    // Wraps foreign options so that only CustomRequestOptions are applied.
    @Override
    protected void setRequestOptions(RequestOptions toSet) {
        if (toSet instanceof CustomRequestOptions) {
            super.setRequestOptions(toSet);
        } else {
            // Copying through apply onto a new CustomRequestOptions keeps every value set in
            // toSet, while giving the stored object the custom class.
            super.setRequestOptions(new CustomRequestOptions().apply(toSet));
        }
    }

    @Override
    public CustomRequestBuilder<Bitmap> asBitmap() {
        return (CustomRequestBuilder<Bitmap>) super.asBitmap();
    }

    @Override
    public CustomRequestBuilder<Drawable> asDrawable() {
        return (CustomRequestBuilder<Drawable>) super.asDrawable();
    }

    @Override
    public CustomRequestBuilder<File> asFile() {
        return (CustomRequestBuilder<File>) super.asFile();
    }

    @Override
    public CustomRequestBuilder<Drawable> load(Integer resourceId) {
        // Works like asDrawable().load(resourceId), so the result type is Drawable.
        return (CustomRequestBuilder<Drawable>) super.load(resourceId);
    }

    @Override
    public CustomRequestBuilder<Drawable> load(String string) {
        return (CustomRequestBuilder<Drawable>) super.load(string);
    }
}
