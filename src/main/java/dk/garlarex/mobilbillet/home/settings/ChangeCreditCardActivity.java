package dk.garlarex.mobilbillet.home.settings;

import android.content.Intent;
import android.support.v4.app.Fragment;

import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.common.SingleFragmentActivity;
import dk.garlarex.mobilbillet.login.DibsTicketReceiver;
import dk.garlarex.mobilbillet.payments.DibsPaymentActivity;
import dk.garlarex.mobilbillet.payments.DibsPreAuthorizatonFragment;

/**
 * Takes a new payment card through the DIBS card window. Started for result: RESULT_OK carries the
 * card's DIBS ticket under DIBS_TICKET_KEY; a cancel or back gives RESULT_CANCELED.
 */
public class ChangeCreditCardActivity extends SingleFragmentActivity implements DibsTicketReceiver {

    @Override
    public String getToolbarTitle() {
        return getString(R.string.settings_change_credit_card_title);
    }

    @Override
    public Fragment getFragment() {
        return new DibsPreAuthorizatonFragment();
    }

    @Override
    public void onDibsTicketReceived(String dibsTicket) {
        // The extra key is the one DibsPaymentActivity uses, so callers read both kinds of result
        // alike.
        Intent result = new Intent();
        result.putExtra(DibsPaymentActivity.DIBS_TICKET_KEY, dibsTicket);
        // The result must be set before finish(); set later, it no longer reaches the caller.
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onDibsCancel() {
        // Reported the same way as a back press, so the caller only needs to check for RESULT_OK.
        setResult(RESULT_CANCELED);
        finish();
    }
}
