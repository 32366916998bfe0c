/*
 * Wraps the MobilePay SDK singleton. initialize must run exactly once, and it sets the merchant,
 * the country and reserve capture. After that, processPayment either starts the MobilePay app with
 * a payment intent or offers an install dialog if the app is missing. handleResult passes the
 * returned activity result back to the SDK. The static sInitialized flag enforces this order
 * through assertions.
 */
package dk.garlarex.mobilbillet.payments;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentManager;

import dk.danskebank.mobilepay.sdk.CaptureType;
import dk.danskebank.mobilepay.sdk.Country;
import dk.danskebank.mobilepay.sdk.MobilePay;
import dk.danskebank.mobilepay.sdk.ResultCallback;
import dk.danskebank.mobilepay.sdk.model.Payment;
import dk.garlarex.mobilbillet.model.BasketModel;
import dk.garlarex.mobilbillet.utils.Assertions;
import dk.garlarex.mobilbillet.utils.dialogs.InstallMobilePayDialogFragment;

import java.math.BigDecimal;

public class MobilePayUtil {
    @Deprecated
    public static final String MERCHANT_ID = "MOBILEPAY_MERCHANT_ID_PLACEHOLDER";
    /**
     * Process-wide flag; it is set only after both SDK calls in initialize have returned.
     */
    private static boolean sInitialized = false;

    /**
     * A second call fails the assertFalse check, and a missing call fails the checks in
     * processPayment and handleResult.
     */
    public static void initialize() {
        Assertions.assertFalse(sInitialized, "MobilePayUtil::initialize() called twice.");
        MobilePay.getInstance().init(MERCHANT_ID, Country.DENMARK);
        MobilePay.getInstance().setCaptureType(CaptureType.RESERVE);
        sInitialized = true;
    }

    /**
     * The price goes to MobilePay through BigDecimal.valueOf, without the ×100 scaling that the
     * DIBS purchase applies.
     */
    public static void processPayment(MobilePayPaymentHolder paymentHolder, int requestCode, BasketModel basketModel, InstallMobilePayDialogFragment.Listener listener) {
        processPayment(paymentHolder, requestCode, BigDecimal.valueOf(basketModel.price), basketModel.orderId, listener);
    }

    private static void processPayment(MobilePayPaymentHolder paymentHolder, int requestCode, BigDecimal price, String orderId, InstallMobilePayDialogFragment.Listener listener) {
        Assertions.assertTrue(sInitialized, "MobilePayUtil::initialize() not called");

        // The install check picks the branch, so no payment intent is created when the app is
        // absent.
        boolean mobilePayInstalled = MobilePay.getInstance().isMobilePayInstalled(paymentHolder.getContext());

        if (mobilePayInstalled) {
            // Create a new Payment object with the payment details and then create an intent for the payment.
            Payment payment = new Payment();
            payment.setProductPrice(price);
            payment.setOrderId(orderId);

            Intent intent = MobilePay.getInstance().createPaymentIntent(payment);

            // Start the MobilePay app
            paymentHolder.startActivityForResult(intent, requestCode);
        } else {
            // Offer the user to install MobilePay
            InstallMobilePayDialogFragment dialog = new InstallMobilePayDialogFragment();
            // The caller's listener is told when the install dialog closes, so it can retry the
            // payment or abandon it.
            dialog.setOnDialogClosedListener(listener);
            dialog.show(paymentHolder.getSupportFragmentManager(), "INSTALL_MOBILE_PAY_DIALOG_TAG");
        }
    }

    /**
     * Call this from onActivityResult for the request code given to processPayment. The SDK then
     * reports the outcome through resultCallback.
     */
    public static void handleResult(int resultCode, Intent data, ResultCallback resultCallback) {
        Assertions.assertTrue(sInitialized, "MobilePayUtil::initialize() not called");
        MobilePay.getInstance().handleResult(resultCode, data, resultCallback);
    }

    /**
     * Provides what processPayment needs from its caller: a way to start the intent, a fragment
     * manager for the dialog and a context for the install check.
     */
    public interface MobilePayPaymentHolder {
        void startActivityForResult(Intent intent, int requestCode);
        FragmentManager getSupportFragmentManager();
        Context getContext();
    }
}
