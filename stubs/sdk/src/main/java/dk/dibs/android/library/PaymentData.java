/*
 * Builds the window data as UTF-8 URL-encoded values in insertion order and leaves out null
 * fields; subclasses append their own fields last.
 */
package dk.dibs.android.library;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the DIBS payment SDK's PaymentData: what the payment window is loaded with. Its
 * window data are the fields sent to DIBS, URL-encoded, that the MAC is calculated over.
 */
public abstract class PaymentData {

    private final String merchantId;
    private final String currency;
    private final String orderId;
    private String language;
    private boolean test;
    private Theme theme;
    private String customThemeCSS;
    private String calculatedMAC;

    protected PaymentData(String merchantId, String currency, String orderId) {
        this.merchantId = merchantId;
        this.currency = currency;
        this.orderId = orderId;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setTest(boolean test) {
        this.test = test;
    }

    public void setTheme(Theme theme) {
        this.theme = theme;
    }

    public void setCustomThemeCSS(String customThemeCSS) {
        this.customThemeCSS = customThemeCSS;
    }

    public void setCalculatedMAC(String calculatedMAC) {
        this.calculatedMAC = calculatedMAC;
    }

    public String getOrderId() {
        return orderId;
    }

    public Map<String, String> getPaymentWindowData() {
        Map<String, String> data = new LinkedHashMap<>();
        put(data, "merchant", merchantId);
        put(data, "currency", currency);
        put(data, "orderid", orderId);
        put(data, "lang", language);
        if (test) {
            put(data, "test", "1");
        }
        if (theme == Theme.CUSTOM) {
            put(data, "custom_theme", customThemeCSS);
        }
        addPaymentWindowData(data);
        return data;
    }

    /** Adds the fields of the kind of payment. */
    protected abstract void addPaymentWindowData(Map<String, String> data);

    protected static void put(Map<String, String> data, String key, String value) {
        if (value == null) {
            return;
        }
        try {
            data.put(key, URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
