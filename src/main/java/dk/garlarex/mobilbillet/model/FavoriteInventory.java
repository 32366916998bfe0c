/*
 * Groups saved favorites into three lists by ticket kind: single-trip, multi-trip and season. Any
 * list may be null when it is not set.
 */
package dk.garlarex.mobilbillet.model;

import java.util.List;

@SuppressWarnings("UnusedDeclaration")
public class FavoriteInventory {

    public List<SingleTripTicketFavoriteModel> singleTripTickets;

    public List<MultiTripTicketFavoriteModel> multiTripTickets;

    public List<SeasonTicketFavoriteModel> seasonTickets;

    public FavoriteInventory() {
    }

}
