/*
 * Shared DIBS settings and helpers. It holds the merchant and currency constants, the accepted pay
 * types, an error-code-to-text table, the custom theme setup and the HMAC-SHA256 MAC over the
 * payment window fields. processPayment starts DibsPaymentActivity for a basket through a
 * caller-supplied starter interface.
 */
package dk.garlarex.mobilbillet.payments;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

import dk.dibs.android.library.PaymentData;
import dk.dibs.android.library.Theme;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.model.BasketModel;
import dk.garlarex.mobilbillet.utils.AppLog;
import dk.garlarex.mobilbillet.utils.ColorUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class DIBSUtil {
    public static final String MERCHANT_ID = "DIBS_MERCHANT_ID_PLACEHOLDER";
    public static final String CURRENCY_CODE = "DKK";
    public static final String LANGUAGE = "da_DK";
    public static final String DEBUG_ORDER_ID = "DIBSPreAuthOrder";
    public static final String APPROVAL_CODE_KEY = "approvalcode";
    public static final String TRANSACTION_KEY = "transact";

    /**
     * Built by Arrays.asList, so the list has a fixed size: add and remove throw, while set still
     * works.
     */
    public static final List<String> PAY_TYPES = Arrays.asList("DK", "V-DK", "VISA", "ELEC", "AMEX", "MC", "MTRO");

    /**
     * Read as a hex string; calculateMac decodes it into the raw HMAC key bytes.
     */
    public static final String MAC_HEX = "DIBS_MAC_KEY_HEX_PLACEHOLDER";

    /**
     * Filled once in the static block with codes 0 to 11 and 20. Other codes have no entry and
     * fall back to the server's text.
     */
    public static final Map<Integer, Integer> CODE_TO_MESSAGE_MAPPING = new HashMap<>();

    static {
        CODE_TO_MESSAGE_MAPPING.put(0, R.string.dibs_error_0);
        CODE_TO_MESSAGE_MAPPING.put(1, R.string.dibs_error_1);
        CODE_TO_MESSAGE_MAPPING.put(2, R.string.dibs_error_2);
        CODE_TO_MESSAGE_MAPPING.put(3, R.string.dibs_error_3);
        CODE_TO_MESSAGE_MAPPING.put(4, R.string.dibs_error_4);
        CODE_TO_MESSAGE_MAPPING.put(5, R.string.dibs_error_5);
        CODE_TO_MESSAGE_MAPPING.put(6, R.string.dibs_error_6);
        CODE_TO_MESSAGE_MAPPING.put(7, R.string.dibs_error_7);
        CODE_TO_MESSAGE_MAPPING.put(8, R.string.dibs_error_8);
        CODE_TO_MESSAGE_MAPPING.put(9, R.string.dibs_error_9);
        CODE_TO_MESSAGE_MAPPING.put(10, R.string.dibs_error_10);
        CODE_TO_MESSAGE_MAPPING.put(11, R.string.dibs_error_11);
        CODE_TO_MESSAGE_MAPPING.put(20, R.string.dibs_error_20);
    }

    /**
     * Looks up a localized string for known codes and otherwise returns defaultMessage unchanged,
     * which may be null. For example, code 7 gives the text of dibs_error_7, while code 12 gives
     * defaultMessage.
     */
    public static String getMessageByCode(Context context, int errorCode, String defaultMessage) {
        return CODE_TO_MESSAGE_MAPPING.containsKey(errorCode) ? context.getString(CODE_TO_MESSAGE_MAPPING.get(errorCode)) : defaultMessage;
    }

    /**
     * Sets the CUSTOM theme and passes three resource colors, converted to hex, as a JSON object.
     * The positional arguments put the app background first, then the button background, then the
     * button text, matching the order of the keys.
     */
    public static void applyTheme(Context context, PaymentData data) {
        data.setTheme(Theme.CUSTOM);

        String appBgColor        = ColorUtil.toHex(ContextCompat.getColor(context, R.color.dibs_app_bg_color));
        String buttonTextColor   = ColorUtil.toHex(ContextCompat.getColor(context, R.color.button_text_color));
        String buttonColor       = ColorUtil.toHex(ContextCompat.getColor(context, R.color.dibs_button_bg_color));

        String cssTemplate = "{" +
                "\"appBgColor\":\"%1$s\"," +
                "\"paybuttonBgColor\":\"%2$s\"," +
                "\"paybuttonFontColor\":\"%3$s\"}";

        String css = String.format(cssTemplate, appBgColor, buttonColor, buttonTextColor);

        data.setCustomThemeCSS(css);
    }

    /**
     * Starts the activity through the interface, so any caller that can start an activity for a
     * result can use it. The outcome comes back with DIBS_TICKET_KEY or RESULT_CANCELED under
     * requestCode.
     */
    public static void processPayment(Context context, ActivityForResultStarter activityForResultStarter, int requestCode, BasketModel basketModel) {
        activityForResultStarter.startActivityForResult(
            DibsPaymentActivity.prepareIntent(context, basketModel),
            requestCode
        );
    }

    /**
     * Copies the fields into a TreeMap, so keys are in natural String order, and drops
     * custom_theme and version. It URL-decodes each value and joins the pairs as key=value with
     * '&'. For example, {b:"2", a:"x%201"} becomes "a=x 1&b=2". It signs that text with
     * HMAC-SHA256 and returns lowercase hex, or logs and returns null if any of the caught
     * exceptions occurs.
     */
    public static String calculateMac(Map<String, String> paymentWindowData, String macHex) {
        String mac = null;
        try {
            SortedMap<String, String> sortedMap = new TreeMap<>(paymentWindowData);
            sortedMap.remove("custom_theme");
            sortedMap.remove("version");

            StringBuilder macMsg = new StringBuilder();
            for (SortedMap.Entry<String, String> entry : sortedMap.entrySet()) {
                // Writes the separator only between pairs, so there is no leading or trailing '&'.
                if (macMsg.length() != 0) {
                    macMsg.append('&');
                }
                // Values are signed in decoded form, so an encoded and an unencoded copy of the
                // same text give the same MAC.
                String value = URLDecoder.decode(entry.getValue(), "UTF-8");
                macMsg.append(entry.getKey()).append('=').append(value);
            }

            // An odd-length string or one with non-hex characters throws DecoderException, and the
            // method then returns null.
            byte[] macKey = Hex.decodeHex(macHex.toCharArray());

            Mac m = Mac.getInstance("HmacSHA256");
            m.init(new SecretKeySpec(macKey, "HmacSHA256"));
            byte[] calculatedMac = m.doFinal(macMsg.toString().getBytes(Charset.forName("UTF-8")));
            mac = new String(Hex.encodeHex(calculatedMac));
        } catch (NoSuchAlgorithmException | InvalidKeyException | DecoderException | UnsupportedEncodingException e) {
            AppLog.error("DIBSUtil", "Could not calculate mac", e);
        }
        return mac;
    }

    /**
     * Lets an Activity or a Fragment, which both have startActivityForResult, be passed to
     * processPayment.
     */
    public interface ActivityForResultStarter {
        void startActivityForResult(Intent intent, int requestCode);
    }
}
