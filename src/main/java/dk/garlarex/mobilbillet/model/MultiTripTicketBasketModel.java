/*
 * Basket reply for a multi-trip ticket. It adds passenger type, zone count and initial trip count
 * to the order id and price.
 */
package dk.garlarex.mobilbillet.model;

import dk.garlarex.mobilbillet.model.enums.PassengerTypeModel;

@SuppressWarnings("UnusedDeclaration")
public class MultiTripTicketBasketModel extends BasketModel {

    public PassengerTypeModel passengerType;

    public int numberOfZones;

    public int initialNumberOfTrips;

    public MultiTripTicketBasketModel() {
    }

}
