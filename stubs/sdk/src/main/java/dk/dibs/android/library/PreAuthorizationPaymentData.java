package dk.dibs.android.library;

import android.text.TextUtils;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the DIBS payment SDK's PreAuthorizationPaymentData: registers a card, with the card
 * types that may be used, for later payments; its transaction id is the card's ticket.
 */
public class PreAuthorizationPaymentData extends PaymentData {

    private final List<String> payTypes;

    public PreAuthorizationPaymentData(String merchantId, String currency, String orderId, List<String> payTypes) {
        super(merchantId, currency, orderId);
        this.payTypes = payTypes;
    }

    @Override
    protected void addPaymentWindowData(Map<String, String> data) {
        put(data, "preauth", "true");
        if (payTypes != null) {
            put(data, "paytype", TextUtils.join(",", payTypes));
        }
    }
}
