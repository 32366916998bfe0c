/*
 * An issued single-trip ticket with start, via and end addresses, int zones and names, zone count,
 * color code, device id and price.
 */
package dk.garlarex.mobilbillet.model;

@SuppressWarnings("UnusedDeclaration")
public class SingleTripTicketModel extends TicketModel {

    public String startAddress;

    public int startZone;

    public String startZoneName;

    public String viaAddress;

    public int viaZone;

    public String viaZoneName;

    public String endAddress;

    public int endZone;

    public String endZoneName;

    public int numberOfZones;

    public int zoneColorCode;

    public String deviceId;

    public int price;

    public SingleTripTicketModel() {
    }

}
