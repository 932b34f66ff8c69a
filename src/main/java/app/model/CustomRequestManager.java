package app.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import java.io.File;

/**
 * RequestManager that hands out CustomRequestBuilder. The casts in m, n, p and load hold only
 * while the superclass creates its builders through as.
 */
public class CustomRequestManager extends RequestManager {

    public CustomRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public <ResourceType> CustomRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        return new CustomRequestBuilder<>(this.a, this, resourceClass, b);
    }

    // Wraps foreign options so that only CustomRequestOptions are applied.
    @Override
    protected void z(A0.i_2 toSet) {
        // CustomRequestOptions is final, so this matches exactly that class, and anything else is
        // wrapped.
        if (toSet instanceof CustomRequestOptions) {
            super.z(toSet);
        } else {
            super.z(new CustomRequestOptions().a(toSet));
        }
    }

    @Override
    public CustomRequestBuilder<Bitmap> m() {
        return (CustomRequestBuilder<Bitmap>) super.m();
    }

    @Override
    public CustomRequestBuilder<Drawable> n() {
        return (CustomRequestBuilder<Drawable>) super.n();
    }

    @Override
    public CustomRequestBuilder<File> p() {
        return (CustomRequestBuilder<File>) super.p();
    }

    @Override
    public CustomRequestBuilder<Drawable> load(Integer resourceId) {
        return (CustomRequestBuilder<Drawable>) super.load(resourceId);
    }

    @Override
    public CustomRequestBuilder<Drawable> load(String string) {
        return (CustomRequestBuilder<Drawable>) super.load(string);
    }
}
