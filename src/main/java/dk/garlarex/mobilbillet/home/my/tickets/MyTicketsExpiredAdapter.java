/*
 * Lists expired tickets of four kinds (single trip, fixed price, issued multi-trip and season) in
 * one RecyclerView, under a single header row. The constructor merges the four lists into one and
 * sorts it once by expiry, and getItemCount then limits what is shown to the first five entries
 * after the header. getItemViewType picks a view type from the ticket's class, and for season
 * tickets from the form of the customer identification. onCreateViewHolder maps that type to a
 * layout, and onBindViewHolder maps it to the matching ItemViewHolder.init overload. Every item is
 * drawn in the same gray, with its action button hidden.
 */
package dk.garlarex.mobilbillet.home.my.tickets;

import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.model.FixedPriceTicketModel;
import dk.garlarex.mobilbillet.model.MultiTripIssuedTicketModel;
import dk.garlarex.mobilbillet.model.SeasonTicketModel;
import dk.garlarex.mobilbillet.model.SingleTripTicketModel;
import dk.garlarex.mobilbillet.model.TicketModel;
import dk.garlarex.mobilbillet.model.enums.PassengerTypeModel;
import dk.garlarex.mobilbillet.utils.TicketHelper;
import dk.garlarex.mobilbillet.utils.date.DateTimeUtils;
import dk.garlarex.mobilbillet.views.AutoResizeTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class MyTicketsExpiredAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The two season ticket types are static while the others are instance fields; all six values
     * differ, which is all the switches in onCreateViewHolder and onBindViewHolder need.
     */
    private static final int EVENT_SEASON_TICKET_ITEM_VIEW_PHOTO_VALIDATION = 0x0F;
    private static final int EVENT_SEASON_TICKET_ITEM_VIEW_PIN_VALIDATION = 0x10;
    private final int HEADER_VIEW_TYPE = 0x0B,
            SINGLE_TICKET_ITEM_VIEW_TYPE = 0x0C,
            EVENT_TICKET_ITEM_VIEW_TYPE = 0x0D,
            MULTITRIPISSUED_TICKET_ITEM_VIEW_TYPE = 0x0E;

    /**
     * Both are resource ids from the constructor: the layout inflated for position 0 and the
     * string put into its title view.
     */
    private int mHeaderStringResId,
            mHeaderLayoutId;

    /**
     * Holds the tickets from all four constructor lists in one list, ordered by sort().
     */
    private ArrayList<TicketModel> mExpiredSorted = new ArrayList<>();

    public MyTicketsExpiredAdapter(ArrayList<SingleTripTicketModel> singleTripTickets, ArrayList<FixedPriceTicketModel> fixedPriceTickets, ArrayList<MultiTripIssuedTicketModel> multiTripIssuedTickets, ArrayList<SeasonTicketModel> seasonTickets, int headerLayoutId, int headerStringResId) {
        super();

        mHeaderLayoutId = headerLayoutId;
        mHeaderStringResId = headerStringResId;

        // addAll copies the element references into this adapter's own list, so later changes to
        // the caller's lists do not change what is shown.
        mExpiredSorted.addAll(singleTripTickets);
        mExpiredSorted.addAll(fixedPriceTickets);
        mExpiredSorted.addAll(multiTripIssuedTickets);
        mExpiredSorted.addAll(seasonTickets);

        // This is the only place the list is sorted, and it is not changed afterwards, so the
        // order holds for the life of the adapter.
        sort();
    }

    // Most recently expired first
    private void sort() {

        Collections.sort(mExpiredSorted, new Comparator<TicketModel>() {
            @Override
            public int compare(TicketModel lhs, TicketModel rhs) {
                Date leftDate = DateTimeUtils.parse(lhs.validTo);
                Date rightDate = DateTimeUtils.parse(rhs.validTo);

                // Comparing right against left reverses the natural date order: a ticket valid to
                // the 10th comes before one valid to the 3rd. validTo is parsed again on every
                // comparison.
                return rightDate.compareTo(leftDate);
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return HEADER_VIEW_TYPE;
        }

        // Position 0 returned above, so the list index is always one less than the position.
        TicketModel ticketModel = mExpiredSorted.get(position - 1);

        // For a season ticket, identification data such as "0042" matches [0-9]+ and gives the PIN
        // type, while "A12" does not match and gives the photo type.
        if (ticketModel instanceof SingleTripTicketModel) {
            return SINGLE_TICKET_ITEM_VIEW_TYPE;
        } else if (ticketModel instanceof FixedPriceTicketModel) {
            return EVENT_TICKET_ITEM_VIEW_TYPE;
        } else if (ticketModel instanceof SeasonTicketModel) {
            // A purely numeric customer identification is a PIN, anything else a photo
            return ((SeasonTicketModel)ticketModel).customerIdentification.data.matches("[0-9]+")
                    ? EVENT_SEASON_TICKET_ITEM_VIEW_PIN_VALIDATION
                    : EVENT_SEASON_TICKET_ITEM_VIEW_PHOTO_VALIDATION;
        } else {
            // Any ticket that is not single trip, fixed price or season is treated as an issued
            // multi-trip ticket.
            return MULTITRIPISSUED_TICKET_ITEM_VIEW_TYPE;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        ItemViewHolder viewHolder = null;
        View view = null;

        switch (viewType) {
            case HEADER_VIEW_TYPE:
                view = LayoutInflater.from(parent.getContext()).inflate(mHeaderLayoutId, parent, false);
                viewHolder = new ItemViewHolder(view);

                break;
            // Issued multi-trip and single trip tickets share the single item layout and differ
            // only in which init overload fills it.
            case MULTITRIPISSUED_TICKET_ITEM_VIEW_TYPE:
            case SINGLE_TICKET_ITEM_VIEW_TYPE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_my_tickets_single_item, parent, false);
                viewHolder = new ItemViewHolder(view);

                break;
            case EVENT_TICKET_ITEM_VIEW_TYPE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_my_tickets_event_item, parent, false);
                viewHolder = new ItemViewHolder(view);

                break;
            // Both season ticket types inflate the same layout and are bound by the same init
            // overload.
            case EVENT_SEASON_TICKET_ITEM_VIEW_PHOTO_VALIDATION:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_my_tickets_season_item, parent, false);
                viewHolder = new ItemViewHolder(view);

                break;
            case EVENT_SEASON_TICKET_ITEM_VIEW_PIN_VALIDATION:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_my_tickets_season_item, parent, false);
                viewHolder = new ItemViewHolder(view);

                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);

        ItemViewHolder viewHolder = (ItemViewHolder) holder;
        TicketModel ticketModel = null;
        // The header row has no ticket, so ticketModel stays null at position 0 and is used only
        // by the item cases.
        if (position > 0) {
            ticketModel = mExpiredSorted.get(position - 1);
        }

        switch (type) {
            case HEADER_VIEW_TYPE: {
                ((TextView) viewHolder.mView.findViewById(R.id.title)).setText(mHeaderStringResId);
                break;
            } case SINGLE_TICKET_ITEM_VIEW_TYPE: {
                // Each cast matches the instanceof check in getItemViewType that produced this
                // type for the same position.
                viewHolder.init((SingleTripTicketModel) ticketModel);
                break;
            } case EVENT_TICKET_ITEM_VIEW_TYPE: {
                viewHolder.init((FixedPriceTicketModel) ticketModel);
                break;
            } case MULTITRIPISSUED_TICKET_ITEM_VIEW_TYPE: {
                viewHolder.init((MultiTripIssuedTicketModel) ticketModel);
                break;
            } case EVENT_SEASON_TICKET_ITEM_VIEW_PHOTO_VALIDATION: {
                viewHolder.init((SeasonTicketModel) ticketModel);
                break;
            } case EVENT_SEASON_TICKET_ITEM_VIEW_PIN_VALIDATION: {
                viewHolder.init((SeasonTicketModel) ticketModel);
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        int total = mExpiredSorted.size();

        // Show at most five expired tickets
        if (total > 5) {
            total = 5;
        }

        // Example: 8 expired tickets are capped to 5 and give 6 rows, so positions 1 to 5 show the
        // five most recently expired; an empty list gives 0 rows and no header.
        return total == 0 ? 0 : total + 1;
    }

    /**
     * One holder class serves the header and every item type; the compile-time type of the ticket
     * passed in decides which init overload fills the row.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        protected View mView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
        }

        /**
         * Fills the single-trip layout with its title, passenger type, zone count and the expiry
         * date over two lines.
         */
        public void init(final SingleTripTicketModel ticket) {
            Resources res = mView.getContext().getResources();

            ((TextView) mView.findViewById(R.id.zoneticket_title)).setText(R.string.favorites_singleticket_listitem_title);
            ((TextView) mView.findViewById(R.id.ticket_type)).setText(TicketHelper.getTypeStringId(ticket));

            ((TextView) mView.findViewById(R.id.zoneticket_zones)).setText(res.getQuantityString(R.plurals.favorites_listitem_zones_count, ticket.numberOfZones, ticket.numberOfZones));
            ((TextView) mView.findViewById(R.id.zoneticket_zonescount)).setText(String.valueOf(ticket.numberOfZones));
            ((TextView) mView.findViewById(R.id.zoneticket_extra_line1)).setText(R.string.my_tickets_listitem_expired_on);
            ((TextView) mView.findViewById(R.id.zoneticket_extra_line2)).setText(TicketHelper.formatDateTimeTwoLines(DateTimeUtils.parse(ticket.validTo)));

            // Expired rows use a fixed gray for both the side stripe and the image tint, instead
            // of the ticket's zone color.
            int inactiveColor = ContextCompat.getColor(mView.getContext(), R.color.li_zoneticket_secondary_gray);
            mView.findViewById(R.id.side_line_zone_color).setBackgroundColor(inactiveColor);
            ((ImageView)mView.findViewById(R.id.zoneticket_image)).setColorFilter(inactiveColor);

            // Expired tickets have no action, so the action button is hidden.
            mView.findViewById(R.id.btn_action_item).setVisibility(View.GONE);
        }

        /**
         * Unlike the other overloads, this one shows the expiry date in the format without hours
         * and with a short year.
         */
        public void init(final SeasonTicketModel seasonTicket) {
            Resources res = mView.getContext().getResources();

            ((TextView) mView.findViewById(R.id.ticket_type)).setText(TicketHelper.getTypeStringId(seasonTicket));

            ((TextView) mView.findViewById(R.id.zoneticket_zones)).setText(res.getQuantityString(R.plurals.favorites_listitem_zones_count, seasonTicket.numberOfZones, seasonTicket.numberOfZones));
            ((TextView) mView.findViewById(R.id.zoneticket_zonescount)).setText(String.valueOf(seasonTicket.numberOfZones));
            ((TextView) mView.findViewById(R.id.zoneticket_extra_line1)).setText(R.string.my_tickets_listitem_expired_on);
            ((TextView) mView.findViewById(R.id.zoneticket_extra_line2)).setText(TicketHelper.formatDateTimeNoHoursShortYear(DateTimeUtils.parse(seasonTicket.validTo)));

            ((TextView) mView.findViewById(R.id.zoneticket_title)).setText(R.string.season_card_ticket_name);

            int inactiveColor = ContextCompat.getColor(mView.getContext(), R.color.li_zoneticket_secondary_gray);
            mView.findViewById(R.id.side_line_zone_color).setBackgroundColor(inactiveColor);
            ((ImageView)mView.findViewById(R.id.zoneticket_image)).setColorFilter(inactiveColor);

            mView.findViewById(R.id.btn_action_item).setVisibility(View.GONE);
        }

        /**
         * Sets the same fields as the single-trip overload except the zone title, which stays as
         * the layout defines it.
         */
        public void init(final MultiTripIssuedTicketModel ticket) {
            Resources res = mView.getContext().getResources();

            ((TextView) mView.findViewById(R.id.ticket_type)).setText(TicketHelper.getTypeStringId(ticket));

            ((TextView) mView.findViewById(R.id.zoneticket_zones)).setText(res.getQuantityString(R.plurals.favorites_listitem_zones_count, ticket.numberOfZones, ticket.numberOfZones));
            ((TextView) mView.findViewById(R.id.zoneticket_zonescount)).setText(String.valueOf(ticket.numberOfZones));
            ((TextView) mView.findViewById(R.id.zoneticket_extra_line1)).setText(R.string.my_tickets_listitem_expired_on);
            ((TextView) mView.findViewById(R.id.zoneticket_extra_line2)).setText(TicketHelper.formatDateTimeTwoLines(DateTimeUtils.parse(ticket.validTo)));

            int inactiveColor = ContextCompat.getColor(mView.getContext(), R.color.li_zoneticket_secondary_gray);
            mView.findViewById(R.id.side_line_zone_color).setBackgroundColor(inactiveColor);
            ((ImageView)mView.findViewById(R.id.zoneticket_image)).setColorFilter(inactiveColor);

            mView.findViewById(R.id.btn_action_item).setVisibility(View.GONE);
        }

        /**
         * Derives the passenger type label from the three passenger counts.
         */
        public void init(final FixedPriceTicketModel ticket) {
            int adults = ticket.numberOfAdults,
                    children = ticket.numberOfChildren,
                    seniors = ticket.numberOfSeniors,
                    totalPassengers = adults + children + seniors;

            // More than one passenger in any mix counts as a group, e.g. 1 adult and 1 child give
            // 2 and so Group; with exactly one passenger, the first non-zero count decides.
            boolean isGroupType = totalPassengers > 1;

            String ticketType;
            if (isGroupType) {
                ticketType = getTicketTypeString(PassengerTypeModel.Group);
            } else if (adults > 0) {
                ticketType = getTicketTypeString(PassengerTypeModel.Adult);
            } else if (children > 0) {
                ticketType = getTicketTypeString(PassengerTypeModel.Child);
            } else {
                // Reached when there is one senior, and also when all three counts are zero.
                ticketType = getTicketTypeString(PassengerTypeModel.Senior);
            }

            AutoResizeTextView title = ((AutoResizeTextView) mView.findViewById(R.id.ticket_title));

            title.setAddEllipsis(true);
            // The minimum text size is set to the size the view has now, before the name is set,
            // and ellipsis is turned on for text that still does not fit.
            title.setMinTextSize(title.getTextSize());

            title.setText(ticket.name);
            ((TextView) mView.findViewById(R.id.ticket_type)).setText(ticketType);
            ((TextView) mView.findViewById(R.id.ticket_description)).setText(ticket.otherText);
            ((TextView) mView.findViewById(R.id.ticket_extra_line1)).setText(R.string.my_tickets_listitem_expired_on);
            ((TextView) mView.findViewById(R.id.ticket_extra_line2)).setText(TicketHelper.formatDateTimeTwoLines(DateTimeUtils.parse(ticket.validTo)));

            int inactiveColor = ContextCompat.getColor(mView.getContext(), R.color.li_zoneticket_secondary_gray);
            mView.findViewById(R.id.side_line_zone_color).setBackgroundColor(inactiveColor);
            ((ImageView)mView.findViewById(R.id.zoneticket_image)).setColorFilter(inactiveColor);

            mView.findViewById(R.id.btn_action_item).setVisibility(View.GONE);
        }

        /**
         * Looks up the label through the application instance from MBApp.get(), not through this
         * row's context.
         */
        private String getTicketTypeString(PassengerTypeModel pt) {
            return MBApp.get().getString(TicketHelper.getTypeStringId(pt));
        }
    }
}
