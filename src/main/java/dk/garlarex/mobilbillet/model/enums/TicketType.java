/*
 * Two ticket types: PartTime and FullTime.
 */
package dk.garlarex.mobilbillet.model.enums;

public enum TicketType {
    PartTime,
    FullTime
}
