/*
 * Declares the Intent factory for outside links, the store listing, email, dialer, settings and
 * Custom Tabs. MAIL_PREFIX and PHONE_PREFIX are the scheme prefixes the email and dial methods
 * accept on their input.
 */
package dk.garlarex.mobilbillet.utils.intent;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import dk.garlarex.mobilbillet.utils.CustomTabIntentWrapper;

public interface IntentCreator {

    String MAIL_PREFIX = "mailto:";
    String PHONE_PREFIX = "tel:";

    @NonNull
    Intent createWebIntent(Uri uri);

    @NonNull
    Intent createMarketIntent();

    @NonNull
    Intent createGooglePlayIntent();

    @NonNull
    Intent createEmailChooserIntent(@NonNull String url);

    @NonNull
    Intent createPhoneDialIntent(@NonNull String url);

    @NonNull
    CustomTabIntentWrapper createCustomTabIntent();

    @NonNull
    Intent createSettingsIntent();
}
