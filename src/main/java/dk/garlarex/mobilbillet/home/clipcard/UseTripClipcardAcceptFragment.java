/*
 * Shows the details of a pending clipcard trip and lets the user approve it with a confirmation
 * request to the server. newInstance serializes both models to strings in the fragment arguments,
 * and onCreate deserializes them, so they survive re-creation. On a successful confirmation the
 * host activity finishes with RESULT_OK; on error the message is shown and the approve button is
 * enabled again. The host must be UseTripClipcardActivity, because onResume casts to it.
 */
package dk.garlarex.mobilbillet.home.clipcard;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import dk.garlarex.mobilbillet.BaseFragment;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.model.ModelsUtils;
import dk.garlarex.mobilbillet.model.MultiTripIssuedTicketBasketCreateModel;
import dk.garlarex.mobilbillet.model.MultiTripIssuedTicketBasketModel;
import dk.garlarex.mobilbillet.model.MultiTripTicketModel;
import dk.garlarex.mobilbillet.remote.DeviceIdController;
import dk.garlarex.mobilbillet.remote.NetworkClient;
import dk.garlarex.mobilbillet.remote.NetworkingError;
import dk.garlarex.mobilbillet.utils.Assertions;
import dk.garlarex.mobilbillet.utils.TicketHelper;
import dk.garlarex.mobilbillet.utils.date.DateTimeUtils;

import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UseTripClipcardAcceptFragment extends BaseFragment {

    /**
     * Argument keys written in newInstance and read back in onCreate.
     */
    private static final String MULTITRIPISSUEDTICKETBASKETMODEL_KEY = "MULTITRIPISSUEDTICKETBASKETMODEL_KEY";
    private static final String MULTITRIPTICKETMODEL_KEY = "MULTITRIPTICKETMODEL_KEY";

    private MultiTripIssuedTicketBasketModel mMultiTripIssuedTicketBasketModel;
    private MultiTripTicketModel mMultiTripTicketModel;

    private TextView mTripCount;
    private TextView mStartZone;
    private TextView mFromAddress;
    private TextView mDepartureTime;
    private TextView mValidUntil;
    private Button mButtonApprove;
    private ProgressBar mProgressBar;

    private static final int APPROVE_BUTTON_DELAY = 1000;

    /**
     * Both models must be non-null; they travel as serialized strings in the arguments rather than
     * as object references.
     */
    public static UseTripClipcardAcceptFragment newInstance(
            MultiTripTicketModel multiTripTicketModel,
            MultiTripIssuedTicketBasketModel multiTripIssuedTicketBasketModel
    ) {
        Assertions.assertNotNull(multiTripTicketModel);
        Assertions.assertNotNull(multiTripIssuedTicketBasketModel);

        Bundle args = new Bundle();

        String basketModelString = ModelsUtils.serialize(multiTripIssuedTicketBasketModel);
        args.putString(MULTITRIPISSUEDTICKETBASKETMODEL_KEY, basketModelString);
        args.putString(MULTITRIPTICKETMODEL_KEY, ModelsUtils.serialize(multiTripTicketModel));

        UseTripClipcardAcceptFragment fragment = new UseTripClipcardAcceptFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments exist only when the fragment was created through newInstance; otherwise
        // getArguments returns null here.
        mMultiTripIssuedTicketBasketModel = ModelsUtils.deserialize(getArguments().getString(MULTITRIPISSUEDTICKETBASKETMODEL_KEY), MultiTripIssuedTicketBasketModel.class);
        mMultiTripTicketModel = ModelsUtils.deserialize(getArguments().getString(MULTITRIPTICKETMODEL_KEY), MultiTripTicketModel.class);
    }

    @Override
    protected int layoutRes() {
        return R.layout.fragment_use_trip_step_two;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((UseTripClipcardActivity) getActivity()).setActionBarTitle(R.string.use_trip_step_two_screen_title);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Prevent edit texts from focus on this screen
        view.findViewById(R.id.root).setFocusable(false);

        mTripCount = (TextView) view.findViewById(R.id.label_value_trip_count);
        mStartZone = (TextView) view.findViewById(R.id.label_value_start_zone);
        mFromAddress = (TextView) view.findViewById(R.id.label_value_from);
        mDepartureTime = (TextView) view.findViewById(R.id.label_value_departure);
        mValidUntil = (TextView) view.findViewById(R.id.label_value_valid_until);

        mButtonApprove = (Button) view.findViewById(R.id.btn_action_approve);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        mButtonApprove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirm();
            }
        });

        initViews();
    }
    
    private void loadingState(boolean isLoading){
        mButtonApprove.setEnabled(!isLoading);
        mProgressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    private void initViews() {
        // String.valueOf shows a null zone name as the text "null" instead of throwing.
        mTripCount.setText(String.valueOf(mMultiTripIssuedTicketBasketModel.numberOfClips));
        mStartZone.setText(String.valueOf(mMultiTripIssuedTicketBasketModel.startZoneName));
        mFromAddress.setText(mMultiTripIssuedTicketBasketModel.startAddress);

        String validFrom = mMultiTripIssuedTicketBasketModel.validFrom;
        // Each server date string is parsed and then converted before formatting; validFrom is
        // shown as the departure time and validTo as the valid-until time.
        Date fromDate = DateTimeUtils.parseDateFromServer(validFrom);
        Date validFromConverted = TicketHelper.convertDateFromServer(fromDate);

        String validTo = mMultiTripIssuedTicketBasketModel.validTo;
        Date toDate = DateTimeUtils.parseDateFromServer(validTo);
        Date validToConverted = TicketHelper.convertDateFromServer(toDate);

        String validFromConvertedString = TicketHelper.formatDateTime(validFromConverted);
        mDepartureTime.setText(validFromConvertedString);

        String validToConvertedString = TicketHelper.formatDateTime(validToConverted);
        mValidUntil.setText(validToConvertedString);
    }

    private void confirm() {
        // On success the button is never enabled again, because the activity finishes.
        loadingState(true);

        NetworkClient.get(getContext()).getGarlarexAPI().confirmMultitripTicket(buildMultiTripIssuedTicketBasketCreateModel())
                .enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call call, Response response) {
                        // A response that arrives while the fragment is not resumed is ignored,
                        // including a success, so the activity is not finished then.
                        if(isResumed()) {
                            if (response.isSuccess()) {
                                // RESULT_OK is delivered to the fragment that started this
                                // activity through UseTripClipcardActivity.openForResult.
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            } else {
                                NetworkingError.from(response).showToUser(getView());
                                loadingState(false);
                            }
                        }
                    }
                    @Override
                    public void onFailure(Call call, Throwable cause) {
                        if(isResumed()) {
                            NetworkingError.from(cause).showToUser(getView());
                            loadingState(false);
                        }
                    }
                });
    }

    /**
     * Combines the issued basket's validity start, clip count, address and zone with the ticket id
     * and this device's id. validFrom is sent as the raw server string, not the converted date
     * shown on screen.
     */
    private MultiTripIssuedTicketBasketCreateModel buildMultiTripIssuedTicketBasketCreateModel() {
        MultiTripIssuedTicketBasketCreateModel result = new MultiTripIssuedTicketBasketCreateModel();
        result.validFrom = mMultiTripIssuedTicketBasketModel.validFrom;
        result.ticketId = mMultiTripTicketModel.id;
        result.numberOfClips = mMultiTripIssuedTicketBasketModel.numberOfClips;
        result.startAddress = mMultiTripIssuedTicketBasketModel.startAddress;
        result.startZone = mMultiTripIssuedTicketBasketModel.startZone;
        result.deviceId = new DeviceIdController(getContext()).getPlain();
        // Building the request fails fast if the device id is unavailable.
        Assertions.assertNotNull(result.deviceId);
        return result;
    }
}
