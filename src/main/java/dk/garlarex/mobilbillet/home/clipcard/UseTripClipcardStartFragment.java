/*
 * Runs the first step of using trips from a multi-trip ticket. The user picks how many clips to
 * use, a start address that must resolve to a zone, and a departure date and time. The form is
 * then posted as an issue request, and the returned basket is handed to the host activity. The
 * ticket model arrives as a serialized string argument and is restored in onCreate.
 * validFromCalendar is shared by initialization, the pickers, onResume and request building, so
 * onViewCreated must fill it before onResume reads it. Location updates, started in onStart and
 * stopped in onStop, feed the address field.
 */
package dk.garlarex.mobilbillet.home.clipcard;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.location.LocationListener;

import dk.garlarex.mobilbillet.BaseFragment;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.location.LocationDelegate;
import dk.garlarex.mobilbillet.model.ModelsUtils;
import dk.garlarex.mobilbillet.model.MultiTripIssuedTicketBasketCreateModel;
import dk.garlarex.mobilbillet.model.MultiTripIssuedTicketBasketModel;
import dk.garlarex.mobilbillet.model.MultiTripTicketModel;
import dk.garlarex.mobilbillet.model.Zone;
import dk.garlarex.mobilbillet.remote.DeviceIdController;
import dk.garlarex.mobilbillet.remote.NetworkClient;
import dk.garlarex.mobilbillet.remote.NetworkingError;
import dk.garlarex.mobilbillet.utils.Assertions;
import dk.garlarex.mobilbillet.utils.TicketHelper;
import dk.garlarex.mobilbillet.utils.ValidityHelper;
import dk.garlarex.mobilbillet.utils.ViewUtils;
import dk.garlarex.mobilbillet.utils.date.DateTimeUtils;
import dk.garlarex.mobilbillet.utils.dialogs.DatePickerFragment;
import dk.garlarex.mobilbillet.utils.dialogs.TimePickerFragment;
import dk.garlarex.mobilbillet.views.LocationCompleteTextView;
import dk.garlarex.mobilbillet.views.MBDropdown;

import java.util.Calendar;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UseTripClipcardStartFragment extends BaseFragment implements DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener {

    /**
     * Request code given to LocationDelegate; the permission result is routed back through the
     * delegate, which matches it.
     */
    private static final int PERMISSION_REQUEST = 1;
    /**
     * Bundle key holding the selected index of the trips-count dropdown across recreation.
     */
    private static final String KEY_NUMBER_OF_ZONES_POSITION = "extra.number_of_zones_position";
    private static final String MULTITRIPTICKETMODEL_KEY = "MULTITRIPTICKETMODEL_KEY";

    private MBDropdown tripsCountDropdown;
    private LocationDelegate locationDelegate;
    private LocationCompleteTextView fromAddress;
    private EditText departureDate;
    private EditText departureTime;
    private Button continueButton;
    private ProgressBar progressBar;
    private ImageView clearFromAddressButton;
    private ScrollView scrollView;

    private MultiTripTicketModel multiTripTicketModel;
    /**
     * Stays null until initializeDepartureTimeAndDate runs; after that it holds the departure
     * instant that the pickers edit and the request sends.
     */
    private Calendar validFromCalendar = null; //Current time by default
    /**
     * Starts at 0 and lives on the fragment instance, so a view rebuilt without saved state
     * reselects the last choice, or the first entry on a fresh fragment.
     */
    private int lastPosition;

    /**
     * The model is stored as a string argument so that it survives fragment recreation; onCreate
     * turns it back into an object.
     */
    public static UseTripClipcardStartFragment newInstance(@NonNull MultiTripTicketModel multiTripTicketModel) {
        Bundle arguments = new Bundle();

        final String serializedModel = ModelsUtils.serialize(multiTripTicketModel);
        arguments.putString(MULTITRIPTICKETMODEL_KEY, serializedModel);

        UseTripClipcardStartFragment fragment = new UseTripClipcardStartFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        String multiTripTicketModelString = args.getString(MULTITRIPTICKETMODEL_KEY);
        multiTripTicketModel = ModelsUtils.deserialize(multiTripTicketModelString, MultiTripTicketModel.class);

        // The listener writes into fromAddress, which only exists after onViewCreated; the
        // delegate is not started until onStart, after the view is built.
        locationDelegate = new LocationDelegate(this, PERMISSION_REQUEST, new LocalLocationListener());
    }

    @Override
    protected int layoutRes() {
        return R.layout.fragment_use_trip_step_one;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        scrollView = (ScrollView) view.findViewById(R.id.root_scroll);
        fromAddress = (LocationCompleteTextView) view.findViewById(R.id.edit_from_address);
        clearFromAddressButton = (ImageView) view.findViewById(R.id.btn_clear_content);

        departureDate = (EditText) view.findViewById(R.id.edit_departure_date);
        departureTime = (EditText) view.findViewById(R.id.edit_departure_time);

        tripsCountDropdown = (MBDropdown) view.findViewById(R.id.trips_count_dropdown);
        // Entries come from the remaining trip count. The request later sends the selected index
        // plus one as the clip count, so index 0 stands for one clip.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.dropdown_item, TicketHelper.getNumbersArray(multiTripTicketModel.tripsLeft));
        tripsCountDropdown.setDropdownAdapter(adapter);

        final View zoneCountWarningLayout = view.findViewById(R.id.clipcard_zones_count_warning);
        tripsCountDropdown.setOnDropdownItemSelected(new MBDropdown.OnDropdownItemSelectedListener() {
            @Override
            public void onItemSelected(MBDropdown parent, int position) {
                lastPosition =  position;
                changeZoneCountWarningVisibility(position, zoneCountWarningLayout);
            }
        });

        // On a fresh view the in-memory lastPosition is restored; after recreation the saved index
        // is used. In both cases the warning visibility is also set directly.
        if (savedInstanceState == null) {
            tripsCountDropdown.select(lastPosition);
            changeZoneCountWarningVisibility(lastPosition, zoneCountWarningLayout);
        } else {
            int position = savedInstanceState.getInt(KEY_NUMBER_OF_ZONES_POSITION);
            tripsCountDropdown.select(position);
            changeZoneCountWarningVisibility(position, zoneCountWarningLayout);

        }

        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        continueButton = (Button) view.findViewById(R.id.btn_action_continue);

        //Click listeners
        departureDate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    showDatePicker();
                    view.performClick();
                    return true;
                }
                return false;
            }
        });

        departureTime.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    showTimePicker();
                    view.performClick();
                    return true;
                }
                return false;
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createAndProcessUseClipcard();
            }
        });

        // A changed zone list re-checks whether Continue may be enabled. When no zone is found,
        // the view scrolls so the field sits two field heights below the top. For example,
        // relativeTop 600 and height 50 scroll to 500.
        fromAddress.setOnZoneListChangeListener(new LocationCompleteTextView.OnZoneListChangeListener() {
            @Override
            public void onZoneListChanged() {
                updateContinueButtonActiveState();
            }

            @Override
            public void onZoneListNotFound(LocationCompleteTextView locationView) {
                int relativeTop = ViewUtils.getRelativeTop(locationView);
                scrollView.scrollTo(0, relativeTop - locationView.getHeight() * 2);
            }
        });

        //Setup UI
        String title = getString(R.string.use_trip_step_one_title, multiTripTicketModel.numberOfZones);
        TextView textView = (TextView) view.findViewById(R.id.title);
        textView.setText(title);

        // Runs after the date and time fields are bound, because it writes into them.
        initializeDepartureTimeAndDate();

        // Clearing or editing the address also re-checks the Continue button, since the zone may
        // be gone.
        ViewUtils.setUpClearButtonEditText(fromAddress, clearFromAddressButton, new ViewUtils.TextChangeActionListener() {
            @Override
            public void onAfterClearEditTextChanged() {
                updateContinueButtonActiveState();
            }
        });
    }

    /**
     * Index 0 (one clip) hides the warning, and any other index shows it.
     */
    private void changeZoneCountWarningVisibility(int position, View zoneCountWarningLayout) {
        if (position == 0) {
            zoneCountWarningLayout.setVisibility(View.GONE);
        } else {
            zoneCountWarningLayout.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The dropdown only exists once the view has been created; a fragment restored without
        // its view (still added) has none to save.
        if (tripsCountDropdown != null) {
            int position = tripsCountDropdown.getSelectedPosition();
            outState.putInt(KEY_NUMBER_OF_ZONES_POSITION, position);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        locationDelegate.start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The delegate returns true when it handled the request code; any other result falls
        // through to the default handling.
        if (!locationDelegate.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The state is true for when loading and false when done
     */
    private void loadingState(final boolean state) {
        // Disabling Continue while a request is in flight stops duplicate submissions. Loading
        // false re-enables it without re-checking the zone.
        continueButton.setEnabled(!state);
        progressBar.setVisibility(state ? View.VISIBLE : View.GONE);
    }

    private void updateContinueButtonActiveState() {
        // Continue is enabled only while the address has resolved to a zone.
        boolean state = fromAddress.getZone() != null;
        continueButton.setEnabled(state);
    }

    /**
     * Called whenever the form is valid and action must be created
     */
    private void createAndProcessUseClipcard() {
        loadingState(true);
        // The request runs asynchronously. Both callbacks first check isAdded, because the
        // fragment may have been detached before the reply, and then getActivity and getView would
        // not be usable.
        NetworkClient.get(getContext()).getGarlarexAPI()
                .multitripIssueTicket(buildMultiTripIssuedTicketBasketCreateModel())
                .enqueue(new Callback<MultiTripIssuedTicketBasketModel>() {
                    @Override
                    public void onResponse(Call<MultiTripIssuedTicketBasketModel> call, Response<MultiTripIssuedTicketBasketModel> response) {
                        if (!isAdded()) return;

                        loadingState(false);
                        // Success needs both a successful status and a non-null body. Anything
                        // else is shown as an error built from the response.
                        if (response.isSuccess() && response.body() != null) {
                            //All ready, bring the user to the clipcard activation

                            ((UseTripClipcardActivity) getActivity()).gotoAccept(multiTripTicketModel, response.body());
                            return;
                        }

                        NetworkingError.from(response).showToUser(getView());
                    }

                    @Override
                    public void onFailure(Call<MultiTripIssuedTicketBasketModel> call, Throwable t) {
                        if (!isAdded()) return;

                        NetworkingError.from(t).showToUser(getView());
                        loadingState(false);
                    }
                });
    }

    @NonNull
    private MultiTripIssuedTicketBasketCreateModel buildMultiTripIssuedTicketBasketCreateModel() {
        MultiTripIssuedTicketBasketCreateModel multiTripIssuedTicketBasketCreateModel = new MultiTripIssuedTicketBasketCreateModel();
        multiTripIssuedTicketBasketCreateModel.ticketId = multiTripTicketModel.id;
        // Converts the zero-based dropdown index to a clip count: index 2 sends 3 clips.
        multiTripIssuedTicketBasketCreateModel.numberOfClips = tripsCountDropdown.getSelectedPosition() + 1;

        // The chosen instant goes through TicketHelper.prepareDateForServer before being formatted
        // into the string the server receives.
        Date correctedFromServerDate = TicketHelper.prepareDateForServer(validFromCalendar.getTime());
        multiTripIssuedTicketBasketCreateModel.validFrom = DateTimeUtils.format(correctedFromServerDate);

        multiTripIssuedTicketBasketCreateModel.deviceId = new DeviceIdController(getContext()).getPlain();

        // A device id is required for the issue request.
        Assertions.assertNotNull(multiTripIssuedTicketBasketCreateModel.deviceId);

        Zone startZone = fromAddress.getZone();
        // With no resolved zone, the start zone and address stay unset. Continue is normally
        // disabled in that state.
        if (startZone != null) {
            multiTripIssuedTicketBasketCreateModel.startZone = startZone.zone;
            multiTripIssuedTicketBasketCreateModel.startAddress = startZone.name;
        }
        return multiTripIssuedTicketBasketCreateModel;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((UseTripClipcardActivity) getActivity()).setActionBarTitle(R.string.use_trip_step_one_screen_title);

        // If the chosen departure has already passed when the screen returns, it resets to now.
        // Because the calendar is no longer null, initializeDepartureTimeAndDate skips rounding
        // and shows the exact current time.
        if (validFromCalendar.getTime().before(Calendar.getInstance().getTime())) {
            validFromCalendar = Calendar.getInstance();
            initializeDepartureTimeAndDate();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the keyboard and stops location updates while the screen is not visible, matching
        // the start in onStart.
        ViewUtils.hideKeyboard(getContext(), fromAddress);
        locationDelegate.stop();
    }

    private void initializeDepartureTimeAndDate() {
        // Rounding applies only on first initialization. Later calls just redisplay the existing
        // calendar.
        if (validFromCalendar == null) {
            //Start from the current time, rounded if needed
            validFromCalendar = Calendar.getInstance();

            int hours = validFromCalendar.get(Calendar.HOUR_OF_DAY);
            int minutes = validFromCalendar.get(Calendar.MINUTE);

            ValidityHelper.RoundedDateTimeContainer dateTimeRounded = ValidityHelper.formatTimeRoundedIfNeeded(hours, minutes);

            validFromCalendar.set(Calendar.HOUR_OF_DAY, dateTimeRounded.hour);
            validFromCalendar.set(Calendar.MINUTE, dateTimeRounded.minute);
        }
        Date formattedDate = validFromCalendar.getTime();


        departureDate.setText(ValidityHelper.formatDate(formattedDate));
        departureTime.setText(ValidityHelper.formatTime(formattedDate));
    }

    private void showDatePicker() {
        if (isAdded()) {
            DatePickerFragment dialog = new DatePickerFragment();
            dialog.setOnDateSelectedListener(this);
            // Arguments go in day, month, year order, and the month is Calendar's zero-based
            // value. The minimum date is now, so past days cannot be picked.
            dialog.setCurrentDay(validFromCalendar.get(Calendar.DAY_OF_MONTH), validFromCalendar.get(Calendar.MONTH),
                    validFromCalendar.get(Calendar.YEAR));
            dialog.setMinDate(System.currentTimeMillis());
            dialog.show(getFragmentManager(), "DateOfDepartureDatePicker");
        }
    }

    private void showTimePicker() {
        if (isAdded()) {
            TimePickerFragment dialog = new TimePickerFragment();
            dialog.setListener(this);
            dialog.setCurrentTime(validFromCalendar.get(Calendar.HOUR_OF_DAY), validFromCalendar.get(Calendar.MINUTE));
            dialog.show(getFragmentManager(), "TimeOfDepartureDatePicker");
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Setting the year, month and day keeps the stored hour and minute.
        validFromCalendar.set(year, monthOfYear, dayOfMonth);

        departureDate.setText(ValidityHelper.formatDate(validFromCalendar.getTime()));

        //Correct time
        int selectedHourOfDay = validFromCalendar.get(Calendar.HOUR_OF_DAY);
        int selectedMinute = validFromCalendar.get(Calendar.MINUTE);

        // Sends the kept time through the same correction as a picked time. That correction
        // receives the calendar, so it can take the new date into account.
        onTimeSet(null, selectedHourOfDay, selectedMinute);
    }

    @Override
    public void onTimeSet(TimePicker view, int selectedHourOfDay, int selectedMinute) {
        // Only the hour and minute change here. The field shows the returned formatted string, and
        // the calendar takes the returned hour and minute, so the two stay in step.
        ValidityHelper.RoundedDateTimeContainer dateTimeRounded = DateTimeUtils.correctDateTime(selectedHourOfDay, selectedMinute, validFromCalendar);

        departureTime.setText(dateTimeRounded.formattedString);

        validFromCalendar.set(Calendar.HOUR_OF_DAY, dateTimeRounded.hour);
        validFromCalendar.set(Calendar.MINUTE, dateTimeRounded.minute);
    }


    /**
     * Forwards each location fix from the delegate to the address field.
     */
    private class LocalLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            fromAddress.setLocation(location);
        }
    }
}
