/*
 * Shows a summary of a single-trip ticket basket and runs its purchase; the user must tick the
 * conditions checkbox before the approve button works. Approving first checks login, starting the
 * login screen if needed, then hands the basket to PaymentDelegate.pay. Payment results come back
 * through onActivityResult, where PaymentDelegate.handleResult calls a listener whose success path
 * sends an order confirmation over Retrofit. The confirmation outcome is written to the host
 * activity's result before it is finished; if the fragment isn't resumed when the response
 * arrives, the outcome is kept in success or mErrorData and applied in onResume. loadingState ties
 * the progress bar to the approve button throughout.
 */
package dk.garlarex.mobilbillet.home.ticket;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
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
import dk.garlarex.mobilbillet.model.OrderConfirmModel;
import dk.garlarex.mobilbillet.model.SingleTripTicketBasketModel;
import dk.garlarex.mobilbillet.model.enums.PassengerTypeModel;
import dk.garlarex.mobilbillet.model.enums.PaymentType;
import dk.garlarex.mobilbillet.payments.PaymentDelegate;
import dk.garlarex.mobilbillet.remote.NetworkingError;
import dk.garlarex.mobilbillet.utils.AppLog;
import dk.garlarex.mobilbillet.utils.Assertions;
import dk.garlarex.mobilbillet.utils.SnackbarHelper;
import dk.garlarex.mobilbillet.utils.TicketHelper;
import dk.garlarex.mobilbillet.utils.dialogs.InstallMobilePayDialogFragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BuyTicketAcceptFragment extends BaseFragment implements InstallMobilePayDialogFragment.Listener {

    /**
     * Argument keys: the basket is stored as a serialized string under the first, and a true value
     * under the second hides the add-to-favorites checkbox.
     */
    public static final String SINGLE_TRIP_TICKET_BASKET_MODEL_KEY = "SingleTripTicketBasketModel";
    public static final String IS_FROM_FAVORITES_KEY = "IS_FROM_FAVORITES_KEY";

    /**
     * Request code for the login screen started from approvePurchase; onActivityResult matches on
     * it to end loading and refresh the payment row.
     */
    private static final int LOGIN_REQUEST_CODE = 2;
    /**
     * Fragment tag; BuyTicketRequestActivity adds the fragment with it and finds it again by it
     * after recreation.
     */
    public static final String TAG = BuyTicketAcceptFragment.class.getSimpleName();

    /**
     * Basket restored from the arguments in onCreate; initViews, buildOrderConfirmModel and
     * PaymentDelegate.pay all read it.
     */
    private SingleTripTicketBasketModel mSingleTripTicketBasketModel;

    private TextView mLabelValueTicketType;
    private TextView mLabelTypeAdult;
    private TextView mLabelTypeSenior;
    private TextView mLabelTypeChild;
    private TextView mLabelValueCountAdult;
    private TextView mLabelValueCountSenior;
    private TextView mLabelValueCountChild;
    private TextView mLabelVia;
    private TextView mLabelTo;
    private TextView mLabelValueFrom;
    private TextView mLabelValueVia;
    private TextView mLabelValueTo;
    private TextView mStartZone;
    private TextView mViaZone;
    private TextView mEndZone;
    private TextView mZoneTotal;
    private TextView mLabelValueDeparture;
    private TextView mLabelValueValidUntil;
    private TextView mLabelValuePriceTotal;
    private TextView mLabelValuePaymentMethodRowName;
    private TextView mLabelValuePaymentMethod;
    private CheckBox mCheckAccept;
    private CheckBox mAddToFavorites;

    private Button mButtonApprove;
    private ProgressBar mProgressBar;

    /**
     * Deferred outcome of the confirmation call, set when the response arrives while the fragment
     * isn't resumed. onResume checks success first, then mErrorData, and finishes the activity
     * with whichever is set.
     */
    private Intent mErrorData;
    private boolean success = false;

    /**
     * Serializes the basket to a string with ModelsUtils so it fits in the argument Bundle, which
     * the framework keeps across fragment recreation; onCreate reverses this.
     */
    public static BuyTicketAcceptFragment newInstance(SingleTripTicketBasketModel model, boolean isFromFavorites) {
        final Bundle args = new Bundle();
        args.putString(SINGLE_TRIP_TICKET_BASKET_MODEL_KEY, ModelsUtils.serialize(model));
        args.putBoolean(IS_FROM_FAVORITES_KEY, isFromFavorites);
        final BuyTicketAcceptFragment fragment = new BuyTicketAcceptFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String modelString = getArguments().getString(SINGLE_TRIP_TICKET_BASKET_MODEL_KEY);
        mSingleTripTicketBasketModel = ModelsUtils.deserialize(modelString, SingleTripTicketBasketModel.class);
    }

    @Override
    protected int layoutRes() {
        return R.layout.fragment_buy_ticket_accept;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLabelValueTicketType = (TextView) view.findViewById(R.id.label_value_type);
        mLabelTypeAdult = (TextView) view.findViewById(R.id.label_type_adult);
        mLabelTypeSenior = (TextView) view.findViewById(R.id.label_type_senior);
        mLabelTypeChild = (TextView) view.findViewById(R.id.label_type_child);
        mLabelValueCountAdult = (TextView) view.findViewById(R.id.label_value_count_adult);
        mLabelValueCountSenior = (TextView) view.findViewById(R.id.label_value_count_senior);
        mLabelValueCountChild = (TextView) view.findViewById(R.id.label_value_count_child);
        mLabelVia = (TextView) view.findViewById(R.id.label_via);
        mLabelTo = (TextView) view.findViewById(R.id.label_to);
        mLabelValueFrom = (TextView) view.findViewById(R.id.label_value_from);
        mLabelValueVia = (TextView) view.findViewById(R.id.label_value_via);
        mLabelValueTo = (TextView) view.findViewById(R.id.label_value_to);
        mStartZone = (TextView) view.findViewById(R.id.label_value_start_zone);
        mViaZone = (TextView) view.findViewById(R.id.label_value_via_zone);
        mEndZone = (TextView) view.findViewById(R.id.label_value_end_zone);
        mZoneTotal = (TextView) view.findViewById(R.id.label_value_zones_total);
        mLabelValueDeparture = (TextView) view.findViewById(R.id.label_value_departure);
        mLabelValueValidUntil = (TextView) view.findViewById(R.id.label_value_valid_until);
        mLabelValuePriceTotal = (TextView) view.findViewById(R.id.label_value_price_total);
        mLabelValuePaymentMethodRowName = (TextView) view.findViewById(R.id.label_value_payment_method_row_name);
        mLabelValuePaymentMethod = (TextView) view.findViewById(R.id.label_value_payment_method);
        mCheckAccept = (CheckBox) view.findViewById(R.id.check_accept);
        mAddToFavorites = (CheckBox) view.findViewById(R.id.check_add_to_favorites);
        mButtonApprove = (Button) view.findViewById(R.id.btn_action_approve);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        // The approve button follows the conditions checkbox, so it can only be tapped after
        // acceptance. The other places that enable it are loadingState(false) and the post-login
        // branch in onActivityResult.
        mCheckAccept.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mButtonApprove.setEnabled(isChecked);
            }
        });

        if(getArguments().getBoolean(IS_FROM_FAVORITES_KEY, false)) {
            mAddToFavorites.setVisibility(View.GONE);
        }

        // Must run before initViews, which dereferences the basket throughout.
        provideTicketPurchaseConfirmationInformation();

        initViews();

        view.findViewById(R.id.accept_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started with the host activity, so its result arrives at
                // BuyTicketRequestActivity.onActivityResult and is forwarded here, where
                // consumeActivityResult ticks the checkbox.
                AcceptConditionsActivity.startForResult(getActivity());
            }
        });

        // Starts disabled after the listener is attached, whatever the checkbox shows at this
        // point.
        mButtonApprove.setEnabled(false);
        mButtonApprove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                approvePurchase();
            }
        });
    }

    /**
     * true disables approve and shows the progress bar for the length of a login, payment or
     * confirmation; false enables approve again and hides the bar.
     */
    private void loadingState(boolean state) {
        mButtonApprove.setEnabled(!state);
        mProgressBar.setVisibility(state ? View.VISIBLE : View.GONE);
    }

    /**
     * Maps the passenger type to a string resource through TicketHelper and resolves it with the
     * application context.
     */
    private String getTicketTypeString(PassengerTypeModel passengerType) {
        final int typeResId = TicketHelper.getTypeStringId(passengerType);
        return MBApp.get().getString(typeResId);
    }

    /**
     * Fills every summary row from the basket. Per-type count rows appear only for group tickets.
     * Via and to rows are hidden when their address is empty, zone rows when their name is empty,
     * and the zone total when it is not positive.
     */
    private void initViews() {
        final int adultCount = mSingleTripTicketBasketModel.numberOfAdults;
        final int childCount = mSingleTripTicketBasketModel.numberOfChildren;
        final int seniorCount = mSingleTripTicketBasketModel.numberOfSeniors;
        // Example: 2 adults and 1 child give 3 > 1, so the type reads Group, the adult and child
        // rows show 2 and 1, and the senior row is hidden. A single child gives 1, so the type
        // reads Child and all count rows are hidden. With all counts zero, the else chain ends at
        // Senior.
        final boolean isGroupType = (adultCount + childCount + seniorCount) > 1;

        // Initialize ticket type
        if (isGroupType) {
            mLabelValueTicketType.setText(getTicketTypeString(PassengerTypeModel.Group));
        } else {
            if (adultCount > 0) {
                mLabelValueTicketType.setText(getTicketTypeString(PassengerTypeModel.Adult));
            } else if (childCount > 0) {
                mLabelValueTicketType.setText(getTicketTypeString(PassengerTypeModel.Child));
            } else {
                mLabelValueTicketType.setText(getTicketTypeString(PassengerTypeModel.Senior));
            }
        }

        // Initialize type labels and values
        if (adultCount > 0 && isGroupType) {
            mLabelTypeAdult.setVisibility(View.VISIBLE);
            mLabelValueCountAdult.setVisibility(View.VISIBLE);
            mLabelValueCountAdult.setText(String.valueOf(adultCount));
            mLabelTypeAdult.setText(R.string.ticket_buy_request_summary_tickettype_adult_plural);
        } else {
            mLabelTypeAdult.setVisibility(View.GONE);
            mLabelValueCountAdult.setVisibility(View.GONE);
        }

        if (childCount > 0 && isGroupType) {
            mLabelTypeChild.setVisibility(View.VISIBLE);
            mLabelValueCountChild.setVisibility(View.VISIBLE);
            mLabelValueCountChild.setText(String.valueOf(childCount));
            mLabelTypeChild.setText(R.string.ticket_buy_request_summary_tickettype_child_plural);
        } else {
            mLabelTypeChild.setVisibility(View.GONE);
            mLabelValueCountChild.setVisibility(View.GONE);
        }

        if (seniorCount > 0 && isGroupType) {
            mLabelTypeSenior.setVisibility(View.VISIBLE);
            mLabelValueCountSenior.setVisibility(View.VISIBLE);
            mLabelValueCountSenior.setText(String.valueOf(seniorCount));
            mLabelTypeSenior.setText(R.string.ticket_buy_request_summary_tickettype_senior_plural);
        } else {
            mLabelTypeSenior.setVisibility(View.GONE);
            mLabelValueCountSenior.setVisibility(View.GONE);
        }

        // Initialize from & to labels and values
        mLabelValueFrom.setText(mSingleTripTicketBasketModel.startAddress);
        if (!TextUtils.isEmpty(mSingleTripTicketBasketModel.viaAddress)) {
            mLabelVia.setVisibility(View.VISIBLE);
            mLabelValueVia.setVisibility(View.VISIBLE);
            mLabelValueVia.setText(mSingleTripTicketBasketModel.viaAddress);
        } else {
            mLabelVia.setVisibility(View.GONE);
            mLabelValueVia.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(mSingleTripTicketBasketModel.endAddress)) {
            mLabelTo.setVisibility(View.VISIBLE);
            mLabelValueTo.setVisibility(View.VISIBLE);
            mLabelValueTo.setText(mSingleTripTicketBasketModel.endAddress);
        } else {
            mLabelTo.setVisibility(View.GONE);
            mLabelValueTo.setVisibility(View.GONE);
        }

        // Initialize zones
        if (!TextUtils.isEmpty(mSingleTripTicketBasketModel.startZoneName)) {
            mStartZone.setText(String.valueOf(mSingleTripTicketBasketModel.startZoneName));
        } else {
            if(getView() != null) {
                // Hides the whole zone row container, not just the value view.
                getView().findViewById(R.id.start_zone).setVisibility(View.GONE);
            }
        }
        if (!TextUtils.isEmpty(mSingleTripTicketBasketModel.viaZoneName)) {
            mViaZone.setText(String.valueOf(mSingleTripTicketBasketModel.viaZoneName));
        } else {
            getView().findViewById(R.id.via_zone).setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(mSingleTripTicketBasketModel.endZoneName)) {
            mEndZone.setText(String.valueOf(mSingleTripTicketBasketModel.endZoneName));
        } else {
            getView().findViewById(R.id.end_zone).setVisibility(View.GONE);
        }
        if (mSingleTripTicketBasketModel.numberOfZones > 0) {
            mZoneTotal.setText(String.valueOf(mSingleTripTicketBasketModel.numberOfZones));
        } else {
            getView().findViewById(R.id.zones_total).setVisibility(View.GONE);
        }

        // Initialize departure and valid until
        mLabelValueDeparture.setText(TicketHelper.formatDateTimeFromServer(mSingleTripTicketBasketModel.validFrom));
        mLabelValueValidUntil.setText(TicketHelper.formatDateTimeFromServer(mSingleTripTicketBasketModel.validTo));

        // Initialize total price
        String price = TicketHelper.formatPrice(mSingleTripTicketBasketModel.price);
        // The formatted amount is inserted into the price_dkk format string.
        mLabelValuePriceTotal.setText(this.getString(R.string.price_dkk, price));

        // Initialize payment method
        setupPaymentMethod();
    }

    /**
     * Enters loading first so approve can't be tapped twice. A logged-out user is sent to login
     * and the purchase stops there; after login, onActivityResult only restores the screen, so the
     * user must tap approve again. Otherwise payment starts, with this fragment passed as the
     * install-dialog listener.
     */
    private void approvePurchase() {
        AppLog.debug(TAG, "approvePurchase() ");

        loadingState(true);

        if (!MBApp.getAccountManager(getContext()).isLoggedIn()) {
            Intent intent = new Intent(getContext(), LoginActivity.class);
            startActivityForResult(intent, LOGIN_REQUEST_CODE);
            return;
        }

        PaymentDelegate.pay(getActivity(), mSingleTripTicketBasketModel, this);
    }

    /**
     * Sends the order confirmation through the processor handed over by a successful payment, then
     * finishes the host activity with the outcome. Success and failure both use RESULT_OK. A
     * failure attaches a NetworkingError under NetworkingError_Key, built from the HTTP response
     * or from the thrown error.
     */
    private void confirm(PaymentDelegate.OrderConfirmProcessor processor) {
        loadingState(true);

        processor.processConfirm(buildOrderConfirmModel()).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccess()) {
                    // When not resumed, finishing is deferred to onResume()
                    if(!isResumed()) {
                        success = true;
                        return;
                    }

                    // Refreshes the controller from MBApp.getDayCodeController before finishing,
                    // the same as the deferred path in onResume.
                    MBApp.getDayCodeController(getContext()).refresh();
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                } else {
                    Intent failData = new Intent();
                    failData.putExtra("NetworkingError_Key", NetworkingError.from(response));

                    // Same deferral as on success: the failure intent is kept for onResume instead
                    // of touching the activity now.
                    if(!isResumed()) {
                        mErrorData = failData;
                        return;
                    }

                    getActivity().setResult(Activity.RESULT_OK, failData);
                    getActivity().finish();
                    loadingState(false);
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                Intent failData = new Intent();
                failData.putExtra("NetworkingError_Key", NetworkingError.from(t));

                if(!isResumed()) {
                    mErrorData = failData;
                    return;
                }

                getActivity().setResult(Activity.RESULT_OK, failData);
                getActivity().finish();
                loadingState(false);
            }
        });
    }

    /**
     * Reads the favorites checkbox at confirmation time, not when approve was tapped, and sends
     * only the basket's order id with it.
     */
    private OrderConfirmModel buildOrderConfirmModel() {
        OrderConfirmModel model = new OrderConfirmModel();
        model.addToFavorites = mAddToFavorites.isChecked();
        model.orderId = mSingleTripTicketBasketModel.orderId;
        return model;
    }

    /**
     * Only asserts that the basket was restored; onViewCreated calls it before initViews.
     */
    private void provideTicketPurchaseConfirmationInformation() {
        Assertions.assertNotNull(mSingleTripTicketBasketModel);
    }

    /**
     * The payment type comes from the account profile; when PaymentDelegate returns null, the row
     * label and value are hidden. It is called again after login because the profile can differ
     * then.
     */
    private void setupPaymentMethod() {
        final PaymentType paymentType = PaymentDelegate.getPaymentType(MBApp.getAccountManager(getContext()).getProfile());

        final int visibility = paymentType != null ? View.VISIBLE : View.GONE;
        mLabelValuePaymentMethodRowName.setVisibility(visibility);
        mLabelValuePaymentMethod.setVisibility(visibility);
        mLabelValuePaymentMethod.setText(TicketHelper.getPaymentMethodStringResId(paymentType));
    }

    /**
     * Handles three kinds of result in order. Login ends loading, refreshes the payment row, and
     * re-enables approve only if the conditions are already ticked. Accepted conditions tick the
     * box, which enables approve through the checkbox listener set in onViewCreated. Finally,
     * every result, whatever its code, is passed to PaymentDelegate.handleResult with a fresh
     * payment listener.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == LOGIN_REQUEST_CODE) {
            loadingState(false);
            setupPaymentMethod();

            if(mCheckAccept.isChecked()) {
                mButtonApprove.setEnabled(true);
            }
        }

        if (AcceptConditionsActivity.consumeActivityResult(requestCode, resultCode) && getView() != null) {
            ((CheckBox) getView().findViewById(R.id.check_accept)).setChecked(true);
        }

        PaymentDelegate.handleResult(requestCode, resultCode, data, getPaymentListener());
    }

    /**
     * A new listener on each call. Success moves on to confirm. Failure shows the reason and ends
     * loading. Cancel shows an error and sets RESULT_CANCELED without finishing, so the user stays
     * on this screen with approve enabled again.
     */
    @NonNull
    private PaymentDelegate.PaymentListener getPaymentListener() {
        return new PaymentDelegate.PaymentListener() {
            @Override
            public void onSuccess(PaymentDelegate.OrderConfirmProcessor orderConfirmProcessor) {
                confirm(orderConfirmProcessor);
            }

            @Override
            public void onFailure(String reason) {
                SnackbarHelper.showError(getView(), reason);
                loadingState(false);
            }

            @Override
            public void onCancel() {
                SnackbarHelper.showError(getView(), getString(R.string.uierror_error_canceled));
                getActivity().setResult(Activity.RESULT_CANCELED);
                loadingState(false);
            }
        };
    }

    /**
     * Applies an outcome stored by confirm while the fragment was not resumed. A stored success
     * wins over a stored error, and both finish the activity.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(success) {
            MBApp.getDayCodeController(getContext()).refresh();
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        } else if (mErrorData != null) {
            getActivity().setResult(Activity.RESULT_OK, mErrorData);
            getActivity().finish();
            loadingState(false);
        }
    }

    /**
     * Listener callback for the install dialog; ends loading so approve can be tapped again.
     */
    @Override
    public void onMobilePayDialogClosed() {
        loadingState(false);
    }
}
