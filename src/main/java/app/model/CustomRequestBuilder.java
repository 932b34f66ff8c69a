package app.model;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

/**
 * Glide RequestBuilder whose overrides only cast the superclass result back to
 * CustomRequestBuilder, so chained calls keep this type. The casts are unchecked: after erasure
 * they check only the class, not TranscodeType. They throw ClassCastException if the superclass
 * returns a builder of another class.
 */
public class CustomRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    /**
     * Package-private, so builders are created only inside app.model, such as by
     * CustomRequestManager.as.
     */
    CustomRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> i0(A0.h_2<TranscodeType> requestListener) {
        return (CustomRequestBuilder<TranscodeType>) super.i0(requestListener);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> a(A0.a_2<?> requestOptions) {
        return (CustomRequestBuilder<TranscodeType>) super.a(requestOptions);
    }

    /**
     * clone returns the same narrowed type, so a copied builder can keep chaining.
     */
    @Override
    public CustomRequestBuilder<TranscodeType> clone() {
        return (CustomRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    public CustomRequestBuilder<TranscodeType> d(Class<?> resourceClass) {
        return (CustomRequestBuilder<TranscodeType>) super.d(resourceClass);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> e(l0.j_2 diskCacheStrategy) {
        return (CustomRequestBuilder<TranscodeType>) super.e(diskCacheStrategy);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> f(s0.p_2 downsampleStrategy) {
        return (CustomRequestBuilder<TranscodeType>) super.f(downsampleStrategy);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> g(int resourceId) {
        return (CustomRequestBuilder<TranscodeType>) super.g(resourceId);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> v0(A0.h_2<TranscodeType> requestListener) {
        return (CustomRequestBuilder<TranscodeType>) super.v0(requestListener);
    }

    /**
     * Each load overload narrows its own return type. An overload added to the superclass returns
     * plain RequestBuilder until it is also overridden here.
     */
    @Override
    public CustomRequestBuilder<TranscodeType> load(Integer resourceId) {
        return (CustomRequestBuilder<TranscodeType>) super.load(resourceId);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> load(Object model) {
        return (CustomRequestBuilder<TranscodeType>) super.load(model);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> load(String s) {
        return (CustomRequestBuilder<TranscodeType>) super.load(s);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> L() {
        return (CustomRequestBuilder<TranscodeType>) super.L();
    }

    @Override
    public CustomRequestBuilder<TranscodeType> M(boolean flag) {
        return (CustomRequestBuilder<TranscodeType>) super.M(flag);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> N() {
        return (CustomRequestBuilder<TranscodeType>) super.N();
    }

    @Override
    public CustomRequestBuilder<TranscodeType> O() {
        return (CustomRequestBuilder<TranscodeType>) super.O();
    }

    @Override
    public CustomRequestBuilder<TranscodeType> P() {
        return (CustomRequestBuilder<TranscodeType>) super.P();
    }

    @Override
    public CustomRequestBuilder<TranscodeType> S(int width, int height) {
        return (CustomRequestBuilder<TranscodeType>) super.S(width, height);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> T(int size) {
        return (CustomRequestBuilder<TranscodeType>) super.T(size);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> U(Priority priority) {
        return (CustomRequestBuilder<TranscodeType>) super.U(priority);
    }

    @Override
    public <T> CustomRequestBuilder<TranscodeType> Y(j0.h_2<T> option, T value) {
        return (CustomRequestBuilder<TranscodeType>) super.Y(option, value);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> Z(j0.f_2 signature) {
        return (CustomRequestBuilder<TranscodeType>) super.Z(signature);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> a0(float sizeMultiplier) {
        return (CustomRequestBuilder<TranscodeType>) super.a0(sizeMultiplier);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> b0(boolean flag) {
        return (CustomRequestBuilder<TranscodeType>) super.b0(flag);
    }

    @Deprecated
    @Override
    public CustomRequestBuilder<TranscodeType> D0(float sizeMultiplier) {
        return (CustomRequestBuilder<TranscodeType>) super.D0(sizeMultiplier);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> c0(j0.m_2<Bitmap> transformation) {
        return (CustomRequestBuilder<TranscodeType>) super.c0(transformation);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> h0(boolean doNotScaleUp) {
        return (CustomRequestBuilder<TranscodeType>) super.h0(doNotScaleUp);
    }
}
