/*
 * Collects the choices for a single-trip ticket and posts them to the server as a basket order:
 * passenger type or group counts, a start address, a destination given either as an address or as
 * a zone count, an optional via address, and a departure date and time. Every listener on these
 * inputs calls updateContinueButtonActiveState, which reads the whole form again and enables
 * Continue only when the needed zones are known and no request is running. Pressing Continue
 * builds a SingleTripTicketBasketCreateModel from the current views and sends it with Retrofit. On
 * a usable reply it opens BuyTicketRequestActivity for a result, and that result moves the user to
 * the My tickets screen with a success message or an error. The device location fills the start
 * address through a LocationDelegate that runs between onStart and onStop.
 */
package dk.garlarex.mobilbillet.home.ticket;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.location.LocationListener;

import dk.garlarex.mobilbillet.BaseFragment;
import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.MainActivity;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.location.LocationDelegate;
import dk.garlarex.mobilbillet.model.CustomerModel;
import dk.garlarex.mobilbillet.model.OrderInfoModel;
import dk.garlarex.mobilbillet.model.SingleTripTicketBasketCreateModel;
import dk.garlarex.mobilbillet.model.SingleTripTicketBasketModel;
import dk.garlarex.mobilbillet.model.Zone;
import dk.garlarex.mobilbillet.model.enums.PassengerTypeModel;
import dk.garlarex.mobilbillet.navigation.items.MyTicketsNavigationItem;
import dk.garlarex.mobilbillet.navigation.items.NavigationItem;
import dk.garlarex.mobilbillet.remote.DeviceIdController;
import dk.garlarex.mobilbillet.remote.NetworkClient;
import dk.garlarex.mobilbillet.remote.NetworkingError;
import dk.garlarex.mobilbillet.utils.AppLog;
import dk.garlarex.mobilbillet.utils.Assertions;
import dk.garlarex.mobilbillet.utils.SnackbarHelper;
import dk.garlarex.mobilbillet.utils.TicketHelper;
import dk.garlarex.mobilbillet.utils.ValidityHelper;
import dk.garlarex.mobilbillet.utils.ViewUtils;
import dk.garlarex.mobilbillet.utils.date.DateTimeUtils;
import dk.garlarex.mobilbillet.utils.dialogs.DatePickerFragment;
import dk.garlarex.mobilbillet.utils.dialogs.TimePickerFragment;
import dk.garlarex.mobilbillet.views.LocationCompleteTextView;
import dk.garlarex.mobilbillet.views.MBCheckbox;
import dk.garlarex.mobilbillet.views.MBDropdown;
import dk.garlarex.mobilbillet.views.MBNumberPicker;
import dk.garlarex.mobilbillet.views.TravelIconContainerView;

import java.util.Calendar;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.functions.Action1;

/**
 * The fragment itself implements the date and time picker callbacks, the clear-button hook and the
 * zone list hooks, so it passes this to the pickers, ViewUtils and the three location fields.
 */
public class BuyTicketStartFragment extends BaseFragment
        implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener,
                   ViewUtils.TextChangeActionListener, LocationCompleteTextView.OnZoneListChangeListener
{
    private static final String TAG = BuyTicketStartFragment.class.getSimpleName();
    /**
     * Handed to LocationDelegate, which also receives every permission result through
     * onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQ_CODE = 1;
    /**
     * Request code for BuyTicketRequestActivity; onActivityResult acts only on a result that
     * carries it together with RESULT_OK.
     */
    private static final int REQUEST_TICKET_REQUEST_ACTIVITY = 1;

    /**
     * Group bounds checked by pickersAreReady(true) when Continue is pressed: two to thirty
     * travellers in total, both limits included; the maximum also caps each counter.
     */
    private static final int MIN_GROUP_TOTAL = 2;
    private static final int MAX_GROUP_TOTAL = 30;
    /**
     * Positions in the ticket type dropdown, matching the order of the array built in
     * onViewCreated; the group entry must stay last because the dropdown listener shows the
     * passenger counters only for the last position.
     */
    private static final int DROPDOWN_POSITION_ADULT = 0;
    private static final int DROPDOWN_POSITION_CHILD = 1;
    private static final int DROPDOWN_POSITION_SENIOR = 2;
    private static final int DROPDOWN_POSITION_GROUP = 3;

    private ScrollView scrollView;
    private MBDropdown ticketTypeDropdown;
    private LocationCompleteTextView fromAddressTextView;
    private ImageView clearFromAddressButton;
    private View fromWarning;
    private View numberOfPassengersPickers;
    private MBNumberPicker pickerAdults;
    private MBNumberPicker pickerChildren;
    private MBNumberPicker pickerSeniors;
    private TextView addressToTab;
    private TextView zonesCountTab;
    private MBDropdown zonesDropdown;
    private View addressToLayout;
    private LocationCompleteTextView toAddressTextView;
    private ImageView clearAddressToButton;
    private View toWarning;
    private View viaAddressLayout;
    private MBCheckbox viaAddressCheckbox;
    private LocationCompleteTextView viaAddressTextView;
    private ImageView clearViaAddressButton;
    private EditText departureDateEditText;
    private EditText departureTimeEditText;
    private ProgressBar progressBar;
    private Button continueButton;

    /**
     * Departure date and time sent as validFrom; it starts at the moment the fragment is created
     * and is changed only by the pickers and by the reset in onResume.
     */
    private Calendar validFromCalendar = Calendar.getInstance();
    /**
     * Zone count limits; a default is used until the server reply in onViewCreated replaces it, so
     * numberOfZones can be computed even if that reply never arrives.
     */
    private OrderInfoModel orderInfo = TicketHelper.DEFAULT_ORDER_INFO;

    /**
     * Started and stopped with the fragment, delivering locations to LocalLocationListener.
     */
    private LocationDelegate locationDelegate;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Built in onCreate rather than in onViewCreated so that it exists before onStart calls
        // start on it.
        locationDelegate = new LocationDelegate(this, PERMISSIONS_REQ_CODE, new LocalLocationListener());
    }

    @Override
    protected int layoutRes()
    {
        return R.layout.fragment_buy_ticket;
    }

    /**
     * Sets the title and resets a departure time that has fallen into the past; a form left at
     * 10:15 and reopened at 10:40 shows the current date and time.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        ((MainActivity) getActivity()).setActionBarTitle(R.string.nav_buy_ticket);

        // When re-visiting buy ticket screen, and time or date have expired, reset it to now.
        if (validFromCalendar.getTime().before(Calendar.getInstance().getTime()))
        {
            validFromCalendar = Calendar.getInstance();
            // The field was just assigned, so initializeDepartureTimeAndDate skips its rounding
            // branch and only writes the current date and time into the two fields.
            initializeDepartureTimeAndDate();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other request code or result code, a cancel included, leaves the user on this screen
        // with the form as it was.
        if (requestCode == REQUEST_TICKET_REQUEST_ACTIVITY && resultCode == Activity.RESULT_OK) {

            String formattedSuccessMessage = null;

            // An error extra under this key means the order failed in the request activity even
            // though it returned RESULT_OK; the error is shown and the navigation below still
            // runs, with a null message.
            if (data != null && data.hasExtra("NetworkingError_Key")) {
                NetworkingError error = (NetworkingError) data.getSerializableExtra("NetworkingError_Key");
                error.showToUser(getView());
            } else {
                formattedSuccessMessage = getString(R.string.snackbar_purchase_ticket_success);
            }

            // Navigate to 'My tickets' screen and show the success message, if any
            new MyTicketsNavigationItem().goToScreen(
                    (AppCompatActivity) getActivity(),
                    (NavigationItem.OnNavigationItemChangeListener) getActivity(),
                    formattedSuccessMessage
            );
        }
    }

    /**
     * Binds the views, attaches listeners, preselects the ticket type from the stored profile and
     * starts loading the zone count options. The ticket type is selected before its listener is
     * attached, so that first selection does not run the listener.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        this.scrollView = (ScrollView) view.findViewById(R.id.root_scroll);
        this.ticketTypeDropdown = (MBDropdown) view.findViewById(R.id.ticket_type_dropdown);
        this.fromAddressTextView = (LocationCompleteTextView) view.findViewById(R.id.edit_from_address);
        this.clearFromAddressButton = (ImageView) view.findViewById(R.id.btn_clear_content);
        this.fromWarning = view.findViewById(R.id.layout_warning_from);
        this.numberOfPassengersPickers = view.findViewById(R.id.number_of_passengers_pickers);
        this.pickerAdults = (MBNumberPicker) view.findViewById(R.id.pick_adults_count);
        this.pickerChildren = (MBNumberPicker) view.findViewById(R.id.pick_children_count);
        this.pickerSeniors = (MBNumberPicker) view.findViewById(R.id.pick_senior_count);
        this.addressToTab = (TextView) view.findViewById(R.id.tab_address_to);
        this.zonesCountTab = (TextView) view.findViewById(R.id.tab_zones_count);
        this.zonesDropdown = (MBDropdown) view.findViewById(R.id.zones_count_dropdown);
        this.addressToLayout = view.findViewById(R.id.layout_to_address);
        this.toAddressTextView = (LocationCompleteTextView) view.findViewById(R.id.edit_to_address);
        this.clearAddressToButton = (ImageView) view.findViewById(R.id.btn_clear_to_address);
        this.toWarning = view.findViewById(R.id.layout_warning_to);
        this.viaAddressLayout = view.findViewById(R.id.layout_via_address);
        this.viaAddressCheckbox = (MBCheckbox) view.findViewById(R.id.check_via_address);
        this.viaAddressTextView = (LocationCompleteTextView) view.findViewById(R.id.edit_via_address);
        this.clearViaAddressButton = (ImageView) view.findViewById(R.id.btn_clear_via_address);
        this.departureDateEditText = (EditText) view.findViewById(R.id.edit_departure_date);
        this.departureTimeEditText = (EditText) view.findViewById(R.id.edit_departure_time);
        this.progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        this.continueButton = (Button) view.findViewById(R.id.btn_action_continue);

        // One watcher is shared by all three location fields; it re-checks only the from and to
        // warnings, so edits in the via field run the same check.
        LocationTextChangeListener textChangeListener = new LocationTextChangeListener();
        this.fromAddressTextView.setOnZoneListChangeListener(this);
        this.fromAddressTextView.addTextChangedListener(textChangeListener);
        this.viaAddressTextView.setOnZoneListChangeListener(this);
        this.viaAddressTextView.addTextChangedListener(textChangeListener);
        this.toAddressTextView.setOnZoneListChangeListener(this);
        this.toAddressTextView.addTextChangedListener(textChangeListener);

        // Any change in a count re-runs the form check, which through pickersAreReady also
        // recomputes each counter's maximum.
        MBNumberPicker.OnValueChanged pickerValueChangedListener = new MBNumberPicker.OnValueChanged()
        {
            @Override
            public void onValueChanged(MBNumberPicker parent, int oldValue, int newValue)
            {
                updateContinueButtonActiveState();
            }
        };
        this.pickerAdults.setOnValueChanged(pickerValueChangedListener);
        this.pickerSeniors.setOnValueChanged(pickerValueChangedListener);
        this.pickerChildren.setOnValueChanged(pickerValueChangedListener);

        // Ticket type dropdown
        this.ticketTypeDropdown.setDropdownAdapter(new ArrayAdapter<>(
                getContext(),
                R.layout.dropdown_item,
                new String[]{
                        getTicketTypeString(PassengerTypeModel.Adult),
                        getTicketTypeString(PassengerTypeModel.Child),
                        getTicketTypeString(PassengerTypeModel.Senior),
                        getTicketTypeString(PassengerTypeModel.Group)
                }
        ));
        TravelIconContainerView travelIconsContainer = (TravelIconContainerView) view.findViewById(R.id.icon_container);
        travelIconsContainer.setUpTravelIcons(
                new int[]{R.drawable.ic_bus}
        );

        // With no stored profile the dropdown keeps the selection it starts with.
        final CustomerModel customer = MBApp.getAccountManager(getContext()).getProfile();
        if (customer != null)
        {
            PassengerTypeModel type = customer.getCustomerType();
            // The default label sits on the Adult case, so a Group profile type, or any type not
            // listed, preselects the adult ticket.
            switch (type)
            {
                default:
                case Adult:
                    this.ticketTypeDropdown.select(DROPDOWN_POSITION_ADULT);
                    break;
                case Child:
                    this.ticketTypeDropdown.select(DROPDOWN_POSITION_CHILD);
                    break;
                case Senior:
                    this.ticketTypeDropdown.select(DROPDOWN_POSITION_SENIOR);
                    break;
            }
        }

        this.ticketTypeDropdown.setOnDropdownItemSelected(new MBDropdown.OnDropdownItemSelectedListener()
        {
            @Override
            public void onItemSelected(MBDropdown parent, int position)
            {
                // With four entries the last position is DROPDOWN_POSITION_GROUP, so only the
                // group ticket shows the three counters; hiding them keeps their values, but they
                // are read only for the group type.
                if (position == parent.getItemsCount() - 1)
                    numberOfPassengersPickers.setVisibility(View.VISIBLE);
                else
                    numberOfPassengersPickers.setVisibility(View.GONE);

                updateContinueButtonActiveState();
            }
        });


        // The zone count choices arrive through this callback; isAdded drops a reply that lands
        // after the fragment is detached, when getContext would return null.
        TicketHelper.getSingleTripZonesCountArray(new Action1<OrderInfoModel>()
        {
            @Override
            public void call(OrderInfoModel infoModel)
            {
                if (isAdded())
                {
                    orderInfo = infoModel;

                    zonesDropdown.setDropdownAdapter(new ArrayAdapter<>(
                            getContext(),
                            R.layout.dropdown_item,
                            TicketHelper.getZonesCountArray(infoModel)
                    ));
                    zonesDropdown.setOnDropdownItemSelected(new MBDropdown.OnDropdownItemSelectedListener()
                    {
                        @Override
                        public void onItemSelected(MBDropdown parent, int position)
                        {
                            // Screen readers hear the chosen count through this string template;
                            // it is refreshed on each selection and set once below for the first
                            // entry.
                            parent.setContentDescription(
                                getString(R.string.number_of_zones, parent.getText())
                            );
                            updateContinueButtonActiveState();
                        }
                    });
                    zonesDropdown.setContentDescription(
                        getString(R.string.number_of_zones, zonesDropdown.getText())
                    );
                }
            }
        });

        // Each clear button is wired to its field, and the fragment receives
        // onAfterClearEditTextChanged, which re-checks the form.
        ViewUtils.setUpClearButtonEditText(fromAddressTextView, clearFromAddressButton, this);
        ViewUtils.setUpClearButtonEditText(toAddressTextView, clearAddressToButton, this);
        ViewUtils.setUpClearButtonEditText(viaAddressTextView, clearViaAddressButton, this);

        // Fills the date and time fields from validFromCalendar before any listener is attached.
        initializeDepartureTimeAndDate();
        initializeOnClickListeners();

        // Only the tab styling is set here; whether the zone dropdown or the address layout shows
        // first comes from the layout until a tab is clicked.
        selectTab(zonesCountTab);

        pickerAdults.setContentDescriptions(
            getString(R.string.desc_decrease_adults),
            getString(R.string.desc_increase_adults)
        );

        pickerChildren.setContentDescriptions(
            getString(R.string.desc_decrease_children),
            getString(R.string.desc_increase_children)
        );

        pickerSeniors.setContentDescriptions(
            getString(R.string.desc_decrease_seniors),
            getString(R.string.desc_increase_seniors)
        );

        String clearButtonTextTemplate = getString(R.string.desc_clear_button);

        // Each clear button's description is the field label followed by the shared clear
        // template, joined with no separator added in code.
        String fromContentDescription = getString(R.string.ticket_buy_address_from) +
            clearButtonTextTemplate;
        clearFromAddressButton.setContentDescription(fromContentDescription);

        String toContentDescription = getString(R.string.ticket_buy_address_to) +
            clearButtonTextTemplate;
        clearAddressToButton.setContentDescription(toContentDescription);

        String viaContentDescription = getString(R.string.ticket_buy_check_via_address) +
            clearButtonTextTemplate;
        clearViaAddressButton.setContentDescription(viaContentDescription);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Paired with locationDelegate.stop in onStop, so location updates run only while the
        // fragment is started.
        locationDelegate.start();

        ((MainActivity) getActivity()).setActionBarTitle(R.string.nav_buy_ticket);
    }

    @Override
    public void onStop()
    {
        // stop is called before super.onStop, while the fragment is still in its started state.
        locationDelegate.stop();

        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards every result; the delegate gets the request code and can compare it with the
        // PERMISSIONS_REQ_CODE it was built with.
        locationDelegate.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Returns whether the group counts allow going on and, as a side effect, caps each counter so
     * the three together cannot pass MAX_GROUP_TOTAL. With toContinuePurchase true the total must
     * lie between MIN_GROUP_TOTAL and MAX_GROUP_TOTAL. With false any positive total passes, so a
     * single traveller enables Continue and the click handler then shows the limits error.
     */
    private boolean pickersAreReady(boolean toContinuePurchase)
    {
        boolean pickersAreReady = true;

        int adultsCount = pickerAdults.getValue();
        int childrenCount = pickerChildren.getValue();
        int seniorsCount = pickerSeniors.getValue();
        int total = adultsCount + childrenCount + seniorsCount;

        // Each picker may only take what is left of the group maximum
        pickerAdults.setMaxValue(MAX_GROUP_TOTAL - pickerSeniors.getValue() - pickerChildren.getValue());
        // Example: adults 4, children 6 and seniors 5 give maximums of 19 for adults, 21 for
        // children and 20 for seniors, each being 30 minus the other two.
        pickerChildren.setMaxValue(MAX_GROUP_TOTAL - pickerSeniors.getValue() - pickerAdults.getValue());
        pickerSeniors.setMaxValue(MAX_GROUP_TOTAL - pickerAdults.getValue() - pickerChildren.getValue());

        if (toContinuePurchase)
        {
            // A total of 1 or 31 fails here, while 2 and 30 pass.
            if (total < MIN_GROUP_TOTAL || total > MAX_GROUP_TOTAL)
            {
                pickersAreReady = false;
            }
        }
        else if (total <= 0)
        {
            pickersAreReady = false;
        }

        return pickersAreReady;
    }

    /**
     * Writes validFromCalendar into the date and time fields; only when the calendar is null does
     * it first create one for now, with the hour and minute passed through
     * ValidityHelper.formatTimeRoundedIfNeeded.
     */
    private void initializeDepartureTimeAndDate()
    {
        if (validFromCalendar == null)
        {
            validFromCalendar = Calendar.getInstance();

            ValidityHelper.RoundedDateTimeContainer dateTimeRounded = ValidityHelper.formatTimeRoundedIfNeeded(
                validFromCalendar.get(Calendar.HOUR_OF_DAY),
                validFromCalendar.get(Calendar.MINUTE)
            );
            validFromCalendar.set(Calendar.HOUR_OF_DAY, dateTimeRounded.hour);
            validFromCalendar.set(Calendar.MINUTE, dateTimeRounded.minute);
        }

        Date date = validFromCalendar.getTime();
        departureDateEditText.setText(ValidityHelper.formatDate(date));
        departureTimeEditText.setText(ValidityHelper.formatTime(date));
    }

    /**
     * Attaches every click, check and touch listener; onViewCreated calls it once, after the views
     * are bound.
     */
    private void initializeOnClickListeners()
    {
        clearFromAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fromAddressTextView.setText("");
            }
        });

        clearAddressToButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toAddressTextView.setText("");
            }
        });

        clearViaAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viaAddressTextView.setText("");
            }
        });

        addressToTab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The address tab shows the destination field and hides the zone dropdown;
                // updateContinueButtonActiveState treats a hidden dropdown as address mode and
                // then needs a to zone.
                selectTab(addressToTab);
                addressToLayout.setVisibility(View.VISIBLE);
                zonesDropdown.setVisibility(View.GONE);

                updateContinueButtonActiveState();
            }
        });

        zonesCountTab.setOnClickListener(new View.OnClickListener()
        {
             @Override
             public void onClick(View v)
             {
                 selectTab(zonesCountTab);
                 // In zone count mode the to address is no longer required, and
                 // buildSingleTripBasketCreateModel sends a zone count instead.
                 addressToLayout.setVisibility(View.GONE);
                 zonesDropdown.setVisibility(View.VISIBLE);

                 updateContinueButtonActiveState();
             }
         });

         viaAddressCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
         {
             @Override
             public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
             {
                 // Unchecking only hides the via field; its text stays, but neither the form check
                 // nor the model reads it while the box is unchecked.
                 viaAddressLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);

                 updateContinueButtonActiveState();
             }
         });

         departureDateEditText.setOnTouchListener(new View.OnTouchListener()
         {
             @Override
             public boolean onTouch(View v, MotionEvent event)
             {
                 // Only the finger-up event opens the picker and is consumed; other events return
                 // false and go to the EditText's own handling. performClick keeps click handling
                 // and accessibility events tied to the touch.
                 boolean handled = true;
                 if (event.getAction() == MotionEvent.ACTION_UP)
                 {
                     showDatePicker();
                     v.performClick();
                 }
                 else handled = false;
                 return handled;
             }
         });

         departureTimeEditText.setOnTouchListener(new View.OnTouchListener()
         {
             @Override
             public boolean onTouch(View v, MotionEvent event)
             {
                 // Same touch handling as the date field, but it opens the time picker.
                 boolean handled = true;
                 if (event.getAction() == MotionEvent.ACTION_UP)
                 {
                     showTimePicker();
                     v.performClick();
                 }
                 else handled = false;
                 return handled;
             }
         });

         continueButton.setOnClickListener(new View.OnClickListener()
         {
              @Override
              public void onClick(View v)
              {
                  // Assert that groups aren't less than 2 or more than 30
                  if (ticketTypeDropdown.getSelectedPosition() == DROPDOWN_POSITION_GROUP
                      && !pickersAreReady(true))
                  {
                      SnackbarHelper.showError(v, getString(R.string.uierror_warning_buy_ticket_group_amount_limits));
                  }
                  else
                  {
                      // Non-group tickets skip the count check because they always carry exactly
                      // one traveller.
                      createAndProcessSingleTripBasket();
                  }
              }
          }
         );
     }

    private String getTicketTypeString(PassengerTypeModel passengerType)
    {
        // Uses the application from MBApp rather than the fragment, so the label lookup does not
        // depend on the fragment being attached.
        return MBApp.get().getString(TicketHelper.getTypeStringId(passengerType));
    }

    private void loadingState(boolean isLoading)
    {
        // Using this function to also check from a user interaction point of view, whether or not
        // and when to enable the 'Continue' button; while loading it stays disabled
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        // The visibility is set first because updateContinueButtonActiveState reads the progress
        // bar to tell whether a request is running.
        updateContinueButtonActiveState();
    }

    /**
     * Recomputes the Continue state from scratch, and each rule can only turn it off. The button
     * is enabled when the from zone is known, the via zone is known if the box is checked, the to
     * zone is known in address mode, a group has a positive total, and nothing is loading.
     */
    private void updateContinueButtonActiveState()
    {
        boolean continueButtonStatus = true;

        if (this.fromAddressTextView.getZone() == null)
        {
            continueButtonStatus = false;
        }
        if (this.viaAddressCheckbox.isChecked() && this.viaAddressTextView.getZone() == null)
        {
            continueButtonStatus = false;
        }
        // A GONE dropdown marks address mode; INVISIBLE would not count, so the tab handlers must
        // use GONE.
        if (this.zonesDropdown.getVisibility() == View.GONE && this.toAddressTextView.getZone() == null)
        {
            continueButtonStatus = false;
        }
        if (ticketTypeDropdown.getSelectedPosition() == DROPDOWN_POSITION_GROUP && !pickersAreReady(false))
        {
            continueButtonStatus = false;
        }
        if (progressBar.getVisibility() == View.VISIBLE)
        {
            continueButtonStatus = false;
        }

        continueButton.setEnabled(continueButtonStatus);
    }

    private void createAndProcessSingleTripBasket()
    {
        // Showing the loading state also disables Continue while the order is in flight; every
        // callback path that reaches an attached fragment ends it.
        loadingState(true);

        SingleTripTicketBasketCreateModel model = buildSingleTripBasketCreateModel();

        NetworkClient.get()
            .getGarlarexAPI()
            .orderSingleTrip(model)
            .enqueue(new Callback<SingleTripTicketBasketModel>()
            {
                @Override
                public void onResponse(Call<SingleTripTicketBasketModel> call, Response<SingleTripTicketBasketModel> response)
                {
                    // A reply that arrives after the fragment is detached is dropped without
                    // touching any view, and the loading state is not reset for it.
                    if (isAdded())
                    {
                        loadingState(false);

                        // Success with a body opens the request activity for a result; a success
                        // with an empty body only ends the loading state, and a non-success status
                        // is logged and shown through NetworkingError.
                        if (response.isSuccess() && response.body() != null)
                        {
                            // The keyboard is hidden before the next activity opens over this
                            // screen.
                            ViewUtils.hideKeyboard(getContext(), getView());
                            BuyTicketRequestActivity.openForResult(
                                    BuyTicketStartFragment.this,
                                    response.body(),
                                    REQUEST_TICKET_REQUEST_ACTIVITY
                            );
                        }
                        else if (!response.isSuccess())
                        {
                            NetworkingError error = NetworkingError.from(response);
                            AppLog.error(TAG, "orderSingleTrip call failure: " + error);
                            error.showToUser(getView());
                        }
                    }
                }

                @Override
                public void onFailure(Call<SingleTripTicketBasketModel> call, Throwable cause)
                {
                    // Network and conversion failures take this path; the throwable is logged and
                    // turned into an error shown to the user.
                    if (isAdded())
                    {
                        loadingState(false);
                        AppLog.error(TAG, "orderSingleTrip call failure", cause);
                        NetworkingError.from(cause).showToUser(getView());
                    }
                }
            });
    }

    /**
     * Turns the form into the request model. A single-traveller type sets one count to 1 and
     * leaves the others at the model's defaults, while the group type copies all three counters.
     */
    private SingleTripTicketBasketCreateModel buildSingleTripBasketCreateModel()
    {
        SingleTripTicketBasketCreateModel model = new SingleTripTicketBasketCreateModel();

        final int ticketType = this.ticketTypeDropdown.getSelectedPosition();

        switch (ticketType)
        {
            case DROPDOWN_POSITION_ADULT:
                model.numberOfAdults = 1;
                break;

            case DROPDOWN_POSITION_CHILD:
                model.numberOfChildren =  1;
                break;

            case DROPDOWN_POSITION_SENIOR:
                model.numberOfSeniors =  1;
                break;

            case DROPDOWN_POSITION_GROUP:
                final int adultsCount = pickerAdults.getValue();
                final int childrenCount = pickerChildren.getValue();
                final int seniorsCount = pickerSeniors.getValue();

                model.numberOfAdults = adultsCount;
                model.numberOfChildren = childrenCount;
                model.numberOfSeniors = seniorsCount;
                break;
        }

        Zone startZone = fromAddressTextView.getZone();
        Zone viaZone = viaAddressTextView.getZone();
        Zone endZone = toAddressTextView.getZone();

        // Continue stays disabled without a from zone, but the null check still keeps the build
        // from failing if none is set.
        if (startZone != null)
        {
            model.startAddress = startZone.name;
            model.startZone = startZone.zone;
        }

        // In zone count mode, end and via are left out even if their fields hold text. For
        // example, a selected position of 2 with a minZoneDistance of 2 sends 4 zones.
        if (zonesDropdown.getVisibility() == View.VISIBLE)
        {
            // Dropdown entries start at the minimum zone distance
            model.numberOfZones = zonesDropdown.getSelectedPosition() + orderInfo.minZoneDistance;
        }
        else
        {
            if (endZone != null)
            {
                model.endAddress = endZone.name;
                model.endZone = endZone.zone;
            }

            // A via zone is sent only when the box is checked and the field has resolved a zone.
            if (viaAddressCheckbox.isChecked() && viaZone != null)
            {
                model.viaAddress = viaZone.name;
                model.viaZone = viaZone.zone;
            }
        }

        // validFrom is the calendar time after TicketHelper.prepareDateForServer, turned into text
        // by DateTimeUtils.format.
        final Date preparedDate = TicketHelper.prepareDateForServer(validFromCalendar.getTime());
        model.validFrom = DateTimeUtils.format(preparedDate);
        model.deviceId = new DeviceIdController(getContext()).getPlain();

        // The order needs a device id, so a missing one fails here rather than in the request.
        Assertions.assertNotNull(model.deviceId);

        return model;
    }

    /**
     * Styles the given tab as selected and the other as regular; the other is found by reference
     * comparison, so only addressToTab and zonesCountTab should be passed.
     */
    private void selectTab(TextView tab)
    {
        TextView selectedTab = tab;
        TextView otherTab = tab == addressToTab ? zonesCountTab : addressToTab;

        selectedTab.setBackgroundResource(R.drawable.bg_tab_selected);
        otherTab.setBackgroundResource(R.drawable.bg_tab_regular);

        selectedTab.setTextColor(ContextCompat.getColor(getContext(), R.color.tab_selected_text_color));
        otherTab.setTextColor(ContextCompat.getColor(getContext(), R.color.tab_regular_text_color));

        // Padding is set again on both tabs after the background change, because setting a
        // background drawable can replace a view's padding with the drawable's own.
        int tabPadding = getResources().getDimensionPixelSize(R.dimen.buy_ticket_tabs_padding);
        selectedTab.setPadding(tabPadding, tabPadding, tabPadding, tabPadding);
        otherTab.setPadding(tabPadding, tabPadding, tabPadding, tabPadding);
    }

    private void showDatePicker()
    {
        // Opens on the current departure day with now as the earliest choice;
        // commitAllowingStateLoss lets the commit go through even after the activity's state has
        // been saved.
        DatePickerFragment dialog = new DatePickerFragment();
        dialog.setOnDateSelectedListener(this);
        dialog.setMinDate(System.currentTimeMillis());
        // The argument order is day, month, year, with the month zero-based as Calendar returns
        // it.
        dialog.setCurrentDay(validFromCalendar.get(Calendar.DAY_OF_MONTH),
                validFromCalendar.get(Calendar.MONTH),
                validFromCalendar.get(Calendar.YEAR));
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.remove(dialog);
        transaction.add(dialog, dialog.getClass().getSimpleName());
        transaction.commitAllowingStateLoss();
    }

    private void showTimePicker()
    {
        // Starts at the calendar's hour and minute; no lower limit is passed, so a past time is
        // corrected afterwards in onTimeSet.
        TimePickerFragment dialog = new TimePickerFragment();
        dialog.setListener(this);
        dialog.setCurrentTime(validFromCalendar.get(Calendar.HOUR_OF_DAY),
                validFromCalendar.get(Calendar.MINUTE));
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.remove(dialog);
        transaction.add(dialog, dialog.getClass().getSimpleName());
        transaction.commitAllowingStateLoss();
    }

    // Date picker
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
    {
        // Only the date changes here and the hour and minute stay. onTimeSet then runs with them,
        // so the time is corrected against the new day, with a null view since no time picker is
        // involved.
        validFromCalendar.set(year, monthOfYear, dayOfMonth);
        departureDateEditText.setText(ValidityHelper.formatDate(validFromCalendar.getTime()));
        int selectedHourOfDay = validFromCalendar.get(Calendar.HOUR_OF_DAY);
        int selectedMinute = validFromCalendar.get(Calendar.MINUTE);
        onTimeSet(null, selectedHourOfDay, selectedMinute);
    }

    @Override
    public void onTimeSet(TimePicker view, int selectedHourOfDay, int selectedMinute)
    {
        // correctDateTime receives the calendar, which already holds the chosen date. The field
        // shows the returned formattedString and the calendar takes the returned hour and minute,
        // so the text and validFromCalendar stay in step.
        ValidityHelper.RoundedDateTimeContainer dateTimeRounded = DateTimeUtils.correctDateTime(selectedHourOfDay, selectedMinute, validFromCalendar);
        departureTimeEditText.setText(dateTimeRounded.formattedString);

        validFromCalendar.set(Calendar.HOUR_OF_DAY, dateTimeRounded.hour);
        validFromCalendar.set(Calendar.MINUTE, dateTimeRounded.minute);
    }


    @Override
    public void onAfterClearEditTextChanged()
    {
        // Runs after a clear button empties a field, so a removed zone disables Continue.
        updateContinueButtonActiveState();
    }

    @Override
    public void onZoneListChanged()
    {

    }

    @Override
    public void onZoneListNotFound(LocationCompleteTextView locationView)
    {
        // Scrolls so the field sits two field heights below the top of the visible area; a
        // relative top of 900 px and a height of 100 px scrolls to 700.
        int relativeTop = ViewUtils.getRelativeTop(locationView);
        scrollView.scrollTo(0, relativeTop - locationView.getHeight() * 2);
    }

    /**
     * Receives each update from the LocationDelegate and hands it to the from field only.
     */
    private class LocalLocationListener implements LocationListener
    {
        @Override
        public void onLocationChanged(Location location)
        {
            fromAddressTextView.setLocation(location);
        }
    }

    /**
     * Only afterTextChanged does work, and both warnings are re-checked whichever field changed.
     */
    private class LocationTextChangeListener implements TextWatcher
    {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
        {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count)
        {

        }

        @Override
        public void afterTextChanged(Editable editable)
        {
            checkForAndShowWarning();
        }
    }

    /**
     * Shows the warning under from and under to when Zone.isConstraintZone reports true for that
     * field's zone; the via field has no warning.
     */
    private void checkForAndShowWarning()
    {
        showZoneWarning(fromWarning, Zone.isConstraintZone(fromAddressTextView.getZone()));
        showZoneWarning(toWarning, Zone.isConstraintZone(toAddressTextView.getZone()));
    }

    private void showZoneWarning(@NonNull View warning, boolean show)
    {
        // A hidden warning uses GONE, so it takes no space in the layout.
        if (show)
        {
            warning.setVisibility(View.VISIBLE);
        }
        else
        {
            warning.setVisibility(View.GONE);
        }
    }

}
