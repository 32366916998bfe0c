/*
 * Shows a read-only preview of one single-trip ticket. createIntent packs the ticket into an
 * intent as a serialized string extra. The overridden hooks give the generic base activity its
 * layout, ticket class and bus icon. initViews then fills every field from getTicket(): colour,
 * control code, price, validity dates, buyer, type, zone count, a route text and, for group
 * tickets only, per-passenger counts.
 */
package dk.garlarex.mobilbillet.ticket.preview;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.model.ModelsUtils;
import dk.garlarex.mobilbillet.model.SingleTripTicketModel;
import dk.garlarex.mobilbillet.model.enums.PassengerTypeModel;
import dk.garlarex.mobilbillet.utils.ColorUtil;
import dk.garlarex.mobilbillet.utils.TicketHelper;

public class SingleTicketPreviewActivity extends AbstractTicketPreviewActivity<SingleTripTicketModel> {

    /**
     * Builds the intent from the application context returned by MBApp.get(), so no Activity is
     * needed to create it. The ticket travels under the key "EXTRA_TICKET_SERIALIZED" as the
     * output of ModelsUtils.serialize.
     */
    public static Intent createIntent(SingleTripTicketModel ticket) {
        Intent intent = new Intent(MBApp.get(), SingleTicketPreviewActivity.class);
        intent.putExtra("EXTRA_TICKET_SERIALIZED", ModelsUtils.serialize(ticket));
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Class<SingleTripTicketModel> getTicketClass() {
        return SingleTripTicketModel.class;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_ticket_preview;
    }

    @Override
    protected void initViews() {

        // All views are looked up first and filled afterwards. Every id must exist in
        // activity_ticket_preview: findViewById returns null for a missing id, and the later
        // setter calls would then throw.
        TextView ticketType = (TextView) findViewById(R.id.ticket_type);

        TextView adultsCount = (TextView) findViewById(R.id.text_adults_count);
        TextView childrenCount = (TextView) findViewById(R.id.text_children_count);
        TextView seniorsCount = (TextView) findViewById(R.id.text_seniors_count);

        TextView zoneCount = (TextView) findViewById(R.id.zone_count);
        TextView addressLine = (TextView) findViewById(R.id.address_line);
        View zoneCountColor = findViewById(R.id.zone_count_color);
        TextView controlCode = (TextView) findViewById(R.id.control_code);

        TextView price = (TextView) findViewById(R.id.price);

        TextView validFromDate = (TextView) findViewById(R.id.valid_from_date);
        TextView validUntilDate = (TextView) findViewById(R.id.valid_until_date);
        TextView buyerName = (TextView) findViewById(R.id.buyer_name);

        SingleTripTicketModel ticket = getTicket();

        // ColorUtil turns the server's zone colour code into an Android colour for the swatch
        // behind the zone count.
        zoneCountColor.setBackgroundColor(ColorUtil.toAndroidColorInt(ticket.zoneColorCode));
        controlCode.setText(getString(R.string.ticket_preview_controlcode, ticket.controlCode));
        price.setText(getString(R.string.ticket_preview_price, TicketHelper.formatPrice(ticket.price)));

        // Both validity dates take the same two steps: convert the server value first, then format
        // it for display.
        validFromDate.setText(TicketHelper.formatDateTime(TicketHelper.convertDateFromServer(ticket.validFrom)));
        validUntilDate.setText(TicketHelper.formatDateTime(TicketHelper.convertDateFromServer(ticket.validTo)));

        buyerName.setText(ticket.purchaserName);

        // getTypeStringId yields a string resource id, which setText(int) resolves from the app's
        // resources.
        ticketType.setText(TicketHelper.getTypeStringId(ticket));

        // The zone count is shown as a bare number. The content description gives screen readers a
        // full phrase built from the same string: with 3 zones, "3" appears on screen and the
        // number_of_zones text is read aloud.
        String numberOfZones = String.valueOf(ticket.numberOfZones);
        zoneCount.setText(numberOfZones);
        zoneCount.setContentDescription(getString(R.string.number_of_zones, numberOfZones));

        // Travelling from
        StringBuilder addressString = new StringBuilder(getString(R.string.ticket_preview_travelling_from, ticket.startZoneName));

        // Travelling via
        if (!TextUtils.isEmpty(ticket.viaZoneName)) {
            // The via line and the destination line are each added on a new line only when their
            // zone name is non-empty. TextUtils.isEmpty treats null and "" alike, so a ticket with
            // only a start zone shows a single line.
            addressString.append("\n");
            addressString.append(getString(R.string.ticket_preview_travelling_via, ticket.viaZoneName));
        }

        // Travelling to
        if (!TextUtils.isEmpty(ticket.endZoneName)) {
            addressString.append("\n");
            addressString.append(getString(R.string.ticket_preview_travelling_to, ticket.endZoneName));
        }

        addressLine.setText(addressString.toString());

        // Passenger counts appear only for group tickets, and each row is visible only when its
        // count is above zero. For example, 2 adults, 0 children and 1 senior shows two rows.
        // Every other ticket type hides all three rows.
        if (TicketHelper.getType(ticket) == PassengerTypeModel.Group) {

            if (ticket.numberOfAdults > 0) {
                adultsCount.setVisibility(View.VISIBLE);
                // The count is passed twice: once to choose the plural form and once as the format
                // argument.
                adultsCount.setText(getResources().getQuantityString(
                        R.plurals.ticket_preview_count_adults,
                        ticket.numberOfAdults,
                        ticket.numberOfAdults
                ));
            } else {
                adultsCount.setVisibility(View.GONE);
            }

            if (ticket.numberOfChildren > 0) {
                childrenCount.setVisibility(View.VISIBLE);
                childrenCount.setText(getResources().getQuantityString(
                        R.plurals.ticket_preview_count_children,
                        ticket.numberOfChildren,
                        ticket.numberOfChildren
                ));
            } else {
                childrenCount.setVisibility(View.GONE);
            }

            if (ticket.numberOfSeniors > 0) {
                seniorsCount.setVisibility(View.VISIBLE);
                seniorsCount.setText(getResources().getQuantityString(
                        R.plurals.ticket_preview_count_seniors,
                        ticket.numberOfSeniors,
                        ticket.numberOfSeniors
                ));
            } else {
                seniorsCount.setVisibility(View.GONE);
            }

        } else {

            adultsCount.setVisibility(View.GONE);
            childrenCount.setVisibility(View.GONE);
            seniorsCount.setVisibility(View.GONE);

        }

        // Close simply finishes the activity without setting a result.
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    protected int[] getTravelIconResources() {
        return new int[]{R.drawable.ic_bus};
    }

}
