/*
 * An owned multi-trip ticket: id, passenger type, zones, trips left, price and zone color code.
 */
package dk.garlarex.mobilbillet.model;

import dk.garlarex.mobilbillet.model.enums.PassengerTypeModel;

@SuppressWarnings("UnusedDeclaration")
public class MultiTripTicketModel {

    public int id;

    public PassengerTypeModel passengerType;

    public int numberOfZones;

    public int tripsLeft;

    public int price;

    public int zoneColorCode;

    public MultiTripTicketModel() {
    }

}
