/*
 * Decodes codes found in still pictures with ZXing. decodeBitmap copies a bitmap's pixels through
 * getPixels and tries every format the multi-format reader supports. decodePixels takes ARGB
 * pixels already in hand and reads only QR codes. Both ask ZXing to try harder and to read text as
 * UTF-8, and both return null rather than throwing when nothing is found.
 */
package decode;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.Map;

/** Reads codes from pictures with ZXing. */
public final class BitmapDecoder {

    private BitmapDecoder() {
    }

    public static int[] getPixels(int width, int height, Bitmap bitmap) {
        // Rows are packed with a stride of width, so pixel (x, y) lands at index y * width + x; a
        // 100 x 50 picture gives 5000 ints.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return pixels;
    }

    /** A QR code in ARGB pixels; null when none is found. */
    public static Result decodePixels(int[] pixels, int width, int height) {
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            // Any ReaderException, including a QR code that is located but fails its checksum or
            // format, is turned into null.
            return new QRCodeReader().decode(binaryBitmap, hints);
        } catch (ReaderException e) {
            return null;
        }
    }

    /** A code of any format ZXing reads; null when none is found. */
    public static Result decodeBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        RGBLuminanceSource source = new RGBLuminanceSource(width, height, getPixels(width, height, bitmap));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        MultiFormatReader reader = new MultiFormatReader();
        try {
            // The global histogram binarizer is tried first. Only when it finds nothing is the
            // same luminance source read again with the hybrid binarizer.
            return reader.decode(new BinaryBitmap(new GlobalHistogramBinarizer(source)), hints);
        } catch (NotFoundException e) {
            try {
                return reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            } catch (NotFoundException again) {
                return null;
            }
        }
    }
}
