/*
 * Builds the Intents the app launches for web links, the store listing, email, phone dialing, app
 * settings and Custom Tabs, all from the context given to from(). Store links use the package name
 * with a trailing ".staging" removed, so staging builds point at the same listing. Email and phone
 * input may come with or without its scheme prefix; the prefix is removed before Uri.fromParts
 * rebuilds the Uri.
 */
package dk.garlarex.mobilbillet.utils.intent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.utils.CustomTabIntentWrapper;

import java.util.Locale;

public class AndroidIntentCreator implements IntentCreator {

    public static final String STAGING_SUFFIX = ".staging";
    public static final String MARKET_URI_FORMAT = "market://details?id=%s";
    public static final String GOOGLE_PLAY_STORE_FORMAT = "https://play.google.com/store/apps/details?id=%s";
    private final Context context;

    /**
     * Private, so instances are made only through from().
     */
    private AndroidIntentCreator(Context context) {
        this.context = context;
    }

    public static AndroidIntentCreator from(Context context) {
        return new AndroidIntentCreator(context);
    }

    @Override
    @NonNull
    public Intent createWebIntent(Uri uri) {return new Intent(Intent.ACTION_VIEW, uri);}

    @Override
    @NonNull
    public Intent createMarketIntent() {return createWebIntent(Uri.parse(String.format(Locale.US, MARKET_URI_FORMAT, getPackageName())));}

    @Override
    @NonNull
    public Intent createGooglePlayIntent() {return createWebIntent(Uri.parse(String.format(Locale.US, GOOGLE_PLAY_STORE_FORMAT, getPackageName())));}

    @Override
    @NonNull
    public Intent createEmailChooserIntent(@NonNull String url) {
        final String email = getSubtractedPrefixUrl(url, MAIL_PREFIX);

        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
        return Intent.createChooser(intent, context.getString(R.string.picker_title_send_email));
    }

    @Override
    @NonNull
    public Intent createPhoneDialIntent(@NonNull String url) {
        final String phone = getSubtractedPrefixUrl(url, PHONE_PREFIX);

        return new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
    }

    @Override
    @NonNull
    public CustomTabIntentWrapper createCustomTabIntent() {
        return new CustomTabIntentWrapper.Builder(context)
                .setCloseButtonIcon(R.drawable.ic_backbutton)
                .setToolbarColor(R.color.primary_foreground_color)
                .build();
    }

    @NonNull
    private String getSubtractedPrefixUrl(@NonNull String url, @NonNull String prefix) {
        String result = url;
        if (url.startsWith(prefix)) {
            result = url.substring(prefix.length(), url.length());
        }
        return result;
    }

    @Override
    @NonNull
    public Intent createSettingsIntent() {
        Uri uri = Uri.parse("package:" + context.getPackageName());
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // NEW_TASK lets this Intent start from a context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private String getPackageName() {
        String packageName = context.getPackageName();
        if (packageName.endsWith(STAGING_SUFFIX)) {
            // indexOf cuts at the first occurrence. "a.staging.b.staging" therefore becomes "a",
            // while "dk.x.staging" becomes "dk.x".
            packageName = packageName.substring(0, packageName.indexOf(STAGING_SUFFIX));
        }
        return packageName;
    }
}
