/*
 * Shows images in an ImageView through one Glide request manager created from the context passed
 * to the constructor. The plain path center-crops the result and keeps Glide's default caching.
 * Both displayWithoutCache paths skip the memory cache and the disk cache, so the image is fetched
 * again instead of being served from a cached copy.
 */
package dk.garlarex.mobilbillet.utils.image;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class DefaultImageLoader implements ImageLoader {

    private RequestManager requestManager;

    public DefaultImageLoader(Context context) {
        // Glide.with ties the lifetime of these requests to the given context, so every display
        // call shares that binding.
        requestManager = Glide.with(context);
    }

    @Override
    public void display(@Nullable String url, @NonNull ImageView target) {
        requestManager
                .load(url)
                .centerCrop()
                .into(target);
    }

    @Override
    public void displayWithoutCache(@Nullable String url, @NonNull ImageView target) {
        requestManager
                .load(url)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(target);
    }

    @Override
    public void displayWithoutCache(@Nullable Uri uri, @NonNull ImageView target) {
        requestManager
                .load(uri)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(target);
    }
}
