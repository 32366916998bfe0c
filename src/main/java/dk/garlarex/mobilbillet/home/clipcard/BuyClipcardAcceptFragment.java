/*
 * Confirmation screen for buying a multi-trip ticket basket. It shows the type, zone count, trips,
 * price and the profile's payment method, and the approve button follows the accept checkbox.
 * Approve sends a logged-out user to login; otherwise it hands the basket to PaymentDelegate.pay.
 * Payment results come back through onActivityResult, where PaymentDelegate.handleResult turns
 * them into listener calls, and a success starts the order confirm request. Both a confirmed order
 * and an error finish the host activity with RESULT_OK, with an error carried in the result
 * intent. If the reply arrives while the fragment is detached, the outcome is stored in mIsSuccess
 * or mErrorDataIntent and applied in onResume.
 */
package dk.garlarex.mobilbillet.home.clipcard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import dk.garlarex.mobilbillet.BaseFragment;
import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.home.accept.AcceptConditionsActivity;
import dk.garlarex.mobilbillet.login.LoginActivity;
import dk.garlarex.mobilbillet.model.ModelsUtils;
import dk.garlarex.mobilbillet.model.MultiTripTicketBasketModel;
import dk.garlarex.mobilbillet.model.OrderConfirmModel;
import dk.garlarex.mobilbillet.model.enums.PaymentType;
import dk.garlarex.mobilbillet.payments.PaymentDelegate;
import dk.garlarex.mobilbillet.remote.NetworkingError;
import dk.garlarex.mobilbillet.utils.AppLog;
import dk.garlarex.mobilbillet.utils.SnackbarHelper;
import dk.garlarex.mobilbillet.utils.TicketHelper;
import dk.garlarex.mobilbillet.utils.dialogs.InstallMobilePayDialogFragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BuyClipcardAcceptFragment extends BaseFragment implements InstallMobilePayDialogFragment.Listener {
    public static final String TAG = BuyClipcardAcceptFragment.class.getSimpleName();

    /**
     * The basket is passed in the arguments as a string serialized by ModelsUtils, so it survives
     * recreation of the fragment along with the arguments.
     */
    private static final String MULTITRIPTICKETBASKETMODEL_KEY = "MultiTripTicketBasketModel_KEY";
    private static final String IS_FROM_FAVORITES_KEY = "IS_FROM_FAVORITES_KEY";
    /**
     * Request code for the LoginActivity this fragment starts; it differs from the
     * accept-conditions code 1.
     */
    private static final int LOGIN_REQUEST_CODE = 2;

    private TextView mTicketTypeTextView;
    private TextView mZonesCountTextView;
    private TextView mTripsCountTextView;
    private TextView mPriceLabelTextView;
    private Button mApproveButton;
    /**
     * Set when the confirm succeeds while the fragment is detached; onResume then finishes the
     * screen.
     */
    private boolean mIsSuccess = false;
    /**
     * Holds the failure result when the confirm fails while detached; onResume delivers it and
     * finishes the screen.
     */
    private Intent mErrorDataIntent;
    private CheckBox mFavoritesCheckbox;
    private CheckBox mAcceptCheckbox;
    private MultiTripTicketBasketModel mMultiTripTicketBasketModel;
    private ProgressBar mProgressBar;
    private TextView mPaymentMethodRowTextView;
    private TextView mPaymentMethodTextView;

    public static BuyClipcardAcceptFragment newInstance(MultiTripTicketBasketModel multiTripTicketBasketModel, boolean isFromFavorites) {
        Bundle b = new Bundle();
        b.putString(MULTITRIPTICKETBASKETMODEL_KEY, ModelsUtils.serialize(multiTripTicketBasketModel));
        b.putBoolean(IS_FROM_FAVORITES_KEY, isFromFavorites);
        BuyClipcardAcceptFragment fragment = new BuyClipcardAcceptFragment();
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String serialized = getArguments().getString(MULTITRIPTICKETBASKETMODEL_KEY);
        // Deserialized once per fragment instance; onViewCreated reads its fields directly.
        mMultiTripTicketBasketModel = ModelsUtils.deserialize(serialized, MultiTripTicketBasketModel.class);
    }

    @Override
    protected int layoutRes() {
        return R.layout.fragment_buy_clipcard_accept;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTicketTypeTextView = (TextView)view.findViewById(R.id.label_value_type);
        mZonesCountTextView = (TextView)view.findViewById(R.id.label_value_zone_count);
        mTripsCountTextView = (TextView)view.findViewById(R.id.label_value_trips);
        mPriceLabelTextView = (TextView)view.findViewById(R.id.label_value_price_total);
        mPaymentMethodRowTextView = (TextView)view.findViewById(R.id.label_value_payment_method_row_name);
        mPaymentMethodTextView = (TextView)view.findViewById(R.id.label_value_payment_method);

        mFavoritesCheckbox = (CheckBox)view.findViewById(R.id.check_add_to_favorites);
        mAcceptCheckbox = (CheckBox)view.findViewById(R.id.check_accept);
        mApproveButton = (Button)view.findViewById(R.id.btn_action_approve);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        // Initialize texts
        int ticketTypeTextResId = TicketHelper.getTypeStringId(mMultiTripTicketBasketModel.passengerType);
        mTicketTypeTextView.setText(getString(ticketTypeTextResId));
        mZonesCountTextView.setText(String.valueOf(mMultiTripTicketBasketModel.numberOfZones));
        mTripsCountTextView.setText(String.valueOf(mMultiTripTicketBasketModel.initialNumberOfTrips));
        // The price is formatted by TicketHelper and placed into the price_dkk string.
        mPriceLabelTextView.setText(getString(R.string.price_dkk, TicketHelper.formatPrice(mMultiTripTicketBasketModel.price)));

        setupPaymentMethod();

        // The checkbox drives the button's enabled state, but loadingState also changes it, so the
        // two can overlap.
        mAcceptCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mApproveButton.setEnabled(isChecked);
            }
        });

        // When the screen is opened from favorites, the add-to-favorites box is hidden, but
        // buildOrderConfirmModel still reads its checked state.
        if (getArguments().getBoolean(IS_FROM_FAVORITES_KEY, false)) {
            mFavoritesCheckbox.setVisibility(View.GONE);
        }

        view.findViewById(R.id.accept_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This starts the screen from the activity rather than from this fragment, so its
                // result reaches this fragment's onActivityResult only through the host's
                // forwarding.
                AcceptConditionsActivity.startForResult(BuyClipcardAcceptFragment.this.getActivity());
            }
        });

        // Approve starts disabled until the accept checkbox is ticked.
        mApproveButton.setEnabled(false);
        mApproveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                approvePurchase();
            }
        });
    }

    private void setupPaymentMethod() {
        // Called again after login, since the profile may then have a payment method; a null type
        // hides both payment rows.
        PaymentType paymentType = PaymentDelegate.getPaymentType(MBApp.getAccountManager(getContext()).getProfile());

        int visibilityMode = paymentType == null ? View.GONE : View.VISIBLE;

        mPaymentMethodRowTextView.setVisibility(visibilityMode);
        mPaymentMethodTextView.setVisibility(visibilityMode);

        mPaymentMethodTextView.setText(TicketHelper.getPaymentMethodStringResId(paymentType));
    }

    /**
     * While loading, approve is disabled to block a second submit and the spinner is shown; ending
     * loading re-enables approve.
     */
    private void loadingState(boolean isLoading) {
        mApproveButton.setEnabled(!isLoading);
        mProgressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    private void approvePurchase() {
        // Loading stays on while login or payment is under way. It is cleared by the login result,
        // a listener failure or cancel, the MobilePay dialog closing, or a confirm transport
        // failure.
        loadingState(true);
        AppLog.debug(TAG, "approvePurchase() ");

        boolean loggedIn = MBApp.getAccountManager(getContext()).isLoggedIn();
        // Login does not continue the purchase; once it returns, the user has to press approve
        // again.
        if (!loggedIn) {
            Intent intent = new Intent(getContext(), LoginActivity.class);
            startActivityForResult(intent, LOGIN_REQUEST_CODE);
        } else {
            // This fragment is passed in, so onMobilePayDialogClosed can clear loading; the
            // payment outcome itself arrives through onActivityResult.
            PaymentDelegate.pay(getActivity(), mMultiTripTicketBasketModel, this);
        }
    }

    /**
     * The processor chooses how the order is confirmed; the request carries only the order id and
     * the favorites flag.
     */
    private void confirm(PaymentDelegate.OrderConfirmProcessor confirmProcessor) {
        loadingState(true);

        OrderConfirmModel orderConfirmModel = buildOrderConfirmModel();
        Call<Void> call = confirmProcessor.processConfirm(orderConfirmModel);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccess()) {
                    // The fragment may be detached when the response arrives, so the activity is
                    // only touched when it is added; otherwise onResume finishes the screen.
                    if (isAdded()) {
                        // Refresh day code
                        MBApp.getDayCodeController(getContext()).refresh();

                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    } else {
                        mIsSuccess = true;
                    }
                } else {
                    // A non-success HTTP reply becomes a NetworkingError and finishes the screen
                    // the same way a transport failure does.
                    handleFailure(NetworkingError.from(response));
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                loadingState(false);

                handleFailure(NetworkingError.from(t));
            }
        });
    }

    /**
     * Errors leave with RESULT_OK rather than RESULT_CANCELED, so the caller must check for the
     * NetworkingError_Key extra to tell failure from success.
     */
    private void handleFailure(NetworkingError networkingError) {
        Intent data = new Intent();
        data.putExtra("NetworkingError_Key", networkingError);
        if (isAdded()) {
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        } else {
            // Kept until onResume, which sets it as the result and finishes.
            mErrorDataIntent = data;
        }
    }

    private OrderConfirmModel buildOrderConfirmModel() {
        OrderConfirmModel orderConfirmModel = new OrderConfirmModel();
        // The checkbox is read when the confirm is sent, so its state at payment success is what
        // counts.
        orderConfirmModel.addToFavorites = mFavoritesCheckbox.isChecked();
        orderConfirmModel.orderId = mMultiTripTicketBasketModel.orderId;
        return orderConfirmModel;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any login result, accepted or canceled, ends loading and reloads the payment method;
        // approve is re-enabled only if the conditions are still accepted.
        if (requestCode == LOGIN_REQUEST_CODE) {
            loadingState(false);
            setupPaymentMethod();
            if (mAcceptCheckbox.isChecked()) {
                mApproveButton.setEnabled(true);
            }
        }

        // The view check is needed because the result can arrive before the view exists; ticking
        // the box also fires its listener, which enables approve.
        if (AcceptConditionsActivity.consumeActivityResult(requestCode, resultCode) && getView() != null) {
            ((CheckBox)getView().findViewById(R.id.check_accept)).setChecked(true);
        }

        // Every result is also passed to PaymentDelegate, including the login and conditions
        // codes; PaymentDelegate decides which ones it acts on.
        PaymentDelegate.handleResult(requestCode, resultCode, data, getListener());
    }

    @NonNull
    private PaymentDelegate.PaymentListener getListener() {
        return new PaymentDelegate.PaymentListener() {
            @Override
            public void onSuccess(PaymentDelegate.OrderConfirmProcessor confirmProcessor) {
                confirm(confirmProcessor);
            }

            @Override
            public void onFailure(String errorMessage) {
                SnackbarHelper.showError(getView(), errorMessage);
                loadingState(false);
            }

            @Override
            public void onCancel() {
                // Cancel sets RESULT_CANCELED but leaves the screen open, so the user can try
                // again.
                SnackbarHelper.showError(getView(), getString(R.string.uierror_error_canceled));
                getActivity().setResult(Activity.RESULT_CANCELED);
                loadingState(false);
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // Success is checked first, so if both outcomes were recorded, only the success is
        // delivered.
        if (mIsSuccess) {
            // Refresh day code
            MBApp.getDayCodeController(getContext()).refresh();

            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        } else if (mErrorDataIntent != null) {
            getActivity().setResult(Activity.RESULT_OK, mErrorDataIntent);
            getActivity().finish();
            loadingState(false);
        }
    }

    @Override
    public void onMobilePayDialogClosed() {
        loadingState(false);
    }
}
