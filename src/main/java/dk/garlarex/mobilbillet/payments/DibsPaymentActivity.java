/*
 * Hosts DibsPurchaseFragment for one basket, which arrives as a serialized string in the launch
 * intent. It reports the result to its caller: RESULT_OK with the DIBS ticket under
 * DIBS_TICKET_KEY, or RESULT_CANCELED.
 */
package dk.garlarex.mobilbillet.payments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import dk.garlarex.mobilbillet.common.SingleFragmentActivity;
import dk.garlarex.mobilbillet.login.DibsTicketReceiver;
import dk.garlarex.mobilbillet.model.BasketModel;
import dk.garlarex.mobilbillet.model.ModelsUtils;
import dk.garlarex.mobilbillet.utils.Assertions;

public class DibsPaymentActivity extends SingleFragmentActivity implements DibsTicketReceiver {
    public static final String DIBS_TICKET_KEY = "DIBS_TICKET_KEY";
    private static final String BASKET_MODEL_KEY = "BASKET_MODEL_KEY";
    private BasketModel mBasketModel;


    @Override
    public String getToolbarTitle() {
        return "DIBS payment";
    }

    /**
     * Reads mBasketModel, which onCreate deserializes before it calls super.onCreate.
     */
    @Override
    public Fragment getFragment() {
        return DibsPurchaseFragment.newInstance(mBasketModel);
    }


    public static Intent prepareIntent(Context context, BasketModel basketModel) {
        Intent intent = new Intent(context, DibsPaymentActivity.class);
        intent.putExtra(BASKET_MODEL_KEY, ModelsUtils.serialize(basketModel));
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mBasketModel = ModelsUtils.deserialize(getIntent().getStringExtra(BASKET_MODEL_KEY), BasketModel.class);
        Assertions.assertNotNull(mBasketModel);

        if (mBasketModel != null) {
            super.onCreate(savedInstanceState);
        }
    }


    /**
     * Receives the transaction value from the fragment's accepted callback and returns it to the
     * caller, then closes.
     */
    @Override
    public void onDibsTicketReceived(String dibsTicket) {
        Intent result = new Intent();
        result.putExtra(DIBS_TICKET_KEY, dibsTicket);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onDibsCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
