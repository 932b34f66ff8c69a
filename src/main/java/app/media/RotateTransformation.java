/*
 * A Glide bitmap transformation that rotates each image by a fixed angle. Instances with the same
 * angle are equal and share a disk cache key.
 */
package app.media;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

public class RotateTransformation extends BitmapTransformation {
    private int degrees;
    private final String transformationKey = "com.dralebex.dralebex.glide.RotateTransformation.1";
    private final byte[] transformationKeyBytes = transformationKey.getBytes(Key.CHARSET);

    public RotateTransformation(final int degrees) {
        this.degrees = degrees;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(transformationKeyBytes);
        // The angle goes in as four big-endian bytes after the constant key, so each angle caches
        // apart. For example, 90 adds 00 00 00 5A.
        messageDigest.update(ByteBuffer.allocate(4).putInt(degrees).array());
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap inBitmap, int outWidth, int outHeight) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The output bitmap is sized to the rotated bounds of the whole source, and passing true
        // turns on bilinear filtering.
        return Bitmap.createBitmap(inBitmap, 0, 0, inBitmap.getWidth(), inBitmap.getHeight(), matrix, true);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RotateTransformation && ((RotateTransformation) o).degrees == degrees;
    }

    @Override
    public int hashCode() {
        // The hash depends only on degrees, which matches equals.
        return 31 * -1266131299 + degrees;
    }
}
