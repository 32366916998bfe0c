/*
 * Collects a phone number and country code for a forgotten password, checks them with
 * ValidityHelper, and asks the unauthorized API to send a temporary password. The number and the
 * country code position arrive as arguments from newInstance. Each later dropdown change is
 * reported to the host through CountryCodeChangeListener. On a successful response, the host
 * LoginForgotPasswordActivity receives the sent number and moves to step two; failures are shown
 * through NetworkingError. A progress overlay marks the request in flight, the keyboard is forced
 * open when the number field holds focus, and it is hidden on stop.
 */
package dk.garlarex.mobilbillet.login;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import dk.garlarex.mobilbillet.BaseFragment;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.model.SendTemporaryPasswordModel;
import dk.garlarex.mobilbillet.remote.NetworkClient;
import dk.garlarex.mobilbillet.remote.NetworkingError;
import dk.garlarex.mobilbillet.utils.SnackbarHelper;
import dk.garlarex.mobilbillet.utils.ValidityHelper;
import dk.garlarex.mobilbillet.utils.ViewUtils;
import dk.garlarex.mobilbillet.utils.country.code.CountryCodeChangeListener;
import dk.garlarex.mobilbillet.utils.country.code.CountryCodesProvider;
import dk.garlarex.mobilbillet.utils.country.code.DefaultCountryCodesProvider;
import dk.garlarex.mobilbillet.views.MBCountryCodeDropdown;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginForgotPassStepOneFragment extends BaseFragment {

    /**
     * These argument keys are only written by newInstance and read back in onViewCreated and
     * setUpCountryCodes, so they need to match only within this class.
     */
    private static final String EXTRA_COUNTRY_CODE_POS = "extra.code.position";
    private static final String EXTRA_NUMBER = "extra.number";

    private EditText mobileNumberEdit;
    private MBCountryCodeDropdown countryCodeDropdown;
    private Button buttonAction;
    private View progressBar;
    private CountryCodeChangeListener listener;

    /**
     * Builds the fragment with its arguments. The annotation allows number to be null, and codePos
     * is the index to select in the country dropdown.
     */
    public static Fragment newInstance(@Nullable String number, int codePos) {
        Fragment fragment = new LoginForgotPassStepOneFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_NUMBER, number);
        args.putInt(EXTRA_COUNTRY_CODE_POS, codePos);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must implement CountryCodeChangeListener; otherwise this cast throws
        // ClassCastException as soon as the fragment is created.
        listener = (CountryCodeChangeListener)getActivity();
    }

    @Override
    protected int layoutRes() {
        return R.layout.fragment_login_forgotpass_step_one;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        countryCodeDropdown = (MBCountryCodeDropdown)view.findViewById(R.id.edit_country_code);

        progressBar = view.findViewById(R.id.progress_bar);
        // Returning true consumes every touch that reaches the progress bar while it is shown, and
        // performClick keeps accessibility click handling working.
        progressBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.performClick();
                return true;
            }
        });

        buttonAction = (Button) view.findViewById(R.id.btn_action);
        buttonAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is enabled only for non-empty text, but the number is still checked
                // against the selected country code before any request. An invalid number shows an
                // error and returns focus to the field.
                if (ValidityHelper.isPhoneNumberValid(mobileNumberEdit.getText().toString(), getCountryCode())) {
                    sendForgetPasswordRequest();
                } else {
                    SnackbarHelper.showError(mobileNumberEdit,
                            getString(R.string.uierror_login_create_acc_error_phone_number_not_valid));
                    mobileNumberEdit.requestFocus();
                }
            }
        });
        // The click listener above reads this field only when clicked, so assigning it after the
        // button is set up is enough.
        mobileNumberEdit = (EditText)view.findViewById(R.id.edit_mobilenumber);
        mobileNumberEdit.addTextChangedListener(new LocalTextChangeListener());

        // Setting the text fires LocalTextChangeListener, and buttonAction is already assigned, so
        // a prefilled number enables the action button.
        final Bundle args = getArguments();
        if (args != null) {
            mobileNumberEdit.setText(args.getString(EXTRA_NUMBER));
        }

        setUpCountryCodes();
        focusProperFieldIfNeeded();
    }

    /**
     * Reads the code of the currently selected dropdown item. It is read once for validation and
     * again when the request is built.
     */
    private String getCountryCode() {
        return countryCodeDropdown.getSelectedCountryCode().getCode();
    }

    /**
     * Shows the progress overlay and enqueues the request asynchronously, so the callbacks can run
     * after the fragment has been detached.
     */
    private void sendForgetPasswordRequest() {
        loadingState(true);
        final String number = mobileNumberEdit.getText().toString();

        NetworkClient.get().getUnAuthorizedAPI().sendTemporaryPassword(new SendTemporaryPasswordModel(number, getCountryCode()))
                .enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        // isAdded guards against a response that arrives after the fragment has
                        // left its activity, when getActivity could return null.
                        if (isAdded()) {
                            loadingState(false);
                            // isSuccess covers 2xx status codes; any other status is turned into a
                            // user-facing error built from the response.
                            if (response.isSuccess()) {
                                // The number that was sent is stored, not the field's text, which
                                // may have been edited during the request.
                                ((LoginForgotPasswordActivity)getActivity()).setForgottenNumber(number);
                                ((LoginForgotPasswordActivity)getActivity()).goToStepTwo(number);
                            } else {
                                NetworkingError.from(response).showToUser(getView());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        if (isAdded()) {
                            loadingState(false);
                            // onFailure covers transport errors such as a missing connection,
                            // where there is no response to read.
                            NetworkingError.from(t).showToUser(getView());
                        }
                    }
                });
    }

    /**
     * Fills the dropdown from the default provider, selects the position passed to newInstance,
     * and then reports each user selection to the host, which keeps the current position.
     */
    private void setUpCountryCodes() {
        final CountryCodesProvider codesProvider = DefaultCountryCodesProvider.fromDefault(getResources());
        countryCodeDropdown.setItems(codesProvider.getCountryCodes());

        // Requires the arguments that newInstance sets.
        final int codePos = getArguments().getInt(EXTRA_COUNTRY_CODE_POS);
        countryCodeDropdown.select(codePos);

        countryCodeDropdown.setOnDropdownItemSelected(new MBCountryCodeDropdown.OnDropdownItemSelectedListener() {
            @Override
            public void onItemSelected(MBCountryCodeDropdown dropdown, int position) {
                listener.onCountryCodeChanged(position);
            }
        });
    }

    /**
     * Only the overlay's visibility changes; the action button keeps its enabled state.
     */
    private void loadingState(boolean value) {
        progressBar.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    /**
     * Called from both onViewCreated and onStart, so the keyboard is requested again each time the
     * fragment starts with the number field focused.
     */
    private void focusProperFieldIfNeeded() {
        if (mobileNumberEdit != null) {
            if (mobileNumberEdit.isFocused()) {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        focusProperFieldIfNeeded();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the keyboard whenever the fragment stops, the counterpart to the always-visible
        // mode set in focusProperFieldIfNeeded.
        ViewUtils.hideKeyboard(getContext(), mobileNumberEdit);
    }

    /**
     * Keeps the action button enabled only while the number field has text; the before and after
     * hooks do nothing.
     */
    private class LocalTextChangeListener implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {   }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (buttonAction != null) {
                buttonAction.setEnabled(!TextUtils.isEmpty(s));
            }
        }
        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
