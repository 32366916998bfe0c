/*
 * Drives the login screen: a phone number with its country code and a password go to
 * AccountManager.login, and the host is told of success through LoginFragmentListener. It launches
 * the forgotten password and registration activities for results. A forgotten-password result
 * prefills the number and code position, and a registration result is treated as a login. On each
 * resume it shows either the regular or the forgotten-password texts, depending on AccountManager,
 * and it clears that forgotten state when destroyed. A keyboard observer and the snackbar
 * callbacks together scroll the focused field into view when the keyboard opens while an error
 * snackbar is shown.
 */
package dk.garlarex.mobilbillet.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import dk.garlarex.mobilbillet.BaseFragment;
import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.MainActivity;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.account.AccountManager;
import dk.garlarex.mobilbillet.utils.FilledFormTextWatcher;
import dk.garlarex.mobilbillet.utils.ResultCallback;
import dk.garlarex.mobilbillet.utils.ViewUtils;
import dk.garlarex.mobilbillet.utils.country.code.CountryCodesProvider;
import dk.garlarex.mobilbillet.utils.country.code.DefaultCountryCodesProvider;
import dk.garlarex.mobilbillet.utils.keyboard.KeyboardObserver;
import dk.garlarex.mobilbillet.utils.keyboard.KeyboardObserverImpl;
import dk.garlarex.mobilbillet.views.MBCountryCodeDropdown;

public class LoginMainFragment extends BaseFragment implements KeyboardObserver.Listener {

    public static final String FRAGMENT_TAG = "tag.fragment_login";

    /**
     * These keys must match the result extras written by LoginForgotPasswordActivity.finish.
     */
    public static final String EXTRA_NUMBER = "extra.number";
    public static final String EXTRA_CODE_POS = "extra.code.pos";

    /**
     * The request codes tell onActivityResult which of the two launched activities answered.
     */
    private static final int REQUEST_CODE_ACTIVITY_FORGOT_PASSWORD = 222;
    private static final int REQUEST_CODE_ACTIVITY_CREATE_ACCOUNT = 111;

    /**
     * The two state flags record which texts the views currently show; isSnackBarVisible is
     * maintained by the callback from getCallback.
     */
    private boolean isPassForgottenState = false;
    private boolean isRegularState = false;
    private boolean isSnackBarVisible = false;
    private EditText mobileNumberEditText;
    private EditText passwordEditText;
    private MBCountryCodeDropdown countryCodeDropdown;
    private TextView titleTextView;
    private TextView messageTextView;
    private Button forgotPasswordButton;
    private Button createAccountButton;
    private Button loginButton;

    private View progressBar;
    private ScrollView scrollView;
    private AccountManager accountManager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.accountManager = MBApp.getAccountManager(getContext());
    }

    @Override
    protected int layoutRes() {
        return R.layout.fragment_login;
    }

    /**
     * Saves the dropdown position so that setUpCountryCodes can restore it after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(EXTRA_CODE_POS, countryCodeDropdown.getSelectedPosition());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // New views show the layout's texts, so onResume applies the state to them again.
        isPassForgottenState = false;
        isRegularState = false;

        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        // Keyboard-open events on the scroll view are delivered to onKeyboardOpen.
        KeyboardObserver keyboardObserver = new KeyboardObserverImpl(this);
        keyboardObserver.observeOnView(scrollView);

        progressBar = view.findViewById(R.id.progress_bar);
        // Returning true consumes touches on the progress bar while it is shown, and performClick
        // keeps accessibility click handling working.
        progressBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.performClick();
                return true;
            }
        });
        countryCodeDropdown = (MBCountryCodeDropdown) view.findViewById(R.id.edit_country_code);
        titleTextView = (TextView) view.findViewById(R.id.title);
        messageTextView = (TextView) view.findViewById(R.id.message);
        loginButton = (Button) view.findViewById(R.id.btn_action_login);
        // A single watcher is given loginButton and both fields, so the button reacts to the
        // contents of either one.
        FilledFormTextWatcher filledFormTextWatcher = new FilledFormTextWatcher(loginButton);
        mobileNumberEditText = (EditText) view.findViewById(R.id.edit_mobile);
        mobileNumberEditText.addTextChangedListener(filledFormTextWatcher);
        passwordEditText = (EditText) view.findViewById(R.id.edit_password);
        passwordEditText.addTextChangedListener(filledFormTextWatcher);
        filledFormTextWatcher.watchEditText(mobileNumberEditText, passwordEditText);
        forgotPasswordButton = (Button) view.findViewById(R.id.btn_forgot_password);
        createAccountButton = (Button) view.findViewById(R.id.btn_create_account);

        setUpCountryCodes(savedInstanceState);

        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the typed number and the selected code position; the activity sends them
                // back only after a temporary password was sent.
                LoginForgotPasswordActivity.startForResult(getActivity(),
                        mobileNumberEditText.getText().toString(),
                        countryCodeDropdown.getSelectedPosition(),
                        REQUEST_CODE_ACTIVITY_FORGOT_PASSWORD);
            }
        });

        createAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getContext(), LoginRegistrationActivity.class), REQUEST_CODE_ACTIVITY_CREATE_ACCOUNT);
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performLogin();
            }
        });
    }

    private void setUpCountryCodes(@Nullable Bundle savedInstanceState) {
        final CountryCodesProvider codesProvider = DefaultCountryCodesProvider.fromDefault(getResources());
        countryCodeDropdown.setItems(codesProvider.getCountryCodes());
        // Without saved state, no position is selected here.
        if (savedInstanceState != null) {
            int pos = savedInstanceState.getInt(EXTRA_CODE_POS);
            countryCodeDropdown.select(pos);
        }
    }

    /**
     * Hides the keyboard and shows the progress bar before the asynchronous login; the callback
     * hides the bar again.
     */
    private void performLogin() {
        ViewUtils.hideKeyboard(getContext(), mobileNumberEditText);
        progressBar.setVisibility(View.VISIBLE);

        accountManager.login(mobileNumberEditText.getText().toString(),
                getCountryCode(),
                passwordEditText.getText().toString(),
                new ResultCallback<AccountManager.Result>() {
                    @Override
                    public void onResult(AccountManager.Result result) {
                        progressBar.setVisibility(View.GONE);

                        if (isAdded()) {
                            try {
                                // When result.get() returns false and does not throw, no message is
                                // shown. Only a thrown GeneralException reaches the user.
                                if (result.get()) {
                                    notifySuccess();
                                }
                            } catch (AccountManager.GeneralException e) {
                                e.networkingError.showToUser(getView(), getCallback());
                            }
                        }
                    }
                });
    }

    /**
     * Tracks whether the error snackbar is on screen, which onKeyboardOpen uses to decide whether
     * to scroll.
     */
    private Snackbar.Callback getCallback() {
        return new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                super.onDismissed(snackbar, event);
                isSnackBarVisible = false;
            }

            @Override
            public void onShown(Snackbar snackbar) {
                super.onShown(snackbar);
                isSnackBarVisible = true;
            }
        };
    }

    private String getCountryCode() {
        return countryCodeDropdown.getSelectedCountryCode().getCode();
    }

    /**
     * Hosts that do not implement LoginFragmentListener are not told about a successful login.
     */
    private void notifySuccess() {
        if (getActivity() != null) {
            if (getActivity() instanceof LoginFragmentListener) {
                ((LoginFragmentListener) getActivity()).onLoginSuccess();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A forgotten-password result clears the old password and fills in the number and code
        // position the temporary password was sent for. Position 0 is used if that extra is
        // missing.
        if (requestCode == REQUEST_CODE_ACTIVITY_FORGOT_PASSWORD && resultCode == Activity.RESULT_OK) {
            passwordEditText.setText("");
            if (data != null) {
                countryCodeDropdown.select(data.getIntExtra(EXTRA_CODE_POS, 0));

                if (data.hasExtra(EXTRA_NUMBER)) {
                    mobileNumberEditText.setText(data.getStringExtra(EXTRA_NUMBER));
                }
            }
        }

        // A successful registration counts as a login, so the host is notified just as after
        // performLogin.
        if (requestCode == REQUEST_CODE_ACTIVITY_CREATE_ACCOUNT && resultCode == Activity.RESULT_OK) {
            notifySuccess();
        }
    }

    /**
     * Each state method applies the views once per switch. The paired flags make repeated onResume
     * calls do nothing until the views are created anew.
     */
    private void initPassForgottenState() {
        if (!isPassForgottenState) {
            isPassForgottenState = true;
            isRegularState = false;
            messageTextView.setVisibility(View.VISIBLE);
            titleTextView.setText(R.string.login_title_forgot_pass_state);
            forgotPasswordButton.setText(R.string.login_forgot_password_forgot_pass_state);
        }
    }

    private void initRegularState() {
        if (!isRegularState) {
            isPassForgottenState = false;
            isRegularState = true;
            messageTextView.setVisibility(View.GONE);
            titleTextView.setText(R.string.login_title);
            forgotPasswordButton.setText(R.string.login_forgot_password);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only a MainActivity host gets its action bar title changed.
        if(getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setActionBarTitle(R.string.nav_login);
        }

        // The flag is read on every resume, so returning from LoginForgotPasswordActivity after a
        // send shows the forgotten-password texts.
        if (accountManager.isPasswordForgotten()) {
            initPassForgottenState();
        } else {
            initRegularState();
        }
    }

    @Override
    public void onDestroy() {
        // Clearing the flag when this fragment is destroyed makes a later login screen start in
        // the regular state.
        accountManager.setPasswordForgotState(false);
        super.onDestroy();
    }

    @Override
    public void onKeyboardOpen() {

        // Scrolling happens only while an error snackbar is shown, and password focus is checked
        // before number focus.
        if (isSnackBarVisible) {
            if(passwordEditText.isFocused()) {
                scrollUntilVisible(passwordEditText);
            } else if(mobileNumberEditText.isFocused()) {
                scrollUntilVisible(mobileNumberEditText);
            }
        }
    }

    /**
     * One array is reused for both window positions, so the target's bottom is computed before the
     * array is overwritten.
     */
    private void scrollUntilVisible(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // Example: a view at window y 900 with height 100 ends at 1000. If scrollView ends at
        // window y 950, the view scrolls up by 50. A zero or negative offset means the view is
        // already visible.
        int bottom = location[1] + view.getHeight();
        scrollView.getLocationInWindow(location);
        int offsetFromBottom = bottom - (location[1] + scrollView.getHeight());
        if(offsetFromBottom > 0) {
            scrollView.smoothScrollBy(0, offsetFromBottom);
        }
    }

    /**
     * Implemented by hosts that want to be told of a successful login or registration.
     */
    public interface LoginFragmentListener {
        void onLoginSuccess();
    }
}
