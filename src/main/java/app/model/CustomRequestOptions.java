package app.model;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;

/**
 * Subclass of A0.i_2 whose overrides only narrow the return type, by casting the superclass
 * result, so chained calls keep CustomRequestOptions. Each cast holds only while the superclass
 * returns this object or a copy of the same class. Any other result throws ClassCastException.
 */
public final class CustomRequestOptions extends A0.i_2 implements Cloneable {
    @Override
    public CustomRequestOptions U(Priority priority) {
        return (CustomRequestOptions) super.U(priority);
    }

    @Override
    public <T> CustomRequestOptions Y(j0.h_2<T> option, T value) {
        return (CustomRequestOptions) super.Y(option, value);
    }

    @Override
    public CustomRequestOptions Z(j0.f_2 signature) {
        return (CustomRequestOptions) super.Z(signature);
    }

    @Override
    public CustomRequestOptions a0(float sizeMultiplier) {
        return (CustomRequestOptions) super.a0(sizeMultiplier);
    }

    @Override
    public CustomRequestOptions b0(boolean flag) {
        return (CustomRequestOptions) super.b0(flag);
    }

    @Override
    public CustomRequestOptions c0(j0.m_2<Bitmap> transformation) {
        return (CustomRequestOptions) super.c0(transformation);
    }

    @Override
    @Deprecated
    @SafeVarargs
    public final CustomRequestOptions g0(j0.m_2<Bitmap>... transformations) {
        return (CustomRequestOptions) super.g0(transformations);
    }

    @Override
    public CustomRequestOptions h0(boolean doNotScaleUp) {
        return (CustomRequestOptions) super.h0(doNotScaleUp);
    }

    @Override
    public CustomRequestOptions a(A0.a_2<?> requestOptions) {
        return (CustomRequestOptions) super.a(requestOptions);
    }

    @Override
    public CustomRequestOptions b() {
        return (CustomRequestOptions) super.b();
    }

    @Override
    public CustomRequestOptions clone() {
        return (CustomRequestOptions) super.clone();
    }

    @Override
    public CustomRequestOptions d(Class<?> resourceClass) {
        return (CustomRequestOptions) super.d(resourceClass);
    }

    @Override
    public CustomRequestOptions e(l0.j_2 diskCacheStrategy) {
        return (CustomRequestOptions) super.e(diskCacheStrategy);
    }

    @Override
    public CustomRequestOptions f(s0.p_2 downsampleStrategy) {
        return (CustomRequestOptions) super.f(downsampleStrategy);
    }

    @Override
    public CustomRequestOptions g(int resourceId) {
        return (CustomRequestOptions) super.g(resourceId);
    }

    @Override
    public CustomRequestOptions L() {
        return (CustomRequestOptions) super.L();
    }

    @Override
    public CustomRequestOptions M(boolean flag) {
        return (CustomRequestOptions) super.M(flag);
    }

    @Override
    public CustomRequestOptions N() {
        return (CustomRequestOptions) super.N();
    }

    @Override
    public CustomRequestOptions O() {
        return (CustomRequestOptions) super.O();
    }

    @Override
    public CustomRequestOptions P() {
        return (CustomRequestOptions) super.P();
    }

    @Override
    public CustomRequestOptions S(int width, int height) {
        return (CustomRequestOptions) super.S(width, height);
    }

    @Override
    public CustomRequestOptions T(int size) {
        return (CustomRequestOptions) super.T(size);
    }
}
