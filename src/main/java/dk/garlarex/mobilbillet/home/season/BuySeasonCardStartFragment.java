/*
 * Collects a season card application, namely route zones, passenger type, validity dates and an
 * identification credential, then places the order and hands off to the purchase screen.
 * onViewCreated binds the views, then reads the ticket types and ID types that MBApp has cached.
 * If either list is missing, the form stays hidden and a Timer plus a connectivity listener retry
 * the load. Each field change calls updateContinueButtonActiveState, which enables Continue.
 * Tapping Continue checks the period limits, builds a SeasonTicketBasketCreateModel and posts it
 * through Retrofit. A successful order opens BuySeasonCardActivity for a result, and
 * onActivityResult then navigates to My Tickets.
 */
package dk.garlarex.mobilbillet.home.season;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.google.android.gms.location.LocationListener;

import dk.garlarex.mobilbillet.BaseFragment;
import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.MainActivity;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.home.via.ViaAddressInfoActivity;
import dk.garlarex.mobilbillet.location.LocationDelegate;
import dk.garlarex.mobilbillet.model.CustomerIdModel;
import dk.garlarex.mobilbillet.model.CustomerModel;
import dk.garlarex.mobilbillet.model.SeasonCardBasketModel;
import dk.garlarex.mobilbillet.model.SeasonIdTypesModel;
import dk.garlarex.mobilbillet.model.SeasonOrderInfo;
import dk.garlarex.mobilbillet.model.SeasonTicketBasketCreateModel;
import dk.garlarex.mobilbillet.model.Zone;
import dk.garlarex.mobilbillet.model.enums.PassengerTypeModel;
import dk.garlarex.mobilbillet.navigation.items.MyTicketsNavigationItem;
import dk.garlarex.mobilbillet.navigation.items.NavigationItem;
import dk.garlarex.mobilbillet.remote.DeviceIdController;
import dk.garlarex.mobilbillet.remote.NetworkClient;
import dk.garlarex.mobilbillet.remote.NetworkingError;
import dk.garlarex.mobilbillet.utils.AppLog;
import dk.garlarex.mobilbillet.utils.Assertions;
import dk.garlarex.mobilbillet.utils.FileUtils;
import dk.garlarex.mobilbillet.utils.ImagePickerBottomSheet;
import dk.garlarex.mobilbillet.utils.SnackbarHelper;
import dk.garlarex.mobilbillet.utils.TicketHelper;
import dk.garlarex.mobilbillet.utils.ValidityHelper;
import dk.garlarex.mobilbillet.utils.ViewUtils;
import dk.garlarex.mobilbillet.utils.bitmap.BitmapCompressor;
import dk.garlarex.mobilbillet.utils.bitmap.JpgBitmapCompressor;
import dk.garlarex.mobilbillet.utils.dialogs.DatePickerFragment;
import dk.garlarex.mobilbillet.utils.image.ImageLoader;
import dk.garlarex.mobilbillet.utils.image.ImagePickerDelegate;
import dk.garlarex.mobilbillet.utils.network.ConnectivityListener;
import dk.garlarex.mobilbillet.utils.network.ConnectivityReceiver;
import dk.garlarex.mobilbillet.utils.permissions.DefaultPermissionController;
import dk.garlarex.mobilbillet.utils.permissions.FragmentPermissionRequester;
import dk.garlarex.mobilbillet.utils.permissions.PermissionController;
import dk.garlarex.mobilbillet.views.LocationCompleteTextView;
import dk.garlarex.mobilbillet.views.MBDropdown;
import dk.garlarex.mobilbillet.views.MBRadioButton;
import dk.garlarex.mobilbillet.views.MBTextView;
import dk.garlarex.mobilbillet.views.PinView;
import dk.garlarex.mobilbillet.views.TravelIconContainerView;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment view that displays and handles input for a season card application before navigation to a new screen
 */
public class BuySeasonCardStartFragment extends BaseFragment implements ViewUtils.TextChangeActionListener,
        ImagePickerBottomSheet.ImagePickerListener, ImagePickerDelegate.SourceView,
        LocationCompleteTextView.OnZoneListChangeListener, ConnectivityListener {
    private static final String TAG = BuySeasonCardStartFragment.class.getSimpleName();

    /**
     * Request code given to LocationDelegate so it can recognise its own permission results in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQ_CODE = 1;
    /**
     * Request code for BuySeasonCardActivity; onActivityResult acts on it only when the result
     * comes back as RESULT_OK.
     */
    private static final int REQUEST_TICKET_REQUEST_ACTIVITY = 1;

    // NOTE: If new value for picture or pin values are changed on server, we need to update these
    private static final String IMAGE = "Image";
    /**
     * Compared against SeasonIdTypesModel.inputType to choose between the PIN entry and the photo
     * picker.
     */
    private static final String PIN_NUMBER = "LastFourCharacters";

    /**
     * Milliseconds before the first retry of loading ticket info; 10000 ms is ten seconds.
     */
    private static final int DELAY = 10000;
    /**
     * Repeat interval of sixty seconds, but RefreshTimerTask cancels its timer on the first run,
     * so each timer fires once and validateTicketInfo schedules a new one if data is still
     * missing.
     */
    private static final int PERIOD = 60000;

    // Positions of the passenger types in the ticket type dropdown
    private static final int DROPDOWN_POSITION_ADULT = 0;
    /**
     * These positions must match the order of the array built in setUpTicketTypeDropdown;
     * buildSeasonCardCreateModel maps them back to passenger counts.
     */
    private static final int DROPDOWN_POSITION_CHILD = 1;
    private static final int DROPDOWN_POSITION_SENIOR = 2;

    /**
     * Shared by the image picker delegate and onRequestPermissionsResult, which passes on any
     * result the location delegate does not handle.
     */
    private PermissionController permissionController;
    /**
     * Started in onStart and stopped in onStop; its updates feed the from address field.
     */
    private LocationDelegate locationDelegate;
    /**
     * The three address fields report zone changes back here; their zones decide whether Continue
     * is enabled and fill the basket model.
     */
    private LocationCompleteTextView fromAddress;
    private LocationCompleteTextView toAddress;
    private LocationCompleteTextView viaAddress;
    private MBDropdown ticketTypeDropdown;
    private ImageView idImageView;
    private View clearIdImageViewButton;
    private MBTextView firstCheckExplanation;
    private MBTextView secondCheckExplanation;
    private ImagePickerDelegate imagePickerDelegate;
    private Button buttonContinue;
    private View layoutPicture;
    /**
     * Lists the ID types in the same order as seasonTicketValidationTypes, so a dropdown position
     * indexes that list directly.
     */
    private MBDropdown idDropdown;
    private MBRadioButton firstCheckbox;
    private MBRadioButton secondCheckbox;
    private View pinLayout;
    private PinView pinView;
    /**
     * Read from MBApp and used only when it holds at least two entries; index 0 backs the first
     * radio button and index 1 the second.
     */
    private List<SeasonOrderInfo> seasonTicketTypes;
    /**
     * ID types read from MBApp; a null or empty list keeps the form hidden and triggers a retry.
     */
    private List<SeasonIdTypesModel> seasonTicketValidationTypes;
    private ScrollView scrollView;
    private ProgressBar progressBar;
    private BitmapCompressor compressor;
    private TextView fromDate;
    private TextView toDate;
    /**
     * validFromCalendar is the period start sent to the server and validToCalendar the end; the
     * date pickers change both in place.
     */
    private Calendar validFromCalendar;
    private Calendar validToCalendar;
    /**
     * Keyed by ID dropdown position; keeps a partly typed PIN per PIN type, so switching types in
     * the dropdown restores it. Every PIN type gets an empty entry in updateViewValues.
     */
    private Map<Integer, String> pinMap = new HashMap<>();
    /**
     * Assigned on each failed load; it is cancelled but never set back to null, so a non-null
     * value also marks that the error snackbar was already shown.
     */
    private Timer refreshTimer;
    /**
     * Created on the first failed load and removed and cleared in onStop; a reconnect asks MBApp
     * to reload season ticket info.
     */
    private ConnectivityReceiver connectivityReceiver;
    private ImageLoader imageLoader;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both calendars start at the current time; the end date moves forward by the ticket
        // type's valid days once the info is available.
        validFromCalendar = Calendar.getInstance();
        validToCalendar = Calendar.getInstance();

        // Each device location update goes to the from address field, so the start address can
        // follow the user's position; the field is bound in onViewCreated, before onStart starts
        // the delegate.
        locationDelegate = new LocationDelegate(this, PERMISSIONS_REQ_CODE, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                fromAddress.setLocation(location);
            }
        });

        FragmentPermissionRequester permissionRequester = new FragmentPermissionRequester(this);
        permissionController = new DefaultPermissionController(permissionRequester);

        // The picker shares the permission controller, so camera and gallery permission results
        // reach it.
        imagePickerDelegate = new ImagePickerDelegate(this, permissionController);
        imageLoader = MBApp.getImageLoader(getContext());
        // Used in buildSeasonCardCreateModel to compress the ID photo to JPEG before it is stored.
        compressor = new JpgBitmapCompressor();
    }

    @Override
    protected int layoutRes() {
        return R.layout.fragment_buy_season_card;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views must be bound before validateTicketInfo, which writes into them or hides the
        // scroll view.
        setUpViews(view);
        validateTicketInfo();
    }

    //Check to make sure if the api returned info and that it is useable then update the views
    private void validateTicketInfo() {
        // Both lists are read from MBApp's cache without waiting on the network; a later retry
        // reads them again.
        getSeasonTicketsInfo();
        getSeasonTicketsValidationInfo();

        if (checkSeasonTicketValues(seasonTicketTypes, seasonTicketValidationTypes)) {
            updateViewValues();
            scrollView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the scroll view's layout space while the info is
            // missing.
            scrollView.setVisibility(View.INVISIBLE);
        }
    }

    //Makes sure the season ticket information is valid and show snackbar if not
    private boolean checkSeasonTicketValues(List<SeasonOrderInfo> ticketTypes, List<SeasonIdTypesModel> validationTypes) {
        //Without at least two ticket types or without identification types, schedule a retry
        if ((ticketTypes == null || ticketTypes.size() <= 1) || (validationTypes == null || validationTypes.isEmpty())) {
            // The snackbar appears only on the first failure, before any timer exists; later
            // failed retries stay silent.
            if (refreshTimer == null) {
                SnackbarHelper.showError(getView(), getResources().getString(R.string.season_ticket_failed_to_get_info));
            }

            // Each failure schedules a fresh timer whose single run comes ten seconds later.
            // Retries repeat until both lists are usable, or until onStop cancels the pending
            // timer.
            refreshTimer = new Timer();
            refreshTimer.schedule(new RefreshTimerTask(), DELAY, PERIOD);
            if (connectivityReceiver == null) {
                // Registered only once; onNetworkConnected then requests a reload, and the next
                // timer run reads the result.
                connectivityReceiver = new ConnectivityReceiver(getActivity(), MBApp.getNetworkInfoRetriever(getContext()));
                connectivityReceiver.setConnectivityListener(this);
                connectivityReceiver.setUpReceiver();
            }

            return false;
        }

        //If we have some information proceed
        return true;
    }

    //Update view text with type information
    private void updateViewValues() {
        // Indexes 0 and 1 are valid because checkSeasonTicketValues required at least two ticket
        // types. An empty first info text hides its label, while the second label is set even when
        // empty.
        String infoText = seasonTicketTypes.get(0).infoText;
        if (TextUtils.isEmpty(infoText)) {
            firstCheckExplanation.setVisibility(View.GONE);
        } else {
            firstCheckExplanation.setText(infoText);
        }

        secondCheckExplanation.setText(seasonTicketTypes.get(1).infoText);

        //Set the first ticket type
        firstCheckbox.setText(seasonTicketTypes.get(0).name);
        //Set the second ticket type
        secondCheckbox.setText(seasonTicketTypes.get(1).name);
        // Labels are built in list order, so a dropdown position maps to the same index in
        // seasonTicketValidationTypes.
        String[] validationTypes = new String[seasonTicketValidationTypes.size()];
        for (int i = 0; i < seasonTicketValidationTypes.size(); i++) {
            validationTypes[i] = seasonTicketValidationTypes.get(i).displayName;
        }

        //Set display names for the ID selection dropdown
        idDropdown.setDropdownAdapter(new ArrayAdapter<>(getContext(), R.layout.dropdown_item, validationTypes));

        //Initialize credential type data
        for (int i = 0; i < idDropdown.getItemsCount(); i++) {
            // Each image type is selected and shown in turn, so with several image types the last
            // one stays selected; each PIN type gets an empty pinMap entry so getPinText finds a
            // string for it.
            String inputType = seasonTicketValidationTypes.get(i).inputType;
            if (IMAGE.equals(inputType)) {
                idDropdown.select(i);
                showPicker();
            } else if (PIN_NUMBER.equals(inputType)) {
                pinMap.put(i, "");
            }
        }

        //Update end date which is the start date plus the API defined amount of days
        validToCalendar.set(Calendar.DAY_OF_YEAR, validToCalendar.get(Calendar.DAY_OF_YEAR) + getCurrentTicketType(seasonTicketTypes).validDays());
        // The end date above was moved from validToCalendar's own current value by the selected
        // type's validDays; the lenient Calendar rolls past year end, so day 360 plus 30 in a
        // 365-day year becomes day 25 of the next year.
        toDate.setText(ValidityHelper.formatDate(validToCalendar.getTime()));

        //Update the date picker on date selection
        setShowDatePickerListener(fromDate, validFromCalendar, new OnFromDateSetListener(toDate));
        // Each picker writes into its own calendar; the from listener moves a past day to now, the
        // to listener takes the picked day as is.
        setShowDatePickerListener(toDate, validToCalendar, new OnToDateSetListener(toDate));
    }

    //Get all possible possibilities of identification the system allows to use for this organization
    private void getSeasonTicketsValidationInfo() {
        // May be null or empty while the app has not loaded it; checkSeasonTicketValues handles
        // both cases.
        seasonTicketValidationTypes = MBApp.get().getSeasonIdTypesModelList();
    }

    //Get the season ticket types loaded by the app
    private void getSeasonTicketsInfo() {
        seasonTicketTypes = MBApp.get().getSeasonOrderInfoList();
    }

    //Assign all the views and add base operations onto the views such as click listeners
    private void setUpViews(@NonNull View view) {
        // Binds every view field used by later callbacks; updateContinueButtonActiveState reads
        // fields set by several of these helpers, so all must run before user input arrives.
        setUpPictureView(view);
        setUpLocationEditTexts(view);
        setUpTicketTypeDropdown(view);
        setUpTicketTypeIcons(view);
        setUpDates(view);
        setUpIdDropdown(view);
        setUpPicturePicker(view);
        setUpActionButton(view);
        setUpRadioButtons(view);
        setUpProgressBar(view);
        setPinPictureView(view);
        setUpMainScrollView(view);
        setUpPinView(view);
        setUpTextViews(view);
        setUpViaInfoButton(view);
    }

    //Get some extra info labels for user infomation
    private void setUpTextViews(@NonNull View view) {
        firstCheckExplanation = (MBTextView) view.findViewById(R.id.first_checkbox_info);
        secondCheckExplanation = (MBTextView) view.findViewById(R.id.second_checkbox_info);
        toDate = (TextView) view.findViewById(R.id.edit_to_date);
    }

    private void setUpPinView(@NonNull View view) {
        pinView = (PinView) view.findViewById(R.id.pin_view);
        // Any PIN edit or completion rechecks the form, so Continue turns on as soon as the whole
        // form is ready.
        pinView.setPinListener(new PinView.PinListener() {
            @Override
            public void onPinChanged() {
                updateContinueButtonActiveState();
            }

            @Override
            public void onPinEntered() {
                updateContinueButtonActiveState();
            }
        });
    }

    private void setUpMainScrollView(@NonNull View view) {
        scrollView = (ScrollView) view.findViewById(R.id.season_ticket_scroll);
    }

    //Progress bar shown while waiting for the api
    private void setUpProgressBar(@NonNull View view) {
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
    }

    //Handle which option is selected
    private void setUpRadioButtons(@NonNull View view) {
        firstCheckbox = (MBRadioButton) view.findViewById(R.id.first_checkbox);
        // Checking either button unchecks the other, and unchecking the first checks the second;
        // CompoundButton notifies only on a real state change, so the mutual calls stop after one
        // round.
        firstCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                secondCheckbox.setChecked(!checked);
            }
        });

        secondCheckbox = (MBRadioButton) view.findViewById(R.id.second_checkbox);
        secondCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                firstCheckbox.setChecked(!checked);
            }
        });
    }

    //Continue action button and on click operation
    private void setUpActionButton(@NonNull View view) {
        buttonContinue = (Button) view.findViewById(R.id.btn_action_continue);
        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createAndProcessSeasonCardModel();
            }
        });
    }

    //Method to handle changes to the view state
    private void loadingState(boolean loading) {
        // The flag drives only the progress bar; the button is recomputed from the form state and
        // is not disabled for the request.
        updateContinueButtonActiveState();
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    //Method for posing the ticket request to the API and handling callback
    private void createAndProcessSeasonCardModel() {
        // The minimum is checked before the maximum, so a range that fails both shows only the
        // minimum error.
        if (!isValidMinimumPeriod()) {
            String errorMessage = getString(R.string.uierror_seasonal_card_min_date);
            SnackbarHelper.showError(getView(), errorMessage);

        } else if (!isValidMaximumPeriod()) {
            String errorMessage = getString(R.string.season_card_buy_max_date);
            SnackbarHelper.showError(getView(), errorMessage);

        } else {
            // Progress shows before the model is built, because building may compress and save a
            // photo.
            loadingState(true);

            final SeasonTicketBasketCreateModel seasonTicketBasketCreateModel = buildSeasonCardCreateModel();
            if (seasonTicketBasketCreateModel != null) {
                // Retrofit delivers these callbacks on the Android main thread, so views are
                // touched directly.
                NetworkClient.get().getGarlarexAPI().orderSeasonTicket(seasonTicketBasketCreateModel).enqueue(new Callback<SeasonCardBasketModel>() {
                    @Override
                    public void onResponse(Call<SeasonCardBasketModel> call, Response<SeasonCardBasketModel> response) {
                        loadingState(false);
                        // A successful response with a body opens the purchase screen with idData,
                        // which is the stored photo value or the PIN; a successful response
                        // without a body changes nothing on screen.
                        if (response.isSuccess() && response.body() != null) {
                            BuySeasonCardActivity.openForResult(BuySeasonCardStartFragment.this,
                                    response.body(),
                                    REQUEST_TICKET_REQUEST_ACTIVITY,
                                    seasonTicketBasketCreateModel.customerIdentification.idData);
                        } else if (!response.isSuccess()) {
                            // HTTP errors become a NetworkingError, which is logged and shown to
                            // the user.
                            NetworkingError error = NetworkingError.from(response);
                            AppLog.error(TAG, "orderSeason call failure: " + error);
                            error.showToUser(getView());
                        }
                    }

                    @Override
                    public void onFailure(Call<SeasonCardBasketModel> call, Throwable t) {
                        // The loading state ends either way; a failure arriving after the fragment
                        // is paused is not shown.
                        loadingState(false);
                        if (isResumed()) {
                            AppLog.error(TAG, "orderSeason call failure", t);
                            NetworkingError.from(t).showToUser(getView());
                        }
                    }
                });
            }
        }
    }

    //Method for validating the date range user has selected is within the minimum range required by the API
    private boolean isValidMinimumPeriod() {
        boolean isValid;
        if (seasonTicketTypes != null) {
            // With ticket types loaded, the selected type's minimumValidDays applies; without
            // them, ValidityHelper's overload without a day count decides.
            int minimumValidDays = getCurrentTicketType(seasonTicketTypes).minimumValidDays;
            isValid = ValidityHelper.isValidPeriodAtLeastSeasonMinimum(validFromCalendar, validToCalendar, minimumValidDays);
        } else {
            isValid = ValidityHelper.isValidPeriodAtLeastSeasonMinimum(validFromCalendar, validToCalendar);
        }

        return isValid;
    }

    //Method for validating the date range user has selected is not more than the maximum range required by the API
    private boolean isValidMaximumPeriod() {
        boolean isValid;
        if (seasonTicketTypes != null) {
            // Same pattern as the minimum check, using the selected type's maximumValidDays or
            // ValidityHelper's default.
            int maximumValidDays = getCurrentTicketType(seasonTicketTypes).maximumValidDays;
            isValid = ValidityHelper.isValidPeriodBeforeSeasonMaximum(validFromCalendar, validToCalendar, maximumValidDays);
        } else {
            isValid = ValidityHelper.isValidPeriodBeforeSeasonMaximum(validFromCalendar, validToCalendar);
        }

        return isValid;
    }

    private void setPinPictureView(@NonNull View view) {
        pinLayout = view.findViewById(R.id.layout_pin);
    }

    private void setUpPictureView(@NonNull View view) {
        layoutPicture = view.findViewById(R.id.layout_picture);
        idImageView = (ImageView) view.findViewById(R.id.image_id);
        clearIdImageViewButton = view.findViewById(R.id.btn_clear_picture_content);
        clearIdImageViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing restores the placeholder, hides the clear button and drops the
                // delegate's temporary image, then rechecks Continue against the delegate's image
                // state.
                idImageView.setImageResource(R.drawable.common_picture_placeholder);
                clearIdImageViewButton.setVisibility(View.GONE);
                imagePickerDelegate.removeTemporaryImage();
                updateContinueButtonActiveState();
            }
        });
    }

    //For easy usage and setup the views for address fields and zones
    private void setUpLocationEditTexts(@NonNull View view) {
        fromAddress = (LocationCompleteTextView) view.findViewById(R.id.edit_from_address);
        // Zone list changes on any address field call onZoneListChanged, and a clear button calls
        // onAfterClearEditTextChanged; both recheck Continue.
        fromAddress.setOnZoneListChangeListener(this);

        View clearFromAddress = view.findViewById(R.id.btn_clear_from_content);
        ViewUtils.setUpClearButtonEditText(fromAddress, clearFromAddress, this);

        toAddress = (LocationCompleteTextView) view.findViewById(R.id.edit_to_address);
        toAddress.setOnZoneListChangeListener(this);
        View clearToAddress = view.findViewById(R.id.btn_clear_to_content);
        ViewUtils.setUpClearButtonEditText(toAddress, clearToAddress, this);

        viaAddress = (LocationCompleteTextView) view.findViewById(R.id.edit_via_address);
        viaAddress.setOnZoneListChangeListener(this);
        View clearViaAddress = view.findViewById(R.id.btn_clear_via_content);
        ViewUtils.setUpClearButtonEditText(viaAddress, clearViaAddress, this);
    }

    //Setup and set default ticket type operation
    private void setUpTicketTypeDropdown(@NonNull View view) {
        ticketTypeDropdown = (MBDropdown) view.findViewById(R.id.dropdown_ticket_type);
        // Entries are built in adult, child, senior order, matching the DROPDOWN_POSITION
        // constants.
        ticketTypeDropdown.setDropdownAdapter(new ArrayAdapter<>(getContext(), R.layout.dropdown_item,
                new String[]{getString(TicketHelper.getTypeStringId(PassengerTypeModel.Adult)),
                        getString(TicketHelper.getTypeStringId(PassengerTypeModel.Child)),
                        getString(TicketHelper.getTypeStringId(PassengerTypeModel.Senior))}));


        // The signed-in profile's passenger type preselects the entry, and any type other than
        // Child or Senior maps to adult; without a profile, nothing is selected here.
        CustomerModel customer = MBApp.getAccountManager(getContext()).getProfile();
        if (customer != null) {
            PassengerTypeModel type = customer.getCustomerType();
            switch (type) {
                case Child:
                    ticketTypeDropdown.select(DROPDOWN_POSITION_CHILD);
                    break;
                case Senior:
                    ticketTypeDropdown.select(DROPDOWN_POSITION_SENIOR);
                    break;
                default:
                    ticketTypeDropdown.select(DROPDOWN_POSITION_ADULT);
                    break;
            }
        }
    }

    //Add icons next to the right column of icons
    private void setUpTicketTypeIcons(@NonNull View view) {
        final TravelIconContainerView travelIconContainerView = (TravelIconContainerView) view.findViewById(R.id.icon_container);

        travelIconContainerView.setUpTravelIcons(new int[]{
                R.drawable.ic_train,
                R.drawable.ic_bus,
        });
    }

    //From date field
    private void setUpDates(@NonNull View view) {
        fromDate = (TextView) view.findViewById(R.id.edit_from_date);
    }

    //Setting up the credential dropdown, remembering the pin entered for the previously selected option
    private void setUpIdDropdown(@NonNull View view) {
        idDropdown = (MBDropdown) view.findViewById(R.id.dropdown_ticket_id);
        idDropdown.setOnDropdownItemSelected(new MBDropdown.OnDropdownItemSelectedListener() {
            // Position of the previously selected ID type; starts at 0.
            private int mLastPosition;

            @Override
            public void onItemSelected(MBDropdown dropdown, int position) {
                // The selection has already changed here, so the previous type is read by its
                // position; the pin is saved under it only when it is a pin type.
                SeasonIdTypesModel validationType = seasonTicketValidationTypes != null ? seasonTicketValidationTypes.get(mLastPosition) : null;
                if (validationType != null && validationType.inputType.equals(PIN_NUMBER)) {
                    pinMap.put(mLastPosition, pinView.getPinText(PinView.PIN_1) +
                            pinView.getPinText(PinView.PIN_2) +
                            pinView.getPinText(PinView.PIN_3) +
                            pinView.getPinText(PinView.PIN_4));
                }
                // Storing the new position lets the next switch save the PIN under the right key;
                // showPicker then restores any PIN stored for the newly selected type.
                mLastPosition = position;
                // Scrolls down so the PIN or photo input that is about to appear is in view.
                scrollToDirection(ScrollView.FOCUS_DOWN);
                showPicker();
            }
        });
    }

    private void setUpViaInfoButton(@NonNull View view) {
        View viaAddressInfo = view.findViewById(R.id.via_address_info);
        viaAddressInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = ViaAddressInfoActivity.createIntent(getContext());
                startActivity(intent);
            }
        });
    }

    //Display the inputs required for different credentials, default to image upload
    private void showPicker() {
        // Both input areas are hidden first, then one is shown for the selected type: a PIN type
        // shows pinView with the first cell focused, any other type shows the photo picker, and
        // with no ID types neither is shown.
        hideChooseIdViews();
        hidePinNumberPicker();
        resetPinNumberPickerToLast();
        updateContinueButtonActiveState();

        SeasonIdTypesModel validationType = getCurrentValidationType(seasonTicketValidationTypes);
        if (validationType != null) {
            if (validationType.inputType.equals(PIN_NUMBER)) {
                showPinNumberPicker();
                pinView.enableAndFocusPin(PinView.PIN_1);
            } else {
                showPicturePicker();
            }
        }
    }

    //Get the identification type currently selected in the dropdown
    @Nullable
    private SeasonIdTypesModel getCurrentValidationType(List<SeasonIdTypesModel> validationTypes) {
        // Returns null only when the list is null; the dropdown position is used directly as an
        // index, so the dropdown and the list must keep the same order.
        return validationTypes != null ? validationTypes.get(idDropdown.getSelectedPosition()) : null;
    }

    //Scroll the main scroll view once it has been laid out
    private void scrollToDirection(final int direction) {
        // Posting defers the scroll until pending layout is done, so newly visible inputs count in
        // the scroll range.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(direction);
            }
        });
    }

    private void showPinNumberPicker() {
        pinLayout.setVisibility(View.VISIBLE);
    }

    private void hidePinNumberPicker() {
        pinLayout.setVisibility(View.GONE);
    }

    //Restores the pin last entered for the selected identification type
    private void resetPinNumberPickerToLast() {
        SeasonIdTypesModel validationType = getCurrentValidationType(seasonTicketValidationTypes);
        // Only PIN types have a stored string; each of the four cells takes its character from
        // pinMap through getPinText.
        if (validationType != null && PIN_NUMBER.equals(validationType.inputType)) {
            pinView.setPinText(PinView.PIN_1, getPinText(PinView.PIN_1));
            pinView.setPinText(PinView.PIN_2, getPinText(PinView.PIN_2));
            pinView.setPinText(PinView.PIN_3, getPinText(PinView.PIN_3));
            pinView.setPinText(PinView.PIN_4, getPinText(PinView.PIN_4));
        }
    }

    @NonNull
    private String getPinText(int pinPosition) {
        // The entry is an empty string from updateViewValues, or the four cell texts joined when
        // the user last switched away from this type.
        String pin = pinMap.get(idDropdown.getSelectedPosition());

        String pinText = "";
        // pinPosition serves directly as a character index, and a stored PIN too short for it
        // yields an empty cell; with "12" stored, any position beyond index 1 gives "".
        if (pin.length() > pinPosition) {
            pinText = pin.substring(pinPosition, pinPosition + 1);
        }
        // A stored dash counts as an empty cell, so with "1-3-" stored, index 1 restores as "".
        if ("-".equals(pinText)) {
            pinText = "";
        }

        return pinText;
    }

    //The photo picker options for selecting imag upload
    private void showPicturePicker() {
        layoutPicture.setVisibility(View.VISIBLE);
    }

    private void hideChooseIdViews() {
        layoutPicture.setVisibility(View.GONE);
    }

    private void setShowDatePickerListener(TextView editText, final Calendar calendar, final DatePickerDialog.OnDateSetListener callback) {
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Opens only on finger-up and consumes that event; performClick keeps click
                // handling and accessibility services aware of the tap.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    showDatePicker(calendar, callback);
                    v.performClick();
                    return true;
                }
                return false;
            }
        });
    }

    private void showDatePicker(Calendar calendar, DatePickerDialog.OnDateSetListener callback) {
        DatePickerFragment datePicker = new DatePickerFragment();
        datePicker.setOnDateSelectedListener(callback);
        // Days before now cannot be picked in the dialog; it opens on the calendar's current day,
        // month and year.
        datePicker.setMinDate(System.currentTimeMillis());
        datePicker.setCurrentDay(calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
        datePicker.show(getFragmentManager(), "DateOfDepartureDatePicker");
    }

    private void setUpPicturePicker(@NonNull View view) {
        view.findViewById(R.id.action_choose_picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImagePickerBottomSheet imagePicker = new ImagePickerBottomSheet();
                // The bottom sheet reports the user's choice back through onChooseFromGallery or
                // onTakePicture.
                imagePicker.setImagePickerListener(BuySeasonCardStartFragment.this);
                imagePicker.show(getFragmentManager(), imagePicker.getTag());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity) getActivity()).setActionBarTitle(R.string.nav_buy_season_card);

        //If the from date has already passed, move it to the current time
        Date currentTime = Calendar.getInstance().getTime();
        // A start already in the past, for example after the screen was in the background, moves
        // to now and is then rounded and redisplayed; on the first resume this usually holds,
        // since the calendar was created in onCreate.
        if (validFromCalendar.getTime().before(currentTime)) {
            validFromCalendar.setTime(currentTime);
            reinitializeFromDate();
        }
    }

    //Handle time selection rounding and formatting for date time components
    private void reinitializeFromDate() {
        int hours = validFromCalendar.get(Calendar.HOUR_OF_DAY);
        int minutes = validFromCalendar.get(Calendar.MINUTE);
        // ValidityHelper decides whether and how the hour and minute are rounded; its result
        // overwrites both fields before the text is refreshed.
        ValidityHelper.RoundedDateTimeContainer dateTimeRounded = ValidityHelper.formatTimeRoundedIfNeeded(hours, minutes);
        validFromCalendar.set(Calendar.HOUR_OF_DAY, dateTimeRounded.hour);
        validFromCalendar.set(Calendar.MINUTE, dateTimeRounded.minute);

        Date date = validFromCalendar.getTime();
        fromDate.setText(ValidityHelper.formatDate(date));
    }

    @Override
    public void onStart() {
        super.onStart();
        //If we start the activity (and do not resume it) we get location details
        locationDelegate.start();
    }

    @Override
    public void onStop() {
        // Location updates stop before the super call. The retry timer is cancelled, and the
        // receiver is removed and cleared so a later failed check registers a fresh one.
        locationDelegate.stop();

        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        if (connectivityReceiver != null) {
            connectivityReceiver.removeReceiver();
            connectivityReceiver = null;
        }

        super.onStop();
    }


    //Required functions for handling success and failure to get camera or location permissions
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The location delegate sees the result first; the permission controller gets it only when
        // the delegate does not report it handled.
        if (!locationDelegate.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            permissionController.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result first goes to the image picker delegate, which checks the request code
        // itself; the ticket check below runs afterwards either way.
        super.onActivityResult(requestCode, resultCode, data);
        /**
         * We need to use our delegate in order to handle platform activity changes over this class
         * Any result from the image picking operations will be posted on the delegate
         * and consumed when appropriate
         */
        imagePickerDelegate.consumeActivityResult(requestCode, resultCode, data);

        //Report the result of the ticket request to the user
        if (requestCode == REQUEST_TICKET_REQUEST_ACTIVITY && resultCode == Activity.RESULT_OK) {

            String successMessage = null;

            //Show an error passed back from the purchase screen, if any
            if (data != null && data.hasExtra("NetworkingError_Key")) {
                // A passed-back error is shown and no success message is set, yet navigation to My
                // Tickets still happens, with a null message.
                NetworkingError error = (NetworkingError) data.getSerializableExtra("NetworkingError_Key");
                error.showToUser(getView());
            } else {
                successMessage = getString(R.string.snackbar_purchase_ticket_success);
            }

            // Both casts require the host activity to be an AppCompatActivity that also implements
            // NavigationItem.OnNavigationItemChangeListener.
            new MyTicketsNavigationItem().goToScreen((AppCompatActivity) getActivity(), (NavigationItem.OnNavigationItemChangeListener) getActivity(), successMessage);
        }
    }

    @Override
    public void onAfterClearEditTextChanged() {
        updateContinueButtonActiveState();
    }

    //Method for getting validation state of the forms and giving permission to post the ticket to the api
    private void updateContinueButtonActiveState() {
        boolean ready = true;

        // && binds tighter than ||, so the via field blocks Continue only when it has text but no
        // resolved zone; an empty via field is optional.
        if (fromAddress.getZone() == null || toAddress.getZone() == null || !viaAddress.getText().toString().isEmpty() && viaAddress.getZone() == null) {
            ready = false;
        }

        SeasonIdTypesModel validationType = getCurrentValidationType(seasonTicketValidationTypes);
        // Nothing can be submitted without an ID type. A PIN type needs a valid pinView and an
        // image type needs a ready image; any other input type adds no requirement.
        if (validationType == null) {
            ready = false;
        } else {
            if (validationType.inputType.equals(PIN_NUMBER) && !pinView.isValid()) {
                ready = false;
            }
            if (validationType.inputType.equals(IMAGE) && !imagePickerDelegate.isImageReady()) {
                ready = false;
            }
        }

        buttonContinue.setEnabled(ready);
    }


    //For image picking and loading these methods are required for the events involved
    @Override
    public void onChooseFromGallery() {
        imagePickerDelegate.openGalleryScreen();
    }

    @Override
    public void onTakePicture() {
        // The ID photo is taken with the front camera.
        imagePickerDelegate.openFrontCameraScreen();
    }

    @Override
    public void onImagePicked(@NonNull Uri imageUri) {
        // The picked image fills the ID preview, which buildSeasonCardCreateModel later reads back
        // as a bitmap; the clear button then appears and Continue is rechecked.
        imageLoader.displayWithoutCache(imageUri, idImageView);
        clearIdImageViewButton.setVisibility(View.VISIBLE);
        updateContinueButtonActiveState();
    }

    @Override
    public void showPermissionError(String permission) {
        SnackbarHelper.showError(getView(), getResources().getString(R.string.error_permission_format, permission));
    }

    @Override
    public void onZoneListChanged() {
        updateContinueButtonActiveState();
    }

    @Override
    public void onZoneListNotFound(LocationCompleteTextView view) {
        int relativeTop = ViewUtils.getRelativeTop(view);
        // Scrolls so the field sits two of its heights below the top of the viewport; with
        // relativeTop 800 and height 100, the scroll position is 600.
        scrollView.scrollTo(0, relativeTop - view.getHeight() * 2);
    }

    @Override
    public void onNetworkConnected() {
        // A reconnect only asks MBApp to reload; the form refreshes when the next RefreshTimerTask
        // run reads the cached lists again.
        MBApp.get().refreshSeasonTicketInfo();
    }

    @Override
    public void onNetworkDisconnected() {
    }

    @Override
    public void onNetworkNotFound() {
    }

    @Nullable
    private SeasonTicketBasketCreateModel buildSeasonCardCreateModel() {
        SeasonTicketBasketCreateModel seasonTicketBasketCreateModel = new SeasonTicketBasketCreateModel();
        // The type id comes from the radio buttons: the first one checked means index 0, otherwise
        // index 1.
        seasonTicketBasketCreateModel.seasonTicketTypeId = getCurrentTicketType(seasonTicketTypes).id;

        //Set Passenger type details
        int travelerType = ticketTypeDropdown.getSelectedPosition();
        // One passenger of the selected kind is requested; a position outside the three constants
        // leaves all counts at their defaults.
        switch (travelerType) {
            case DROPDOWN_POSITION_ADULT:
                seasonTicketBasketCreateModel.numberOfAdults = 1;
                break;
            case DROPDOWN_POSITION_CHILD:
                seasonTicketBasketCreateModel.numberOfChildren = 1;
                break;
            case DROPDOWN_POSITION_SENIOR:
                seasonTicketBasketCreateModel.numberOfSeniors = 1;
                break;
        }

        //Set location details if available
        Zone startZone = fromAddress.getZone();
        // Each address sends both zone and name only when its field resolved a zone; an empty via
        // field leaves the via values unset.
        if (startZone != null) {
            seasonTicketBasketCreateModel.startZone = startZone.zone;
            seasonTicketBasketCreateModel.startAddress = startZone.name;
        }

        Zone viaZone = viaAddress.getZone();
        if (viaZone != null) {
            seasonTicketBasketCreateModel.viaZone = viaZone.zone;
            seasonTicketBasketCreateModel.viaAddress = viaZone.name;
        }

        Zone endZone = toAddress.getZone();
        if (endZone != null) {
            seasonTicketBasketCreateModel.endZone = endZone.zone;
            seasonTicketBasketCreateModel.endAddress = endZone.name;
        }

        //Set start and end date information
        seasonTicketBasketCreateModel.validFrom = TicketHelper.prepareDateForServer(validFromCalendar.getTime());
        // Both dates are converted by TicketHelper.prepareDateForServer from the calendars'
        // current times, including the rounded start time.
        seasonTicketBasketCreateModel.validTo = TicketHelper.prepareDateForServer(validToCalendar.getTime());

        //Attach the device ID
        seasonTicketBasketCreateModel.deviceId = new DeviceIdController(getContext()).getPlain();

        //Create the customer identification data to send to API
        seasonTicketBasketCreateModel.customerIdentification = new CustomerIdModel();
        SeasonIdTypesModel validationType = getCurrentValidationType(seasonTicketValidationTypes);
        // Without a selected ID type the whole model becomes null, so the caller skips the request
        // and shows no message.
        if (validationType == null) {
            seasonTicketBasketCreateModel = null;
        } else {
            seasonTicketBasketCreateModel.customerIdentification.idTypeId = validationType.id;

            if (!validationType.inputType.equals(PIN_NUMBER)) {
                // Any non-PIN type is handled as a photo: the preview's drawable is read back as a
                // GlideBitmapDrawable, and a null drawable shows an error and returns null.
                GlideBitmapDrawable drawable = (GlideBitmapDrawable) idImageView.getDrawable();

                if (drawable == null) {
                    SnackbarHelper.showError(getView(), getString(R.string.uierror_could_not_load_image));
                    return null;
                }

                // The photo is compressed to JPEG and saved to internal storage. idData holds what
                // saveToInternalStorage returns, and that value is also passed on to
                // BuySeasonCardActivity.
                Bitmap bitmap = compressor.compress(drawable.getBitmap());
                seasonTicketBasketCreateModel.customerIdentification.idData = FileUtils.saveToInternalStorage(getContext(), bitmap, true);
            } else {
                // For a PIN type, idData is the PIN read from pinView.
                seasonTicketBasketCreateModel.customerIdentification.idData = pinView.getPin();
            }

            Assertions.assertNotNull(seasonTicketBasketCreateModel.deviceId);
        }

        return seasonTicketBasketCreateModel;
    }


    //Method to get the current ticket type to send to the API for reference.
    private SeasonOrderInfo getCurrentTicketType(List<SeasonOrderInfo> seasonOrderInfo) {
        // Returns index 1 while the first radio button is unchecked, including before either is
        // checked; callers need at least two entries.
        return firstCheckbox.isChecked() ? seasonOrderInfo.get(0) : seasonOrderInfo.get(1);
    }

    private class RefreshTimerTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's own thread. Cancelling first stops the periodic repeat, so each
            // timer fires once, and validateTicketInfo schedules another if data is still missing.
            if (refreshTimer != null) {
                refreshTimer.cancel();
            }

            MBApp.get().refreshSeasonTicketInfo();

            // A detached fragment has no activity; the retry then ends here, after the reload was
            // already requested.
            if (getActivity() == null) {
                return;
            }

            // View updates must happen on the main thread, so the recheck is posted there.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    validateTicketInfo();
                }
            });
        }
    }

    private class OnToDateSetListener implements DatePickerDialog.OnDateSetListener {
        private final TextView toDate;

        public OnToDateSetListener(TextView toDate) {
            this.toDate = toDate;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar newCalendar = Calendar.getInstance();
            newCalendar.set(year, monthOfYear, dayOfMonth);

            // The picked day replaces the end date and keeps the time of day it already had;
            // period limits are checked only when Continue is tapped.
            validToCalendar.set(year, monthOfYear, dayOfMonth);
            Date time = validToCalendar.getTime();
            toDate.setText(ValidityHelper.formatDate(time));
        }
    }

    private class OnFromDateSetListener implements DatePickerDialog.OnDateSetListener {
        private final TextView toDate;

        public OnFromDateSetListener(TextView toDate) {
            this.toDate = toDate;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar newCalendar = Calendar.getInstance();
            newCalendar.set(year, monthOfYear, dayOfMonth);

            Date newDate = newCalendar.getTime();
            Date currentDate = new Date();

            // newCalendar is built a moment before currentDate, so picking today compares as
            // before now and sets the start to the exact current time; a later day keeps
            // validFromCalendar's existing time of day.
            if (newDate.before(currentDate)) {
                validFromCalendar.setTime(currentDate);
            } else {
                validFromCalendar.set(year, monthOfYear, dayOfMonth);
            }

            // The end date does not move with the start; only createAndProcessSeasonCardModel
            // checks the period against the type's limits.
            fromDate.setText(ValidityHelper.formatDate(validFromCalendar.getTime()));
        }
    }
}
