/*
 * Three ticket kinds: Regular, MultiTrip and FixedPrice.
 */
package dk.garlarex.mobilbillet.model.enums;

public enum TicketKind {
    Regular,
    MultiTrip,
    FixedPrice
}
