/*
 * Runs the DIBS window for a ticket purchase. The basket travels as a serialized string in the
 * fragment arguments. The stored payment token and the basket price are turned into purchase data,
 * and the one-time CVC notice is shown once the window has loaded.
 */
package dk.garlarex.mobilbillet.payments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import dk.dibs.android.library.PaymentData;
import dk.dibs.android.library.TicketPurchasePaymentData;
import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.common.ActionBarTitleController;
import dk.garlarex.mobilbillet.model.BasketModel;
import dk.garlarex.mobilbillet.model.ModelsUtils;
import dk.garlarex.mobilbillet.utils.Assertions;

public class DibsPurchaseFragment extends BaseDibsPaymentFragment {
    private static final String BASKET_MODEL_KEY = "BASKET_MODEL_KEY";

    private BasketModel mBasketModel;


    /**
     * Use this factory: onCreate reads the basket from the arguments set here, and a fragment
     * created any other way has no arguments to read.
     */
    public static Fragment newInstance(BasketModel basketModel) {
        Bundle args = new Bundle();
        args.putString(BASKET_MODEL_KEY, ModelsUtils.serialize(basketModel));
        Fragment dibsPurchaseFragment = new DibsPurchaseFragment();
        dibsPurchaseFragment.setArguments(args);
        return dibsPurchaseFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String basketModel = getArguments().getString(BASKET_MODEL_KEY);
        mBasketModel = ModelsUtils.deserialize(basketModel, BasketModel.class);
        Assertions.assertNotNull(mBasketModel);
    }

    @Override
    public void onResume() {
        // super.onResume sets the base title first; this call then replaces it with the purchase
        // title.
        super.onResume();
        ((ActionBarTitleController) getActivity()).setActionBarTitle(R.string.ticket_buy_request_dibs_screen_title);
    }

    @Override
    protected PaymentData preparePaymentData() {
        Assertions.assertNotNull(mBasketModel);

        // The stored payment token, if the profile has one, is passed on so that DIBS can use it;
        // it may be null.
        String dibsTicket = MBApp.getAccountManager(getContext()).getProfile().getPaymentToken();

        // The price is multiplied by 100, so a basket price of 25 is sent as 2500.
        return new TicketPurchasePaymentData(
                DIBSUtil.MERCHANT_ID,
                DIBSUtil.CURRENCY_CODE,
                mBasketModel.orderId,
                dibsTicket == null ? null : dibsTicket,
                mBasketModel.price * 100
        );
    }

    /**
     * Called by the base listener after the progress bar is hidden; the shared-preference flag
     * limits the dialog to one showing.
     */
    @Override
    protected void onPaymentWindowLoaded() {
        // Show "card security code alert"
        OneTimeDibsCvcDialogFragment.showIfNeeded(getContext(), getFragmentManager());
    }
}
