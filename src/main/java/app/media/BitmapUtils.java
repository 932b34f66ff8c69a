/*
 * Static helpers that each build a new bitmap from the one given, or hand back the input (or null)
 * when there is nothing to do. They rotate through a Matrix, scale down to fit a box, cut the
 * centre square to a circle, and set a square logo on a white rounded frame. None of them recycles
 * the source bitmap.
 */
package app.media;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/** Bitmap turning, scaling and shaping. */
public final class BitmapUtils {

    private BitmapUtils() {
    }

    /** The bitmap turned clockwise by degrees. */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        // Any multiple of 360, including 0 or -720, returns the same object and makes no copy.
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Scaled down, keeping its aspect ratio, to fit inside maxWidth x maxHeight. */
    public static Bitmap resize(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (bitmap == null || (bitmap.getWidth() <= maxWidth && bitmap.getHeight() <= maxHeight)) {
            return bitmap;
        }
        // The smaller ratio makes both sides fit: 4000x3000 into 1000x1000 gives min(0.25, 0.333)
        // = 0.25, so the result is 1000x750.
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        // Math.max keeps a very thin side from rounding to 0: 1000x2 into 100x100 scales by 0.1,
        // and 0.2 rounds to 0, which becomes 1.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /** The centre square of the bitmap, cut to a circle. */
    public static Bitmap toHeadImage(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // Shifts the shader so the centre square starts at the origin: 400x300 gives size 300 and
        // a shift of (-50, 0).
        matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }

    /** The logo for the middle of a QR code: square, on a white rounded frame. */
    public static Bitmap prepareLogo(Bitmap logo) {
        if (logo == null) {
            return null;
        }
        int size = Math.min(logo.getWidth(), logo.getHeight());
        // The frame is a tenth of the side, at least 2: a 200 logo gets 20 and a 240 output, while
        // a 15 logo gets 2.
        int border = Math.max(2, size / 10);
        int total = size + 2 * border;
        Bitmap output = Bitmap.createBitmap(total, total, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(new RectF(0, 0, total, total), border * 2, border * 2, paint);
        int left = (logo.getWidth() - size) / 2;
        int top = (logo.getHeight() - size) / 2;
        // Crops the centre square and draws it inset by the frame width.
        canvas.drawBitmap(Bitmap.createBitmap(logo, left, top, size, size), border, border, null);
        return output;
    }
}
