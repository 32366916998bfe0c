/*
 * Shows the valid clipcards in a RecyclerView list, with one header row on top, built from the
 * ticket list and the layout and string resources given to the constructor. Adapter position 0 is
 * always the header, and positions 1..n map to list indices 0..n-1, so getItemViewType,
 * onBindViewHolder and getItemCount all rely on that one-row offset. Tapping a clipcard row opens
 * UseTripClipcardActivity for that ticket through the parent fragment, using the stored request
 * code.
 */
package dk.garlarex.mobilbillet.home.my.clipcards;

import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.home.clipcard.UseTripClipcardActivity;
import dk.garlarex.mobilbillet.model.MultiTripTicketModel;
import dk.garlarex.mobilbillet.utils.ColorUtil;
import dk.garlarex.mobilbillet.utils.TicketHelper;

import java.util.ArrayList;

public class MyClipcardsValidAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final String TAG = getClass().getSimpleName();
    /**
     * The two values only need to differ so that onCreateViewHolder can choose between the header
     * layout and the clipcard item layout.
     */
    private final int HEADER_VIEW_TYPE = 0x0B,
            ITEM_VIEW_TYPE = 0x0C;

    /**
     * Zero means no override: onBindViewHolder keeps the row's own horizontal padding unless a
     * non-zero value has been set.
     */
    private int mLeftRightPadding = 0;
    private Fragment mParentFragment;
    private int mHeaderLayoutId,
            mHeaderStringResId,
            mRequestCode = -1;
    private ArrayList<MultiTripTicketModel> mValidTripClipcards = new ArrayList<>();

    /**
     * The ticket list is stored by reference, not copied, so changes the caller makes to it show
     * up once the adapter is notified.
     */
    public MyClipcardsValidAdapter(@NonNull Fragment fragment, int requestCode, ArrayList<MultiTripTicketModel> tickets, int headerLayoutId, int headerStringResId) {
        super();
        mParentFragment = fragment;
        mRequestCode = requestCode;
        mValidTripClipcards = tickets;
        mHeaderLayoutId = headerLayoutId;
        mHeaderStringResId = headerStringResId;
    }

    /**
     * Rows already on screen only get the new padding when they are bound again.
     */
    public void setLeftRightPadding(int padding) {
        mLeftRightPadding = padding;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return HEADER_VIEW_TYPE;
        }

        return ITEM_VIEW_TYPE;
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
            case ITEM_VIEW_TYPE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_my_clipcards_item, parent, false);
                viewHolder = new ItemViewHolder(view);

                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);

        ItemViewHolder viewHolder = (ItemViewHolder) holder;
        MultiTripTicketModel ticket = null;

        switch (type) {
            case HEADER_VIEW_TYPE: {
                ((TextView)viewHolder.mView.findViewById(R.id.title)).setText(mHeaderStringResId);
                break;
            } case ITEM_VIEW_TYPE: {
                // Position 0 is the header, so items are shifted by one
                ticket = mValidTripClipcards.get(position - 1);
                viewHolder.init(ticket);
                break;
            }
        }

        // This runs after binding, for header and item rows alike; only left and right change, and
        // top and bottom are read back so the layout's own vertical padding is kept.
        if (mLeftRightPadding != 0) {
            viewHolder.mView.setPadding(mLeftRightPadding, viewHolder.mView.getPaddingTop(), mLeftRightPadding, viewHolder.mView.getPaddingBottom());
        }
    }

    @Override
    public int getItemCount() {
        // An empty list gives zero rows, so no header is shown on its own; otherwise there is one
        // header plus one row per ticket, e.g. 3 clipcards give 4 rows.
        return mValidTripClipcards.size() == 0 ? 0 : 1 + mValidTripClipcards.size();
    }

    /**
     * Used for both header and item rows; the header only needs mView for its title lookup, and
     * init is called only for item rows.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        protected View mView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
        }

        /**
         * The click listener is set again on every bind, replacing the one left from the ticket
         * this recycled row showed before, so a tap opens the ticket currently bound.
         */
        public void init(final MultiTripTicketModel ticket) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UseTripClipcardActivity.openForResult(mParentFragment, ticket, mRequestCode);
                }
            });

            // numberOfZones is passed twice to getQuantityString: once to pick the plural form
            // (e.g. 1 gives the singular, 3 the plural) and once as the format argument printed in
            // it.
            Resources res = mView.getContext().getResources();

            ((TextView) mView.findViewById(R.id.ticket_type)).setText(TicketHelper.getTypeStringId(ticket.passengerType));

            ((TextView) mView.findViewById(R.id.zoneticket_zones)).setText(res.getQuantityString(R.plurals.favorites_listitem_zones_count, ticket.numberOfZones, ticket.numberOfZones));
            ((TextView) mView.findViewById(R.id.zoneticket_zonescount)).setText(String.valueOf(ticket.numberOfZones));
            ((TextView) mView.findViewById(R.id.zoneticket_extra_line2)).setText(res.getString(R.string.my_clipcards_listitem_remaining_trips_count_value, ticket.tripsLeft));

            // The ticket's zone color code is converted once and used for both the side stripe and
            // the tint of the ticket image.
            int zoneColor = ColorUtil.toAndroidColorInt(ticket.zoneColorCode);

            mView.findViewById(R.id.side_line_zone_color).setBackgroundColor(zoneColor);
            ((ImageView)mView.findViewById(R.id.zoneticket_image)).setColorFilter(zoneColor);
        }
    }
}
