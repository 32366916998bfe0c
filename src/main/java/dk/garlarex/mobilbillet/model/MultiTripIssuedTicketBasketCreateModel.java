/*
 * Request to issue trips from an owned multi-trip ticket. It gives the ticket id, clip count,
 * start zone and address, validity start and device.
 */
package dk.garlarex.mobilbillet.model;

@SuppressWarnings("UnusedDeclaration")
public class MultiTripIssuedTicketBasketCreateModel {

    public int ticketId;

    public int numberOfClips;

    public String startZone;

    public String startAddress;

    public String validFrom;

    public String deviceId;

    public MultiTripIssuedTicketBasketCreateModel() {
    }

}
