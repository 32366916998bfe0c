/*
 * Opens the right preview screen when a ticket in a list is clicked, and turns the preview's
 * result into an error snackbar. onTicketClicked picks a preview activity from the ticket's
 * runtime type and starts it from the wrapped fragment for a result. The fragment must forward its
 * onActivityResult calls here for the expired and rush-hour messages to appear. Season tickets are
 * checked with TicketHelper.ticketTimeOk before they open. A ticket of an unmatched type is
 * reported to Crashlytics instead of opened.
 */
package dk.garlarex.mobilbillet.ticket.preview;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.home.my.tickets.MyTicketsValidAdapter;
import dk.garlarex.mobilbillet.model.FixedPriceTicketModel;
import dk.garlarex.mobilbillet.model.MultiTripIssuedTicketModel;
import dk.garlarex.mobilbillet.model.SeasonTicketModel;
import dk.garlarex.mobilbillet.model.SingleTripTicketModel;
import dk.garlarex.mobilbillet.model.TicketModel;
import dk.garlarex.mobilbillet.utils.AppLog;
import dk.garlarex.mobilbillet.utils.SnackbarHelper;
import dk.garlarex.mobilbillet.utils.TicketHelper;

public class TicketPreviewDelegate implements MyTicketsValidAdapter.TicketClickListener {

    /**
     * Marks the preview launch so its result can be recognised in onActivityResult.
     */
    private static final int REQUEST_TICKET_PREVIEW = 7;

    /**
     * The fragment that starts previews, receives their results and supplies strings and the
     * snackbar's host view.
     */
    private Fragment fragment;

    public TicketPreviewDelegate(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     *
     * @return true if onActivityResult is consumed, allowing delegator to skip further resolution attempts
     */
    public boolean onActivityResult(int requestCode, int resultCode) {
        // Other request codes, and preview results other than expired or rush hour (such as a
        // plain close), return false so the caller can keep handling them.
        if (requestCode == REQUEST_TICKET_PREVIEW) {
            String errorMessage = null;
            // 7: ticket expired, 8: ticket not valid during rush hour
            if (resultCode == AbstractTicketPreviewActivity.RESULT_EXPIRED) {
                errorMessage = fragment.getString(R.string.uierror_ticket_expired);
            } else if (resultCode == SeasonTicketPreviewActivity.RESULT_RUSH_HOUR) {
                errorMessage = fragment.getString(R.string.uierror_ticket_rush_hour);
            }
            if (errorMessage != null) {
                SnackbarHelper.showError(fragment.getView(), errorMessage);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onTicketClicked(View view, TicketModel ticket, int position) {
        // The type checks run in order and the first match wins. intent stays null only when no
        // branch matches, and that triggers the crash report below.
        Intent intent = null;
        if (ticket instanceof SingleTripTicketModel) {
            SingleTripTicketModel singleTicket = (SingleTripTicketModel) ticket;
            intent = SingleTicketPreviewActivity.createIntent(singleTicket);
        } else if (ticket instanceof MultiTripIssuedTicketModel) {
            MultiTripIssuedTicketModel multiTicket = (MultiTripIssuedTicketModel) ticket;
            intent = MultiTripIssuedTicketPreviewActivity.createIntent(multiTicket);
        } else if (ticket instanceof FixedPriceTicketModel) {
            FixedPriceTicketModel fixedTicket = (FixedPriceTicketModel) ticket;
            intent = EventTicketPreviewActivity.createIntent(fixedTicket);
        } else if (ticket instanceof SeasonTicketModel) {
            // A season ticket outside its allowed time shows the rush-hour error at once and
            // returns without starting an activity or logging.
            if (TicketHelper.ticketTimeOk((SeasonTicketModel) ticket)) {
                SeasonTicketModel seasonTicketModel = (SeasonTicketModel) ticket;
                intent = SeasonTicketPreviewActivity.createIntent(seasonTicketModel);
            } else {
                SnackbarHelper.showError(fragment.getView(), fragment.getString(R.string.uierror_ticket_rush_hour));
                return;
            }
        }

        if (intent == null) {
            AppLog.logToCrashlytics(new UnknownTicketModelClicked());
        } else {
            fragment.startActivityForResult(intent, REQUEST_TICKET_PREVIEW);
        }
    }

    /**
     * Exists only to carry a message into the crash report; it is logged, never thrown.
     */
    private class UnknownTicketModelClicked extends Throwable {
        public UnknownTicketModelClicked() {
            this("An unknown TicketModel instance was clicked");
        }

        public UnknownTicketModelClicked(String detailMessage) {
            super(detailMessage);
        }
    }

}
