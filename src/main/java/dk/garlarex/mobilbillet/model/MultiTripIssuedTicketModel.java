/*
 * An issued multi-trip ticket with an int start zone and its name and address, zone count, color
 * code and device id.
 */
package dk.garlarex.mobilbillet.model;

@SuppressWarnings("UnusedDeclaration")
public class MultiTripIssuedTicketModel extends TicketModel {

    public int startZone;

    public String startZoneName;

    public String startAddress;

    public int numberOfZones;

    public int zoneColorCode;

    public String deviceId;

    public MultiTripIssuedTicketModel() {
    }

}
