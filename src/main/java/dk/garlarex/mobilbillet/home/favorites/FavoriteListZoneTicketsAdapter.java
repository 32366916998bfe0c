/*
 * Adapter that shows saved favourite tickets in a RecyclerView and lets the user buy one again
 * with a tap. Rows are laid out in up to two sections: single-trip tickets followed by season
 * tickets under one header, then multi-trip tickets under a second header. Every position is
 * mapped to a view type and a list index by arithmetic over the three list sizes. A tap builds a
 * basket request from the favourite, sends it through NetworkClient and, if the fragment is still
 * resumed, opens a purchase activity for a result. A long-press hands the favourite to the delete
 * listener, and removeFavorite drops it from the lists. setFragmentListener must be called before
 * any row is tapped, because the request builders and callbacks read the fragment and request
 * codes it stores.
 */
package dk.garlarex.mobilbillet.home.favorites;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import dk.garlarex.mobilbillet.BuildConfig;
import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.home.clipcard.BuyClipcardRequestActivity;
import dk.garlarex.mobilbillet.home.season.BuySeasonCardActivity;
import dk.garlarex.mobilbillet.home.ticket.BuyTicketRequestActivity;
import dk.garlarex.mobilbillet.model.CustomerIdModel;
import dk.garlarex.mobilbillet.model.FavoriteInventory;
import dk.garlarex.mobilbillet.model.FavoriteModel;
import dk.garlarex.mobilbillet.model.MultiTripTicketBasketCreateModel;
import dk.garlarex.mobilbillet.model.MultiTripTicketBasketModel;
import dk.garlarex.mobilbillet.model.MultiTripTicketFavoriteModel;
import dk.garlarex.mobilbillet.model.SeasonCardBasketModel;
import dk.garlarex.mobilbillet.model.SeasonTicketBasketCreateModel;
import dk.garlarex.mobilbillet.model.SeasonTicketFavoriteModel;
import dk.garlarex.mobilbillet.model.SingleTripTicketBasketCreateModel;
import dk.garlarex.mobilbillet.model.SingleTripTicketBasketModel;
import dk.garlarex.mobilbillet.model.SingleTripTicketFavoriteModel;
import dk.garlarex.mobilbillet.remote.DeviceIdController;
import dk.garlarex.mobilbillet.remote.NetworkClient;
import dk.garlarex.mobilbillet.utils.AppLog;
import dk.garlarex.mobilbillet.utils.Assertions;
import dk.garlarex.mobilbillet.utils.ColorUtil;
import dk.garlarex.mobilbillet.utils.FileUtils;
import dk.garlarex.mobilbillet.utils.TicketHelper;
import dk.garlarex.mobilbillet.utils.date.DateTimeUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FavoriteListZoneTicketsAdapter extends RecyclerView.Adapter<FavoriteListZoneTicketsAdapter.FavoriteListItemViewHolder> {
    private static final String TAG = FavoriteListZoneTicketsAdapter.class.getSimpleName();

    /**
     * Distinct view-type codes. getItemViewType produces them, and onCreateViewHolder and
     * onBindViewHolder switch on them.
     */
    private static final int HEADER_SINGLE_TYPE = 11;
    private static final int HEADER_MULTI_TYPE = 21;
    private static final int REGULAR_SINGLE_TYPE = 12;
    private static final int REGULAR_MULTI_TYPE = 22;
    private static final int REGULAR_SEASON_TYPE = 32;


    /**
     * Common holder type so that one adapter can bind three models. Each subclass implements only
     * the init method for its own model and leaves the other two empty. Header rows reuse
     * ListSingleTicketsItemViewHolder, but only their title is set, and no init method is called
     * on them.
     */
    abstract class FavoriteListItemViewHolder extends RecyclerView.ViewHolder {
        protected View mView;
        public FavoriteListItemViewHolder(final View itemView) {
            super(itemView);
            mView = itemView;
        }

        public abstract void initWithSingleTripTicketModel(final SingleTripTicketFavoriteModel ticket);
        public abstract void initWithMultiTripTicketModel(final MultiTripTicketFavoriteModel ticket);
        public abstract void initWithSeasonTicketModel(final SeasonTicketFavoriteModel ticket);
    }

    /**
     * Receives true when a basket request starts. It receives false only when a callback runs
     * while the fragment is resumed.
     */
    public interface OnLoadingListener {
        void onLoadingStateChanged(boolean isLoading);
    }

    /**
     * The constructor may swap these for the inventory's own list objects. removeFavorite then
     * edits those same objects.
     */
    private List<SingleTripTicketFavoriteModel> singleTripTickets = new ArrayList<>();
    private List<MultiTripTicketFavoriteModel> multiTripTickets = new ArrayList<>();
    private List<SeasonTicketFavoriteModel> seasonTickets = new ArrayList<>();

    private OnLoadingListener listener;
    private DeleteFavoriteClickListener deleteListener;
    /**
     * Set by setFragmentListener. It supplies the context for the single-trip device id, the
     * isResumed checks in the callbacks, and the host for the purchase activities.
     */
    private Fragment parentFragment;
    /**
     * Request codes passed to the purchase activities, one per ticket kind, so the fragment can
     * tell their results apart.
     */
    private int requestIdSingleTicket;
    private int requestIdMultiTicket;
    private int requestIdSeasonTicket;


    /**
     * Any null list in the inventory is skipped, and its field keeps its empty list. A missing
     * kind then adds no rows and never triggers a null check elsewhere.
     */
    public FavoriteListZoneTicketsAdapter(@NonNull final FavoriteInventory inventory, @Nullable final DeleteFavoriteClickListener deleteListener, @Nullable final OnLoadingListener loadingListener) {
        if (inventory.seasonTickets != null)
            this.seasonTickets = inventory.seasonTickets;
        if (inventory.singleTripTickets != null)
            this.singleTripTickets = inventory.singleTripTickets;
        if (inventory.multiTripTickets != null)
            this.multiTripTickets = inventory.multiTripTickets;
        this.deleteListener = deleteListener;
        this.listener = loadingListener;
    }

    @Override
    public FavoriteListItemViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Both header types share the header layout and the single-trip holder class. A view type
        // outside the five codes leaves this null.
        FavoriteListItemViewHolder viewHolder = null;

        switch (viewType) {
            case HEADER_SINGLE_TYPE:
            case HEADER_MULTI_TYPE:
                viewHolder = new ListSingleTicketsItemViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.listitem_zoneticket_header, parent, false));
                break;
            case REGULAR_SINGLE_TYPE:
                viewHolder = new ListSingleTicketsItemViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.listitem_favorites_zoneticket, parent, false));
                break;
            case REGULAR_MULTI_TYPE:
                viewHolder = new ListMultiTicketsItemViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.listitem_favorites_zoneticket, parent, false));
                break;
            case REGULAR_SEASON_TYPE:
                viewHolder = new ListSeasonTicketsItemViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.listitem_favorites_zoneticket, parent, false));
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final FavoriteListItemViewHolder holder, final int position) {
        final int type = getItemViewType(position);
        switch (type) {
            case HEADER_SINGLE_TYPE:
                // The text of the first header depends on the build flag for season cards. Season
                // rows still appear under this header whenever seasonTickets is non-empty.
                int titleHeaderId = BuildConfig.SEASON_CARD_ENABLED ? R.string.favorites_singletickets_title : R.string.favorites_singletickets_title_no_season;
                ((TextView) holder.mView.findViewById(R.id.title)).setText(titleHeaderId);
                // The first section gets the fragment's top padding. The multi-trip header gets
                // element spacing instead, even when it is the first row because no single or
                // season tickets exist.
                holder.mView.findViewById(R.id.title).setPadding(0, holder.mView.getContext().getResources().getDimensionPixelSize(R.dimen.fragment_padding_top), 0, 0);
                break;
            case HEADER_MULTI_TYPE:
                ((TextView) holder.mView.findViewById(R.id.title)).setText(R.string.favorites_multitickets_title);
                holder.mView.findViewById(R.id.title).setPadding(0, holder.mView.getContext().getResources().getDimensionPixelSize(R.dimen.elements_spacing), 0, 0);
                break;
            case REGULAR_SINGLE_TYPE:
                // Converts the adapter position to a list index. With the header at 0 and the zero
                // position at 1, position 2 maps to singleTripTickets index 1.
                final SingleTripTicketFavoriteModel singleTicket = singleTripTickets.get(position - getSingleTicketZeroPosition());
                holder.initWithSingleTripTicketModel(singleTicket);
                break;
            case REGULAR_MULTI_TYPE:
                final MultiTripTicketFavoriteModel multiTicket = multiTripTickets.get(position - getMultiTicketZeroPosition());
                holder.initWithMultiTripTicketModel(multiTicket);
                break;
            case REGULAR_SEASON_TYPE:
                // Season rows follow the single-trip rows, so both the header offset and the
                // single count are subtracted. With 2 singles, position 3 gives 3 - 1 - 2 = 0, the
                // first season ticket.
                int singleTicketsSize = hasSingleTickets() ? singleTripTickets.size() : 0;
                final SeasonTicketFavoriteModel ticket = seasonTickets.get(position - getSingleTicketZeroPosition() - singleTicketsSize);
                holder.initWithSeasonTicketModel(ticket);
                break;
        }
    }

    // Season tickets are listed in the single ticket section, right after the single trip tickets.
    @Override
    public int getItemViewType(final int position) {
        // Trace with 2 singles, 1 season and 3 multis: 0 is the single header; 1 and 2 are
        // singles; 3 is below 1 + 2 and below 5, so it is a season row; 4 is the multi header; 5
        // to 7 are multis. When a section is empty, its zero position is -1, so its header test
        // compares against -2 and never matches.
        if (position == getSingleTicketZeroPosition() - 1)
            return HEADER_SINGLE_TYPE;
        else if (position == getMultiTicketZeroPosition() - 1)
            return HEADER_MULTI_TYPE;
        else if (position < getMultiTicketZeroPosition()) {
            // First position after the last single-trip row. Any position from here up to the
            // multi header belongs to a season ticket.
            int zeroPosition = getSingleTicketZeroPosition() + singleTripTickets.size();
            if (hasSingleTickets() && position >= zeroPosition)
                return REGULAR_SEASON_TYPE;
            else
                return REGULAR_SINGLE_TYPE;
        } else
            return REGULAR_MULTI_TYPE;
    }

    @Override
    public int getItemCount() {
        // Each non-empty section adds its rows plus one header. For 2 singles, 1 season and 3
        // multis that is (2 + 1 + 1) + (3 + 1) = 8, which matches the positions traced in
        // getItemViewType.
        int count = 0;

        if (this.hasSingleTickets()) {
            count += singleTripTickets.size() + 1;
            count += seasonTickets.size();
        }
        if (this.hasMultiTickets())
            count += multiTripTickets.size() + 1;

        return count;
    }

    private int getSingleTicketZeroPosition() {
        // Returns -1 when the section is absent, so position checks against it never match a real
        // position.
        return (hasSingleTickets()) ? 1 : -1;
    }

    private int getMultiTicketZeroPosition() {
        // The multi section starts after the first header, the singles and the seasons, plus its
        // own header: singles + seasons + 2. Without a first section it starts at 1, and with no
        // multis at all it is -1.
        return hasSingleTickets() ? singleTripTickets.size() + seasonTickets.size() + 2 : ((hasMultiTickets()) ? 1 : -1);
    }

    /**
     * Counts season tickets as well, because they share the single-trip section and its header.
     */
    public boolean hasSingleTickets() {
        return singleTripTickets.size() > 0 || seasonTickets.size() > 0;
    }

    public boolean hasMultiTickets() {
        return multiTripTickets.size() > 0;
    }

    public boolean hasSeasonTickets() {
        return seasonTickets.size() > 0;
    }

    /**
     * Must be called before any row is tapped. The request builders and every network callback
     * dereference parentFragment and read these request codes.
     */
    public void setFragmentListener(@NonNull final Fragment fragment, final int requestSingleId, final int requestMultiId, final int requestSeasonId) {
        this.parentFragment = fragment;
        this.requestIdSingleTicket = requestSingleId;
        this.requestIdMultiTicket = requestMultiId;
        this.requestIdSeasonTicket = requestSeasonId;
    }

    /**
     * Raises the loading state, sends the single-trip basket request, and on a resumed fragment
     * opens BuyTicketRequestActivity with the returned basket. When the fragment is no longer
     * resumed, the response is dropped and the loading state is not lowered.
     */
    private void createAndProcessSingleTripBasket(@NonNull final SingleTripTicketFavoriteModel model) {
        if (listener != null)
            listener.onLoadingStateChanged(true);
        NetworkClient.get().getGarlarexAPI()
                .orderSingleTrip(buildSingleTripBasketCreateModel(model))
                .enqueue(new Callback<SingleTripTicketBasketModel>() {
                    @Override
                    public void onResponse(final Call<SingleTripTicketBasketModel> call, final Response<SingleTripTicketBasketModel> response) {
                        if (parentFragment.isResumed()) {
                            if (listener != null)
                                listener.onLoadingStateChanged(false);
                            // A successful response with a null body matches neither branch. It
                            // only lowers the loading state, with nothing logged and no screen
                            // opened.
                            if (response.isSuccess() && response.body() != null)
                                BuyTicketRequestActivity.openForResult(parentFragment, response.body(), requestIdSingleTicket, true);
                            else if (!response.isSuccess()) {
                                // The error body text is preferred as the logged reason. If
                                // reading it throws, the logged reason falls back to the HTTP
                                // status message.
                                String reason = response.message();
                                if (response.errorBody() != null)
                                    try {
                                        reason = response.errorBody().string();
                                    } catch (IOException e) {
                                        reason = response.message();
                                    }
                                AppLog.error(TAG, "orderSingleTrip call failure: " + reason);
                            }
                        }
                    }

                    @Override
                    public void onFailure(final Call<SingleTripTicketBasketModel> call, final Throwable t) {
                        if (parentFragment.isResumed()) {
                            if (listener != null)
                                listener.onLoadingStateChanged(false);
                            AppLog.error(TAG, "orderSingleTrip call failure", t);
                        }
                    }
                });
    }


    /**
     * Copies the passenger counts, the start, via and end stops and zones, and the zone count from
     * the favourite. It adds the current time as the start of validity and the device id.
     */
    private SingleTripTicketBasketCreateModel buildSingleTripBasketCreateModel(final SingleTripTicketFavoriteModel model) {
        final SingleTripTicketBasketCreateModel result = new SingleTripTicketBasketCreateModel();

        final int adultsCount = model.numberOfAdults;
        final int childrenCount = model.numberOfChildren;
        final int seniorsCount = model.numberOfSeniors;

        result.numberOfAdults = adultsCount;
        result.numberOfChildren = childrenCount;
        result.numberOfSeniors = seniorsCount;

        result.startAddress = model.startStopTitle;
        result.startZone = model.startZoneId;
        result.endAddress = model.endStopTitle;
        result.endZone = model.endZoneId;
        result.numberOfZones = model.numberOfZones;

        result.viaAddress = model.viaStopTitle;
        result.viaZone = model.viaZoneId;
        // A single-trip ticket is always requested as valid from now, regardless of when the
        // favourite was saved. The date is sent as a formatted string.
        final Date validFrom = TicketHelper.prepareDateForServer(Calendar.getInstance().getTime());
        result.validFrom = DateTimeUtils.format(validFrom);

        // The device id is read with the fragment's context and assigned inside the assertion
        // call, so the assignment happens whether or not the assertion has any effect.
        Assertions.assertNotNull(result.deviceId = new DeviceIdController(parentFragment.getContext()).getPlain());
        return result;
    }

    /**
     * Same flow as the single-trip order, but for a clip card, opening BuyClipcardRequestActivity.
     * Here a successful response with a null body is logged by status code.
     */
    private void createAndProcessClipCardBasket(final MultiTripTicketFavoriteModel ticket) {
        if (listener != null)
            listener.onLoadingStateChanged(true);
        NetworkClient.get().getGarlarexAPI()
                .orderMultiTrip(buildMultiTripBasketCreateModel(ticket))
                .enqueue(new Callback<MultiTripTicketBasketModel>() {
                    @Override
                    public void onResponse(final Call<MultiTripTicketBasketModel> call, final Response<MultiTripTicketBasketModel> response) {
                        final boolean isAndroidResumed = parentFragment.isResumed();
                        if (isAndroidResumed) {
                            if (response.isSuccess() && response.body() != null)
                                BuyClipcardRequestActivity.openForResult(parentFragment, response.body(), requestIdMultiTicket, true);
                            else
                                AppLog.error(TAG, "Unsuccessful server response code = " + response.code());
                            if (listener != null)
                                listener.onLoadingStateChanged(false);
                        }
                    }

                    @Override
                    public void onFailure(final Call<MultiTripTicketBasketModel> call, final Throwable t) {
                        final boolean isAndroidResumed = parentFragment.isResumed();
                        if (isAndroidResumed) {
                            AppLog.error(TAG, "Failure happens: " + t.getMessage());
                            if (listener != null)
                                listener.onLoadingStateChanged(false);
                        }
                    }
                });
    }

    /**
     * The loading state is raised once here and lowered only by the callbacks in
     * orderSeasonTicket. The optional image download must therefore always chain into the order,
     * as both of its callbacks do.
     */
    private void createAndProcessSeasonTicketBasket(final SeasonTicketFavoriteModel ticket) {
        if (listener != null)
            listener.onLoadingStateChanged(true);
        // Without an image control code there is no identification image to fetch, so the order is
        // sent straight away.
        if (ticket.identificationImageControlCode == null)
            orderSeasonTicket(ticket);
        else
            getImageFromServer(ticket);
    }

    /**
     * Downloads the identification image named by the favourite's control code before ordering.
     */
    private void getImageFromServer(final SeasonTicketFavoriteModel ticket) {
        NetworkClient.get().getGarlarexAPI()
                .getIdImage(ticket.identificationImageControlCode)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // The season ticket is ordered whether the image download succeeds or
                        // fails. The image only decides whether a local copy is saved under
                        // identificationString. This callback does not check isResumed, so it
                        // uses the application's context: the fragment may be detached by now.
                        if (response.isSuccess()) {
                            final Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                            final Context appContext = MBApp.get();
                            FileUtils.saveToInternalStorage(appContext, bitmap, ticket.identificationString, true);
                        }
                        orderSeasonTicket(ticket);
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        orderSeasonTicket(ticket);
                    }
                });
    }

    /**
     * Sends the season-ticket basket. When the fragment is resumed, it opens BuySeasonCardActivity
     * with the returned basket and an empty trailing argument, or logs the status code. In every
     * resumed case it then lowers the loading state.
     */
    private void orderSeasonTicket(final SeasonTicketFavoriteModel ticket) {
        NetworkClient.get().getGarlarexAPI()
                .orderSeasonTicket(buildSeasonCardCreateModel(ticket))
                .enqueue(new Callback<SeasonCardBasketModel>() {
                    @Override
                    public void onResponse(final Call<SeasonCardBasketModel> call, final Response<SeasonCardBasketModel> response) {
                        final boolean isAndroidResumed = parentFragment.isResumed();
                        if (isAndroidResumed) {
                            if (response.isSuccess() && response.body() != null)
                                BuySeasonCardActivity.openForResult(parentFragment, response.body(), requestIdSeasonTicket, true, "");
                            else
                                AppLog.error(getClass().getSimpleName(), "Unsuccessful server response code = " + response.code());
                            if (listener != null)
                                listener.onLoadingStateChanged(false);
                        }
                    }

                    @Override
                    public void onFailure(final Call<SeasonCardBasketModel> call, final Throwable t) {
                        final boolean isAndroidResumed = parentFragment.isResumed();
                        if (isAndroidResumed) {
                            AppLog.error(TAG, "Failure happens: " + t.getMessage());
                            if (listener != null)
                                listener.onLoadingStateChanged(false);
                        }
                    }
                });
    }

    /**
     * Besides copying the zones, stops and passenger counts, this adds a validity window starting
     * now, the device id, and the customer identification type and data stored in the favourite.
     */
    private SeasonTicketBasketCreateModel buildSeasonCardCreateModel(final SeasonTicketFavoriteModel ticket) {
        final SeasonTicketBasketCreateModel seasonTicketBasketCreateModel = new SeasonTicketBasketCreateModel();

        seasonTicketBasketCreateModel.seasonTicketTypeId = ticket.seasonTicketTypeId;

        seasonTicketBasketCreateModel.numberOfAdults = ticket.numberOfAdults;
        seasonTicketBasketCreateModel.numberOfSeniors = ticket.numberOfSeniors;
        seasonTicketBasketCreateModel.numberOfChildren = ticket.numberOfChildren;

        seasonTicketBasketCreateModel.startZone = ticket.startZoneId;
        seasonTicketBasketCreateModel.viaZone = ticket.viaZoneId;
        seasonTicketBasketCreateModel.endZone = ticket.endZoneId;

        seasonTicketBasketCreateModel.startAddress = ticket.startStopTitle;
        seasonTicketBasketCreateModel.viaAddress = ticket.viaStopTitle;
        seasonTicketBasketCreateModel.endAddress = ticket.endStopTitle;

        final Calendar calendar = Calendar.getInstance();
        seasonTicketBasketCreateModel.validFrom = TicketHelper.prepareDateForServer(calendar.getTime());
        // The end date is validDays after now. The default lenient Calendar rolls an overflowing
        // day of year into the next year, so day 360 plus 30 days lands on day 25 of the following
        // year (or day 24 after a leap year).
        calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + ticket.validDays());
        seasonTicketBasketCreateModel.validTo = TicketHelper.prepareDateForServer(calendar.getTime());

        // Unlike the single-trip builder, this one takes the application context for the device
        // id. It therefore does not depend on the fragment being attached.
        seasonTicketBasketCreateModel.deviceId = new DeviceIdController(MBApp.get()).getPlain();

        seasonTicketBasketCreateModel.customerIdentification = new CustomerIdModel();
        seasonTicketBasketCreateModel.customerIdentification.idTypeId = ticket.identificationTypeId;
        seasonTicketBasketCreateModel.customerIdentification.idData = ticket.identificationString;

        Assertions.assertNotNull(seasonTicketBasketCreateModel.deviceId);

        return seasonTicketBasketCreateModel;
    }

    /**
     * A clip-card request carries only the passenger type derived by TicketHelper and the zone
     * count. It sends no stops, dates or device id.
     */
    private MultiTripTicketBasketCreateModel buildMultiTripBasketCreateModel(final MultiTripTicketFavoriteModel ticket) {
        final MultiTripTicketBasketCreateModel result = new MultiTripTicketBasketCreateModel();

        result.passengerType = TicketHelper.getType(ticket);
        result.numberOfZones = ticket.numberOfZones;
        return result;
    }

    /**
     * Chooses the list by the favourite's runtime type, checking multi-trip, then season, then
     * single-trip. A favourite of any other type is ignored and the list is not refreshed.
     */
    public void removeFavorite(final FavoriteModel favorite) {
        if (favorite instanceof MultiTripTicketFavoriteModel)
            removeItem(multiTripTickets, (MultiTripTicketFavoriteModel) favorite);
        else if (favorite instanceof SeasonTicketFavoriteModel)
            removeItem(seasonTickets, (SeasonTicketFavoriteModel) favorite);
        else if (favorite instanceof SingleTripTicketFavoriteModel)
            removeItem(singleTripTickets, (SingleTripTicketFavoriteModel) favorite);
    }

    /**
     * List.remove matches by equals, so a favourite that is not in the list leaves the list
     * unchanged. The whole data set is still refreshed, because removing a row can also remove a
     * header and shift every later position.
     */
    private <T> void removeItem(final List<T> list, final T favorite) {
        list.remove(favorite);
        notifyDataSetChanged();
    }

    class ListSingleTicketsItemViewHolder extends FavoriteListItemViewHolder {
        public ListSingleTicketsItemViewHolder(View itemView) {
            super(itemView);
        }

        public void initWithSingleTripTicketModel(final SingleTripTicketFavoriteModel model) {
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createAndProcessSingleTripBasket(model);
                }
            });
            this.itemView.setLongClickable(true);
            this.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Passes the model and the holder's current adapter position, so the listener
                    // gets the position as it is after earlier inserts or removals.
                    deleteListener.onDeleteFavoriteClicked(model, getAdapterPosition());
                    return true;
                }
            });
            // The plural form is chosen by numberOfZones, and the same number fills the format
            // argument. When price is null, both price lines are blanked, so a recycled row never
            // shows the previous row's price.
            final Resources res = mView.getContext().getResources();
            ((TextView) mView.findViewById(R.id.ticket_type)).setText(TicketHelper.getTypeStringId(model));
            ((TextView) mView.findViewById(R.id.zoneticket_zones)).setText(res.getQuantityString(R.plurals.favorites_listitem_zones_count, model.numberOfZones, model.numberOfZones));
            ((TextView) mView.findViewById(R.id.zoneticket_zonescount)).setText(String.valueOf(model.numberOfZones));
            ((TextView) mView.findViewById(R.id.zoneticket_extra_line1)).setText(model.price == null ? "" : res.getString(R.string.favorites_listitem_price));
            ((TextView) mView.findViewById(R.id.zoneticket_extra_line2)).setText(model.price == null ? "" : TicketHelper.formatPrice(model.price.intValue()));
            // The favourite's zone colour code is converted once, then used both for the side
            // strip and as a tint on the ticket image.
            final int zoneColor = ColorUtil.toAndroidColorInt(model.zoneColorCode);
            mView.findViewById(R.id.side_line_zone_color).setBackgroundColor(zoneColor);
            ((ImageView) mView.findViewById(R.id.zoneticket_image)).setColorFilter(zoneColor);
        }

        /**
         * Left empty because this holder only binds single-trip models and headers.
         */
        @Override
        public void initWithMultiTripTicketModel(MultiTripTicketFavoriteModel ticket) {

        }

        @Override
        public void initWithSeasonTicketModel(SeasonTicketFavoriteModel ticket) {

        }
    }

    class ListMultiTicketsItemViewHolder extends FavoriteListItemViewHolder {
        public ListMultiTicketsItemViewHolder(View itemView) {
            super(itemView);
        }
        @Override
        public void initWithSingleTripTicketModel(SingleTripTicketFavoriteModel ticket) {

        }

        public void initWithMultiTripTicketModel(final MultiTripTicketFavoriteModel model) {
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createAndProcessClipCardBasket(model);
                }
            });
            this.itemView.setLongClickable(true);
            this.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    deleteListener.onDeleteFavoriteClicked(model, getAdapterPosition());
                    return true;
                }
            });
            // The title is set here because these rows share their layout with single-trip rows. A
            // holder is only reused for its own view type, so the title never carries over to a
            // single-trip row.
            final Resources res = mView.getContext().getResources();
            ((TextView) mView.findViewById(R.id.zoneticket_title)).setText(R.string.favorites_multiticket_listitem_title);
            ((TextView) mView.findViewById(R.id.ticket_type)).setText(model.passengerType);
            ((TextView) mView.findViewById(R.id.zoneticket_zones)).setText(res.getQuantityString(R.plurals.favorites_listitem_zones_count, model.numberOfZones, model.numberOfZones));
            ((TextView) mView.findViewById(R.id.zoneticket_zonescount)).setText(String.valueOf(model.numberOfZones));
            ((TextView) mView.findViewById(R.id.zoneticket_extra_line1)).setText(model.price == null ? "" : res.getString(R.string.favorites_listitem_price));
            ((TextView) mView.findViewById(R.id.zoneticket_extra_line2)).setText(model.price == null ? "" : TicketHelper.formatPrice(model.price.intValue()));
            ((ImageView) mView.findViewById(R.id.zoneticket_image)).setImageResource(R.drawable.listitem_part_bg_multiticket);
            final int zoneColor = ColorUtil.toAndroidColorInt(model.zoneColorCode);
            mView.findViewById(R.id.side_line_zone_color).setBackgroundColor(zoneColor);
            ((ImageView) mView.findViewById(R.id.zoneticket_image)).setColorFilter(zoneColor);
        }

        @Override
        public void initWithSeasonTicketModel(SeasonTicketFavoriteModel ticket) {

        }
    }

    class ListSeasonTicketsItemViewHolder extends FavoriteListItemViewHolder {
        public ListSeasonTicketsItemViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void initWithSingleTripTicketModel(SingleTripTicketFavoriteModel ticket) {

        }

        @Override
        public void initWithMultiTripTicketModel(MultiTripTicketFavoriteModel ticket) {

        }

        /**
         * Binds a season favourite to the shared zone-ticket layout. A tap starts the image
         * download and order chain in createAndProcessSeasonTicketBasket.
         */
        public void initWithSeasonTicketModel(final SeasonTicketFavoriteModel ticket) {
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createAndProcessSeasonTicketBasket(ticket);
                }
            });
            this.itemView.setLongClickable(true);
            this.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    deleteListener.onDeleteFavoriteClicked(ticket, getAdapterPosition());
                    return true;
                }
            });
            final Resources res = mView.getContext().getResources();
            ((TextView) mView.findViewById(R.id.zoneticket_title)).setText(R.string.favorites_seasonticket_listitem_title);
            ((TextView) mView.findViewById(R.id.ticket_type)).setText(TicketHelper.getTypeStringId(ticket));
            ((TextView) mView.findViewById(R.id.zoneticket_zones)).setText(res.getQuantityString(R.plurals.favorites_listitem_zones_count, ticket.numberOfZones, ticket.numberOfZones));
            ((TextView) mView.findViewById(R.id.zoneticket_zonescount)).setText(String.valueOf(ticket.numberOfZones));
            ((TextView) mView.findViewById(R.id.zoneticket_extra_line1)).setText(ticket.price == null ? "" : res.getString(R.string.favorites_listitem_price));
            ((TextView) mView.findViewById(R.id.zoneticket_extra_line2)).setText(ticket.price == null ? "" : TicketHelper.formatPrice(ticket.price.intValue()));
            // The image view is looked up once and reused for both the season background and the
            // zone colour tint.
            ImageView ticketImage = ((ImageView) mView.findViewById(R.id.zoneticket_image));
            ticketImage .setImageResource(R.drawable.listitem_part_bg_season);
            final int zoneColor = ColorUtil.toAndroidColorInt(ticket.zoneColorCode);
            mView.findViewById(R.id.side_line_zone_color).setBackgroundColor(zoneColor);
            ticketImage.setColorFilter(zoneColor);
        }
    }
}
