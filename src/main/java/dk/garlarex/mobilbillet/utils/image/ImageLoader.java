package dk.garlarex.mobilbillet.utils.image;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.ImageView;

/**
 * Loads an image from a URL or Uri into an ImageView, with null sources allowed; the
 * displayWithoutCache variants bypass any cached copy.
 */
public interface ImageLoader {
    void display(@Nullable String url, @NonNull ImageView target);

    void displayWithoutCache(@Nullable String url, @NonNull ImageView target);

    void displayWithoutCache(@Nullable Uri uri, @NonNull ImageView target);
}
