package dk.danskebank.mobilepay.sdk.model;

/**
 * Stand-in for the MobilePay SDK's SuccessResult: the order paid and its transaction id.
 */
public class SuccessResult {

    private final String orderId;
    private final String transactionId;

    public SuccessResult(String orderId, String transactionId) {
        this.orderId = orderId;
        this.transactionId = transactionId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getTransactionId() {
        return transactionId;
    }
}
