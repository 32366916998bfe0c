/*
 * Lists event tickets in a RecyclerView. Position 0 is a header row, and every later position
 * shows one FixedPriceProductModel, so getItemCount, getItemViewType and onBindViewHolder all
 * depend on the same one-row offset. Both row kinds use ItemViewHolder, but only ticket rows are
 * filled through init. init sets clickability, tint and button visibility from whether the
 * ticket's validTo date is still valid. Clicks on valid tickets go to the OnProductClickListener
 * set from outside, and an optional horizontal padding is applied to every bound row.
 */
package dk.garlarex.mobilbillet.home.event;

import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.model.FixedPriceProductModel;
import dk.garlarex.mobilbillet.utils.ColorUtil;
import dk.garlarex.mobilbillet.utils.TicketHelper;
import dk.garlarex.mobilbillet.views.AutoResizeTextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventTicketsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * The two view type values only need to differ from each other; the header type is returned
	 * for position 0 alone.
	 */
	private final int HEADER_VIEW_TYPE = 11;
	private final int ITEM_VIEW_TYPE = 12;

	/**
	 * This default is replaced by the list passed to the constructor, which is kept by reference
	 * rather than copied.
	 */
	private List<FixedPriceProductModel> mTickets = new ArrayList<>();
	/**
	 * Zero leaves each row's own left and right padding untouched; any other value overrides both
	 * sides.
	 */
	private int mLeftRightPadding = 0;
	private OnProductClickListener mOnProductClickListener;

	public EventTicketsAdapter(List<FixedPriceProductModel> tickets) {
		mTickets = tickets;
	}

	public void setLeftRightPadding(int padding) {
		mLeftRightPadding = padding;
	}

	public void setOnProductClickListener(OnProductClickListener listener) {
		mOnProductClickListener = listener;
	}

	@Override
	public int getItemViewType(int position) {
		return position == 0 ? HEADER_VIEW_TYPE : ITEM_VIEW_TYPE;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		// Stays null for any view type other than the two that getItemViewType returns.
		RecyclerView.ViewHolder viewHolder = null;

		switch (viewType) {
			case HEADER_VIEW_TYPE:
				// The header also uses ItemViewHolder, but init is never called on it, so its
				// layout is shown as inflated.
				viewHolder = new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_event_ticket_header, parent, false));
				break;
			case ITEM_VIEW_TYPE:
				viewHolder = new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_event_ticket_buy_item, parent, false));
				break;
		}

		return viewHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		int type = getItemViewType(position);

		ItemViewHolder viewHolder = ((ItemViewHolder) holder);

		switch (type) {
			case ITEM_VIEW_TYPE:
				// Position 0 is the header, so items are offset by one
				FixedPriceProductModel ticket = mTickets.get(position - 1);
				// With tickets A, B and C, position 1 binds A and position 3 binds C.
				viewHolder.init(ticket);
				break;
			case HEADER_VIEW_TYPE:

				break;
		}

		// Applied to header and ticket rows alike, keeping the top and bottom padding from the
		// layout.
		if (mLeftRightPadding != 0) {
			viewHolder.mView.setPadding(mLeftRightPadding, viewHolder.mView.getPaddingTop(), mLeftRightPadding, viewHolder.mView.getPaddingBottom());
		}
	}

	@Override
	public int getItemCount() {
		// The extra row is the header, so an empty ticket list still shows one row.
		return mTickets.size() + 1;
	}

	class ItemViewHolder extends RecyclerView.ViewHolder {
		protected View mView;

		public ItemViewHolder(View itemView) {
			super(itemView);
			mView = itemView;
		}

		public void init(final FixedPriceProductModel ticket) {

			Date date = TicketHelper.convertDateFromServer(ticket.validTo);
			// This one flag drives the click listener, the tint and which action button is
			// visible, so all three agree for a row.
			boolean isValid = TicketHelper.checkIfDateValid(date);

			if (isValid) {
				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Checked at click time, so a listener set after binding is still used.
						if (mOnProductClickListener != null) {
							mOnProductClickListener.onProductClick(ticket);
						}
					}
				});
			} else {
				// Holders are recycled, so an expired ticket bound into a holder that last showed
				// a valid one would otherwise keep that ticket's click action.
				itemView.setOnClickListener(null);
			}

			Resources res = mView.getContext().getResources();

			AutoResizeTextView title = (AutoResizeTextView) mView.findViewById(R.id.ticket_title);
			title.setText(ticket.name);
			title.setAddEllipsis(true);
			title.setMinTextSize(title.getTextSize());

			TextView text = (TextView) mView.findViewById(R.id.ticket_description);
			text.setText(ticket.otherText);

			TextView text1 = (TextView) mView.findViewById(R.id.ticket_extra_line1);
			text1.setText(R.string.event_ticket_listitem_price);

			TextView text2 = (TextView) mView.findViewById(R.id.ticket_extra_line2);
			text2.setText(res.getString(R.string.event_ticket_listitem_price_adult, ticket.priceAdult));

			TextView text3 = (TextView) mView.findViewById(R.id.ticket_extra_line3);
			text3.setText(res.getString(R.string.event_ticket_listitem_price_child, ticket.priceChild));

			int tintColor;
			if (isValid) {
				// A valid ticket uses its own color, converted from the model's intColor; an
				// expired one uses the secondary gray. The chosen color tints both the side line
				// and the image.
				tintColor = ColorUtil.toAndroidColorInt(ticket.intColor);
			} else {
				tintColor = ContextCompat.getColor(mView.getContext(), R.color.li_zoneticket_secondary_gray);
			}
			mView.findViewById(R.id.side_line_zone_color).setBackgroundColor(tintColor);
			ImageView image = (ImageView) mView.findViewById(R.id.zoneticket_image);
			image.setColorFilter(tintColor);

			if (isValid) {
				mView.findViewById(R.id.btn_action_item).setVisibility(View.VISIBLE);
				mView.findViewById(R.id.btn_inactive_ticket).setVisibility(View.GONE);
			} else {
				mView.findViewById(R.id.btn_action_item).setVisibility(View.GONE);
				mView.findViewById(R.id.btn_inactive_ticket).setVisibility(View.VISIBLE);
			}
		}
	}


	/**
	 * Receives only tickets that were valid when their row was bound.
	 */
	public interface OnProductClickListener {
		public void onProductClick(FixedPriceProductModel product);
	}
}
