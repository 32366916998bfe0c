/*
 * Names the app's text pages; each constant carries the title and body string resource ids that
 * TextPage.local passes to Context.getString.
 */
package dk.garlarex.mobilbillet.model.enums;

import dk.garlarex.mobilbillet.R;

public enum TextPageName {

    WelcomeToTheApp(R.string.welcome_to_the_app_title, R.string.welcome_to_the_app_body),
    TermsAndConditionsAndroid(R.string.terms_and_conditions_title, R.string.terms_and_conditions_body),
    ViaGuideline(0, 0);

    public final int titleStringId;
    public final int bodyStringId;

    TextPageName(int titleStringId, int bodyStringId) {
        this.titleStringId = titleStringId;
        this.bodyStringId = bodyStringId;
    }
}
