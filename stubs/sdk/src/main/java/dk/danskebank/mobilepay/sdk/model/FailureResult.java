package dk.danskebank.mobilepay.sdk.model;

/**
 * Stand-in for the MobilePay SDK's FailureResult: why a payment failed.
 */
public class FailureResult {

    private final String orderId;
    private final String errorMessage;

    public FailureResult(String orderId, String errorMessage) {
        this.orderId = orderId;
        this.errorMessage = errorMessage;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
