package dk.garlarex.mobilbillet.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.model.TextPage;
import dk.garlarex.mobilbillet.model.enums.TextPageName;
import dk.garlarex.mobilbillet.remote.TextPageController;
import dk.garlarex.mobilbillet.utils.intent.AndroidIntentCreator;

/**
 * View for displaying predefined HTML text pages
 */
public class MBTextPageView extends FrameLayout {

    private static final String PREDEFINED_CSS = "<head><style>" +
            "@font-face { font-family: 'Conduit ITC Bold'; " +
            "src: url('fonts/conduit_bold.ttf');} " +
            "@font-face { font-family: 'Conduit ITCStd'; " +
            "src: url('fonts/conduit_itcstdl_light_italic.otf');} " +
            "@font-face { font-family: 'Conduit ITC TT'; " +
            "src: url('fonts/conduit_regular.ttf');} " +
            "h1 { font-family:'Conduit ITC TT';font-size:32px; } " +
            "b { font-family:'Conduit ITC TT';font-size:26px; } " +
            "i { font-family:'Conduit ITCStd';font-size:16px; } " +
            "p, ul { font-family:'Conduit ITC TT';font-size:16px; } " +
            "p { margin-bottom: 5px; }" +
            " </style></head>";

    /** Makes sure to only init once */
    private boolean isInitialized;

    private WebView webView;
    private View progressBar;

    public MBTextPageView(final Context context) {
        super(context);
        lazyInit();
    }

    public MBTextPageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        lazyInit();
    }

    public MBTextPageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        lazyInit();
    }

    /**
     * Inflate the view and init the fields. Also handles the progressBar.
     */
    private void lazyInit() {
        // All constructors call this, and the flag keeps the layout from being inflated twice into
        // the same frame.
        if(!isInitialized) {
            inflate(getContext(), R.layout.mb_text_page_view_layout, this);
            webView = (WebView) findViewById(R.id.web_view);
            progressBar = findViewById(R.id.progress_bar);

            // Transparent WebView
            webView.setBackgroundColor(Color.TRANSPARENT);

            // Setup web views
            if (!isInEditMode()) {
                // The context is cast to Activity, so outside the layout editor this view has to
                // be created with an Activity context. In the editor no client is set.
                webView.setWebViewClient(new LinkOpeningWebViewClient((Activity) getContext(), AndroidIntentCreator.from(getContext())));
            }
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // The progress bar shows until loading reports 100, and then it is removed
                    // from layout.
                    if (newProgress < 100) {
                        progressBar.setVisibility(View.VISIBLE);
                    } else {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });
            // Replaces the transparent color set above with an almost transparent black (alpha 1).
            webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            isInitialized = true;
        }
    }

    /**
     * Sets the HTML content that will be shown in the {@link WebView} with fonts
     * @param textPage used to get the HTML content
     */
    public void setTextPage(TextPage textPage) {
        // textPage must be non-null, since its body is read directly.
        webView.loadDataWithBaseURL("file:///android_asset/", PREDEFINED_CSS + textPage.body, "text/html", "UTF-8", null);
    }

    /**
     * Sets the HTML content that will be shown in the {@link WebView} with fonts
     * @param textPageName used to get the HTML content
     */
    public void setTextPage(TextPageName textPageName) {
        TextPageController textPageController = new TextPageController(getContext());
        TextPage textPage = textPageController.getTextPage(textPageName);
        // The controller is assumed to always return a page here, unlike the variant without
        // fallback below.
        webView.loadDataWithBaseURL("file:///android_asset/", PREDEFINED_CSS + textPage.body, "text/html", "UTF-8", null);
    }

    /**
     * Sets the HTML content that will be shown in the {@link WebView} with fonts
     * @param textPageName used to get the HTML content
     */
    public void setTextPageWithoutFallback(TextPageName textPageName) {
        TextPageController textPageController = new TextPageController(getContext());
        TextPage textPage = textPageController.getTextPageWithoutFallback(textPageName);
        // When no page exists, the previous content stays and the progress bar is not touched.
        if(textPage != null) {
            webView.loadDataWithBaseURL("file:///android_asset/", PREDEFINED_CSS + textPage.body, "text/html", "UTF-8", null);
        }
    }
}
