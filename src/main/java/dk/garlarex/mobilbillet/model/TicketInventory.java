/*
 * Holds one list per ticket category (single-trip, multi-trip, issued multi-trip, fixed-price,
 * season) with no logic of its own.
 */
package dk.garlarex.mobilbillet.model;

import java.util.List;

public class TicketInventory {

    public List<SingleTripTicketModel> singleTripTickets;
    public List<MultiTripTicketModel> multiTripTickets;
    public List<MultiTripIssuedTicketModel> multiTripIssuedTickets;
    public List<FixedPriceTicketModel> fixedPriceTickets;
    public List<SeasonTicketModel> seasonTickets;
}
