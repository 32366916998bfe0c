package dk.danskebank.mobilepay.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import dk.danskebank.mobilepay.sdk.model.FailureResult;
import dk.danskebank.mobilepay.sdk.model.Payment;
import dk.danskebank.mobilepay.sdk.model.SuccessResult;

/**
 * Stand-in for the MobilePay SDK: makes the intent that hands a payment to the MobilePay app and
 * reads the answer. Whether the app is installed is asked of the PackageManager. It is a billing
 * stand-in: every payment answers onCancel (unpaid) unless a test has called
 * {@link #acceptPayment(String)}; only then does the next answer with RESULT_OK succeed with that
 * transaction id.
 */
public class MobilePay {

    public static final String ACTION_PAY = "dk.danskebank.mobilepay.sdk.PAY";
    public static final String EXTRA_MERCHANT_ID = "merchantId";
    public static final String EXTRA_ORDER_ID = "orderId";
    public static final String EXTRA_PRODUCT_PRICE = "productPrice";
    public static final String EXTRA_CAPTURE_TYPE = "captureType";

    private static final MobilePay INSTANCE = new MobilePay();

    private String merchantId;
    private Country country;
    private CaptureType captureType = CaptureType.RESERVE;
    private Payment paymentInProgress;
    private String acceptedTransactionId;

    private MobilePay() {
    }

    public static MobilePay getInstance() {
        return INSTANCE;
    }

    public synchronized void init(String merchantId, Country country) {
        this.merchantId = merchantId;
        this.country = country;
    }

    public synchronized void setCaptureType(CaptureType captureType) {
        this.captureType = captureType;
    }

    public synchronized boolean isMobilePayInstalled(Context context) {
        checkInitialized();
        try {
            context.getPackageManager().getPackageInfo(country.appPackage, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public synchronized Intent createPaymentIntent(Payment payment) {
        checkInitialized();
        paymentInProgress = payment;
        Intent intent = new Intent(ACTION_PAY);
        intent.setPackage(country.appPackage);
        intent.putExtra(EXTRA_MERCHANT_ID, merchantId);
        intent.putExtra(EXTRA_ORDER_ID, payment.getOrderId());
        intent.putExtra(EXTRA_PRODUCT_PRICE, String.valueOf(payment.getProductPrice()));
        intent.putExtra(EXTRA_CAPTURE_TYPE, captureType.name());
        return intent;
    }

    /** Opens the MobilePay app's page in the app store. */
    public synchronized Intent createDownloadMobilePayIntent(Context context) {
        checkInitialized();
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + country.appPackage));
    }

    /**
     * The data intent is ignored here. The real SDK reads the outcome from it, while here only
     * acceptPayment can make a payment succeed.
     */
    public void handleResult(int resultCode, Intent data, ResultCallback callback) {
        Payment payment;
        String transactionId;
        synchronized (this) {
            payment = paymentInProgress;
            transactionId = acceptedTransactionId;
            paymentInProgress = null;
            acceptedTransactionId = null;
        }
        if (payment == null) {
            callback.onFailure(new FailureResult(null, "No MobilePay payment in progress"));
        } else if (resultCode == Activity.RESULT_OK && transactionId != null) {
            callback.onSuccess(new SuccessResult(payment.getOrderId(), transactionId));
        } else {
            callback.onCancel();
        }
    }

    /** For tests only: the payment in progress is accepted with the transaction id. */
    public synchronized void acceptPayment(String transactionId) {
        acceptedTransactionId = transactionId;
    }

    private void checkInitialized() {
        if (country == null) {
            throw new IllegalStateException("MobilePay is not initialized: call init() first");
        }
    }
}
