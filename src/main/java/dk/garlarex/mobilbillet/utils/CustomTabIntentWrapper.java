/*
 * Wraps a Custom Tabs intent behind a builder. Builder collects a close icon and a toolbar colour,
 * resolving resource ids through its context. build() then returns a wrapper whose launchUrl opens
 * a URL string in a custom tab from an activity. The private constructor means wrappers come only
 * from build(), which sets the intent before launchUrl can be called.
 */
package dk.garlarex.mobilbillet.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;

public class CustomTabIntentWrapper {

    private CustomTabsIntent intent;

    private CustomTabIntentWrapper() {}

    public void launchUrl(@NonNull Activity activity, @NonNull String url) {
        // The URL string is parsed as is by Uri.parse.
        intent.launchUrl(activity, Uri.parse(url));
    }

    private void setCustomTabsIntent(CustomTabsIntent intent) {
        this.intent = intent;
    }

    public static class Builder {

        private final CustomTabsIntent.Builder builder;
        private final Context context;

        public Builder(@NonNull Context context) {
            // Each Builder owns one CustomTabsIntent.Builder, and settings accumulate there until
            // build().
            this.builder = new CustomTabsIntent.Builder();
            this.context = context;
        }

        public CustomTabIntentWrapper build() {
            CustomTabIntentWrapper intent = new CustomTabIntentWrapper();
            intent.setCustomTabsIntent(builder.build());
            return intent;
        }

        @NonNull
        public Builder setCloseButtonIcon(@DrawableRes int closeButtonRes) {
            // The drawable resource is decoded to a Bitmap because the custom tabs builder takes a
            // bitmap rather than a resource id.
            Bitmap closeButtonBitmap = BitmapFactory.decodeResource(context.getResources(), closeButtonRes);
            builder.setCloseButtonIcon(closeButtonBitmap);
            return this;
        }

        @NonNull
        public Builder setToolbarColor(@ColorRes int toolbarRes) {
            // Resolves the colour resource id to a colour int through the context before passing
            // it on.
            builder.setToolbarColor(ContextCompat.getColor(context, toolbarRes));
            return this;
        }

    }
}
