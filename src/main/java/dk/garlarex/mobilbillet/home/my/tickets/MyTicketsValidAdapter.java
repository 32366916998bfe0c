/*
 * Shows the user's valid tickets in a RecyclerView as one header row followed by one row per
 * ticket. The constructor merges four ticket lists into one list sorted by expiry. getItemViewType
 * maps each position to the header or a ticket kind, onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder passes the ticket to one of ItemViewHolder's init overloads. Each
 * init fills the row's text, wires a click handler that checks the ticket's start date and device
 * binding, and ends in initActionView, which sets the tint and the action area. The click listener
 * is copied into each holder when it is created, so it must be set before the list first lays out.
 */
package dk.garlarex.mobilbillet.home.my.tickets;

import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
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
import dk.garlarex.mobilbillet.remote.DeviceIdController;
import dk.garlarex.mobilbillet.utils.ColorUtil;
import dk.garlarex.mobilbillet.utils.FontLoader;
import dk.garlarex.mobilbillet.utils.SnackbarHelper;
import dk.garlarex.mobilbillet.utils.TicketHelper;
import dk.garlarex.mobilbillet.utils.date.DateTimeUtils;
import dk.garlarex.mobilbillet.views.AutoResizeTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class MyTicketsValidAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids returned by getItemViewType and switched on in both onCreateViewHolder and
     * onBindViewHolder; they only need to be distinct from each other.
     */
    private final int HEADER_VIEW_TYPE = 11;
    private final int SINGLE_TICKET_ITEM_VIEW_TYPE = 12;
    private final int EVENT_TICKET_ITEM_VIEW_TYPE = 13;
    private final int MULTITRIPISSUED_TICKET_ITEM_VIEW_TYPE = 14;
    /**
     * The two season types inflate the same layout and bind the same way, but RecyclerView pools
     * holders by view type, so PIN and photo rows are never recycled into each other.
     */
    private static final int EVENT_SEASON_TICKET_ITEM_VIEW_PHOTO_VALIDATION = 15;
    private static final int EVENT_SEASON_TICKET_ITEM_VIEW_PIN_VALIDATION = 16;

    /**
     * One merged, expiry-sorted list of all ticket kinds; list index i is shown at adapter
     * position i + 1 because position 0 is the header.
     */
    private ArrayList<TicketModel> mValidTickets;

    /**
     * Layout inflated for the header row and the string resource put into its title view.
     */
    private int mHeaderLayoutId;
    private int mHeaderStringResId;

    /**
     * Horizontal padding for every row; 0 means the layouts' own padding is left as it is.
     */
    private int mLeftRightPadding = 0;

    /**
     * Read by every ItemViewHolder to decide whether a ticket's device id matches this device.
     */
    private DeviceIdController mDeviceIdController;

    /**
     * The adapter keeps its own list, so later changes to the caller's lists do not reach it, and
     * there is no method to add tickets afterwards.
     */
    public MyTicketsValidAdapter(ArrayList<SingleTripTicketModel> singleTicket,
                                 ArrayList<FixedPriceTicketModel> eventTickets,
                                 ArrayList<MultiTripIssuedTicketModel> multiTripIssuedTickets,
                                 ArrayList<SeasonTicketModel> seasonCardTickets, int headerLayoutId, int headerStringId) {

        mValidTickets = new ArrayList<>();
        mHeaderLayoutId = headerLayoutId;
        mHeaderStringResId = headerStringId;

        // Insertion order is single-trip, event, multi-trip, season; because the sort below is
        // stable, tickets with the same expiry keep this order.
        mValidTickets.addAll(singleTicket);
        mValidTickets.addAll(eventTickets);
        mValidTickets.addAll(multiTripIssuedTickets);
        mValidTickets.addAll(seasonCardTickets);

        // Built once here, so the null checks in the holders always see a controller.
        mDeviceIdController = new DeviceIdController(MBApp.get());

        // Sorting once at construction is enough because the list is never changed afterwards.
        sort();
    }

    /**
     * Takes effect on rows bound after the call; rows already on screen keep their old padding
     * until they are rebound.
     */
    public void setLeftRightPadding(int padding) {
        mLeftRightPadding = padding;
    }

    /**
     * Called only for a ticket that has started and is bound to this device; the position passed
     * is the adapter position, which includes the header offset.
     */
    public interface TicketClickListener {
        public void onTicketClicked(View view, TicketModel ticketModel, int adapterPosition);
    }

    /**
     * Copied into each holder in onCreateViewHolder, so holders created before
     * setItemActionListener keep a null listener until they are created again.
     */
    private TicketClickListener mListener;
    public void setItemActionListener(TicketClickListener listener) {
        mListener = listener;
    }

    /**
     * Orders by validTo ascending, so the ticket that expires first is shown first; each compare
     * parses both dates again.
     */
    private void sort() {
        Collections.sort(mValidTickets, new Comparator<TicketModel>() {
            @Override
            public int compare(TicketModel lhs, TicketModel rhs) {
                Date date1 = DateTimeUtils.parse(lhs.validTo);
                Date date2 = DateTimeUtils.parse(rhs.validTo);
                // Example: validTo values of tomorrow and next week put tomorrow's ticket at index
                // 0, shown at position 1 under the header.
                return date1.compareTo(date2);
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Account for Header view
        if (position == 0) {
            return HEADER_VIEW_TYPE;
        }
        // Shift past the header so the position indexes mValidTickets; position 1 reads index 0.
        position--;

        TicketModel ticketModel = mValidTickets.get(position);

        // Checks run in this order; anything that is not single-trip, fixed-price or season falls
        // through to the multi-trip type, and onBindViewHolder then casts it to
        // MultiTripIssuedTicketModel.
        if(ticketModel instanceof SingleTripTicketModel) {
            return SINGLE_TICKET_ITEM_VIEW_TYPE;
        } else if(ticketModel instanceof FixedPriceTicketModel) {
            return EVENT_TICKET_ITEM_VIEW_TYPE;
        } else if(ticketModel instanceof SeasonTicketModel) {
            // matches() needs the whole string to be digits: "1234" gives the PIN type, "12a4"
            // gives the photo type. customerIdentification and its data must be non-null for
            // season tickets.
            if(((SeasonTicketModel) ticketModel).customerIdentification.data.matches("[0-9]+"))
                return EVENT_SEASON_TICKET_ITEM_VIEW_PIN_VALIDATION;
            else return EVENT_SEASON_TICKET_ITEM_VIEW_PHOTO_VALIDATION;
        } else {
            return MULTITRIPISSUED_TICKET_ITEM_VIEW_TYPE;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every view type returned by getItemViewType has a case below, so vh is set before the
        // listener is attached.
        ItemViewHolder vh = null;

        switch (viewType) {
            case HEADER_VIEW_TYPE:
                // The header uses the layout id given to the constructor, unlike the ticket rows,
                // whose layouts are fixed.
                vh = new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(mHeaderLayoutId, parent, false));
                break;
            case SINGLE_TICKET_ITEM_VIEW_TYPE:
            case MULTITRIPISSUED_TICKET_ITEM_VIEW_TYPE:
                // Single-trip and multi-trip rows share one layout but keep separate view types,
                // so each kind reuses only its own holders.
                vh = new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_my_tickets_single_item, parent, false));
                break;

            case EVENT_TICKET_ITEM_VIEW_TYPE:
                vh = new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_my_tickets_event_item, parent, false));
                break;
            case EVENT_SEASON_TICKET_ITEM_VIEW_PHOTO_VALIDATION:
                vh = new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_my_tickets_season_item, parent, false));
                break;
            case EVENT_SEASON_TICKET_ITEM_VIEW_PIN_VALIDATION:
                vh = new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_my_tickets_season_item, parent, false));
                break;
        }

        // The adapter's current listener is copied into the holder now; replacing the adapter's
        // listener later does not update existing holders.
        vh.setItemActionListener(mListener);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The view type is computed again from the position rather than read from the holder, so
        // it always matches the ticket now at this position.
        int viewType = getItemViewType(position);
        ItemViewHolder itemViewHolder = ((ItemViewHolder) holder);

        // Stays null for the header, whose case below does not read it.
        TicketModel currentTicket = null;
        if (position > 0) {
            currentTicket = mValidTickets.get(position - 1);
        }

        switch (viewType) {
            case HEADER_VIEW_TYPE:
                TextView headerTitle = itemViewHolder.mView.findViewById(R.id.title);
                // The header view must contain a TextView with the id title.
                headerTitle.setText(mHeaderStringResId);
                break;
            case SINGLE_TICKET_ITEM_VIEW_TYPE:
                itemViewHolder.init((SingleTripTicketModel)currentTicket);
                break;
            case MULTITRIPISSUED_TICKET_ITEM_VIEW_TYPE:
                itemViewHolder.init((MultiTripIssuedTicketModel)currentTicket);
                break;
            case EVENT_TICKET_ITEM_VIEW_TYPE:
                itemViewHolder.init((FixedPriceTicketModel)currentTicket);
                break;
            case EVENT_SEASON_TICKET_ITEM_VIEW_PHOTO_VALIDATION:
                itemViewHolder.init((SeasonTicketModel)currentTicket);
                break;
            case EVENT_SEASON_TICKET_ITEM_VIEW_PIN_VALIDATION:
                itemViewHolder.init((SeasonTicketModel)currentTicket);
                break;
        }

        // Only the left and right sides are replaced; top and bottom padding from the layout are
        // kept.
        if (mLeftRightPadding != 0) {
            itemViewHolder.mView.setPadding(mLeftRightPadding, itemViewHolder.mView.getPaddingTop(), mLeftRightPadding, itemViewHolder.mView.getPaddingBottom());
        }
    }

    @Override
    public int getItemCount() {
        int size = mValidTickets.size();
        // With no tickets the count is 0, so the header is hidden too; otherwise one extra row is
        // added for it, for example 3 tickets give 4 rows.
        return size == 0 ? 0 : size + 1;
    }

    /**
     * Inner class so each holder can read the adapter's device id controller; its own mListener is
     * set once from onCreateViewHolder.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        protected View mView;
        private TicketClickListener mListener;

        /**
         * Turns a passenger type into display text through TicketHelper's string resource id,
         * using the application context.
         */
        private String getTicketTypeString(PassengerTypeModel ticketType) {
            return MBApp.get().getString(TicketHelper.getTypeStringId(ticketType));
        }

        public ItemViewHolder(View view) {
            super(view);
            mView = view;
        }

        /**
         * Binds a single-trip row: title, passenger type, zone count and one date line, then the
         * action area.
         */
        public void init(final SingleTripTicketModel ticket) {
            // Computed once per bind from validFrom and captured by the click handler, so a ticket
            // that starts while on screen stays unclickable until the row is bound again.
            final boolean isActive = TicketHelper.checkIfDateActive(ticket.validFrom);
            // The bind-time result only drives how the row looks.
            final boolean isValidId = mDeviceIdController != null ? mDeviceIdController.isValid(ticket.deviceId) : false;

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Device validity is checked again at click time, so the click follows the
                    // controller's current answer even if the row was bound earlier.
                    boolean isValidId = mDeviceIdController != null ? mDeviceIdController.isValid(ticket.deviceId) : false;

                    // Clicks on a ticket that has not started do nothing, with no message.
                    if (isActive) {
                        if (isValidId) {
                            if (ItemViewHolder.this.mListener != null)
                                ItemViewHolder.this.mListener.onTicketClicked(ItemViewHolder.this.mView, ticket, getAdapterPosition());
                        } else {
                            // A started ticket bound to another device shows an error snackbar
                            // instead of opening.
                            SnackbarHelper.showError(v, v.getResources().getString(R.string.uierror_ticket_locked_to_another_device));
                        }
                    }
                }
            });

            Resources res = mView.getContext().getResources();

            TextView ticketTitle = ((TextView) mView.findViewById(R.id.zoneticket_title));
            ticketTitle.setText(R.string.favorites_singleticket_listitem_title);
            TextView ticketType = ((TextView) mView.findViewById(R.id.ticket_type));
            ticketType.setText(TicketHelper.getTypeStringId(ticket));
            TextView zoneticketZones = ((TextView) mView.findViewById(R.id.zoneticket_zones));
            // numberOfZones picks the plural form and also fills the placeholder, for example 1
            // gives the singular form and 3 the plural form with 3.
            zoneticketZones.setText(res.getQuantityString(R.plurals.favorites_listitem_zones_count, ticket.numberOfZones, ticket.numberOfZones));
            TextView zoneticketZonesCount = ((TextView) mView.findViewById(R.id.zoneticket_zonescount));
            zoneticketZonesCount.setText(String.valueOf(ticket.numberOfZones));

            // A started ticket shows its end time; one not yet started shows its start time, both
            // split over two lines.
            if (isActive) {
                TextView extraTitle = ((TextView) mView.findViewById(R.id.zoneticket_extra_line1));
                extraTitle.setText(R.string.my_tickets_listitem_valid_until);
                TextView extraContent = ((TextView) mView.findViewById(R.id.zoneticket_extra_line2));
                extraContent.setText(TicketHelper.formatDateTimeTwoLines(DateTimeUtils.parse(ticket.validTo)));
            } else {
                TextView extraTitle = ((TextView) mView.findViewById(R.id.zoneticket_extra_line1));
                extraTitle.setText(R.string.my_tickets_listitem_valid_from);
                TextView extraContent = ((TextView) mView.findViewById(R.id.zoneticket_extra_line2));
                extraContent.setText(TicketHelper.formatDateTimeTwoLines(DateTimeUtils.parse(ticket.validFrom)));
            }

            // The zone color is passed on so the row is tinted with it only while the ticket is
            // active.
            initActionView(isValidId, isActive, ticket.zoneColorCode, ticket);
        }

        /**
         * Binds a season card row; the click handling matches the single-trip row, but the dates
         * are shown without hours.
         */
        public void init(final SeasonTicketModel ticket) {
            final boolean isActive = TicketHelper.checkIfDateActive(ticket.validFrom);
            final boolean isValidId = mDeviceIdController != null ? mDeviceIdController.isValid(ticket.deviceId) : false;

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isValidId = mDeviceIdController != null ? mDeviceIdController.isValid(ticket.deviceId) : false;

                    if (isActive) {
                        if (isValidId) {
                            if (ItemViewHolder.this.mListener != null)
                                ItemViewHolder.this.mListener.onTicketClicked(ItemViewHolder.this.mView, ticket, getAdapterPosition());
                        } else {
                            SnackbarHelper.showError(v, v.getResources().getString(R.string.uierror_ticket_locked_to_another_device));
                        }
                    }
                }
            });

            Resources res = mView.getContext().getResources();

            TextView ticketTitle = ((TextView) mView.findViewById(R.id.zoneticket_title));
            ticketTitle.setText(R.string.season_card_ticket_name);
            TextView ticketType = ((TextView) mView.findViewById(R.id.ticket_type));
            ticketType.setText(TicketHelper.getTypeStringId(ticket));
            TextView zoneticketZones = ((TextView) mView.findViewById(R.id.zoneticket_zones));
            zoneticketZones.setText(res.getQuantityString(R.plurals.favorites_listitem_zones_count, ticket.numberOfZones, ticket.numberOfZones));
            TextView zoneticketZonesCount = ((TextView) mView.findViewById(R.id.zoneticket_zonescount));
            zoneticketZonesCount.setText(String.valueOf(ticket.numberOfZones));

            // An active season card shows its whole validity range, start date on the first line
            // and end date on the second.
            if (isActive) {
                TextView extraTitle = ((TextView) mView.findViewById(R.id.zoneticket_extra_line1));
                extraTitle.setText(R.string.my_tickets_listitem_valid);
                TextView extraContent = ((TextView) mView.findViewById(R.id.zoneticket_extra_line2));
                String date = TicketHelper.formatDateTimeNoHoursShortYear(DateTimeUtils.parse(ticket.validFrom)) + "\n" + TicketHelper.formatDateTimeNoHoursShortYear(DateTimeUtils.parse(ticket.validTo));
                extraContent.setText(date);
            } else {
                TextView extraTitle = ((TextView) mView.findViewById(R.id.zoneticket_extra_line1));
                extraTitle.setText(R.string.my_tickets_listitem_valid_from);
                TextView extraContent = ((TextView) mView.findViewById(R.id.zoneticket_extra_line2));
                extraContent.setText(TicketHelper.formatDateTimeNoHoursShortYear(DateTimeUtils.parse(ticket.validFrom)));
            }

            initActionView(isValidId, isActive, ticket.zoneColorCode, ticket);
        }

        /**
         * Binds a multi-trip row with the same click rules and date lines as a single-trip row.
         */
        public void init(final MultiTripIssuedTicketModel ticket) {
            final boolean isActive = TicketHelper.checkIfDateActive(ticket.validFrom);
            final boolean isValidId = mDeviceIdController != null ? mDeviceIdController.isValid(ticket.deviceId) : false;

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isValidId = mDeviceIdController != null ? mDeviceIdController.isValid(ticket.deviceId) : false;

                    if (isActive) {
                        if (isValidId) {
                            if (ItemViewHolder.this.mListener != null)
                                ItemViewHolder.this.mListener.onTicketClicked(ItemViewHolder.this.mView, ticket, getAdapterPosition());
                        } else {
                            SnackbarHelper.showError(v, v.getResources().getString(R.string.uierror_ticket_locked_to_another_device));
                        }
                    }
                }
            });

            Resources res = mView.getContext().getResources();

            // The title view is not set here and keeps what the inflated layout holds; since
            // multi-trip rows have their own view type, a single-trip title is never carried over
            // by recycling.
            TextView ticketType = ((TextView) mView.findViewById(R.id.ticket_type));
            ticketType.setText(TicketHelper.getTypeStringId(ticket));
            TextView zoneticketZones = ((TextView) mView.findViewById(R.id.zoneticket_zones));
            zoneticketZones.setText(res.getQuantityString(R.plurals.favorites_listitem_zones_count, ticket.numberOfZones, ticket.numberOfZones));
            TextView zoneticketZonesCount = ((TextView) mView.findViewById(R.id.zoneticket_zonescount));
            zoneticketZonesCount.setText(String.valueOf(ticket.numberOfZones));

            if (isActive) {
                TextView extraTitle = ((TextView) mView.findViewById(R.id.zoneticket_extra_line1));
                extraTitle.setText(R.string.my_tickets_listitem_valid_until);
                TextView extraContent = ((TextView) mView.findViewById(R.id.zoneticket_extra_line2));
                extraContent.setText(TicketHelper.formatDateTimeTwoLines(DateTimeUtils.parse(ticket.validTo)));
            } else {
                TextView extraTitle = ((TextView) mView.findViewById(R.id.zoneticket_extra_line1));
                extraTitle.setText(R.string.my_tickets_listitem_valid_from);
                TextView extraContent = ((TextView) mView.findViewById(R.id.zoneticket_extra_line2));
                extraContent.setText(TicketHelper.formatDateTimeTwoLines(DateTimeUtils.parse(ticket.validFrom)));
            }

            initActionView(isValidId, isActive,ticket.zoneColorCode, ticket);
        }

        /**
         * Binds an event (fixed-price) row, whose layout uses ticket_ ids and shows a name, a
         * passenger label and a free-text description.
         */
        public void init(final FixedPriceTicketModel ticket) {
            final boolean isActive = TicketHelper.checkIfDateActive(ticket.validFrom);
            final boolean isValidId = mDeviceIdController != null ? mDeviceIdController.isValid(ticket.deviceId) : false;

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isValidId = mDeviceIdController != null ? mDeviceIdController.isValid(ticket.deviceId) : false;

                    if (isActive) {
                        if (isValidId) {
                            if (ItemViewHolder.this.mListener != null)
                                ItemViewHolder.this.mListener.onTicketClicked(ItemViewHolder.this.mView, ticket, getAdapterPosition());
                        } else {
                            SnackbarHelper.showError(v, v.getResources().getString(R.string.uierror_ticket_locked_to_another_device));
                        }
                    }
                }
            });

            // Passenger counts decide the single label shown in the type field.
            int adultCount = ticket.numberOfAdults;
            int childCount = ticket.numberOfChildren;
            int seniorCount = ticket.numberOfSeniors;

            // More than one passenger of any mix counts as a group, for example 1 adult and 1
            // child give 2 and the Group label.
            boolean isGroup = (adultCount + childCount + seniorCount) > 1;

            // For one passenger the first non-zero count wins, adult before child; with 0 adults
            // and 0 children the label is Senior, which is also what 0, 0, 0 gives.
            String adultString = isGroup ? getTicketTypeString(PassengerTypeModel.Group) :
                    adultCount > 0 ? getTicketTypeString(PassengerTypeModel.Adult) :
                            childCount > 0 ? getTicketTypeString(PassengerTypeModel.Child) :
                                    getTicketTypeString(PassengerTypeModel.Senior);

            // The minimum text size is pinned to the size the view starts with, and ellipsis is
            // turned on for long names.
            AutoResizeTextView ticketTitle = ((AutoResizeTextView) mView.findViewById(R.id.ticket_title));
            ticketTitle.setAddEllipsis(true);
            ticketTitle.setMinTextSize(ticketTitle.getTextSize());
            ticketTitle.setText(ticket.name);
            TextView ticketType = ((TextView) mView.findViewById(R.id.ticket_type));
            ticketType.setText(adultString);
            TextView ticketDescription = ((TextView) mView.findViewById(R.id.ticket_description));
            ticketDescription.setText(ticket.otherText);

            // Same date rule as the zone rows, but written to the event layout's ticket_extra_line
            // views.
            if (isActive) {
                TextView extraTitle = ((TextView) mView.findViewById(R.id.ticket_extra_line1));
                extraTitle.setText(R.string.my_tickets_listitem_valid_until);
                TextView extraContent = ((TextView) mView.findViewById(R.id.ticket_extra_line2));
                extraContent.setText(TicketHelper.formatDateTimeTwoLines(DateTimeUtils.parse(ticket.validTo)));
            } else {
                TextView extraTitle = ((TextView) mView.findViewById(R.id.ticket_extra_line1));
                extraTitle.setText(R.string.my_tickets_listitem_valid_from);
                TextView extraContent = ((TextView) mView.findViewById(R.id.ticket_extra_line2));
                extraContent.setText(TicketHelper.formatDateTimeTwoLines(DateTimeUtils.parse(ticket.validFrom)));
            }

            // The event layout must also contain the side line, image and action views that
            // initActionView looks up.
            initActionView(isValidId, isActive, ticket.zoneColorCode, ticket);
        }



        /**
         * Sets the tint and chooses one of three states: valid and active shows the show-ticket
         * button, valid but not started shows the inactive text, and a ticket bound to another
         * device shows the button with invalid-ticket text whether or not it has started.
         */
        private void initActionView(boolean isValidId, boolean isActive, int zoneColorCode, TicketModel ticket) {
            // A color resource id; it is resolved to a color int below only in the inactive case.
            final int inActiveColor = R.color.li_zoneticket_active_invalid_color;

            // Active rows use the ticket's zone color converted by ColorUtil, and inactive rows
            // use the shared inactive color, whether the device id is valid or not.
            final int tintColor = isActive ? ColorUtil.toAndroidColorInt(zoneColorCode) : ContextCompat.getColor(mView.getContext(), inActiveColor);
            // Set tint color to follow the zone it belongs to. Tint colors to inactive state if ticket is inactive.
            // Set side line color
            mView.findViewById(R.id.side_line_zone_color).setBackgroundColor(tintColor);
            // Tint the ticket image
            ((ImageView) mView.findViewById(R.id.zoneticket_image)).setColorFilter(tintColor);

            // Every row layout passed here must contain all of these views, or the lookups return
            // null.
            TextView btnInactiveTicket = mView.findViewById(R.id.btn_inactive_ticket);
            View btnActionItem = mView.findViewById(R.id.btn_action_item);
            TextView actionLine1 = btnActionItem.findViewById(R.id.action_item_line1);
            Resources res = mView.getContext().getResources();
            TextView actionLine2 = btnActionItem.findViewById(R.id.action_item_line2);
            // Only the inactive state below has a content description; a recycled view drops it.
            mView.setContentDescription(null);

            // Each branch sets both views' visibility, and the text size and font it needs,
            // because a recycled holder may still show the previous ticket's state.
            if(isValidId) {
               if(isActive) {
                   // Active and valid (should look like a button)

                   // Reveal the button
                   btnActionItem.setVisibility(View.VISIBLE);

                   // Hide the inactive ticket TextMessage
                   btnInactiveTicket.setVisibility(View.GONE);

                   // Font and size are set here as well as in the invalid branch so a holder
                   // reused from an invalid ticket does not keep the regular style.
                   actionLine1.setText(R.string.my_tickets_listitem_show_ticket_line1);
                   actionLine1.setTypeface(FontLoader.BOLD);
                   actionLine1.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.list_zoneticket_font_large));

                   // Season cards get their own second line; every other ticket kind shares one
                   // text.
                   if(ticket instanceof  SeasonTicketModel)
                       actionLine2.setText(R.string.my_tickets_listitem_show_ticket_line2_card);
                   else
                       actionLine2.setText(R.string.my_tickets_listitem_show_ticket_line2);
                } else {
                   // Valid, but inactive (should look like text)

                   // Hide the button
                   btnActionItem.setVisibility(View.GONE);

                   // Reveal the inactive ticket TextMessage
                   btnInactiveTicket.setVisibility(View.VISIBLE);

                   // Set inactive text
                   btnInactiveTicket.setText(R.string.my_tickets_listitem_inactive_ticket);


                   // Set content description with info about inactive ticket.
                   mView.setContentDescription(res.getString(R.string.my_tickets_listitem_inactive_ticket));
               }
            } else {
                // invalid (should look like a button)

                // Hide the inactive ticket TextMessage
                btnInactiveTicket.setVisibility(View.GONE);

                // Reveal the button
                btnActionItem.setVisibility(View.VISIBLE);

                // This state shows regardless of isActive, so the invalid message wins over the
                // not-yet-started text.
                actionLine1.setText(R.string.my_tickets_listitem_invalid_ticket_line1);
                actionLine1.setTypeface(FontLoader.REGULAR);
                actionLine1.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.list_zoneticket_font_regular));

                actionLine2.setText(R.string.my_tickets_listitem_invalid_ticket_line2);
            }
        }

        /**
         * Called only from onCreateViewHolder, once per holder.
         */
        public void setItemActionListener(TicketClickListener listener) {
            mListener = listener;
        }
    }
}
