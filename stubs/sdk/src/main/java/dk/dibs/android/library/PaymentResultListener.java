package dk.dibs.android.library;

import java.util.Map;

/**
 * Stand-in for the DIBS payment SDK's PaymentResultListener: what the payment window reports.
 */
public interface PaymentResultListener {
    void paymentAccepted(Map<String, String> paymentResult);

    void paymentCancelled(Map<String, String> paymentResult);

    void paymentWindowLoaded();

    void cancelUrlLoaded();

    void failedLoadingPaymentWindow();

    void errorOccurred(Map<String, String> paymentResult);
}
