/*
 * Shows a summary of a fixed-price event ticket basket and lets the user confirm the purchase once
 * the conditions checkbox is ticked. newInstance serializes the basket into the fragment arguments
 * and onCreate reads it back. onViewCreated then binds the views and fills them through initViews
 * and setupPaymentMethod. Tapping approve hands the purchase to the hosting
 * BuyEventTicketActivity, which reports progress and errors back through the AsyncResponseListener
 * callbacks. Acceptance returned from AcceptConditionsActivity may arrive before the views exist,
 * so it is kept in mCheckAccepted and applied when the view is built.
 */
package dk.garlarex.mobilbillet.home.event;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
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
import dk.garlarex.mobilbillet.model.FixedPriceTicketBasketModel;
import dk.garlarex.mobilbillet.model.ModelsUtils;
import dk.garlarex.mobilbillet.model.enums.PaymentType;
import dk.garlarex.mobilbillet.payments.PaymentDelegate;
import dk.garlarex.mobilbillet.remote.NetworkingError;
import dk.garlarex.mobilbillet.utils.Assertions;
import dk.garlarex.mobilbillet.utils.SnackbarHelper;
import dk.garlarex.mobilbillet.utils.TicketHelper;

/**
 * Must be hosted by BuyEventTicketActivity, because onResume and the approve button cast
 * getActivity() to it without checking.
 */
public class BuyEventTicketAcceptFragment extends BaseFragment implements BuyEventTicketActivity.AsyncResponseListener {

    /**
     * Tag under which newInstance looks for an existing instance in the given FragmentManager.
     */
    public static final String FRAGMENT_TAG = "tag.fragment.accept";
    /**
     * Argument key for the basket, which is stored as a serialized string written by
     * ModelsUtils.serialize.
     */
    public static final String EVENT_TICKET_BASKET_MODEL_KEY = "EVENT_TICKET_BASKET_MODEL_KEY";

    private TextView mLabelTypeAdult;
    private TextView mLabelTypeSenior;
    private TextView mLabelTypeChild;
    private TextView mLabelValueCountAdult;
    private TextView mLabelValueCountSenior;
    private TextView mLabelValueCountChild;
    private TextView mLabelValueTo;
    private TextView mLabelValueValidFrom;
    private TextView mLabelValueValidUntil;
    private TextView mLabelTicketText;
    private TextView mLabelValuePriceTotal;
    private TextView mLabelValuePaymentMethodRowName;
    private TextView mLabelValuePaymentMethod;

    private CheckBox mCheckAccept;
    private Button mButtonApprove;
    private ProgressBar mProgressBar;

    /**
     * Set once in onCreate from the arguments; initViews reads it to fill every summary label.
     */
    private FixedPriceTicketBasketModel mFixedPriceTicketBasketModel;

    /**
     * Remembers accepted conditions while the checkbox is unavailable or must be restored; set in
     * onActivityResult and loginActivityClosed, read in onViewCreated, and never cleared.
     */
    private boolean mCheckAccepted;

    /**
     * When a fragment with FRAGMENT_TAG already exists, it is returned as is, so the ticketModel
     * passed in is ignored and the earlier arguments stay in effect.
     */
    public static Fragment newInstance(final FragmentManager fragmentManager,
            final FixedPriceTicketBasketModel ticketModel) {
        Fragment fragment = fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new BuyEventTicketAcceptFragment();

            final Bundle bundle = new Bundle();
            bundle.putString(EVENT_TICKET_BASKET_MODEL_KEY, ModelsUtils.serialize(ticketModel));
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read without a null check, so the fragment must be created through
        // newInstance or otherwise be given this key.
        final Bundle arguments = getArguments();
        mFixedPriceTicketBasketModel = ModelsUtils
                .deserialize(arguments.getString(EVENT_TICKET_BASKET_MODEL_KEY), FixedPriceTicketBasketModel.class);
    }

    @Override
    protected int layoutRes() {
        return R.layout.fragment_buy_event_ticket_accept;
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLabelTypeAdult = (TextView) view.findViewById(R.id.label_type_adult);
        mLabelTypeSenior = (TextView) view.findViewById(R.id.label_type_senior);
        mLabelTypeChild = (TextView) view.findViewById(R.id.label_type_child);
        mLabelValueCountAdult = (TextView) view.findViewById(R.id.label_value_count_adult);
        mLabelValueCountSenior = (TextView) view.findViewById(R.id.label_value_count_senior);
        mLabelValueCountChild = (TextView) view.findViewById(R.id.label_value_count_child);
        mLabelValueTo = (TextView) view.findViewById(R.id.label_value_to);
        mLabelValueValidFrom = (TextView) view.findViewById(R.id.label_value_valid_from);
        mLabelValueValidUntil = (TextView) view.findViewById(R.id.label_value_valid_until);
        mLabelTicketText = (TextView) view.findViewById(R.id.label_ticket_text);
        mLabelValuePriceTotal = (TextView) view.findViewById(R.id.label_value_price_total);
        mLabelValuePaymentMethodRowName = (TextView) view.findViewById(R.id.label_value_payment_method_row_name);
        mLabelValuePaymentMethod = (TextView) view.findViewById(R.id.label_value_payment_method);

        mCheckAccept = (CheckBox) view.findViewById(R.id.check_accept);
        mButtonApprove = (Button) view.findViewById(R.id.btn_action_approve);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        // Keeps the approve button enabled exactly while the box is checked; it is installed
        // before the restore below so that restoring the check also enables the button.
        mCheckAccept.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                mButtonApprove.setEnabled(isChecked);
            }
        });
        // Applies an acceptance that arrived while mCheckAccept was still null.
        if (mCheckAccepted) {
            mCheckAccept.setChecked(true);
        }

        // Only asserts that the basket was deserialized, and must run before initViews
        // dereferences it.
        provideTicketPurchaseConfirmationInformation();
        initViews();

        // The conditions screen is started for a result, and a positive result is handled in
        // onActivityResult.
        view.findViewById(R.id.accept_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AcceptConditionsActivity.startForResult(BuyEventTicketAcceptFragment.this);
            }
        });

        // Starts enabled only when the checkbox was just restored to checked; the listener then
        // follows the box.
        mButtonApprove.setEnabled(mCheckAccept.isChecked());
        mButtonApprove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Disabled at once so a second tap cannot start another purchase before the host
                // reports a loading state.
                mButtonApprove.setEnabled(false);
                ((BuyEventTicketActivity) getActivity()).approvePurchase();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        final int titleStringId = R.string.event_ticket_buy_request_screen_title;
        ((BuyEventTicketActivity) getActivity()).setActionBarTitle(titleStringId);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A consumed result means the conditions were accepted; with no view yet, the flag is
        // stored for onViewCreated instead.
        if (AcceptConditionsActivity.consumeActivityResult(requestCode, resultCode)) {
            if (mCheckAccept == null) {
                mCheckAccepted = true;
            } else {
                mCheckAccept.setChecked(true);
            }
        }
    }

    /**
     * Each passenger type shows its label and count only when the count is above zero. For
     * example, 2 adults, 0 children and 1 senior show the adult row with "2" and the senior row
     * with "1", and hide both child views.
     */
    private void initViews() {
        final int numberOfAdults = mFixedPriceTicketBasketModel.numberOfAdults;
        final int numberOfChildren = mFixedPriceTicketBasketModel.numberOfChildren;
        final int numberOfSeniors = mFixedPriceTicketBasketModel.numberOfSeniors;

        if (numberOfAdults > 0) {
            mLabelTypeAdult.setVisibility(View.VISIBLE);
            mLabelValueCountAdult.setVisibility(View.VISIBLE);
            mLabelValueCountAdult.setText(String.valueOf(numberOfAdults));
            mLabelTypeAdult.setText(R.string.ticket_buy_request_summary_tickettype_adult_plural);
        } else {
            mLabelTypeAdult.setVisibility(View.GONE);
            mLabelValueCountAdult.setVisibility(View.GONE);
        }

        if (numberOfChildren > 0) {
            mLabelTypeChild.setVisibility(View.VISIBLE);
            mLabelValueCountChild.setVisibility(View.VISIBLE);
            mLabelValueCountChild.setText(String.valueOf(numberOfChildren));
            mLabelTypeChild.setText(R.string.ticket_buy_request_summary_tickettype_child_plural);
        } else {
            mLabelTypeChild.setVisibility(View.GONE);
            mLabelValueCountChild.setVisibility(View.GONE);
        }

        if (numberOfSeniors > 0) {
            mLabelTypeSenior.setVisibility(View.VISIBLE);
            mLabelValueCountSenior.setVisibility(View.VISIBLE);
            mLabelValueCountSenior.setText(String.valueOf(numberOfSeniors));
            mLabelTypeSenior.setText(R.string.ticket_buy_request_summary_tickettype_senior_plural);
        } else {
            mLabelTypeSenior.setVisibility(View.GONE);
            mLabelValueCountSenior.setVisibility(View.GONE);
        }
        mLabelValueTo.setText(mFixedPriceTicketBasketModel.name);

        mLabelValueValidFrom.setText(TicketHelper.formatDateTimeFromServer(mFixedPriceTicketBasketModel.validFrom));
        mLabelValueValidUntil.setText(TicketHelper.formatDateTimeFromServer(mFixedPriceTicketBasketModel.validTo));

        // Joins otherText and validTravelArea with a blank line between them. For example, "A" and
        // "B" give "A\n\nB", only "B" gives "B", and neither hides the label.
        final StringBuilder stringBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(mFixedPriceTicketBasketModel.otherText)) {
            stringBuilder.append(mFixedPriceTicketBasketModel.otherText);
        }
        if (!TextUtils.isEmpty(mFixedPriceTicketBasketModel.validTravelArea)) {
            if (!TextUtils.isEmpty(mFixedPriceTicketBasketModel.otherText)) {
                stringBuilder.append("\n\n");
            }
            stringBuilder.append(mFixedPriceTicketBasketModel.validTravelArea);
        }
        if (TextUtils.isEmpty(stringBuilder)) {
            mLabelTicketText.setVisibility(View.GONE);
        } else {
            mLabelTicketText.setVisibility(View.VISIBLE);
        }
        mLabelTicketText.setText(stringBuilder);

        // The formatted price is inserted into the price_dkk string resource.
        final String price = TicketHelper.formatPrice(mFixedPriceTicketBasketModel.price);
        mLabelValuePriceTotal.setText(getString(R.string.price_dkk, price));

        setupPaymentMethod();
    }

    /**
     * The payment type comes from the current account profile; when it is null, both the row name
     * and the value are hidden. It is called again from loginActivityClosed because logging in can
     * change the profile.
     */
    private void setupPaymentMethod() {
        final PaymentType paymentType = PaymentDelegate.getPaymentType(MBApp.getAccountManager(getContext()).getProfile());
        final int visibility = (paymentType == null) ? View.GONE : View.VISIBLE;
        mLabelValuePaymentMethodRowName.setVisibility(visibility);
        mLabelValuePaymentMethod.setVisibility(visibility);
        mLabelValuePaymentMethod.setText(TicketHelper.getPaymentMethodStringResId(paymentType));
    }

    private void provideTicketPurchaseConfirmationInformation() {
        Assertions.assertNotNull(mFixedPriceTicketBasketModel);
    }

    /**
     * Enables the button when loading ends and disables it while loading, without looking at the
     * checkbox. The progress bar is shown only while loading.
     */
    private void loadingState(final boolean loadingState) {
        mButtonApprove.setEnabled(!loadingState);

        mProgressBar.setVisibility(loadingState ? View.VISIBLE : View.GONE);
    }

    /**
     * Leaves the button and progress bar as asyncLoadingState last set them.
     */
    @Override
    public void asyncSuccess() {
        // Do nothing here.
    }

    /**
     * Shows the error on this view and ends loading so the user can tap approve again.
     */
    @Override
    public void asyncError(final NetworkingError networkingError) {
        networkingError.showToUser(getView());
        // Re-enable confirm purchase button
        loadingState(false);
    }

    /**
     * Sends the error back to the activity that started this flow as result data under
     * "NetworkingError_Key", using RESULT_OK rather than a cancel code, and then finishes it.
     */
    @Override
    public void asyncErrorAndExit(final NetworkingError networkingError) {
        final Intent data = new Intent();
        data.putExtra("NetworkingError_Key", networkingError);

        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
        // Re-enable confirm purchase button
        loadingState(false);
    }

    /**
     * Same recovery as the NetworkingError variant, but shows the plain message in a snackbar.
     */
    @Override
    public void asyncError(final String message) {
        SnackbarHelper.showError(getView(), message);
        // Re-enable confirm purchase button
        loadingState(false);
    }

    /**
     * Lets the host drive the progress bar and button through the same path the error callbacks
     * use.
     */
    @Override
    public void asyncLoadingState(final boolean loadingState) {
        loadingState(loadingState);
    }

    /**
     * After login, refreshes the payment row. If the box is still checked, it records the
     * acceptance and re-enables the button, which may have been disabled by the approve tap.
     */
    @Override
    public void loginActivityClosed() {
        // When return from login page, check to see if a profile has been set
        setupPaymentMethod();

        if (mCheckAccept.isChecked()) {
            mCheckAccepted = true;
            mButtonApprove.setEnabled(true);
        }
    }

}
