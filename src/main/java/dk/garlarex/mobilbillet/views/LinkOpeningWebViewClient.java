/*
 * Routes link taps inside a WebView by URL scheme. http and https links open through the
 * CustomTabIntentWrapper from intentCreator, mailto links start an email chooser intent and tel
 * links start a dial intent, all from the given activity. Returning true stops the WebView from
 * loading the URL itself; any other scheme returns false and the WebView loads it. Prefix matching
 * is case-sensitive, so "HTTPS:" falls through to the WebView.
 */
package dk.garlarex.mobilbillet.views;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import dk.garlarex.mobilbillet.utils.CustomTabIntentWrapper;
import dk.garlarex.mobilbillet.utils.intent.IntentCreator;

public class LinkOpeningWebViewClient extends WebViewClient {

    private Activity activity;
    private IntentCreator intentCreator;

    public LinkOpeningWebViewClient(Activity activity, IntentCreator intentCreator) {
        this.activity = activity;
        this.intentCreator = intentCreator;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean handled = true;
        if (url.startsWith("http:") || url.startsWith("https:")) {
            CustomTabIntentWrapper intent = intentCreator.createCustomTabIntent();
            intent.launchUrl(activity, url);
        } else if (url.startsWith("mailto:")) {
            activity.startActivity(intentCreator.createEmailChooserIntent(url));
        } else if (url.startsWith("tel:")) {
            activity.startActivity(intentCreator.createPhoneDialIntent(url));
        } else {
            handled = false;
        }
        return handled;
    }
}
