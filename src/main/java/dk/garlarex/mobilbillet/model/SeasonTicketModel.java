/*
 * An owned season ticket with type, identification, zone names, color, info text, invalid time
 * spans, device and price.
 */
package dk.garlarex.mobilbillet.model;

import java.util.List;

@SuppressWarnings("UnusedDeclaration")
public class SeasonTicketModel extends TicketModel {

    public String typeName;

    public CustomerSeasonIdModel customerIdentification;

    public String startZoneName;

    public String viaZoneName;

    public String endZoneName;

    public int numberOfZones;

    public int zoneColorCode;

    public String infoText;

    public List<InvalidSeasonTicketTimeSpansModel> invalidTimeSpans;

    public String deviceId;

    public int price;

    public SeasonTicketModel() {
    }

    /**
     * True only when invalidTimeSpans is non-null and has at least one span; a null or empty list
     * both give false.
     */
    public boolean isPartTime() {
        return ((invalidTimeSpans != null) && (!invalidTimeSpans.isEmpty()));
    }

}
