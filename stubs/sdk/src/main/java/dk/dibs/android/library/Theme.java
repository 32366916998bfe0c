package dk.dibs.android.library;

/**
 * Stand-in for the DIBS payment SDK's Theme: the look of the payment window.
 */
public enum Theme {
    /** Coloured by the CSS given with {@link PaymentData#setCustomThemeCSS(String)}. */
    CUSTOM
}
