/*
 * Models a text page (name, title, body, optional link) that is either built from local string
 * resources or filled in field by field, and compares by value. local resolves a TextPageName's
 * two resource ids through the Context. The link accessors treat a null url and an empty url alike
 * as absent, so callers can branch on hasUrl and still get a non-null String or Uri.
 */
package dk.garlarex.mobilbillet.model;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import dk.garlarex.mobilbillet.model.enums.TextPageName;

public class TextPage {

    public String name;
    public boolean browsable;
    public String title;
    public String body;
    @Nullable
    public String url;

    /**
     * Sets only name, title and body; browsable stays false and url stays null, so a locally built
     * page never reports a link.
     */
    public static TextPage local(Context context, TextPageName textPageName) {
        TextPage textPage = new TextPage();
        textPage.name = textPageName.name();
        textPage.title = context.getString(textPageName.titleStringId);
        textPage.body = context.getString(textPageName.bodyStringId);
        return textPage;
    }

    public boolean hasUrl() {
        return url != null && !url.isEmpty();
    }

    @NonNull
    public String getUrl() {
        return url == null ? "" : url;
    }

    /**
     * Checks hasUrl instead of parsing directly, so an empty url gives Uri.EMPTY exactly as null
     * does.
     */
    public Uri getUri() {
        return hasUrl() ? Uri.parse(url) : Uri.EMPTY;
    }

    @Override
    public boolean equals(Object o) {
        // Compares all five fields with null-safe checks, matching the fields hashCode mixes, so
        // equal pages hash alike.
        if (o instanceof TextPage) {
            TextPage textPage = (TextPage) o;
            return stringsEqual(name, textPage.name) &&
                    browsable == textPage.browsable &&
                    stringsEqual(title, textPage.title) &&
                    stringsEqual(body, textPage.body) &&
                    stringsEqual(url, textPage.url);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 31 * hash + (name == null ? 0 : name.hashCode());
        hash = 31 * hash + (browsable ? 1 : 0);
        hash = 31 * hash + (title == null ? 0 : title.hashCode());
        hash = 31 * hash + (body == null ? 0 : body.hashCode());
        hash = 31 * hash + (url == null ? 0 : url.hashCode());
        return hash;
    }

    private boolean stringsEqual(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }
}
