package dk.garlarex.mobilbillet.remote;

import android.content.Context;

import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.model.FavoriteInventory;
import dk.garlarex.mobilbillet.model.FixedPriceProductModel;
import dk.garlarex.mobilbillet.model.TicketInventory;

import retrofit2.Call;

/**
 * Fetchers that ask the server and cache the last answer in preferences. One fetcher of each kind
 * is kept, so every caller shares it; the network client is only looked up when a fetch starts.
 */
public class FetchersFactoryImpl implements IFetchersFactory {

    private final IFetcher<TicketInventory> ticketInventoryFetcher =
            new CachingFetcher<TicketInventory>(new RetrofitFetcher.CacheParams<>(TicketInventory.class, "key.ticket_inventory")) {
                @Override
                protected Call<TicketInventory> doCall(Context context) {
                    // Timer refreshes may pass a null context once their fragment is detached.
                    String deviceId = MBApp.getDeviceIdController(MBApp.get()).getPlain();
                    // The device id may be null; the inventory is then asked for with a null id.
                    return NetworkClient.get(context).getGarlarexAPI().getTicketsInventory(deviceId);
                }
            };

    private final IFetcher<FavoriteInventory> favoriteInventoryFetcher =
            new CachingFetcher<FavoriteInventory>(new RetrofitFetcher.CacheParams<>(FavoriteInventory.class, "key.favorite_inventory")) {
                @Override
                protected Call<FavoriteInventory> doCall(Context context) {
                    return NetworkClient.get(context).getGarlarexAPI().getFavoriteInventory();
                }
            };

    private final IFetcher<FixedPriceProductModel[]> fixedPriceProductFetcher =
            new CachingFetcher<FixedPriceProductModel[]>(new RetrofitFetcher.CacheParams<>(FixedPriceProductModel[].class, "key.fixed_price_products")) {
                @Override
                protected Call<FixedPriceProductModel[]> doCall(Context context) {
                    return NetworkClient.get(context).getGarlarexAPI().getFixedPriceProducts();
                }
            };

    /**
     * The same instance on every call, so all callers share one cache.
     */
    @Override
    public IFetcher<TicketInventory> getTicketInventoryFetcher() {
        return ticketInventoryFetcher;
    }

    @Override
    public IFetcher<FavoriteInventory> getFavoriteInventoryFetcher() {
        return favoriteInventoryFetcher;
    }

    @Override
    public IFetcher<FixedPriceProductModel[]> getFixedPriceProductFetcher() {
        return fixedPriceProductFetcher;
    }

    /**
     * Holds data once a value is in the cache.
     */
    private abstract static class CachingFetcher<T> extends RetrofitFetcher<T> {

        CachingFetcher(CacheParams<T> cacheParams) {
            super(cacheParams);
        }

        @Override
        public boolean containsData() {
            // True for any cached value, however old; freshness is not checked here.
            return hasCachedValue();
        }
    }
}
