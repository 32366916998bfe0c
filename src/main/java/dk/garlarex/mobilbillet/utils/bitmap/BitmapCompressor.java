/*
 * Contract that takes a bitmap and returns a compressed, non-null bitmap.
 */
package dk.garlarex.mobilbillet.utils.bitmap;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

public interface BitmapCompressor {
    @NonNull
    Bitmap compress(@NonNull Bitmap bitmap);
}
