/*
 * First registration step: collects name, birth date, phone number with country code, email twice,
 * password twice and the payment choice. The view is only wired up after the password requirements
 * finish loading, because onRequirementsLoaded calls initView. Continue checks the fields locally
 * one after another, then asks the server whether the email is valid. On success it may move the
 * birth date back to the server's date, fills the host's shared CreateCustomerRequest, and goes to
 * the final step for MobilePay or to the debit-card step otherwise. The picked birth date lives in
 * a Calendar that is saved and restored across recreation.
 */
package dk.garlarex.mobilbillet.login;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatRadioButton;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import dk.garlarex.mobilbillet.BaseFragment;
import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.model.EmailValidityRequest;
import dk.garlarex.mobilbillet.model.EmailValidityResponse;
import dk.garlarex.mobilbillet.model.enums.PaymentType;
import dk.garlarex.mobilbillet.remote.CreateCustomerRequest;
import dk.garlarex.mobilbillet.remote.NetworkClient;
import dk.garlarex.mobilbillet.remote.PasswordRequirements;
import dk.garlarex.mobilbillet.utils.FilledFormTextWatcher;
import dk.garlarex.mobilbillet.utils.SnackbarHelper;
import dk.garlarex.mobilbillet.utils.Utils;
import dk.garlarex.mobilbillet.utils.ValidityHelper;
import dk.garlarex.mobilbillet.utils.ViewUtils;
import dk.garlarex.mobilbillet.utils.country.code.CountryCodesProvider;
import dk.garlarex.mobilbillet.utils.country.code.DefaultCountryCodesProvider;
import dk.garlarex.mobilbillet.utils.date.DateTimeUtils;
import dk.garlarex.mobilbillet.utils.dialogs.DatePickerFragment;
import dk.garlarex.mobilbillet.utils.password.requirements.PasswordRequirementsLoader;
import dk.garlarex.mobilbillet.views.MBCountryCodeDropdown;

import java.util.Calendar;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginCreateAccStepOneFragment extends BaseFragment
        implements DatePickerDialog.OnDateSetListener, PasswordRequirementsLoader.Listener {

    /**
     * Fragment-manager tag under which the date picker dialog is shown.
     */
    private static final String DATE_PICKER = "tag.DateOfBirthDatePicker";
    /**
     * Bundle key for the serialized birth-date Calendar.
     */
    private static final String STATE_DATE_OF_BIRTH = "state.date_of_birth";

    private EditText userName;
    private EditText dateOfBirth;
    private EditText mobileNumber;
    private EditText email;
    private EditText emailRepeat;
    private EditText password;
    private EditText passwordRepeat;

    private MBCountryCodeDropdown countryCode;

    private AppCompatRadioButton mobilePayButton;

    /**
     * Holds the value of the date picked from the DatePickerFragment
     */
    private Calendar dateOfBirthCalendar;

    /**
     * Null until loadPasswordRequirements calls back; initView runs only after it is set, so
     * password checks always have requirements.
     */
    private PasswordRequirements requirements;

    /**
     * Casts to LoginRegistrationActivity, so any other host throws ClassCastException.
     */
    private LoginRegistrationActivity getHostActivity() {
        return (LoginRegistrationActivity) getActivity();
    }

    // Lifecycle methods -----------------------------------------------------
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dateOfBirthCalendar = Calendar.getInstance();
        // Default date: today's day and month, twenty years back, for example the 5th of March of
        // year Y becomes the 5th of March of year Y-20.
        dateOfBirthCalendar.set(Calendar.YEAR, dateOfBirthCalendar.get(Calendar.YEAR) - 20);
        // A restored Calendar replaces the default completely.
        if (savedInstanceState != null) {
            // A recreated step keeps the picked date, which initView writes into the field.
            dateOfBirthCalendar = (Calendar) savedInstanceState.getSerializable(STATE_DATE_OF_BIRTH);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can restore the picked date after recreation.
        outState.putSerializable(STATE_DATE_OF_BIRTH, dateOfBirthCalendar);
    }

    @Override
    protected int layoutRes() {
        return R.layout.fragment_create_acc_step_one;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Field setup is deferred to onRequirementsLoaded, so until the requirements arrive the
        // inputs have no listeners or prefilled date.
        MBApp.getPasswordRequirementsHelper(getContext()).loadPasswordRequirements(this);
    }

    private void initView(View root) {
        Button action = (Button)root.findViewById(R.id.btn_action_continue);
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContinuePressed();
            }
        });

        // One watcher is shared by all seven text fields and holds the continue button.
        FilledFormTextWatcher watcher = new FilledFormTextWatcher(action);

        userName = (EditText) root.findViewById(R.id.edit_username);
        userName.addTextChangedListener(watcher);

        dateOfBirth = (EditText) root.findViewById(R.id.edit_dateofbirth);
        dateOfBirth.addTextChangedListener(watcher);

        mobileNumber = (EditText) root.findViewById(R.id.edit_mobilenumber);
        mobileNumber.addTextChangedListener(watcher);

        email = (EditText) root.findViewById(R.id.edit_email);
        email.addTextChangedListener(watcher);

        emailRepeat = (EditText) root.findViewById(R.id.edit_email_repeat);
        emailRepeat.addTextChangedListener(watcher);

        password = (EditText) root.findViewById(R.id.edit_password);
        password.addTextChangedListener(watcher);

        passwordRepeat = (EditText) root.findViewById(R.id.edit_password_repeat);
        passwordRepeat.addTextChangedListener(watcher);

        countryCode = (MBCountryCodeDropdown)root.findViewById(R.id.edit_country_code);

        mobilePayButton = (AppCompatRadioButton)root.findViewById(R.id.radio_mobilepay);

        // The same seven fields that received the watcher as a text listener are registered with
        // it here.
        watcher.watchEditText(userName, dateOfBirth, mobileNumber, email, emailRepeat, password, passwordRepeat);
        userName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Next key on the name field opens the date picker and hides the keyboard
                // instead of moving focus into the date field.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    showDatePicker(dateOfBirthCalendar);
                    ViewUtils.hideKeyboard(getContext(), mobileNumber);
                    return true;
                }
                return false;
            }
        });
        // Prefilled from the default or the restored Calendar, so the date field never starts
        // empty.
        dateOfBirth.setText(ValidityHelper.formatDate(dateOfBirthCalendar));
        dateOfBirth.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the finger lifting opens the picker; returning true consumes the touch so
                // no keyboard appears, and performClick keeps click handling for accessibility.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    showDatePicker(dateOfBirthCalendar);
                    ViewUtils.hideKeyboard(getContext(), dateOfBirth);
                    v.performClick();
                    return true;
                }
                return false;
            }
        });

        setUpCountryCodes();
    }

    private void setUpCountryCodes() {
        CountryCodesProvider countryCodesProvider = DefaultCountryCodesProvider.fromDefault(getResources());
        countryCode.setItems(countryCodesProvider.getCountryCodes());
    }

    private void onContinuePressed() {
        // Checks run in order: network, name, date format, phone present, phone valid for the
        // selected country, email present, emails match, password; the first failure stops the
        // chain and only that error is shown.
        if (!Utils.isNetworkConnected(getContext())) {
            showError(R.string.uierror_error_no_internet_connection);
        } else if (!checkEmptyEditText(userName, getString(R.string.uierror_login_create_acc_error_username_not_valid))) {
            if (!ValidityHelper.isValidDate(dateOfBirth.getText().toString())) {
                showError(R.string.uierror_login_create_acc_error_birthday_not_valid);
                dateOfBirth.requestFocus();
            } else if (!checkEmptyEditText(mobileNumber,
                    getString(R.string.uierror_login_create_acc_error_phone_number_not_valid))) {
                // The phone number is validated against the country chosen in the dropdown, so the
                // same digits can pass for one code and fail for another.
                if (!ValidityHelper.isPhoneNumberValid(mobileNumber.getText().toString(), getCountryCode())) {
                    showError(R.string.uierror_login_create_acc_error_phone_number_not_valid);
                    mobileNumber.requestFocus();
                } else if (!checkEmptyEditText(email,
                        getString(R.string.uierror_login_create_acc_error_email_not_valid))) {
                    if (!ValidityHelper.doEmailsMatch(email.getText(), emailRepeat.getText())) {
                        showError(R.string.uierror_email_mismatch);
                        email.requestFocus();
                    } else {
                        // The requirements loaded earlier decide which password rules apply; the
                        // helper returns VALID or an error code.
                        int error = ValidityHelper.isValidPassword(password.getText().toString(),
                                passwordRepeat.getText().toString(), requirements);
                        // -1 means the password is valid
                        if (error != ValidityHelper.VALID) {
                            // The helper maps the error code to a message on the password fields
                            // using the same requirements.
                            ValidityHelper.showPasswordValidityError(password, passwordRepeat, error, requirements);
                        } else {
                            // check with the server if the email is valid
                            callEmailValidation();
                        }
                    }
                } else {
                    // Empty email: its error was already shown by checkEmptyEditText, so only
                    // focus moves.
                    email.requestFocus();
                }
            } else {
                // Empty phone number: its error was already shown, so only focus moves.
                mobileNumber.requestFocus();
            }
        }
    }

    private String getCountryCode() {
        // This one string is used both for phone validation and as the request's country code.
        return countryCode.getSelectedCountryCode().getCode();
    }

    private void showError(int errorResId) {
        SnackbarHelper.showError(getView(), getResources().getString(errorResId));
    }

    /**
     * The check goes through the unauthorized API because no account exists yet; the call is
     * asynchronous and the result arrives in the callbacks below.
     */
    private void callEmailValidation() {
        NetworkClient.get(getContext())
                .getUnAuthorizedAPI()
                .checkEmailValidity(new EmailValidityRequest(email.getText().toString()))
                .enqueue(new Callback<EmailValidityResponse>() {
                    @Override
                    public void onResponse(Call<EmailValidityResponse> call, Response<EmailValidityResponse> response) {
                        // The response can arrive after the fragment is detached, when
                        // getResources and the views can no longer be used, so it is ignored then.
                        if (isAdded()) {
                            // A missing body, as with an error response, is treated the same as an
                            // email the server rejected.
                            if (response.body() != null && response.body().isValid()) {
                                // Must run before continueToStep2, which reads the birthday from
                                // the date field's text, not from the Calendar.
                                checkBirthDate(response);
                                continueToStep2();
                            } else {
                                SnackbarHelper.showError(email,
                                        getResources().getString(R.string.uierror_login_create_acc_error_email_not_valid));
                                email.requestFocus();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<EmailValidityResponse> call, Throwable t) {
                        // A network failure shows the same invalid-email error, so it cannot be
                        // told apart from a rejection.
                        if (isAdded()) {
                            SnackbarHelper.showError(email,
                                    getResources().getString(R.string.uierror_login_create_acc_error_email_not_valid));
                            email.requestFocus();
                        }
                    }

                    private void checkBirthDate(Response<EmailValidityResponse> response) {
                        Calendar serverCal = getServerCalender(response);
                        // When the helper reports the picked date as on or after the server's
                        // date, both the field text and the Calendar take the server's year, month
                        // and day.
                        if (ValidityHelper.isAfterOrSameDate(dateOfBirthCalendar, serverCal)) {
                            int year = serverCal.get(Calendar.YEAR);
                            int month = serverCal.get(Calendar.MONTH);
                            int dayOfMonth = serverCal.get(Calendar.DAY_OF_MONTH);

                            String formattedDate = ValidityHelper.formatDate(serverCal);
                            dateOfBirth.setText(formattedDate);
                            // Only the date fields change; the Calendar's time of day is left as
                            // it was.
                            dateOfBirthCalendar.set(year, month, dayOfMonth);
                        }
                    }

                    private Calendar getServerCalender(Response<EmailValidityResponse> response) {
                        // The server's HTTP Date header supplies the reference day, so the device
                        // clock plays no part in this check.
                        String serverTimeString = response.headers().get("Date");
                        Date serverTime = DateTimeUtils.parseDateFromServerHeader(serverTimeString);
                        Calendar serverCalender = Calendar.getInstance();
                        serverCalender.setTime(serverTime);
                        return serverCalender;
                    }

                });
    }

    private void continueToStep2() {
        // The host activity owns this request object, and the later steps fill or send it.
        CreateCustomerRequest customerRequest = getHostActivity().getCreateCustomerRequest();
        customerRequest.name = userName.getText().toString();
        // The birthday is parsed from the field's text, so the clamping in checkBirthDate must
        // have updated the text.
        customerRequest.birthday = ValidityHelper.getDate(dateOfBirth.getText().toString());
        customerRequest.phoneNumber = mobileNumber.getText().toString();
        customerRequest.email = email.getText().toString();
        customerRequest.password = password.getText().toString();
        customerRequest.countryCode = getCountryCode();

        if (mobilePayButton.isChecked()) {
            // Going directly to the last step for Mobile pay, not using Dibs
            customerRequest.paymentProvider = PaymentType.MobilePay;
            ((LoginRegistrationActivity) getActivity()).goToStepFinal();
        } else {
            // Using Debit card and continuing to Dibs for capturing card information.
            customerRequest.paymentProvider = PaymentType.Dibs;
            ((LoginRegistrationActivity) getActivity()).goToStepTwoDebitCard();
        }

    }

    /**
     * Each call creates a new picker dialog starting at the given date and reporting back through
     * onDateSet.
     */
    private void showDatePicker(Calendar calendar) {
        DatePickerFragment fragment = new DatePickerFragment();
        fragment.setOnDateSelectedListener(this);

        // The picker cannot go past the latest birth date the helper allows.
        Calendar maxDate = ValidityHelper.getMaxValidBirthDateCalendar();
        fragment.setMaxDate(maxDate.getTimeInMillis());

        // Arguments go day, month, year, and the month is Calendar's zero-based value.
        fragment.setCurrentDay(calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.YEAR));
        fragment.show(getFragmentManager(), DATE_PICKER);
    }

    // Validation ------------------------------------------------------------

    private boolean checkEmptyEditText(EditText editText, String defaultErrorMessage) {
        return SnackbarHelper.checkEmptyEditTextAndShowError(editText, defaultErrorMessage);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((LoginRegistrationActivity)getActivity()).setActionBarTitle(R.string.login_createacc_actionbar_step_one_title);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The soft keyboard is hidden whenever the step stops, for example when the next step
        // replaces it.
        ViewUtils.hideKeyboard(getContext(), getView());
    }

    // Callback methods ------------------------------------------------------
    // DateSetListener

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // DatePicker gives a zero-based month, which goes to the helper as is; the field text is
        // then rebuilt from the helper's Calendar.
        dateOfBirthCalendar = ValidityHelper.getValidBirthDateCalendar(year, month, day);
        dateOfBirth.setText(ValidityHelper.formatDate(dateOfBirthCalendar));
    }

    @Override
    public void onRequirementsLoaded(PasswordRequirements requirements) {
        this.requirements = requirements;

        // The callback can come after the view is destroyed; the requirements are still kept, but
        // no view is set up.
        if (getView() != null) {
            initView(getView());
        }
    }
}
