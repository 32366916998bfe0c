package dk.danskebank.mobilepay.sdk;

import dk.danskebank.mobilepay.sdk.model.FailureResult;
import dk.danskebank.mobilepay.sdk.model.SuccessResult;

/**
 * Stand-in for the MobilePay SDK's ResultCallback: the outcome of a payment.
 */
public interface ResultCallback {
    void onSuccess(SuccessResult result);

    void onFailure(FailureResult result);

    void onCancel();
}
