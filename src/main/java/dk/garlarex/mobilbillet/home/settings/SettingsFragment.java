/*
 * Runs the profile settings screen: it shows the signed-in customer's data in a form and saves
 * edits back to the account. onCreate takes the cached profile, starts a refresh, and fills an
 * editable copy (CustomerEditModel), or restores that copy from saved state. onViewCreated binds
 * the views and listeners, and onResume writes the copy into the fields. Save copies the fields
 * back into the copy and checks them locally. It may detour through the card activity, then checks
 * the email with the server, and only then calls editAccount. The screen also handles the
 * location-permission prompt, the push-notification switch and the animated repeat-email field.
 */
package dk.garlarex.mobilbillet.home.settings;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import dk.garlarex.mobilbillet.BaseFragment;
import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.MainActivity;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.account.AccountManager;
import dk.garlarex.mobilbillet.messaging.DeviceRegistrationConfig;
import dk.garlarex.mobilbillet.messaging.MessagingTokenSender;
import dk.garlarex.mobilbillet.model.CustomerEditModel;
import dk.garlarex.mobilbillet.model.CustomerModel;
import dk.garlarex.mobilbillet.model.EmailValidityRequest;
import dk.garlarex.mobilbillet.model.EmailValidityResponse;
import dk.garlarex.mobilbillet.model.ModelsUtils;
import dk.garlarex.mobilbillet.model.enums.PaymentType;
import dk.garlarex.mobilbillet.payments.DibsPaymentActivity;
import dk.garlarex.mobilbillet.remote.MessageSendApi;
import dk.garlarex.mobilbillet.remote.NetworkClient;
import dk.garlarex.mobilbillet.utils.Assertions;
import dk.garlarex.mobilbillet.utils.ResultCallback;
import dk.garlarex.mobilbillet.utils.SnackbarHelper;
import dk.garlarex.mobilbillet.utils.Utils;
import dk.garlarex.mobilbillet.utils.ValidityHelper;
import dk.garlarex.mobilbillet.utils.ViewUtils;
import dk.garlarex.mobilbillet.utils.country.code.CountryCodesProvider;
import dk.garlarex.mobilbillet.utils.country.code.DefaultCountryCodesProvider;
import dk.garlarex.mobilbillet.utils.date.DateTimeUtils;
import dk.garlarex.mobilbillet.utils.dialogs.DatePickerFragment;
import dk.garlarex.mobilbillet.utils.intent.AndroidIntentCreator;
import dk.garlarex.mobilbillet.utils.permissions.DefaultPermissionController;
import dk.garlarex.mobilbillet.utils.permissions.FragmentPermissionRequester;
import dk.garlarex.mobilbillet.utils.permissions.PermissionController;
import dk.garlarex.mobilbillet.views.MBCountryCodeDropdown;

import java.util.Calendar;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.functions.Action1;

/**
 * Registered as the date picker's listener in showDatePicker, so the chosen date comes back
 * through onDateSet.
 */
public class SettingsFragment extends BaseFragment implements DatePickerDialog.OnDateSetListener {
    /**
     * Request code handed to the permission controller; results reach it through
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 7;
    /**
     * Milliseconds the save button stays disabled after a tap, so repeated taps within three
     * seconds start no second save.
     */
    private static final int ACTION_BUTTON_SAVE_DELAY = 3000;
    /**
     * Bundle key under which the serialized edit model survives recreation.
     */
    private static final String CUSTOMER_EDIT_DATA_KEY = "CUSTOMER_EDIT_DATA_KEY";
    /**
     * Both request codes open ChangeCreditCardActivity; onActivityResult tells them apart only to
     * route the result.
     */
    private static int CHANGE_PAYMENT_TYPE_TO_DIBS_REQUEST_CODE = 1;
    private static int CHANGE_CREDIT_CARD_REQUEST_CODE = 2;

    private EditText userName;
    private EditText dateOfBirth;
    private EditText mobileNumber;
    private EditText email;
    private EditText emailRepeat;
    private ViewGroup emailRepeatLayout;
    private RadioButton mobilePayRadioButton;
    private RadioButton dibsRadioButton;
    private Button buttonChangeDebitCard;
    private SwitchCompat pushesSwitch;
    private AccountManager accountManager;
    /**
     * Last known server profile. It is the baseline for detecting edits and for a payment-provider
     * change, and the only source of the phone number and country code.
     */
    private CustomerModel customerModel;
    /**
     * Pending edits. Each field is written from the form at the start of saveData, before any
     * check, and this object is what editAccount sends.
     */
    private CustomerEditModel customerEditModel = new CustomerEditModel();
    private PermissionController permissionController;
    private View locationAskLayout;
    private MessagingTokenSender tokenSender;
    /**
     * Starts the same day twenty years back; onDateSet and saveData replace it.
     * callEmailValidation compares it with the server's date.
     */
    private Calendar birthDateCalender;
    private SharedPreferences preferences;
    private MBCountryCodeDropdown countryCodeDropdown;
    /**
     * Shows the repeat-email field while the typed email differs from the baseline email it holds.
     */
    private EmailTextWatcher emailTextWatcher;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountManager = MBApp.getAccountManager(getContext());
        customerModel = accountManager.getProfile();
        emailTextWatcher = new EmailTextWatcher();
        FragmentPermissionRequester requester = new FragmentPermissionRequester(this);
        permissionController = new DefaultPermissionController(requester);
        MessageSendApi messageSendApi = NetworkClient.get(getContext()).getMessageSendApi();
        tokenSender = new MessagingTokenSender(messageSendApi);
        preferences = MBApp.getSharedPreferences(getContext());

        // The refresh is asynchronous and may answer after the fragment is detached, so the
        // isAdded check stops view access on a dead screen.
        accountManager.updateAccount(new ResultCallback<AccountManager.Result>() {
            @Override
            public void onResult(AccountManager.Result result) {
                if (!isAdded()) {
                    return;
                }
                try {
                    // result.get() either reports success or throws GeneralException, whose
                    // networking error is shown to the user.
                    if (result.get()) {
                        // Fields are only overwritten from the refreshed profile while the edit
                        // model holds no edits (it still equals the profile it was filled from)
                        // and differs from the refreshed one. Otherwise the form is left alone.
                        boolean unedited = customerEditModel.equals(customerModel);
                        customerModel = accountManager.getProfile();
                        if (unedited && !customerEditModel.equals(customerModel)) {
                            syncCustomerToCustomerEdit();

                            populateData();
                        }
                    }
                } catch (AccountManager.GeneralException e) {
                    e.networkingError.showToUser(getView());
                }
            }
        });

        // A fresh start copies the profile into the edit model. On recreation the serialized edits
        // are restored instead, so unsaved input survives a rotation.
        if (savedInstanceState == null) {
            syncCustomerToCustomerEdit();
        } else {
            String editData = savedInstanceState.getString(CUSTOMER_EDIT_DATA_KEY);
            customerEditModel = ModelsUtils.deserialize(editData, CustomerEditModel.class);
        }
        birthDateCalender = Calendar.getInstance();
        birthDateCalender.set(Calendar.YEAR, birthDateCalender.get(Calendar.YEAR) - 20);
    }

    /**
     * Copies name, birthday and email from the profile. The payment provider is copied only while
     * the edit model has none, so a pending choice is kept. The watcher baseline is reset and the
     * repeat field cleared, so any later email change needs a fresh confirmation. emailRepeat is
     * null until onViewCreated has run.
     */
    private void syncCustomerToCustomerEdit() {
        customerEditModel.setName(customerModel.getName());
        if (customerEditModel.getPaymentProvider() == null) {
            customerEditModel.setPaymentProvider(customerModel.getPaymentProvider());
        }
        customerEditModel.setBirthday(customerModel.getBirthday());
        customerEditModel.setEmail(customerModel.getEmail());

        emailTextWatcher.setInitialEmail(customerEditModel.getEmail());
        if (emailRepeat != null) {
            emailRepeat.setText(null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The edit model is stored as a string produced by ModelsUtils.serialize and read back
        // with deserialize in onCreate.
        outState.putString(CUSTOMER_EDIT_DATA_KEY, ModelsUtils.serialize(customerEditModel));
    }

    @Override
    protected int layoutRes() {
        return R.layout.fragment_settings;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        countryCodeDropdown = (MBCountryCodeDropdown) view.findViewById(R.id.edit_country_code);
        userName = (EditText) view.findViewById(R.id.edit_username);
        dateOfBirth = (EditText) view.findViewById(R.id.edit_dateofbirth);
        mobileNumber = (EditText) view.findViewById(R.id.edit_mobilenumber);
        email = (EditText) view.findViewById(R.id.edit_email);
        emailRepeat = (EditText) view.findViewById(R.id.edit_email_repeat);
        emailRepeatLayout = (ViewGroup) view.findViewById(R.id.layout_email_repeat);
        mobilePayRadioButton = (RadioButton) view.findViewById(R.id.radio_mobilepay);
        dibsRadioButton = (RadioButton) view.findViewById(R.id.radio_debitcard);
        buttonChangeDebitCard = (Button) view.findViewById(R.id.btn_action_change_debitcard);
        pushesSwitch = (SwitchCompat) view.findViewById(R.id.pushes_switch);

        // The baseline is the profile email, not the edit model's. A restored, edited email
        // therefore still shows the repeat field once onResume writes it into the field.
        emailTextWatcher.setInitialEmail(customerModel.getEmail());
        emailTextWatcher.setEmailRepeatLayout(emailRepeatLayout);
        email.addTextChangedListener(emailTextWatcher);

        setUpLocationLayout(view);

        // Pressing Next on the name field opens the date picker instead of moving focus, and hides
        // the keyboard.
        userName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    showDatePicker();
                    ViewUtils.hideKeyboard(getContext(), mobileNumber);
                    return true;
                }
                return false;
            }
        });

        view.findViewById(R.id.btn_action_change_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangePasswordDialogActivity.show(getContext(), false);
            }
        });

        // The change-card button is usable only while the debit-card option is selected.
        dibsRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                buttonChangeDebitCard.setEnabled(isChecked);
            }
        });

        buttonChangeDebitCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getContext(), ChangeCreditCardActivity.class), CHANGE_CREDIT_CARD_REQUEST_CODE);

            }
        });

        // On finger up the field opens the picker and hides the keyboard instead of editing text.
        // Returning true consumes the touch, so performClick is called by hand to keep click
        // handling and accessibility events.
        dateOfBirth.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    showDatePicker();
                    ViewUtils.hideKeyboard(getContext(), dateOfBirth);
                    view.performClick();
                    return true;
                }
                return false;
            }
        });

        // The button is disabled right away and re-enabled after ACTION_BUTTON_SAVE_DELAY;
        // saveData's asynchronous calls may still be running then.
        view.findViewById(R.id.btn_action_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                saveData();
                view.setEnabled(false);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setEnabled(true);
                    }
                }, ACTION_BUTTON_SAVE_DELAY);
            }
        });

        // Turning the switch on while system notifications are blocked resets it and shows a
        // dialog. That setChecked(false) re-enters this listener with isChecked false, which runs
        // updatePushSettings(false).
        pushesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            private boolean isNotificationsEnabled() {
                return NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
            }

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked && isNotificationsEnabled()) {
                    updatePushSettings(true);
                } else if (isChecked && !isNotificationsEnabled()) {
                    compoundButton.setChecked(false);
                    NotificationsDisabledDialog.getInstance().show(getFragmentManager());
                } else {
                    updatePushSettings(false);
                }
            }
        });

        setUpCountryCodes();
    }

    /**
     * Loads the country-code list, selects the customer's code and disables the dropdown, so
     * getCountryCode always returns the profile's code.
     */
    private void setUpCountryCodes() {
        CountryCodesProvider provider = DefaultCountryCodesProvider.fromDefault(getResources());
        countryCodeDropdown.setItems(provider.getCountryCodes());
        // Select the customer's own country code; it cannot be changed here
        String phoneNumberCountryCode = customerModel.getPhoneNumberCountryCode();
        int position = provider.getCountryCodePosition(phoneNumberCountryCode);
        countryCodeDropdown.select(position);
        countryCodeDropdown.setEnabled(false);
    }

    /**
     * Used only to validate the mobile number for that country.
     */
    private String getCountryCode() {
        return countryCodeDropdown.getSelectedCountryCode().getCode();
    }

    /**
     * The button asks for fine location through the permission controller; the prompt is hidden at
     * once if the permission is already held.
     */
    private void setUpLocationLayout(@NonNull View view) {
        locationAskLayout = view.findViewById(R.id.layout_location_permission);
        View locationAskButton = view.findViewById(R.id.btn_action_ask_location);
        locationAskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionController.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_LOCATION_PERMISSION, true, new LocationPermissionListener());
            }
        });
        setLocationLayoutVisibility();
    }

    /**
     * Only hides the prompt when the permission is held; it never shows it again. The null check
     * covers calls from the permission listener.
     */
    private void setLocationLayoutVisibility() {
        if (permissionController.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (locationAskLayout != null) {
                locationAskLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fields are refilled from the edit model on every resume, including after returning from the
     * card activity.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setActionBarTitle(R.string.nav_profile_settings);
        populateData();
        setLocationLayoutVisibility();
        // The switch is on only when both the app setting and system notifications allow pushes.
        // setChecked fires the switch listener when the state changes, which can send the token
        // again.
        pushesSwitch.setChecked(MBApp.getDeviceRegistrationConfig(getContext()).isPushEnabled()
                && NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
    }

    /**
     * Form values go into the edit model before validation, so values typed before a failed check
     * are what populateData shows on the next resume.
     */
    private void saveData() {
        customerEditModel.setEmail(email.getText().toString());
        Date date = ValidityHelper.getDate(dateOfBirth.getText().toString());
        birthDateCalender.setTime(date);
        customerEditModel.setBirthday(DateTimeUtils.format(date));
        customerEditModel.setName(userName.getText().toString());
        customerEditModel.setPaymentProvider(getPaymentProvider());

        // Checks run in order: connectivity, name, birth date, phone, email, repeat email. The
        // first failure shows an error, focuses the field and stops the save.
        if (!Utils.isNetworkConnected(getContext())) {
            SnackbarHelper.showError(getView(), getResources().getString(R.string.uierror_error_no_internet_connection));
            return;
        }

        if (SnackbarHelper.checkEmptyEditTextAndShowError(userName,
                getString(R.string.uierror_login_create_acc_error_username_not_valid))) {
            return;
        }

        if (!ValidityHelper.isValidDate(dateOfBirth.getText().toString())) {
            SnackbarHelper.showError(getView(), getString(R.string.uierror_login_create_acc_error_birthday_not_valid));
            dateOfBirth.requestFocus();
            return;
        }

        if (SnackbarHelper.checkEmptyEditTextAndShowError(mobileNumber,
                getString(R.string.uierror_login_create_acc_error_phone_number_not_valid))) {
            mobileNumber.requestFocus();
            return;
        } else if (!ValidityHelper.isPhoneNumberValid(mobileNumber.getText().toString(), getCountryCode())) {
            SnackbarHelper.showError(mobileNumber,
                    getString(R.string.uierror_login_create_acc_error_phone_number_not_valid));
            mobileNumber.requestFocus();
            return;
        }

        if (SnackbarHelper.checkEmptyEditTextAndShowError(email,
                getString(R.string.uierror_login_create_acc_error_email_not_valid))) {
            email.requestFocus();
            return;
        }

        // The repeat field is checked only while visible, which the watcher arranges only when the
        // email differs from the baseline.
        if (emailRepeatLayout.getVisibility() == View.VISIBLE
                && !ValidityHelper.doEmailsMatch(email.getText(), emailRepeat.getText())) {
            SnackbarHelper.showError(email, getString(R.string.uierror_email_mismatch));
            email.requestFocus();
            return;
        }

        // Choosing debit card without a token, when the saved provider is different, first sends
        // the user to add a card. onActivityResult stores the ticket and calls saveData again;
        // with a token set, that run reaches email validation.
        if (PaymentType.Dibs.equals(customerEditModel.getPaymentProvider()) && customerEditModel.getPaymentToken() == null && !customerModel.getPaymentProvider().equals(customerEditModel.getPaymentProvider()) ) {
            Intent intent = new Intent(getContext(), ChangeCreditCardActivity.class);
            startActivityForResult(intent, CHANGE_PAYMENT_TYPE_TO_DIBS_REQUEST_CODE);
            return;
        } else if (PaymentType.Dibs.equals(customerEditModel.getPaymentProvider()) && customerEditModel.getPaymentToken() == null) {
            customerEditModel.setPaymentProvider(null);
        }

        callEmailValidation();
    }

    /**
     * Asks the unauthorized API whether the email is acceptable; editAccount runs only after a
     * successful, valid reply.
     */
    private void callEmailValidation() {
        EmailValidityRequest validityRequest = new EmailValidityRequest(customerEditModel.getEmail());
        NetworkClient.get(getContext()).getUnAuthorizedAPI()
                .checkEmailValidity(validityRequest).enqueue(new Callback<EmailValidityResponse>() {
            @Override
            public void onResponse(Call<EmailValidityResponse> call, Response<EmailValidityResponse> response) {
                if (response.isSuccess() && response.body().isValid()) {
                    Calendar serverCal = getServerCalender(response);
                    // A birthday on or after the server's own date is replaced by that date, taken
                    // from the response's Date header.
                    if(ValidityHelper.isAfterOrSameDate(birthDateCalender, serverCal)) {
                        customerEditModel.setBirthday(DateTimeUtils.format(serverCal.getTime()));
                    }
                    callEditAccount();
                } else if (isAdded()) {
                    // The screen may have been left meanwhile; its resources are gone then.
                    SnackbarHelper.showError(email, getResources()
                            .getString(R.string.uierror_login_create_acc_error_email_not_valid));
                    email.requestFocus();
                }
            }

            @Override
            public void onFailure(Call<EmailValidityResponse> call, Throwable t) {
                if (isAdded()) {
                    SnackbarHelper.showError(email, getResources()
                            .getString(R.string.uierror_login_create_acc_error_email_not_valid));

                    email.requestFocus();
                }
            }

            // Parses the HTTP Date header so the check uses the server's notion of today, not the
            // device clock.
            private Calendar getServerCalender(Response<EmailValidityResponse> response) {
                String dateString = response.headers().get("Date");
                Date serverTime = DateTimeUtils.parseDateFromServerHeader(dateString);
                Calendar serverCalender = Calendar.getInstance();
                serverCalender.setTime(serverTime);
                return serverCalender;
            }
        });
    }

    /**
     * On success the refreshed profile becomes the baseline. The edit model is resynced, which
     * clears the repeat field and resets the watcher, and the form is redrawn before the success
     * message.
     */
    private void callEditAccount() {
        accountManager.editAccount(customerEditModel, new ResultCallback<AccountManager.Result>() {
            @Override
            public void onResult(AccountManager.Result result) {
                if (!isAdded()) {
                    return;
                }
                try {
                    if (result.get()) {
                        customerModel = accountManager.getProfile();
                        syncCustomerToCustomerEdit();
                        populateData();

                        String success = getString(R.string.uisuccess_user_info_data_saved);
                        SnackbarHelper.showSuccess(getView(), success);
                    } else {
                        String error = getString(R.string.uierror_could_not_change_user_info);
                        SnackbarHelper.showError(getView(), error);
                    }
                } catch (AccountManager.GeneralException e) {
                    e.networkingError.showToUser(getView());
                }
            }
        });
    }

    /**
     * Maps the radio buttons to a PaymentType. If neither is checked it reports through
     * Assertions.fail and falls back to Undefined.
     */
    private PaymentType getPaymentProvider() {
        PaymentType paymentType;
        if (mobilePayRadioButton.isChecked()) {
            paymentType = PaymentType.MobilePay;
        } else if (dibsRadioButton.isChecked()) {
            paymentType = PaymentType.Dibs;
        } else {
            Assertions.fail("At least one payment system should be choosen");
            paymentType = PaymentType.Undefined;
        }
        return paymentType;
    }

    /**
     * Writes the edit model into the fields; the phone number always comes from the profile.
     * Setting the email text fires the watcher, which hides the repeat field when the text equals
     * the baseline.
     */
    private void populateData() {
        userName.setText(customerEditModel.getName());
        Date date = DateTimeUtils.parse(customerEditModel.getBirthday());
        dateOfBirth.setText(ValidityHelper.formatDate(date));
        mobileNumber.setText(customerModel.getPhoneNumber());
        email.setText(customerEditModel.getEmail());

        if (PaymentType.MobilePay.equals(customerEditModel.getPaymentProvider())) {
            mobilePayRadioButton.setChecked(true);
        } else if (PaymentType.Dibs.equals(customerEditModel.getPaymentProvider())) {
            dibsRadioButton.setChecked(true);
        } else {
            Assertions.fail("Unknown payment provider.");
        }
    }

    /**
     * The picker opens on the edit model's stored birthday, not the text currently in the field.
     * Calendar months are zero-based and passed as they are.
     */
    private void showDatePicker() {
        DatePickerFragment dialog = new DatePickerFragment();
        dialog.setOnDateSelectedListener(this);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateTimeUtils.parse(customerEditModel.getBirthday()));
        dialog.setCurrentDay(calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.YEAR));
        Calendar restrictionCalendar = Calendar.getInstance();
        // The latest selectable date is one year before now.
        restrictionCalendar.add(Calendar.YEAR, -1);
        dialog.setMaxDate(restrictionCalendar.getTimeInMillis());
        dialog.show(getFragmentManager(), dialog.getClass().getSimpleName());
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Only the field and calendar change here; the edit model gets the new birthday when
        // saveData reads the field.
        birthDateCalender = ValidityHelper.getValidBirthDateCalendar(year, monthOfYear, dayOfMonth);
        dateOfBirth.setText(ValidityHelper.formatDate(birthDateCalender));
    }

    /**
     * Both request codes behave the same. OK selects debit card, stores the returned ticket as the
     * payment token and reruns saveData. Cancel falls back to MobilePay, and any other result code
     * changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CHANGE_PAYMENT_TYPE_TO_DIBS_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                dibsRadioButton.setChecked(true);
                String dibsTicket = data.getStringExtra(DibsPaymentActivity.DIBS_TICKET_KEY);
                customerEditModel.setPaymentToken(dibsTicket);
                saveData();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                mobilePayRadioButton.setChecked(true);
            }
        } else if (requestCode == CHANGE_CREDIT_CARD_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                dibsRadioButton.setChecked(true);
                String dibsTicket = data.getStringExtra(DibsPaymentActivity.DIBS_TICKET_KEY);
                customerEditModel.setPaymentToken(dibsTicket);
                saveData();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                mobilePayRadioButton.setChecked(true);
            }
        } else {
            Assertions.fail("Unknown request code.");
        }
    }

    /**
     * Forwarding lets the controller match the request code and call the
     * LocationPermissionListener.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionController.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * A grant hides the prompt. A failed request offers a snackbar whose action opens the app's
     * system settings. A rationale request or a denial does nothing.
     */
    private class LocationPermissionListener implements PermissionController.PermissionListener {
        @Override
        public void onRationaleRequest(String permission) {
        }

        @Override
        public void onPermissionGranted(String permission) {
            setLocationLayoutVisibility();
        }

        @Override
        public void onPermissionDenied(String permission) {

        }

        @Override
        public void onPermissionRequestFailed(String permission) {
            showEnablePermissionPopup();
        }

        public void showEnablePermissionPopup() {
            // The request can finish after the view is gone; with no view there is nothing to
            // anchor the snackbar to.
            if (getView() == null) {
                return;
            }
            Snackbar.make(getView(), R.string.settings_ask_location_permission_alert, Snackbar.LENGTH_LONG)
                    .setAction(R.string.settings_actionbar_title, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startAppSettingsActivity(getContext());
                        }
                    }).show();
        }
    }

    public void startAppSettingsActivity(Context context) {
        AndroidIntentCreator androidIntentCreator = AndroidIntentCreator.from(context);
        context.startActivity(androidIntentCreator.createSettingsIntent());
    }

    /**
     * Stores the flag in the registration config and in shared preferences, then sends the
     * messaging token with that config. The switch stays disabled until the send succeeds or
     * fails, so toggles cannot overlap.
     */
    private void updatePushSettings(boolean allow) {
        DeviceRegistrationConfig config = MBApp.getDeviceRegistrationConfig(getContext());
        config.setPushEnabled(allow);
        preferences.edit().putBoolean(MBApp.PREF_IS_PUSH_ENABLED_KEY, allow).apply();
        tokenSender.setDeviceRegistrationConfig(config);
        pushesSwitch.setEnabled(false);
        tokenSender.send(MBApp.getTokenController(getContext()).getToken(), new Action1<Response<Void>>() {
            @Override
            public void call(Response<Void> voidResponse) {
                pushesSwitch.setEnabled(true);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                pushesSwitch.setEnabled(true);
            }
        });
    }

    /**
     * Static, so it holds no fragment reference; it gets the layout through setEmailRepeatLayout.
     * One animator fades the layout's alpha over 500 ms in either direction.
     */
    private static class EmailTextWatcher implements TextWatcher {
        private ObjectAnimator mLayoutAnimator = new ObjectAnimator();
        private ViewGroup mEmailRepeatLayout;
        private String mInitialEmail;

        public EmailTextWatcher() {
            mLayoutAnimator.setDuration(500);
            mLayoutAnimator.setPropertyName("alpha");
        }

        public void setInitialEmail(@NonNull String initialEmail) {
            mInitialEmail = initialEmail;
        }

        public void setEmailRepeatLayout(@NonNull ViewGroup emailRepeatLayout) {
            mEmailRepeatLayout = emailRepeatLayout;
            mLayoutAnimator.setTarget(mEmailRepeatLayout);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs on every keystroke. Typing back the baseline email hides the field again; any
            // other text shows it.
            boolean matching = ValidityHelper.doEmailsMatch(mInitialEmail, s);
            if (matching) {
                hideEmailRepeatLayout();
            } else {
                showEmailRepeatLayout();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

        /**
         * cancel() runs the end listener of a running fade-out, which sets GONE. Visibility is
         * therefore set to VISIBLE after the cancel, and the listeners are removed before the
         * fade-in starts.
         */
        private void showEmailRepeatLayout() {
            mLayoutAnimator.cancel();
            mLayoutAnimator.removeAllListeners();
            mEmailRepeatLayout.setVisibility(View.VISIBLE);
            // Starting from the current alpha lets a reversed fade continue smoothly instead of
            // jumping.
            mLayoutAnimator.setFloatValues(mEmailRepeatLayout.getAlpha(), 1f);
            mLayoutAnimator.start();
        }

        /**
         * The layout becomes GONE only when the fade ends, so it keeps its space while fading out.
         */
        private void hideEmailRepeatLayout() {
            mLayoutAnimator.cancel();
            mLayoutAnimator.setFloatValues(mEmailRepeatLayout.getAlpha(), 0f);
            mLayoutAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mEmailRepeatLayout.setVisibility(View.GONE);
                }
            });
            mLayoutAnimator.start();
        }
    }
}
