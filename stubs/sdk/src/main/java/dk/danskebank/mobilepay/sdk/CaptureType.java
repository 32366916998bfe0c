package dk.danskebank.mobilepay.sdk;

/**
 * Stand-in for the MobilePay SDK's CaptureType: how a payment's amount is taken.
 */
public enum CaptureType {
    /** The amount is only reserved on the card; the merchant takes it later. */
    RESERVE
}
