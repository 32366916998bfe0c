/*
 * Lets the user pick a passenger type and a zone count for a clipcard, asks the server to create a
 * basket, and opens BuyClipcardRequestActivity with the returned basket. The type dropdown is
 * preset from the logged-in profile. The zone dropdown is filled asynchronously from order info,
 * whose minZoneDistance is the offset between a dropdown position and a zone count.
 * numberOfZonesSelected is the state shared by the dropdown listener, the async load and the
 * zone-calculation dialog callback, and it is read when the request is built. When the request
 * activity returns RESULT_OK, the user is sent to their clipcards with either an error or a
 * success message.
 */
package dk.garlarex.mobilbillet.home.clipcard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import dk.garlarex.mobilbillet.BaseFragment;
import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.MainActivity;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.model.CustomerModel;
import dk.garlarex.mobilbillet.model.MultiTripTicketBasketCreateModel;
import dk.garlarex.mobilbillet.model.MultiTripTicketBasketModel;
import dk.garlarex.mobilbillet.model.OrderInfoModel;
import dk.garlarex.mobilbillet.model.Zone;
import dk.garlarex.mobilbillet.model.enums.PassengerTypeModel;
import dk.garlarex.mobilbillet.navigation.items.MyClipcardsNavigationItem;
import dk.garlarex.mobilbillet.navigation.items.NavigationItem;
import dk.garlarex.mobilbillet.remote.NetworkClient;
import dk.garlarex.mobilbillet.remote.NetworkingError;
import dk.garlarex.mobilbillet.utils.TicketHelper;
import dk.garlarex.mobilbillet.utils.dialogs.CalcNumberOfZonesDialog;
import dk.garlarex.mobilbillet.views.MBDropdown;
import dk.garlarex.mobilbillet.views.TravelIconContainerView;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.functions.Action1;

public class BuyClipcardStartFragment extends BaseFragment implements CalcNumberOfZonesDialog.Listener {

    /**
     * Request code attached to the zone-calculation dialog through setTargetFragment; its outcome
     * arrives through onZonesCalculated or onCanceled.
     */
    private static final int CALC_ZONES_COUNT_DLG = 2;

    /**
     * Request code that onActivityResult matches to recognise the return from
     * BuyClipcardRequestActivity.
     */
    private static final int REQUEST_CLIP_CARD_REQUEST_ACTIVITY = 1;

    /**
     * These indices must match the Adult, Child, Senior order of the strings given to the type
     * dropdown's adapter, because buildMultiTripBasketCreateModel maps positions back to passenger
     * types using them.
     */
    private static final int DROPDOWN_POSITION_ADULT = 0;
    private static final int DROPDOWN_POSITION_CHILD = 1;
    private static final int DROPDOWN_POSITION_SENIOR = 2;

    private ProgressBar progressBar;
    private ProgressBar progressZoneCount;
    private MBDropdown typeDropdown;
    private MBDropdown zoneCountDropdown;
    private TextView zoneCountSummary;
    private Button buttonContinue;

    /**
     * Zone count sent with the basket request. It starts at 2 and is overwritten by the async zone
     * load, by manual dropdown selection and by a dialog calculation, whichever happens last.
     */
    private int numberOfZonesSelected = 2;

    @Override
    protected int layoutRes() {
        return R.layout.fragment_buy_clipcard;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setActionBarTitle(R.string.nav_buy_clipcard);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        buttonContinue = (Button) view.findViewById(R.id.btn_action_continue);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        progressZoneCount = (ProgressBar) view.findViewById(R.id.progress_zone_count);

        typeDropdown = (MBDropdown) view.findViewById(R.id.clipcard_type_dropdown);

        // The order of this array defines the DROPDOWN_POSITION_* constants, so reordering one
        // requires reordering the other.
        typeDropdown.setDropdownAdapter(
                new ArrayAdapter<>(getContext(), R.layout.dropdown_item,
                        new String[]{getTicketTypeString(PassengerTypeModel.Adult),
                                getTicketTypeString(PassengerTypeModel.Child),
                                getTicketTypeString(PassengerTypeModel.Senior)})
        );

        TravelIconContainerView iconContainer = (TravelIconContainerView) view.findViewById(R.id.icon_container);
        iconContainer.setUpTravelIcons(new int[]{R.drawable.ic_bus});

        // Try to select the logged in customer type as default
        CustomerModel customer = MBApp.getAccountManager(getContext()).getProfile();
        // Without a profile no selection is made here, so the dropdown keeps its own initial
        // state.
        if(customer != null) {
            PassengerTypeModel type = customer.getCustomerType();
            // Any customer type other than Child or Senior falls through to the adult position.
            switch (type) {
                case Child:
                    typeDropdown.select(DROPDOWN_POSITION_CHILD);
                    break;
                case Senior:
                    typeDropdown.select(DROPDOWN_POSITION_SENIOR);
                    break;
                case Adult:
                default:
                    typeDropdown.select(DROPDOWN_POSITION_ADULT);
                    break;
            }
        }

        // Zones
        zoneCountDropdown = (MBDropdown) view.findViewById(R.id.clipcard_zone_count_dropdown);
        // The order info arrives later through the callback, possibly after the user has left the
        // screen.
        TicketHelper.getMultiTripTripZonesCountArray(new Action1<OrderInfoModel>() {
        	@Override
        	public void call(final OrderInfoModel infoModel) {
        		// Ensure that we are still resumed
        		if(!isResumed()) {
        			// When the fragment is no longer resumed, the zone dropdown gets no adapter
        			// and numberOfZonesSelected keeps its earlier value.
        			return;
                }

        		zoneCountDropdown.setDropdownAdapter(
                        new ArrayAdapter<>(getContext(),
                                R.layout.dropdown_item,
                                TicketHelper.getZonesCountArray(infoModel))
                );
                zoneCountDropdown.setOnDropdownItemSelected(new MBDropdown.OnDropdownItemSelectedListener() {
                    @Override
                    public void onItemSelected(MBDropdown parent, int position) {
                        // A manual choice hides the summary, which describes a dialog-calculated
                        // count that may no longer match.
                        zoneCountSummary.setVisibility(View.GONE);
                        // Position 0 stands for minZoneDistance; for example, with minZoneDistance
                        // 2, position 3 gives 5 zones.
                        numberOfZonesSelected = infoModel.minZoneDistance + position;
                    }
                });

                // Resets the count to the first entry's value, replacing the initial default of 2,
                // since nothing is selected by the user yet.
                numberOfZonesSelected = infoModel.minZoneDistance;
            }
        });

        zoneCountSummary = (TextView) view.findViewById(R.id.label_zone_count_summary);

        view.findViewById(R.id.btn_action_calc_zones).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner stays visible until the dialog calls onZonesCalculated or
                // onCanceled, both of which hide it.
                progressZoneCount.setVisibility(View.VISIBLE);
                zoneCountSummary.setVisibility(View.GONE);

                // Show zone count calculation dialog
                CalcNumberOfZonesDialog dialog = new CalcNumberOfZonesDialog();
                // The target fragment lets the dialog call back this fragment's Listener methods.
                dialog.setTargetFragment(BuyClipcardStartFragment.this, CALC_ZONES_COUNT_DLG);
                dialog.show(getFragmentManager(), "BuyClipcardStartFragment::CalcNumberOfZonesDialog");
            }
        });

        buttonContinue.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  createAndProcessClipCardBasket();
                                              }
                                          }
        );
    }

    @NonNull
    private String getTicketTypeString(PassengerTypeModel passengerType) {
        // The string resource is resolved through the application object instead of the fragment's
        // context.
        int resId = TicketHelper.getTypeStringId(passengerType);
        return MBApp.get().getString(resId);
    }

    /**
     * Disabling the continue button while loading keeps a second basket request from being sent
     * before the first one answers.
     */
    private void loadingState(boolean isLoading) {
        buttonContinue.setEnabled(!isLoading);
        progressBar.setVisibility((isLoading) ? View.VISIBLE : View.GONE);
    }

    private void createAndProcessClipCardBasket() {
        // Loading state is cleared only in the callbacks below, and only while the fragment is
        // resumed.
        loadingState(true);

        NetworkClient mbApi = NetworkClient.get(getContext());
        mbApi.getGarlarexAPI().orderMultiTrip(buildMultiTripBasketCreateModel()).enqueue(new Callback<MultiTripTicketBasketModel>() {
            @Override
            public void onResponse(Call<MultiTripTicketBasketModel> call, Response<MultiTripTicketBasketModel> response) {
                // A response that arrives after the fragment stopped being resumed is dropped, and
                // the button stays disabled.
                if(isResumed()) {
                    if(response.isSuccess() && response.body() != null) {
                        MultiTripTicketBasketModel basket = response.body();
                        // The result of the request activity comes back to onActivityResult under
                        // REQUEST_CLIP_CARD_REQUEST_ACTIVITY.
                        BuyClipcardRequestActivity.openForResult(BuyClipcardStartFragment.this, basket, REQUEST_CLIP_CARD_REQUEST_ACTIVITY);
                    } else {
                        NetworkingError.from(response).showToUser(getView());
                    }
                    loadingState(false);
                }
            }

            @Override
            public void onFailure(Call<MultiTripTicketBasketModel> call, Throwable cause) {
                if(isResumed()) {
                    NetworkingError.from(cause).showToUser(getView());
                    loadingState(false);
                }
            }
        });
    }

    /**
     * Maps the selected type position back to a passenger type; a position outside the three
     * constants leaves passengerType unset.
     */
    private MultiTripTicketBasketCreateModel buildMultiTripBasketCreateModel(){
        MultiTripTicketBasketCreateModel result = new MultiTripTicketBasketCreateModel();
        
        int ticketType = typeDropdown.getSelectedPosition();
        switch (ticketType) {
            case DROPDOWN_POSITION_ADULT:
                result.passengerType = PassengerTypeModel.Adult;
                break;
            case DROPDOWN_POSITION_CHILD:
                result.passengerType = PassengerTypeModel.Child;
                break;
            case DROPDOWN_POSITION_SENIOR:
                result.passengerType = PassengerTypeModel.Senior;
                break;
        }
        
        result.numberOfZones = numberOfZonesSelected;

        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK return from the request activity is handled; any other result leaves
        // the user on this screen.
        if(requestCode == REQUEST_CLIP_CARD_REQUEST_ACTIVITY && resultCode == Activity.RESULT_OK) {
            String msg = null;
            // When an error comes back under "NetworkingError_Key", it is shown and msg stays
            // null, so navigation happens with no success message.
            if(data != null && data.hasExtra("NetworkingError_Key")) {
                NetworkingError ne = (NetworkingError) data.getSerializableExtra("NetworkingError_Key");
                ne.showToUser(getView());
            } else {
                msg = getString(R.string.snackbar_purchase_ticket_success);
            }

            // Close the currently displayed BuyClipcardFlow and return to my clipcards
            MyClipcardsNavigationItem navigationItem = new MyClipcardsNavigationItem();
            // Navigation happens in both branches. The host activity must be an AppCompatActivity
            // that implements OnNavigationItemChangeListener, or these casts throw
            // ClassCastException.
            navigationItem.goToScreen( (AppCompatActivity)getActivity(),(NavigationItem.OnNavigationItemChangeListener)getActivity(), msg);
        }
    }

    @Override
    public void onZonesCalculated(final int count, List<Zone> zones) {
        // The spinner is hidden before the isAdded check, so it is cleared even when the rest is
        // skipped.
        progressZoneCount.setVisibility(View.GONE);

        if(!isAdded()) {
            return;
        }

        int minNumberOfZones = 2;
        // The count is clamped to at least 2, and the dropdown position is its distance from 2: a
        // count of 1 gives 2 zones at position 0, and a count of 5 gives 5 zones at position 3.
        int maxNumberOfZones = ((count > minNumberOfZones) ? count : minNumberOfZones);
        zoneCountDropdown.select(maxNumberOfZones - minNumberOfZones);
        numberOfZonesSelected = maxNumberOfZones;

        // The zones list must be non-empty: its first entry is the start and its last is the
        // destination, which are the same when there is one zone.
        String from = zones.get(0).name;
        String via = "";
        String to = zones.get(zones.size() - 1).name;
        // A via zone is taken, from the second entry only, when there are at least three zones;
        // with exactly two, only from and to are used.
        if (zones.size() > 2) {
            via = zones.get(1).name;
        }

        String zoneSummary;
        // An empty via chooses the two-place format string; otherwise the format that also names
        // the via zone is used.
        if (via.isEmpty()) {
            zoneSummary = String.format(
                    getString(R.string.clipcard_buy_there_are_x_zones_from_a_to_b),
                    numberOfZonesSelected,
                    from,
                    to
            );
        } else {
            zoneSummary = String.format(
                    getString(R.string.clipcard_buy_there_are_x_zones_from_a_to_b_via_c),
                    numberOfZonesSelected,
                    from,
                    to,
                    via
            );
        }

        zoneCountSummary.setText(zoneSummary);
        zoneCountSummary.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCanceled() {
        // Cancelling only hides the spinner; the previous selection and summary visibility stay as
        // they were.
        progressZoneCount.setVisibility(View.GONE);
    }
}
