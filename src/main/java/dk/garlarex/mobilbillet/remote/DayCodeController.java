package dk.garlarex.mobilbillet.remote;

import android.content.Context;

import dk.garlarex.mobilbillet.model.HexRgbDayCodeModel;
import dk.garlarex.mobilbillet.model.TicketInventory;
import dk.garlarex.mobilbillet.model.TicketModel;
import dk.garlarex.mobilbillet.utils.TicketHelper;
import dk.garlarex.mobilbillet.utils.date.DateTimeUtils;
import dk.garlarex.mobilbillet.utils.rxmini.android.SingleObjectStorage;

import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Subscription;
import rx.functions.Action1;

/**
 * Keeps the current day code from the server, which ticket previews show, and tells subscribers
 * when it changes. The network client is only reached on a refresh.
 */
public class DayCodeController {

    private static final String PREFERENCES_KEY = "key.day_code";

    private final Context context;
    private final IFetchersFactory fetchersFactory;
    private final SingleObjectStorage<HexRgbDayCodeModel> storage;

    public DayCodeController(Context context, IFetchersFactory fetchersFactory) {
        // The application context, so a long-lived controller holds no activity.
        this.context = context.getApplicationContext();
        this.fetchersFactory = fetchersFactory;
        // Null default: get() returns null until a day code has been stored.
        this.storage = new SingleObjectStorage<>(context, PREFERENCES_KEY, HexRgbDayCodeModel.class, null);
    }

    /**
     * Asks the server for the day code; a failure keeps the last one.
     */
    public void refresh() {
        NetworkClient.get(context).getGarlarexAPI().getHexRgbDayCode().enqueue(new Callback<HexRgbDayCodeModel>() {
            @Override
            public void onResponse(Call<HexRgbDayCodeModel> call, Response<HexRgbDayCodeModel> response) {
                if (response.isSuccess() && response.body() != null) {
                    // Stored values reach the subscribers; an empty body keeps the old code.
                    storage.put(response.body());
                }
            }

            @Override
            public void onFailure(Call<HexRgbDayCodeModel> call, Throwable t) {
            }
        });
    }

    /**
     * Refreshes only while the last fetched ticket inventory holds a valid ticket, in use or
     * waiting for its start.
     */
    public void refreshIfActive() {
        // Only the cached inventory is read; nothing is fetched, and with no cached inventory
        // there is no refresh.
        TicketInventory inventory = fetchersFactory.getTicketInventoryFetcher().getCachedValue();
        if (inventory != null && (hasValid(inventory.singleTripTickets) || hasValid(inventory.multiTripIssuedTickets)
                || hasValid(inventory.fixedPriceTickets) || hasValid(inventory.seasonTickets))) {
            refresh();
        }
    }

    private static boolean hasValid(List<? extends TicketModel> tickets) {
        if (tickets != null) {
            for (TicketModel ticket : tickets) {
                // A ticket with no validTo, or one whose validTo parses to null, does not count.
                Date validTo = ticket.validTo == null ? null : DateTimeUtils.parse(ticket.validTo);
                if (validTo != null && TicketHelper.checkIfDateValid(validTo)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The subscriber gets the current day code at once, then every new one.
     */
    public Subscription subscribe(Action1<HexRgbDayCodeModel> action) {
        // Unsubscribing the returned Subscription stops the updates.
        return storage.subscribe(action);
    }

    public HexRgbDayCodeModel get() {
        return storage.get();
    }
}
