/*
 * pay picks the path from the logged-in profile's payment type. It uses MobilePay when the type is
 * MobilePay and the DIBS card window otherwise, including when there is no profile or no type.
 * Each path starts an activity for result with its own request code. The caller must hand the
 * result from onActivityResult to handleResult, which routes it by that code. On success,
 * handleResult gives the listener an OrderConfirmProcessor bound to the confirm endpoint of that
 * payment type. The caller then builds the OrderConfirmModel and runs the returned call.
 */
package dk.garlarex.mobilbillet.payments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import dk.danskebank.mobilepay.sdk.ResultCallback;
import dk.danskebank.mobilepay.sdk.model.FailureResult;
import dk.danskebank.mobilepay.sdk.model.SuccessResult;
import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.model.BasketModel;
import dk.garlarex.mobilbillet.model.CustomerModel;
import dk.garlarex.mobilbillet.model.DibsOrderConfirmModel;
import dk.garlarex.mobilbillet.model.OrderConfirmModel;
import dk.garlarex.mobilbillet.model.enums.PaymentType;
import dk.garlarex.mobilbillet.remote.NetworkClient;
import dk.garlarex.mobilbillet.utils.dialogs.InstallMobilePayDialogFragment;

import retrofit2.Call;

/**
 * Pays a basket by the customer's payment type (DIBS card window or the MobilePay app) and turns
 * the payment result into a confirm call for the server.
 */
public class PaymentDelegate {
    /**
     * These request codes must come back unchanged through the activity's onActivityResult. If
     * another request of that activity used 3 or 4, handleResult would take its result as a
     * payment.
     */
    private static final int DIBS_REQUEST_CODE = 3;
    private static final int MOBILE_PAY_REQUEST_CODE = 4;

    /**
     * Null when there is no customer, e.g. before login.
     */
    public static PaymentType getPaymentType(CustomerModel customer) {
        return customer == null ? null : customer.getPaymentProvider();
    }

    /**
     * The result comes back to the activity's onActivityResult, which hands it to handleResult.
     */
    public static void pay(final FragmentActivity activity, BasketModel basket, InstallMobilePayDialogFragment.Listener listener) {
        // Calling equals on the constant lets a null type, meaning no profile or no provider, fall
        // to the DIBS branch instead of throwing.
        if (PaymentType.MobilePay.equals(getPaymentType(MBApp.getAccountManager(activity).getProfile()))) {
            // The holder adapts the activity for MobilePayUtil, giving it a way to start an
            // activity for result, a fragment manager and a context, alongside the install-dialog
            // listener.
            MobilePayUtil.processPayment(new MobilePayUtil.MobilePayPaymentHolder() {
                @Override
                public void startActivityForResult(Intent intent, int requestCode) {
                    activity.startActivityForResult(intent, requestCode);
                }

                @Override
                public FragmentManager getSupportFragmentManager() {
                    return activity.getSupportFragmentManager();
                }

                @Override
                public Context getContext() {
                    return activity;
                }
            }, MOBILE_PAY_REQUEST_CODE, basket, listener);
        } else {
            DIBSUtil.processPayment(activity, new DIBSUtil.ActivityForResultStarter() {
                @Override
                public void startActivityForResult(Intent intent, int requestCode) {
                    activity.startActivityForResult(intent, requestCode);
                }
            }, DIBS_REQUEST_CODE, basket);
        }
    }

    /**
     * Request codes other than the two payment codes are ignored.
     */
    public static void handleResult(int requestCode, int resultCode, Intent data, final PaymentListener listener) {
        if (requestCode == DIBS_REQUEST_CODE) {
            // Success needs RESULT_OK and the ticket extra. Anything else, such as a back press
            // with no data, is reported as a cancel, not as a failure.
            if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(DibsPaymentActivity.DIBS_TICKET_KEY)) {
                final String transaction = data.getStringExtra(DibsPaymentActivity.DIBS_TICKET_KEY);
                listener.onSuccess(new OrderConfirmProcessor() {
                    @Override
                    public Call<Void> processConfirm(OrderConfirmModel model) {
                        // Copies the order id and the favorites flag from the general model into
                        // the DIBS-specific one.
                        DibsOrderConfirmModel dibsModel = new DibsOrderConfirmModel();
                        dibsModel.orderId = model.orderId;
                        dibsModel.addToFavorites = model.addToFavorites;
                        // The ticket is parsed only when the confirm call is built, not when the
                        // result arrives. For example, "12345" becomes 12345, and a non-numeric
                        // ticket throws NumberFormatException inside processConfirm.
                        dibsModel.transactionId = Integer.valueOf(transaction);
                        return NetworkClient.get().getGarlarexAPI().confirmPurchaseDibs(dibsModel);
                    }
                });
            } else {
                listener.onCancel();
            }
        } else if (requestCode == MOBILE_PAY_REQUEST_CODE) {
            // MobilePayUtil decodes the result into success, failure or cancel, and each is passed
            // to the matching listener method. Only failure carries a message.
            MobilePayUtil.handleResult(resultCode, data, new ResultCallback() {
                @Override
                public void onSuccess(SuccessResult result) {
                    listener.onSuccess(new OrderConfirmProcessor() {
                        @Override
                        public Call<Void> processConfirm(OrderConfirmModel model) {
                            return NetworkClient.get().getGarlarexAPI().confirmPurchaseMobilePay(model);
                        }
                    });
                }

                @Override
                public void onFailure(FailureResult result) {
                    listener.onFailure(result.getErrorMessage());
                }

                @Override
                public void onCancel() {
                    listener.onCancel();
                }
            });
        }
    }

    /**
     * Receives the outcome of handleResult: onSuccess with the processor that confirms the order,
     * onFailure with MobilePay's error message, and onCancel when the payment was left or DIBS
     * gave back no ticket.
     */
    public interface PaymentListener {
        void onSuccess(OrderConfirmProcessor orderConfirmProcessor);

        void onFailure(String reason);

        void onCancel();
    }

    /**
     * Sends the confirm call for a paid basket through the endpoint of the payment type used.
     */
    public interface OrderConfirmProcessor {
        /**
         * Returns a Retrofit call that has not been started. The caller enqueues or executes it.
         */
        Call<Void> processConfirm(OrderConfirmModel model);
    }
}
