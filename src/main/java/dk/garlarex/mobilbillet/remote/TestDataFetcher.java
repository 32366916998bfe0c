/*
 * Supplies canned ticket data in place of real network fetchers, so screens can run without a
 * server. A static initializer fills one shared TicketInventory with five single-trip and five
 * multi-trip tickets and leaves the other ticket lists empty. The ticket inventory fetcher waits
 * 1.5 seconds on a background thread and then posts the success callback to the main looper of
 * MBApp. Its cached value stays null until that delivery has happened. The favorite and
 * fixed-price fetchers report an IOException on every fetch and never hold data.
 */
package dk.garlarex.mobilbillet.remote;

import android.content.Context;
import android.os.Handler;

import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.model.FavoriteInventory;
import dk.garlarex.mobilbillet.model.FixedPriceProductModel;
import dk.garlarex.mobilbillet.model.MultiTripTicketModel;
import dk.garlarex.mobilbillet.model.SingleTripTicketModel;
import dk.garlarex.mobilbillet.model.TicketInventory;
import dk.garlarex.mobilbillet.model.enums.PassengerTypeModel;
import dk.garlarex.mobilbillet.utils.AppLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class TestDataFetcher implements IFetchersFactory {
    /**
     * Pool of digit characters that genControlCode draws from.
     */
    private static final String RANDOM_INT_LIB = "0123456789";


    /**
     * Every ticket fetch delivers this same object, so all listeners receive one shared inventory
     * instead of copies.
     */
    private static final TicketInventory ticketsInventory;
    static {
        ticketsInventory = new TicketInventory();
    }
    /**
     * Static field initializers and static blocks run in the order they appear, so these lists
     * already exist when the block below fills them.
     */
    private static final ArrayList<SingleTripTicketModel> singleTripTickets = new ArrayList<>();
    private static final ArrayList<MultiTripTicketModel> multiTripTickets = new ArrayList<>();
    static {
        // Single-trip tickets get ids 1 to 5 and multi-trip tickets get ids 6 to 10, so ids are
        // unique across both lists.
        singleTripTickets.add(createSingle(1,
                PassengerTypeModel.Group,
                3,
                4478190,
                150.0,
                "Arhusgade",
                "Odense",
                "2016-07-10T16:15:00")
        );
        singleTripTickets.add(createSingle(2,
                PassengerTypeModel.Adult,
                2,
                16498733,
                100.0,
                "Amsterdam",
                "Helsingør",
                "2016-02-18T14:16:00")
        );
        singleTripTickets.add(createSingle(3,
                PassengerTypeModel.Senior,
                8,
                4178160,
                720.0,
                "Copenhagen",
                "Fredericia",
                "2016-03-24T01:34:00")
        );
        singleTripTickets.add(createSingle(4,
                PassengerTypeModel.Group,
                5,
                16498733,
                300.0,
                "Esbjerg",
                "Tårnby",
                "2016-04-01T13:55:00")
        );
        singleTripTickets.add(createSingle(5,
                PassengerTypeModel.Child,
                4,
                4100160,
                200.0,
                "Kolding",
                "Aarhus",
                "2016-01-22T22:00:00")
        );
        // createMulti takes its arguments in a different order from createSingle: id, zone color
        // code, zones, price, trips left, passenger type. For example, this line gives id 6, color
        // 8273892, 1 zone, price 200, 7 trips left and an Adult passenger.
        multiTripTickets.add(createMulti(6, 8273892, 1, 200, 7, PassengerTypeModel.Adult));
        multiTripTickets.add(createMulti(7, 16498733, 4, 500, 8, PassengerTypeModel.Child));
        multiTripTickets.add(createMulti(8, 4100160, 7, 330, 1, PassengerTypeModel.Senior));
        multiTripTickets.add(createMulti(9, 4478190, 2, 110, 0, PassengerTypeModel.Child));
        multiTripTickets.add(createMulti(10, 4378202, 8, 200, 3, PassengerTypeModel.Adult));
        ticketsInventory.singleTripTickets = singleTripTickets;
        ticketsInventory.multiTripTickets = multiTripTickets;
        // These lists are empty rather than null. Collections.emptyList is immutable, so adding to
        // these lists throws UnsupportedOperationException.
        ticketsInventory.multiTripIssuedTickets = Collections.emptyList();
        ticketsInventory.fixedPriceTickets = Collections.emptyList();
        ticketsInventory.seasonTickets = Collections.emptyList();

    }

    /**
     * Builds ten random digits and parses them as a number, so leading zeros vanish and the result
     * lies between 0 and 9,999,999,999. That range fits a long but not an int. Each call creates a
     * new Random, so the tickets get independent codes.
     */
    private static long genControlCode() {
        final Random rnd = new Random();
        final StringBuffer code = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            code.append(RANDOM_INT_LIB.charAt(rnd.nextInt(RANDOM_INT_LIB.length())));
        }
        return Long.parseLong(code.toString());
    }

    /**
     * Maps the arguments onto a new model and adds a fixed purchaser name and a random control
     * code. The validUntil string is stored as given, without parsing.
     */
    private static SingleTripTicketModel createSingle(
            final int id,
            final PassengerTypeModel type,
            final int numberOfZones,
            final int zoneColorCode,
            final double price,
            final String startAddress,
            final String endAddress,
            final String validUntil
    ) {
        final SingleTripTicketModel result = new SingleTripTicketModel();
        result.numberOfZones = numberOfZones;
        result.endAddress = endAddress;
        result.id = id;
        // The cast truncates toward zero, so 150.0 becomes 150, and a price of 99.9 would become
        // 99.
        result.price = (int) price;
        result.startAddress = startAddress;
        result.controlCode = genControlCode();
        result.validTo = validUntil;
        result.purchaserName = "User Name";
        result.zoneColorCode = zoneColorCode;
        return result;
    }

    /**
     * Sets only the fields passed in; no control code, addresses or validity time are assigned.
     */
    private static MultiTripTicketModel createMulti(
        final int id,
        final int zoneColorCode,
        final int numberOfZones,
        final int price,
        final int tripLeft,
        final PassengerTypeModel passengerType
    ) {
        final MultiTripTicketModel result = new MultiTripTicketModel();
        result.id = id;
        result.numberOfZones = numberOfZones;
        result.price = price;
        result.tripsLeft = tripLeft;
        result.passengerType = passengerType;
        result.zoneColorCode = zoneColorCode;
        return result;
    }

    /**
     * Posting to the main looper makes listener callbacks run on the UI thread rather than on the
     * worker thread that slept.
     */
    private void runOnMainThread(Runnable r) {
        new Handler(MBApp.get().getMainLooper()).post(r);
    }

    @Override
    public IFetcher<TicketInventory> getTicketInventoryFetcher() {
        return new IFetcher<TicketInventory>() {
            // Becomes true only when a non-null listener has been handed the inventory, so a fetch
            // without a listener never fills the cache.
            public boolean mFetched;

            @Override
            public void fetch(Context context, final Listener<TicketInventory> listener) {
                // Each call starts its own thread, so overlapping fetches each deliver a separate
                // callback.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Simulated latency. An interrupt is only logged, and the result is
                            // still delivered afterwards.
                            Thread.sleep(1500);
                        } catch (InterruptedException cause) {
                            AppLog.error("TestDataFetcher", "Thread interrupted", cause);
                        }

                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    mFetched = true;
                                    listener.onFetchSuccess(ticketsInventory);
                                }
                            }
                        });
                    }
                }).start();
            }

            @Override
            public TicketInventory getCachedValue() {
                // Returns null before the first delivered fetch, even though the inventory itself
                // already exists.
                return mFetched ? ticketsInventory : null;
            }

            @Override
            public boolean containsData() {
                return mFetched;
            }

            @Override
            public void clearCache() {}
        };
    }

    @Override
    public IFetcher<FavoriteInventory> getFavoriteInventoryFetcher() {
        return new IFetcher<FavoriteInventory>() {
            @Override
            public void fetch(Context context, final Listener<FavoriteInventory> listener) {
                // Reports the error at once on the caller's thread, unlike the delayed,
                // main-thread delivery of the ticket fetcher; the listener is used without a null
                // check.
                listener.onFetchError(NetworkingError.IOException);
            }

            @Override
            public FavoriteInventory getCachedValue() {
                return null;
            }

            @Override
            public boolean containsData() {
                return false;
            }

            @Override
            public void clearCache() {}
        };
    }


    @Override
    public IFetcher<FixedPriceProductModel[]> getFixedPriceProductFetcher() {
        return new IFetcher<FixedPriceProductModel[]>() {
            @Override
            public void fetch(Context context, final Listener<FixedPriceProductModel[]> listener) {
                listener.onFetchError(NetworkingError.IOException);
            }

            @Override
            public FixedPriceProductModel[] getCachedValue() {
                // Returns an empty array rather than null, even though containsData reports false.
                return new FixedPriceProductModel[0];
            }

            @Override
            public boolean containsData() {
                return false;
            }

            @Override
            public void clearCache() {}
        };
    }
}
