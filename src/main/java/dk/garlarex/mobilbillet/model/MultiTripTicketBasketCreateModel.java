/*
 * Request to buy a multi-trip ticket, given as a passenger type and a number of zones.
 */
package dk.garlarex.mobilbillet.model;

import dk.garlarex.mobilbillet.model.enums.PassengerTypeModel;

@SuppressWarnings("UnusedDeclaration")
public class MultiTripTicketBasketCreateModel {

    public PassengerTypeModel passengerType;

    public int numberOfZones;

    public MultiTripTicketBasketCreateModel() {
    }

}
