package com.dralebex.dralebex.widget.scaleimage;

import android.graphics.Bitmap;

/**
 * What RxScaleImageView shows: here a decoded bitmap (one live video frame).
 */
public final class ImageSource {
    private final Bitmap bitmap;

    private ImageSource(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static ImageSource fromBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            throw new NullPointerException("Bitmap must not be null");
        }
        return new ImageSource(bitmap);
    }

    Bitmap getBitmap() {
        return bitmap;
    }
}
