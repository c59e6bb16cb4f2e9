package cn.soldevex.clink.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Static helpers that load, rotate, scale and save photos. Methods that create a bitmap from
 * another say here whether the source is recycled.
 */
public class BitmapUtil {

    /**
     * The clockwise rotation that the file's EXIF orientation asks for; 0 when it has none or the
     * file cannot be read.
     */
    public static int getBitmapDegree(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            // A missing tag reads as ORIENTATION_NORMAL. Flipped and transposed orientations also
            // end at 0, because the switch only lists the three rotations.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Decodes at full size with default options. Throws IOException when the file cannot be
     * decoded, so it never returns null.
     */
    public static Bitmap rotateBitmapByDegree(String path, int degree) throws IOException {
        return rotateBitmapByDegree(decode(path, new BitmapFactory.Options()), degree);
    }

    /**
     * Gives the bitmap turned clockwise by degree; a new bitmap replaces (and recycles) the given
     * one.
     */
    public static Bitmap rotateBitmapByDegree(Bitmap bitmap, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // createBitmap may hand back the source object itself, for example at degree 0 on an
        // immutable decoded bitmap. Recycling it then would leave the caller a dead bitmap.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap)
            bitmap.recycle();
        return rotated;
    }

    /**
     * Decodes the file scaled to percent of its size (100 keeps it whole); the decoder subsamples
     * first so that a small copy of a big photo does not need the whole one in memory.
     */
    public static Bitmap compressScale(String path, int percent) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int width = Math.max(1, options.outWidth * percent / 100);
        int height = Math.max(1, options.outHeight * percent / 100);
        options.inJustDecodeBounds = false;
        // The decoder rounds the sample size down to a power of 2, never below the wanted size.
        options.inSampleSize = Math.max(1, 100 / percent);
        // Example: a 4000x3000 file at 30 percent gets sample size 3, which the decoder takes as
        // 2. It decodes at 2000x1500 and is then scaled to 1200x900.
        return Bitmap.createScaledBitmap(decode(path, options), width, height, true);
    }

    /**
     * A copy scaled to percent of the bitmap's size; the bitmap itself when percent is 100.
     */
    public static Bitmap compressScale(Bitmap bitmap, int percent) {
        // Math.max keeps both sides at least 1 for tiny bitmaps or percents. Unlike
        // rotateBitmapByDegree, the source is never recycled, so the caller owns both bitmaps.
        int width = Math.max(1, bitmap.getWidth() * percent / 100);
        int height = Math.max(1, bitmap.getHeight() * percent / 100);
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Writes the bitmap as a JPEG; recycle says whether the caller is done with the bitmap.
     */
    public static void saveImage(Bitmap bitmap, String path, boolean recycle) throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        try {
            // compress reports failure by returning false, which becomes an IOException here.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out))
                throw new IOException("cannot write " + path);
        } finally {
            // Runs even when writing fails. With recycle true the bitmap is gone either way, but a
            // throwing close skips the recycle.
            out.close();
            if (recycle)
                bitmap.recycle();
        }
    }

    private static Bitmap decode(String path, BitmapFactory.Options options) throws IOException {
        // decodeFile signals an unreadable or non-image file with null rather than an exception.
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null)
            throw new IOException("cannot decode " + path);
        return bitmap;
    }
}
