/*
 * Lets the user choose an event ticket type, passenger counts for a group, and a departure date
 * and time, then hands the choice to the hosting BuyEventTicketActivity to create the basket.
 * onViewCreated fills the product details from the activity's product, restores earlier selections
 * and wires the listeners. Departure changes flow through the date picker into onDateSet, which
 * calls onTimeSet, and both clamp mValidFromCalendar to the product's valid window and the current
 * time. While started, the fragment is the activity's basket builder, and the activity reports
 * request progress back through the async listener methods, which toggle the loading state.
 */
package dk.garlarex.mobilbillet.home.event;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import dk.garlarex.mobilbillet.BaseFragment;
import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.model.CustomerModel;
import dk.garlarex.mobilbillet.model.FixedPriceProductModel;
import dk.garlarex.mobilbillet.model.FixedPriceTicketBasketCreateModel;
import dk.garlarex.mobilbillet.model.enums.PassengerTypeModel;
import dk.garlarex.mobilbillet.remote.DeviceIdController;
import dk.garlarex.mobilbillet.remote.NetworkingError;
import dk.garlarex.mobilbillet.utils.Assertions;
import dk.garlarex.mobilbillet.utils.SnackbarHelper;
import dk.garlarex.mobilbillet.utils.TicketHelper;
import dk.garlarex.mobilbillet.utils.ValidityHelper;
import dk.garlarex.mobilbillet.utils.date.DateTimeUtils;
import dk.garlarex.mobilbillet.utils.dialogs.DatePickerFragment;
import dk.garlarex.mobilbillet.utils.dialogs.TimePickerFragment;
import dk.garlarex.mobilbillet.views.MBDropdown;
import dk.garlarex.mobilbillet.views.MBNumberPicker;
import dk.garlarex.mobilbillet.views.TravelIconContainerView;

import java.util.Calendar;
import java.util.Date;

/**
 * Implements the activity's builder and async-response callbacks plus the platform date and time
 * dialog callbacks, so one instance receives both basket requests and picker results.
 */
public class BuyEventTicketStartFragment extends BaseFragment
   implements BuyEventTicketActivity.EventTicketBuilder, BuyEventTicketActivity.AsyncResponseListener,
   DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

  public static final String FRAGMENT_TAG = "tag.fragment.start";
  /**
   * A group ticket must total between MIN_GROUP_TOTAL and MAX_GROUP_TOTAL passengers when Continue
   * is tapped, and MAX_GROUP_TOTAL also caps the picker maximums.
   */
  private static final int MAX_GROUP_TOTAL = 30;
  private static final int MIN_GROUP_TOTAL = 2;
  /**
   * Marks that no ticket type has been chosen yet, so selectDropdownItem falls back to the
   * customer's profile type.
   */
  private static final int DROPDOWN_POSITION_NONE = -1;

  /**
   * These positions must match the order of the adapter's four strings built in onViewCreated,
   * with Group last.
   */
  private static final int DROPDOWN_POSITION_ADULT = 0;
  private static final int DROPDOWN_POSITION_CHILD = 1;
  private static final int DROPDOWN_POSITION_SENIOR = 2;
  private static final int DROPDOWN_POSITION_GROUP = 3;

  /**
   * The latest selectable departure is the product's validTo minus this many minutes, in both
   * showDatePicker and onTimeSet.
   */
  private static final int END_PURCHASE_NOT_AVAILABLE_MINS = 1;

  private MBDropdown mTicketTypeDropdown;
  private EditText mDepartureDate;
  private EditText mDepartureTime;
  private MBNumberPicker mPickerAdults;
  private MBNumberPicker mPickerSeniors;
  private MBNumberPicker mPickerChildren;
  private Button mButtonContinue;
  private ProgressBar mProgressBar;
  private View mNumberOfPassengersPickers;

  /**
   * Holds the chosen departure date and time; it is built lazily in
   * initializeDepartureTimeAndDate, and every picker callback writes the clamped result back here.
   */
  private Calendar mValidFromCalendar = null;
  /**
   * Kept on the fragment rather than the views so counts survive view recreation when newInstance
   * returns the same instance, and setUpGroupPickers reapplies them.
   */
  private int mLastPickerAdultsValue, mLastPickerChildrenValue, mLastPickerSeniorsValue;
  private int mLastTicketTypeSelection = DROPDOWN_POSITION_NONE;

  /**
   * Returns the fragment already registered under FRAGMENT_TAG if there is one, so its remembered
   * selections and departure time carry over instead of starting fresh.
   */
  public static Fragment newInstance(FragmentManager fragmentManager) {

    Fragment currentFragment = fragmentManager.findFragmentByTag(FRAGMENT_TAG);
    if (currentFragment != null) {
      return currentFragment;
    } else {
      return new BuyEventTicketStartFragment();
    }
  }

  @Override
  protected int layoutRes() {
    return R.layout.fragment_buy_event_ticket_start;
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    mTicketTypeDropdown = (MBDropdown) view.findViewById(R.id.ticket_type_dropdown);
    mNumberOfPassengersPickers = view.findViewById(R.id.number_of_passengers_pickers);
    mDepartureDate = (EditText) view.findViewById(R.id.edit_departure_date);
    mDepartureTime = (EditText) view.findViewById(R.id.edit_departure_time);
    mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
    mButtonContinue = (Button) view.findViewById(R.id.btn_action_continue);

    // The product comes from the hosting activity, so this cast requires the fragment to live
    // inside BuyEventTicketActivity.
    FixedPriceProductModel product = ((BuyEventTicketActivity) getActivity()).getProduct();
    setUpValidPeriod(view, product);
    setUpTicketText(view, product);

    /* -- group pickers -- */
    setUpGroupPickers(view);
    /* -- price per ticket -- */
    setUpPricePerTicket(view, product);
    /* -- input  -- */

    mTicketTypeDropdown.setDropdownAdapter(new ArrayAdapter<>(this.getContext(),
      R.layout.dropdown_item, new String[] {
      getTicketTypeString(PassengerTypeModel.Adult),
      getTicketTypeString(PassengerTypeModel.Child),
      getTicketTypeString(PassengerTypeModel.Senior),
      getTicketTypeString(PassengerTypeModel.Group),
    }));

    // Set up travel icons
    TravelIconContainerView travelIconContainer = (TravelIconContainerView) view.findViewById(R.id.icon_container);
    // Only the bus icon is shown for event tickets.
    travelIconContainer.setUpTravelIcons(new int[] {
      R.drawable.ic_bus,
    });

    /**
     * Select dropdown item set by customer type or last selected dropdown item
     */
    CustomerModel customer = MBApp.getAccountManager(getContext()).getProfile();
    // Runs before the selection listener is attached, so restoring the selection does not trigger
    // the listener's button update here; updateContinueButtonActiveState at the end covers that.
    selectDropdownItem(customer);

    mTicketTypeDropdown.setOnDropdownItemSelected(new MBDropdown.OnDropdownItemSelectedListener() {
      @Override
      public void onItemSelected(MBDropdown parent, int position) {
        // Remembering the position lets a reused instance restore it in selectDropdownItem after
        // its view is rebuilt.
        mLastTicketTypeSelection = position;
        setGroupPickerVisibility(position);
        updateContinueButtonActiveState();
      }
    });

    mButtonContinue.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The click check is stricter than the enable check: updateContinueButtonActiveState
        // enables the button for any group total above zero, but here a group must total 2 to 30,
        // so a total of 1 shows the limits error instead of proceeding.
        if (mTicketTypeDropdown.getSelectedPosition() == DROPDOWN_POSITION_GROUP &&
          !pickersAreReady(true)) {
          int errorRes = R.string.uierror_warning_buy_ticket_group_amount_limits;
          SnackbarHelper.showError(view, getString(errorRes));
        } else {
          // Disables Continue and shows progress before the activity starts its request; the async
          // callbacks end the loading state.
          loadingState(true);
          ((BuyEventTicketActivity) getActivity()).createAndProcessTicketBasket();
        }
      }
    });

    // The touch listeners are attached after the departure fields have their initial text.
    initializeDepartureTimeAndDate();
    initializeOnTouchListeners();
    updateContinueButtonActiveState();
  }

  private void setUpPricePerTicket(View view, FixedPriceProductModel product) {
    TextView pricePerTicketAdult = (TextView) view.findViewById(R.id.price_per_ticket_adult);
    TextView pricePerTicketChild = (TextView) view.findViewById(R.id.price_per_ticket_child);
    TextView pricePerTicketSenior = (TextView) view.findViewById(R.id.price_per_ticket_senior);

    // Each line uses the same format string, filled with the price for that passenger type as
    // formatted by TicketHelper.
    pricePerTicketAdult.setText(getString(R.string.event_ticket_buy_start_price_per_ticket,
      TicketHelper.formatPrice(product.priceAdult)));

    pricePerTicketChild.setText(getString(R.string.event_ticket_buy_start_price_per_ticket,
      TicketHelper.formatPrice(product.priceChild)));

    pricePerTicketSenior.setText(getString(R.string.event_ticket_buy_start_price_per_ticket,
      TicketHelper.formatPrice(product.priceSenior)));
  }

  private void setUpGroupPickers(View view) {
    mPickerAdults = (MBNumberPicker) view.findViewById(R.id.pick_adults_count);
    mPickerChildren = (MBNumberPicker) view.findViewById(R.id.pick_children_count);
    mPickerSeniors = (MBNumberPicker) view.findViewById(R.id.pick_senior_count);

    // Each picker gets its own fixed value id through MBNumberPicker.setValueId.
    mPickerAdults.setValueId(330);
    mPickerChildren.setValueId(331);
    mPickerSeniors.setValueId(332);

    // One listener is shared by all three pickers; it snapshots all three counts, not only the
    // changed one, and then re-runs the Continue check, which also recomputes the picker maximums.
    final MBNumberPicker.OnValueChanged pickerValueChangedListener = new MBNumberPicker.OnValueChanged() {
      @Override
      public void onValueChanged(MBNumberPicker parent, int oldValue, int newValue) {
        mLastPickerAdultsValue = mPickerAdults.getValue();
        mLastPickerSeniorsValue = mPickerSeniors.getValue();
        mLastPickerChildrenValue = mPickerChildren.getValue();

        updateContinueButtonActiveState();
      }
    };

    // Restores counts remembered from an earlier view of this same fragment instance; on a fresh
    // instance the fields are still 0.
    mPickerAdults.setValue(mLastPickerAdultsValue);
    mPickerSeniors.setValue(mLastPickerSeniorsValue);
    mPickerChildren.setValue(mLastPickerChildrenValue);

    mPickerAdults.setOnValueChanged(pickerValueChangedListener);
    mPickerSeniors.setOnValueChanged(pickerValueChangedListener);
    mPickerChildren.setOnValueChanged(pickerValueChangedListener);

    mPickerAdults.setContentDescriptions(getString(R.string.desc_decrease_adults),
      getString(R.string.desc_increase_adults));

    mPickerChildren.setContentDescriptions(getString(R.string.desc_decrease_children),
      getString(R.string.desc_increase_children));

    mPickerSeniors.setContentDescriptions(getString(R.string.desc_decrease_seniors),
      getString(R.string.desc_increase_seniors));

    // Called only for its side effect of setting each picker's maximum from the restored counts;
    // the returned flag is ignored.
    pickersAreReady(true);
  }

  private void setUpValidPeriod(View view, FixedPriceProductModel product) {
    TextView validFrom = (TextView) view.findViewById(R.id.valid_from);
    validFrom.setText(TicketHelper.formatDateTime(
      TicketHelper.convertDateFromServer(product.validFrom)));

    TextView validTo = (TextView) view.findViewById(R.id.valid_to);
    validTo.setText(TicketHelper.formatDateTime(
      TicketHelper.convertDateFromServer(product.validTo)));

    TextView validPeriod = (TextView) view.findViewById(R.id.valid_period);
    // The pair's first value fills the hours formats and its second the minutes formats below.
    Pair<Integer, Integer> period = TicketHelper.extractTicketPeriodPair(product.validMinutes);

    String periodText;
    // For example, a pair of (2, 30) uses the full format, (0, 45) only minutes, (3, 0) only
    // hours, and (0, 0) falls through to the text without numbers.
    if (period.first != 0 && period.second != 0) {
      periodText = getString(R.string.event_ticket_buy_start_valid_between_format_full,
        period.first, period.second);

    } else if (period.first == 0 && period.second != 0) {
      // minutes
      periodText = getString(R.string.event_ticket_buy_start_valid_between_format_minutes,
        period.second);

    } else if (period.first != 0) {
      // hours
      periodText = getString(R.string.event_ticket_buy_start_valid_between_format_hours,
        period.first);

    } else {
      periodText = getString(R.string.event_ticket_buy_start_valid_between);
    }

    validPeriod.setText(periodText);
  }

  private void setUpTicketText(View view, FixedPriceProductModel product) {
    TextView ticketTitle = (TextView) view.findViewById(R.id.ticket_title);
    ticketTitle.setText(product.name);

    TextView ticketText = (TextView) view.findViewById(R.id.ticket_text);

    // A null otherText starts the description empty, so only the travel area is shown in that
    // case.
    StringBuilder descriptionText = new StringBuilder(
      product.otherText == null ? "" : product.otherText);

    if  (!TextUtils.isEmpty(product.validTravelArea)) {
      // The blank-line separator is added only when both texts are present, so a lone travel area
      // has no leading gap.
      if (!TextUtils.isEmpty(product.otherText)) {
        descriptionText.append("\n\n");
      }
      descriptionText.append(product.validTravelArea);
    }
    ticketText.setText(descriptionText);
  }

  private void selectDropdownItem(CustomerModel customer) {
    // A selection remembered from an earlier view wins over the profile; without either, no item
    // is selected.
    if (DROPDOWN_POSITION_NONE != mLastTicketTypeSelection) {
      mTicketTypeDropdown.select(mLastTicketTypeSelection);
      setGroupPickerVisibility(mLastTicketTypeSelection);

    }  else if (customer != null) {
      PassengerTypeModel type = customer.getCustomerType();

      // Child and Senior map to their own positions and any other customer type to Adult, so the
      // profile never preselects Group.
      switch (type) {
        case Child:
          mLastTicketTypeSelection = DROPDOWN_POSITION_CHILD;
          break;
        case Senior:
          mLastTicketTypeSelection = DROPDOWN_POSITION_SENIOR;
          break;
        default:
          mLastTicketTypeSelection = DROPDOWN_POSITION_ADULT;
          break;
      }

      mTicketTypeDropdown.select(mLastTicketTypeSelection);
    }
  }


  private void setGroupPickerVisibility(int selectedPosition) {
    // The group pickers show only for the last adapter item; with four items that is position 3,
    // DROPDOWN_POSITION_GROUP.
    if (selectedPosition == mTicketTypeDropdown.getItemsCount() - 1) {
      mNumberOfPassengersPickers.setVisibility(View.VISIBLE);
    } else {
      mNumberOfPassengersPickers.setVisibility(View.GONE);
    }
  }

  private void initializeDepartureTimeAndDate() {
    FixedPriceProductModel product = ((BuyEventTicketActivity) getActivity()).getProduct();

    // If mValidFromCalendar is not instantiated yet, we create a new Calendar instance
    // with the current time, rounded if needed.
    if (mValidFromCalendar == null) {
      // The current time's hour and minute are passed through ValidityHelper rounding, and the
      // rounded values are written back into the calendar.
      mValidFromCalendar = Calendar.getInstance();
      ValidityHelper.RoundedDateTimeContainer dateTimeRounded = ValidityHelper.formatTimeRoundedIfNeeded(
        mValidFromCalendar.get(Calendar.HOUR_OF_DAY), mValidFromCalendar.get(Calendar.MINUTE));
      mValidFromCalendar.set(Calendar.HOUR_OF_DAY, dateTimeRounded.hour);
      mValidFromCalendar.set(Calendar.MINUTE, dateTimeRounded.minute);
    }

    Date validFrom = mValidFromCalendar.getTime();
    Date validFromServerDate = TicketHelper.convertDateFromServer(product.validFrom);
    // If the product's validFrom cannot be converted, the calendar is kept but the date and time
    // fields are left unchanged.
    if (validFromServerDate != null) {
      // The shown departure is the later of the product's start and the calendar value, and a
      // later product start also replaces the calendar value.
      if (validFromServerDate.after(validFrom)) {
        mValidFromCalendar.setTime(validFromServerDate);
        mDepartureDate.setText(ValidityHelper.formatDate(validFromServerDate));
        mDepartureTime.setText(ValidityHelper.formatTime(validFromServerDate));
      } else {
        mDepartureDate.setText(ValidityHelper.formatDate(validFrom));
        mDepartureTime.setText(ValidityHelper.formatTime(validFrom));
      }
    }
  }

  private void initializeOnTouchListeners() {
    // Only ACTION_UP opens the picker and returns true; other actions return false so the EditText
    // still processes them. performClick keeps click listeners and accessibility informed of the
    // touch.
    mDepartureDate.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        boolean handled = true;
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
          showDatePicker();
          view.performClick();
        } else {
          handled = false;
        }
        return handled;
      }
    });

    mDepartureTime.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        boolean handled = true;
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
          showTimePicker();
          view.performClick();
        } else {
          handled = false;
        }
        return handled;
      }
    });
  }

  @Override
  public void onStart() {
    super.onStart();

    BuyEventTicketActivity parent = (BuyEventTicketActivity) getActivity();
    parent.setActionBarTitle(R.string.nav_buy_event);
    // Registering in onStart and clearing in onStop means basket requests reach this fragment only
    // while it is started.
    parent.setEventTicketBuilder(this);
    // Shown again from the back stack it is not attached anew, so it takes the callbacks back here.
    parent.setAsyncResponseListener(this);
  }

  @Override
  public void onStop() {
    super.onStop();

    ((BuyEventTicketActivity) getActivity()).setEventTicketBuilder(null);
  }

  @Override
  public void onResume() {
    super.onResume();

    // A departure that has slipped into the past while the fragment was away is reset to now and
    // re-checked against the product start; otherwise the fields are just redrawn from the
    // calendar, which the view may have lost on recreation.
    if (mValidFromCalendar.getTime().before(Calendar.getInstance().getTime())) {
      mValidFromCalendar = Calendar.getInstance();
      initializeDepartureTimeAndDate();
    } else {
      Date validFrom = mValidFromCalendar.getTime();
      mDepartureDate.setText(ValidityHelper.formatDate(validFrom));
      mDepartureTime.setText(ValidityHelper.formatTime(validFrom));
    }
  }

  /** Returns true if the pickers are in a valid state depending on checkMinimumTotalTickets where:
   *  Minimum forces the number of tickets to be >= MIN_GROUP_TOTAL and <= MAX_GROUP_TOTAL otherwise tickets > 0
   **/
  private boolean pickersAreReady(boolean checkMinimumTotalTickets) {
    // Example: 10 adults, 5 children and 0 seniors give a total of 15, and maximums of 25 adults,
    // 20 children and 15 seniors, so the three counts can never together exceed MAX_GROUP_TOTAL.
    boolean isReady = true;
    int adults = mPickerAdults.getValue();
    int children = mPickerChildren.getValue();
    int seniors = mPickerSeniors.getValue();
    int totalTickets = adults + children + seniors;

    // Each picker's maximum is recomputed from the other two, so the method updates the maximums
    // whatever flag it is called with.
    mPickerAdults.setMaxValue(MAX_GROUP_TOTAL - mPickerSeniors.getValue() - mPickerChildren.getValue());
    mPickerChildren.setMaxValue(MAX_GROUP_TOTAL - mPickerSeniors.getValue() - mPickerAdults.getValue());
    mPickerSeniors.setMaxValue(MAX_GROUP_TOTAL - mPickerAdults.getValue() - mPickerChildren.getValue());

    if (checkMinimumTotalTickets) {
      isReady = (totalTickets >= MIN_GROUP_TOTAL) && (totalTickets <= MAX_GROUP_TOTAL);
    } else if(totalTickets <= 0) {
      isReady = false;
    }

    return isReady;
  }

  private String getTicketTypeString(PassengerTypeModel typeModel) {
    // The label text comes from the application context using the string id TicketHelper maps for
    // the passenger type.
    return MBApp.get().getString(TicketHelper.getTypeStringId(typeModel));
  }

  private void loadingState(boolean isLoading) {
    if (isLoading) {
      mButtonContinue.setEnabled(false);
    } else {
      // Leaving the loading state recomputes the button rather than simply enabling it, so an
      // invalid group keeps Continue disabled.
      updateContinueButtonActiveState();
    }
    mProgressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
  }

  private void updateContinueButtonActiveState() {
    boolean isReady = true;
    // Only Group depends on the pickers; the single-passenger types, and no selection at all, keep
    // Continue enabled.
    if (mTicketTypeDropdown.getSelectedPosition() == DROPDOWN_POSITION_GROUP &&
            !pickersAreReady(false)) {
      isReady = false;
    }
    mButtonContinue.setEnabled(isReady);
  }

  /**
   * Implementing BuyEventTicketActivity.EventTicketBuilder {@link BuyEventTicketActivity.EventTicketBuilder}
   */
  @Override
  public FixedPriceTicketBasketCreateModel buildFixedPriceTicketBasketCreateModel() {
    FixedPriceTicketBasketCreateModel model = new FixedPriceTicketBasketCreateModel();

    // A single-passenger type asks for exactly one ticket of that type, and Group copies the three
    // picker counts; with no selection, no counts are assigned.
    int ticketType = mTicketTypeDropdown.getSelectedPosition();
    switch (ticketType) {
      case DROPDOWN_POSITION_ADULT:
        model.numberOfAdults = 1;
        break;
      case DROPDOWN_POSITION_CHILD:
        model.numberOfChildren = 1;
        break;
      case DROPDOWN_POSITION_SENIOR:
        model.numberOfSeniors = 1;
        break;
      case DROPDOWN_POSITION_GROUP:
        int adults = mPickerAdults.getValue();
        int children = mPickerChildren.getValue();
        int seniors = mPickerSeniors.getValue();

        model.numberOfAdults = adults;
        model.numberOfChildren = children;
        model.numberOfSeniors = seniors;
        break;
    }

    FixedPriceProductModel product = ((BuyEventTicketActivity) getActivity()).getProduct();

    Date from = TicketHelper.convertDateFromServer(product.validFrom);
    // The departure sent is the later of the product start and the chosen departure, prepared by
    // TicketHelper and formatted by DateTimeUtils; if the product start cannot be converted, no
    // validFrom is assigned.
    if (from != null) {
      Date departureDate = mValidFromCalendar.getTime();
      Date departure = from.after(departureDate) ? from : departureDate;
      departure = TicketHelper.prepareDateForServer(departure);

      model.validFrom = DateTimeUtils.format(departure);
    }

    // The device id is required on every basket model, which the assertion below enforces.
    model.deviceId = new DeviceIdController(getContext()).getPlain();
    Assertions.assertNotNull(model.deviceId);
    return model;
  }

  /**
   * Implementing BuyEventTicketActivity.AsyncResponseListener {@link BuyEventTicketActivity.AsyncResponseListener}
   */
  @Override
  public void asyncSuccess() {
    loadingState(false);
  }

  @Override
  public void asyncError(NetworkingError networkingError) {
    // The error is shown on this fragment's view before the loading state ends, so the user can
    // retry.
    networkingError.showToUser(getView());
    loadingState(false);
  }

  @Override
  public void asyncErrorAndExit(NetworkingError networkingError) {
    Intent data = new Intent();
    // The error travels back to the caller in the result Intent under "NetworkingError_Key", with
    // RESULT_OK as the result code, and the activity then finishes.
    data.putExtra("NetworkingError_Key", networkingError);

    getActivity().setResult(Activity.RESULT_OK, data);
    getActivity().finish();

    loadingState(false);
  }

  @Override
  public void asyncError(String errorDescription) {
    SnackbarHelper.showError(getView(), errorDescription);
    loadingState(false);
  }

  @Override
  public void asyncLoadingState(boolean isLoading) {
    loadingState(isLoading);
  }

  @Override
  public void loginActivityClosed() {
  }

  private void showDatePicker() {
    DatePickerFragment datePicker = new DatePickerFragment();
    // The dialog reports back through this fragment's onDateSet.
    datePicker.setOnDateSelectedListener(this);

    FixedPriceProductModel activeProduct = ((BuyEventTicketActivity) getActivity()).getProduct();
    Date servFrom = TicketHelper.convertDateFromServer(activeProduct.validFrom);

    Calendar calTo = Calendar.getInstance();
    calTo.setTime(TicketHelper.convertDateFromServer(activeProduct.validTo));
    calTo.add(Calendar.MINUTE, -END_PURCHASE_NOT_AVAILABLE_MINS);

    // Both bounds are pushed to at least now, so past days cannot be picked; if the product's last
    // purchase minute has already passed, the maximum becomes now as well, leaving only today.
    long minDate = Math.max(servFrom.getTime(), System.currentTimeMillis());
    long maxDate = Math.max(calTo.getTime().getTime(), System.currentTimeMillis());

    datePicker.setMinDate(minDate);
    datePicker.setMaxDate(maxDate);
    // The dialog opens on the day currently held in mValidFromCalendar, with a zero-based month as
    // Calendar stores it.
    datePicker.setCurrentDay(mValidFromCalendar.get(Calendar.DAY_OF_MONTH),
      mValidFromCalendar.get(Calendar.MONTH), mValidFromCalendar.get(Calendar.YEAR));
    datePicker.show(getFragmentManager(), "DateOfDepartureDatePicker");
  }

  private void showTimePicker() {
    TimePickerFragment timePicker = new TimePickerFragment();
    timePicker.setListener(this);
    // The dialog opens on the held hour and minute, and its result comes back through onTimeSet.
    timePicker.setCurrentTime(mValidFromCalendar.get(Calendar.HOUR_OF_DAY), mValidFromCalendar.get(Calendar.MINUTE));
    timePicker.show(getFragmentManager(), "TimeOfDepartureDatePicker");
  }

  @Override
  public void onDateSet(DatePicker datePicker, int year, int month, int day) {
    FixedPriceProductModel product = ((BuyEventTicketActivity) getActivity()).getProduct();

    // Only the date fields change here, so the previously chosen hour and minute are kept before
    // clamping.
    mValidFromCalendar.set(year, month, day);

    Date validFromServerDate = TicketHelper.convertDateFromServer(product.validFrom);
    Date validToServerDate = TicketHelper.convertDateFromServer(product.validTo);

    // The new day is clamped into the product's window; landing outside it replaces the whole date
    // and time with that window edge.
    if (mValidFromCalendar.getTime().before(validFromServerDate)) {
      mValidFromCalendar.setTime(validFromServerDate);
    } else if (mValidFromCalendar.getTime().after(validToServerDate)) {
      mValidFromCalendar.setTime(validToServerDate);
    }

    mDepartureDate.setText(ValidityHelper.formatDate(mValidFromCalendar.getTime()));
    // Re-apply the time limits and update the displayed time for the newly selected date.
    onTimeSet(null, mValidFromCalendar.get(Calendar.HOUR_OF_DAY), mValidFromCalendar.get(Calendar.MINUTE));
  }

  @Override
  public void onTimeSet(TimePicker view, int selectedHourOfDay, int selectedMinute) {
    // The day being edited comes from mValidFromCalendar, which onDateSet has already updated when
    // it calls in with a null view.
    int selectedDay = mValidFromCalendar.get(Calendar.DAY_OF_MONTH);
    int selectedMonth = mValidFromCalendar.get(Calendar.MONTH);
    int selectedYear = mValidFromCalendar.get(Calendar.YEAR);

    // Get latest allowed departure by server
    FixedPriceProductModel product = ((BuyEventTicketActivity) getActivity()).getProduct();

    Calendar validToCalendar = Calendar.getInstance();
    validToCalendar.setTime(TicketHelper.convertDateFromServer(product.validTo));
    // The last allowed departure is one minute before validTo; for validTo 18:00 the limit is
    // 17:59 on that day.
    validToCalendar.add(Calendar.MINUTE, -END_PURCHASE_NOT_AVAILABLE_MINS);

    int validToHour = validToCalendar.get(Calendar.HOUR_OF_DAY);
    int validToMinute = validToCalendar.get(Calendar.MINUTE);

    int validToDay = validToCalendar.get(Calendar.DAY_OF_MONTH);
    int validToMonth = validToCalendar.get(Calendar.MONTH);
    int validToYear = validToCalendar.get(Calendar.YEAR);

    // Get earliest allowed departure by server
    Calendar validFromCalendar = Calendar.getInstance();
    validFromCalendar.setTime(TicketHelper.convertDateFromServer(product.validFrom));

    int validFromHour = validFromCalendar.get(Calendar.HOUR_OF_DAY);
    int validFromMinute = validFromCalendar.get(Calendar.MINUTE);

    int validFromDay = validFromCalendar.get(Calendar.DAY_OF_MONTH);
    int validFromMonth = validFromCalendar.get(Calendar.MONTH);
    int validFromYear = validFromCalendar.get(Calendar.YEAR);

    // Init test values with selected values
    boolean isSelectedLastDay = selectedDay == validToDay &&
            selectedMonth == validToMonth &&
            selectedYear == validToYear;

    boolean isSelectedFirstDay = selectedDay == validFromDay &&
            selectedMonth == validFromMonth &&
            selectedYear == validFromYear;

    int hourOfDay = selectedHourOfDay;
    int minute = selectedMinute;

    // Selected date combined with the selected time
    Calendar earliestDepartureTime = (Calendar) mValidFromCalendar.clone();
    earliestDepartureTime.set(Calendar.HOUR_OF_DAY, selectedHourOfDay);
    earliestDepartureTime.set(Calendar.MINUTE, selectedMinute);

    Calendar currentCal = Calendar.getInstance();

    // Protect using the earliest allowed departure by server
    if (earliestDepartureTime.getTimeInMillis() < validFromCalendar.getTimeInMillis()) {
      hourOfDay = validFromCalendar.get(Calendar.HOUR_OF_DAY);
      minute = validFromCalendar.get(Calendar.MINUTE);

    } else if (earliestDepartureTime.getTimeInMillis() < currentCal.getTimeInMillis()) {
      // Protect using current time
      hourOfDay = currentCal.get(Calendar.HOUR_OF_DAY);
      minute = currentCal.get(Calendar.MINUTE);

    } else {
      // Protect using server departureFrom and departureTo times
      if (isSelectedFirstDay) {
        boolean isSelectedHourOutOfBounds = selectedHourOfDay < validFromHour;
        if (isSelectedHourOutOfBounds) {
          hourOfDay = validFromHour;
        }
        boolean isSelectedHourFirst = hourOfDay == validFromHour;

        if (isSelectedHourOutOfBounds) {
          minute = validFromMinute;
        } else if (isSelectedHourFirst && selectedMinute < validFromMinute) {
          minute = validFromMinute;
        }
      }

      // Example: with a limit of 17:59, picking 18:20 on the last day gives 17:59, and picking
      // 17:30 stays 17:30 since the hour matches but 30 is not above 59.
      if (isSelectedLastDay) {
        boolean isSelectedHourOutOfBounds = selectedHourOfDay > validToHour;
        if (isSelectedHourOutOfBounds) {
          hourOfDay = validToHour;
        }
        boolean isSelectedHourLast = hourOfDay == validToHour;
        if (isSelectedHourOutOfBounds) {
          minute = validToMinute;
        } else if (isSelectedHourLast && selectedMinute > validToMinute) {
          minute = validToMinute;
        }
      }
    }
    // The clamped time passes through ValidityHelper rounding, and the shown text and the stored
    // hour and minute both come from the rounded result.
    ValidityHelper.RoundedDateTimeContainer dateTimeRounded = ValidityHelper.formatTimeRoundedIfNeeded(hourOfDay, minute);
    mDepartureTime.setText(dateTimeRounded.formattedString);
    mValidFromCalendar.set(Calendar.HOUR_OF_DAY, dateTimeRounded.hour);
    mValidFromCalendar.set(Calendar.MINUTE, dateTimeRounded.minute);
  }
}
