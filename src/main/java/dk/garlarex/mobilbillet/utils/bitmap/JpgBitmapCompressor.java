/*
 * Shrinks a bitmap so neither side exceeds 1280 pixels while keeping its aspect ratio, then passes
 * it through JPEG encoding and decoding in memory. compress asks isToLarge first and calls
 * scaleDown only when needed. It returns the newly decoded bitmap, not the input object.
 */
package dk.garlarex.mobilbillet.utils.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class JpgBitmapCompressor implements BitmapCompressor {

    /**
     * Upper bound in pixels for either side, and the exact length the longer side gets after
     * scaling.
     */
    private static final int MAX_DIMENSION = 1280;

    /**
     * Highest JPEG quality setting, though the encoding is still lossy.
     */
    private static final int QUALITY = 100;

    @Override
    @NonNull
    public Bitmap compress(@NonNull Bitmap bitmap) {
        // Bitmaps within the bound are encoded at their own size; only larger ones are resized
        // first.
        Bitmap toCompress = isToLarge(bitmap) ? scaleDown(bitmap) : bitmap;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        toCompress.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
        // Decoding the JPEG bytes gives a new bitmap object that carries the JPEG encoding's
        // result.
        return BitmapFactory.decodeStream(new ByteArrayInputStream(out.toByteArray()));
    }

    private boolean isToLarge(@NonNull Bitmap bitmap) {
        // True when either side is over the limit; a side of exactly 1280 counts as within the
        // bound.
        return bitmap.getHeight() > MAX_DIMENSION || bitmap.getWidth() > MAX_DIMENSION;
    }

    @NonNull
    private Bitmap scaleDown(@NonNull Bitmap bitmap) {
        final int width, height;

        // For a 1920x2560 portrait image, scale is 2560/1280 = 2.0, so the result is 960x1280.
        if (bitmap.getHeight() > bitmap.getWidth()) {
            height = MAX_DIMENSION;
            float scale = bitmap.getHeight() / (float) MAX_DIMENSION;
            // The int cast truncates, so the short side can come out one pixel below the exact
            // ratio.
            width = (int) (bitmap.getWidth() / scale);
        } else if (bitmap.getWidth() > bitmap.getHeight()) {
            width = MAX_DIMENSION;
            float scale = bitmap.getWidth() / (float) MAX_DIMENSION;
            height = (int) (bitmap.getHeight() / scale);
        } else {
            // Square images skip the division and become 1280x1280.
            height = MAX_DIMENSION;
            width = MAX_DIMENSION;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
