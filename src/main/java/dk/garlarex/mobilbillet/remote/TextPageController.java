/*
 * Stores help and information text pages as one serialized array in a private SharedPreferences
 * file, and looks pages up by name or by their browsable flag. putTextPageContent replaces the
 * whole stored array, and every lookup deserializes it again. When nothing is stored, a named
 * lookup returns the page built by TextPage.local, or null in the variant without fallback. Help
 * pages then come from a raw JSON resource bundled with the app.
 */
package dk.garlarex.mobilbillet.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.model.ModelsUtils;
import dk.garlarex.mobilbillet.model.TextPage;
import dk.garlarex.mobilbillet.model.enums.TextPageName;
import dk.garlarex.mobilbillet.utils.Utils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TextPageController {
    public static final String SHARED_PREFERENCES_KEY = "text_page_controller";
    public static final String TEXT_PAGES_KEY = "key.text_pages";

    private final Context context;

    private final SharedPreferences preferences;

    public TextPageController(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
    }

    /**
     * Creates a fresh controller on every call. All instances read the same preferences file, so a
     * write through one is visible through the others.
     */
    public static TextPageController get(Context context) {
        return new TextPageController(context);
    }

    /**
     * Overwrites the entire stored set, so any page not passed here is dropped. The apply call
     * updates the in-memory preferences at once and writes to disk in the background.
     */
    public void putTextPageContent(TextPage... textPages) {
        preferences.edit()
                   .putString(TEXT_PAGES_KEY,  ModelsUtils.serialize(textPages))
                   .apply();
    }

    public TextPage getTextPage(TextPageName textPageName) {
        // The local page is built eagerly even when a stored copy will win, and it is also the
        // result when the stored array lacks this name.
        return getTextPageInner(textPageName, TextPage.local(context, textPageName));
    }

    @Nullable
    public TextPage getTextPageWithoutFallback(TextPageName textPageName) {
        return getTextPageInner(textPageName, null);
    }

    private TextPage getTextPageInner(TextPageName textPageName, TextPage fallback) {
        TextPage result = fallback;

        if (preferences.contains(TEXT_PAGES_KEY)) {
            final String serializedTextPages = preferences.getString(TEXT_PAGES_KEY, null);
            final TextPage[] textPages = ModelsUtils.deserialize(serializedTextPages, TextPage[].class);
            // A null fallback selects the lookup that returns null on a miss. Otherwise a miss
            // yields a local page built anew in extractPage.
            if (fallback == null) {
                result = extractPageWithoutFallback(textPages, textPageName);
            } else {
                result = extractPage(textPages, textPageName);
            }

        }

        return result;
    }

    /**
     * Once any pages are stored, the bundled resource is no longer used; a stored array with no
     * browsable pages gives an empty array.
     */
    public TextPage[] getHelpPages() {
        TextPage[] result;

        if (preferences.contains(TEXT_PAGES_KEY)) {
            final String serializedTextPages = preferences.getString(TEXT_PAGES_KEY, null);
            final TextPage[] textPages = ModelsUtils.deserialize(serializedTextPages, TextPage[].class);
            result = extractHelpPages(textPages);
        } else {
            result = getHelpPagesFromResources();
        }

        return result;
    }

    /**
     * Keeps the browsable pages in their stored order and skips null entries.
     */
    private TextPage[] extractHelpPages(TextPage... textPages) {
        final List<TextPage> pages = Arrays.asList(textPages);

        final List<TextPage> resultList = new ArrayList<>();
        for (TextPage page : pages) {
            if (page == null) {
                continue;
            }

            if (page.browsable){
                resultList.add(page);
            }
        }

        final TextPage[] pagesArray = new TextPage[resultList.size()];
        resultList.toArray(pagesArray);

        return pagesArray;
    }

    private TextPage extractPage(TextPage[] textPages, TextPageName textPageName) {
        return extractPageInner(textPages, textPageName, TextPage.local(context, textPageName));
    }

    @Nullable
    private TextPage extractPageWithoutFallback(TextPage[] textPages, TextPageName textPageName) {
        return extractPageInner(textPages, textPageName, null);
    }

    /**
     * Compares the enum constant's exact name with page.name, case-sensitively. With duplicates,
     * the first match in array order wins.
     */
    private TextPage extractPageInner(TextPage[] textPages, TextPageName textPageName, TextPage fallback) {
        final List<TextPage> resultList = Arrays.asList(textPages);

        for (TextPage page : resultList) {
            if (page == null) {
                continue;
            }

            if (textPageName.name().equals(page.name)) {
                return page;
            }
        }

        return fallback;
    }

    /**
     * Decodes the resource with the platform default charset. The finally block closes the readers
     * even when parsing throws, and the exception still propagates to the caller.
     */
    private TextPage[] getHelpPagesFromResources() {
        InputStream inputStream = null;
        BufferedInputStream bufferedInputStream = null;
        InputStreamReader inputStreamReader = null;

        try {
            inputStream = context.getResources().openRawResource(R.raw.initial_help_pages);
            bufferedInputStream = new BufferedInputStream(inputStream);
            final Charset charset = Charset.defaultCharset();
            inputStreamReader = new InputStreamReader(bufferedInputStream, charset);

            return ModelsUtils.get().fromJson(inputStreamReader, TextPage[].class);
        } finally {
            Utils.closeSilently(inputStreamReader);
            Utils.closeSilently(bufferedInputStream);
            Utils.closeSilently(inputStream);
        }
    }
}
