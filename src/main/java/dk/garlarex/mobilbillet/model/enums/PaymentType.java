/*
 * Four payment type constants; ordinal values follow the declaration order shown.
 */
package dk.garlarex.mobilbillet.model.enums;

public enum PaymentType {
    Dibs,
    MobilePay,
    paymentType,
    Undefined
}
