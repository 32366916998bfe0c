/*
 * Runs a DIBS payment window inside a fragment. When the view is created, it asks a subclass for
 * the payment data, adds the language, test flag, theme and MAC, and loads the window. An inner
 * listener gets the results. It hands an accepted transaction to the host activity, which is cast
 * to DibsTicketReceiver. It shows snackbars for cancellations and errors, and on some failures it
 * asks the host to go back. Every visible reaction is guarded by isResumed, so callbacks that
 * arrive while the fragment is not resumed change nothing on screen.
 */
package dk.garlarex.mobilbillet.payments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.View;

import dk.dibs.android.library.DibsPayment;
import dk.dibs.android.library.PaymentData;
import dk.dibs.android.library.PaymentResultListener;
import dk.garlarex.mobilbillet.BaseFragment;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.common.ActionBarTitleController;
import dk.garlarex.mobilbillet.login.DibsTicketReceiver;
import dk.garlarex.mobilbillet.utils.AppLog;
import dk.garlarex.mobilbillet.utils.SnackbarHelper;

import java.util.Map;

public abstract class BaseDibsPaymentFragment extends BaseFragment {
    private static final String TAG = BaseDibsPaymentFragment.class.getSimpleName();
    private View progressBar;

    /**
     * The cast happens on each call, so a host activity that does not implement DibsTicketReceiver
     * fails with a ClassCastException at the first payment result.
     */
    private DibsTicketReceiver getDibsTicketReceiver() {
        return (DibsTicketReceiver) getActivity();
    }

    @Override
    protected int layoutRes() {
        return R.layout.fragment_create_acc_step_two_dibs;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept in a field so that paymentWindowLoaded can hide it later, once the window is ready.
        progressBar = view.findViewById(R.id.progress_bar);
        DibsPayment dibsPayment = (DibsPayment) view.findViewById(R.id.dibs_payment_view);
        // The listener is attached before the load starts, so the callbacks triggered by that load
        // have a listener to reach.
        dibsPayment.setPaymentResultListener(new LocalPaymentListener());
        dibsPayment.loadPaymentWindow(internalPreparePaymentData());
    }

    /**
     * The MAC is computed last, from the window data as it stands at that moment. A field set
     * after setCalculatedMAC would not be reflected in the MAC.
     */
    private PaymentData internalPreparePaymentData() {
        PaymentData paymentData = preparePaymentData();

        paymentData.setLanguage(DIBSUtil.LANGUAGE);

        paymentData.setTest(false);

        DIBSUtil.applyTheme(getContext(), paymentData);

        paymentData.setCalculatedMAC(
                DIBSUtil.calculateMac(paymentData.getPaymentWindowData(), DIBSUtil.MAC_HEX));

        return paymentData;
    }

    /**
     * Goes back by reporting a cancel to the host; DibsPaymentActivity handles it by finishing
     * with RESULT_CANCELED.
     */
    private void goToPreviousStep() {
        getDibsTicketReceiver().onDibsCancel();
    }


    /**
     * Subclasses may replace this title. DibsPurchaseFragment calls super and then sets its own,
     * so its title is the one that stays.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((ActionBarTitleController) getActivity()).setActionBarTitle(R.string.login_createacc_actionbar_step_two_debitcard_title);
    }

    /**
     * Called once per view creation. The object it returns is then changed in place by
     * internalPreparePaymentData, so it should be a fresh instance each time.
     */
    protected abstract PaymentData preparePaymentData();

    /**
     * Runs on the view's message queue, after the progress bar is hidden, and only if the fragment
     * is resumed at that point.
     */
    protected void onPaymentWindowLoaded() {}

    private class LocalPaymentListener implements PaymentResultListener {
        @Override
        public void paymentAccepted(Map<String, String> paymentResult) {
            AppLog.debug(TAG, "paymentAccepted()");
            // The value under the transact key becomes the ticket. If the result has no such key,
            // null is passed to the host.
            getDibsTicketReceiver().onDibsTicketReceived(paymentResult.get(DIBSUtil.TRANSACTION_KEY));
        }

        @Override
        public void paymentCancelled(Map<String, String> paymentResult) {
            AppLog.debug(TAG, "paymentCancelled(" + paymentResult + ")");
            if (isResumed()) {
                SnackbarHelper.showError(getView(), getString(R.string.dibs_payment_was_canceled));
            }
        }

        @Override
        public void paymentWindowLoaded() {
            AppLog.debug(TAG, "paymentWindowLoaded()");
            // Posting moves the work onto the view's queue. isResumed is checked again inside
            // run(), because the fragment may pause between posting and running.
            if (isResumed() && getView() != null) {
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isResumed()) {
                            progressBar.setVisibility(View.GONE);
                            onPaymentWindowLoaded();
                        }
                    }
                });
            }
        }

        @Override
        public void cancelUrlLoaded() {
            AppLog.debug(TAG, "cancelUrlLoaded()");
        }

        @Override
        public void failedLoadingPaymentWindow() {
            AppLog.debug(TAG, "failedLoadingPaymentWindow()");
            if (isResumed()) {
                // The host is asked to go back only after the snackbar is dismissed, and only if
                // the fragment is still resumed then.
                SnackbarHelper.showError(getView(), getString(R.string.dibs_failed_to_load_payment_window), new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        if (isResumed()) {
                            goToPreviousStep();
                        }
                    }
                });
            }
        }

        @Override
        public void errorOccurred(Map<String, String> paymentResult) {
            AppLog.debug(TAG, "errorOccurred(" + paymentResult + ")");
            // The errNo value must be a decimal integer string; a missing or non-numeric value
            // makes parseInt throw before any message is shown.
            final int errorCode = Integer.parseInt(paymentResult.get("errNo"));
            final String defaultMessage = paymentResult.get("errMsg");

            if (isResumed()) {
                SnackbarHelper.showError(getView(), DIBSUtil.getMessageByCode(getContext(), errorCode, defaultMessage), new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        // Codes of 50 or less send the user back after the snackbar closes; higher
                        // codes leave the window open. For example, errNo 20 shows the mapped text
                        // and then goes back, while errNo 60 shows errMsg and stays.
                        if (errorCode <= 50 && isResumed()) {
                            goToPreviousStep();
                        }
                    }
                });
            }
        }
    }
}
