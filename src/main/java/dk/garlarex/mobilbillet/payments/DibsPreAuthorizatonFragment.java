/*
 * Provides pre-authorization payment data with the fixed DIBS merchant, currency, order id and pay
 * types, for the shared DIBS payment fragment.
 */
package dk.garlarex.mobilbillet.payments;

import dk.dibs.android.library.PaymentData;
import dk.dibs.android.library.PreAuthorizationPaymentData;

public class DibsPreAuthorizatonFragment extends BaseDibsPaymentFragment {
    @Override
    protected PaymentData preparePaymentData() {
        return new PreAuthorizationPaymentData(
                DIBSUtil.MERCHANT_ID,
                DIBSUtil.CURRENCY_CODE,
                DIBSUtil.DEBUG_ORDER_ID,
                DIBSUtil.PAY_TYPES);
    }
}
