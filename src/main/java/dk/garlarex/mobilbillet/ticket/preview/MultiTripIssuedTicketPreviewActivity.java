/*
 * Shows a multi-trip ticket on the activity_ticket_preview layout: createIntent serializes the
 * ticket into an Intent, and initViews fills the views from the MultiTripIssuedTicketModel. Unlike
 * the other previews, it hides the price and the three per-passenger count lines and shows one
 * total clip count instead, and it has no flip or barcode handling.
 */
package dk.garlarex.mobilbillet.ticket.preview;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.model.ModelsUtils;
import dk.garlarex.mobilbillet.model.MultiTripIssuedTicketModel;
import dk.garlarex.mobilbillet.utils.ColorUtil;
import dk.garlarex.mobilbillet.utils.TicketHelper;

public class MultiTripIssuedTicketPreviewActivity extends AbstractTicketPreviewActivity<MultiTripIssuedTicketModel> {
	/**
	 * The ticket is passed serialized under EXTRA_TICKET_SERIALIZED, the same key the other
	 * preview activities use.
	 */
	public static Intent createIntent(final MultiTripIssuedTicketModel ticket) {
		final Intent intent = new Intent(MBApp.get(), MultiTripIssuedTicketPreviewActivity.class);
		intent.putExtra("EXTRA_TICKET_SERIALIZED", ModelsUtils.serialize(ticket));
		return intent;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_ticket_preview;
	}

	@Override
	protected Class<MultiTripIssuedTicketModel> getTicketClass() {
		return MultiTripIssuedTicketModel.class;
	}

	@Override
	protected void initViews() {
		final TextView ticketType = (TextView) findViewById(R.id.ticket_type);
		final TextView adultsCount = (TextView) findViewById(R.id.text_adults_count);
		final TextView childrenCount = (TextView) findViewById(R.id.text_children_count);
		final TextView seniorsCount = (TextView) findViewById(R.id.text_seniors_count);
		final TextView clipCount = (TextView) findViewById(R.id.clip_count);
		final TextView zoneCount = (TextView) findViewById(R.id.zone_count);
		final TextView addressLine = (TextView) findViewById(R.id.address_line);
		final View zoneCountColor = findViewById(R.id.zone_count_color);
		final TextView controlCode = (TextView) findViewById(R.id.control_code);
		final TextView price = (TextView) findViewById(R.id.price);
		final TextView validFromDate = (TextView) findViewById(R.id.valid_from_date);
		final TextView validUntilDate = (TextView) findViewById(R.id.valid_until_date);
		final TextView buyerName = (TextView) findViewById(R.id.buyer_name);

		final MultiTripIssuedTicketModel ticket = getTicket();
		zoneCountColor.setBackgroundColor(ColorUtil.toAndroidColorInt(ticket.zoneColorCode));
		controlCode.setText(getString(R.string.ticket_preview_controlcode, ticket.controlCode));

		// Validity bounds are converted from the server format and shown with both date and time.
		validFromDate.setText(TicketHelper.formatDateTime(TicketHelper.convertDateFromServer(ticket.validFrom)));
		validUntilDate.setText(TicketHelper.formatDateTime(TicketHelper.convertDateFromServer(ticket.validTo)));

		buyerName.setText(ticket.purchaserName);

		ticketType.setText(TicketHelper.getTypeStringId(ticket));

		// The zone count is shown as a bare number, so the content description gives screen
		// readers the full phrase built from number_of_zones.
		final String numberOfZones = String.valueOf(ticket.numberOfZones);
		zoneCount.setText(numberOfZones);
		zoneCount.setContentDescription(getString(R.string.number_of_zones, numberOfZones));

		// The price is not shown for multi-trip tickets
		price.setVisibility(View.INVISIBLE);

		// Only the start zone name is shown as the travel address.
		addressLine.setText(getString(R.string.ticket_preview_travelling_from, ticket.startZoneName));

		// Clips are the sum of all passenger counts, so 2 adults, 1 child and 0 seniors give 3.
		// The per-type lines are hidden and this single total replaces them.
		final int totalClips = ticket.numberOfAdults + ticket.numberOfChildren + ticket.numberOfSeniors;
		adultsCount.setVisibility(View.GONE);
		childrenCount.setVisibility(View.GONE);
		seniorsCount.setVisibility(View.GONE);
		clipCount.setVisibility(View.VISIBLE);
		clipCount.setText(getResources().getString(R.string.ticket_preview_clip_count, totalClips));

		// The layout has a single close button, which finishes the activity.
		findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	/**
	 * Only the bus icon is offered for this ticket type.
	 */
	@Override
	protected int[] getTravelIconResources() {
		return new int[]{
				R.drawable.ic_bus
		};
	}
}
