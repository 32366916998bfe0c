package dk.garlarex.mobilbillet.remote;

import dk.garlarex.mobilbillet.model.FavoriteInventory;
import dk.garlarex.mobilbillet.model.FixedPriceProductModel;
import dk.garlarex.mobilbillet.model.TicketInventory;

/**
 * Hands out the fetchers for the ticket inventory, the favourites and the fixed-price products.
 */
public interface IFetchersFactory {

    IFetcher<TicketInventory> getTicketInventoryFetcher();

    IFetcher<FavoriteInventory> getFavoriteInventoryFetcher();

    /**
     * The fixed-price products come as a plain array, not as a wrapper model like the other two.
     */
    IFetcher<FixedPriceProductModel[]> getFixedPriceProductFetcher();
}
