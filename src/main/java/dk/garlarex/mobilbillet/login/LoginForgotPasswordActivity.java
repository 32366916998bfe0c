/*
 * Hosts the two-step forgotten password flow that the login screen starts for a result, swapping
 * step one for step two inside fragment_container. It keeps the phone number, the selected country
 * code position, and whether a temporary password was sent, and saves all three across recreation.
 * Step one reports code changes through onCountryCodeChanged and a successful send through
 * setForgottenNumber followed by goToStepTwo. On finishing after a successful send, it marks the
 * password as forgotten in AccountManager and returns the number and code position with RESULT_OK.
 */
package dk.garlarex.mobilbillet.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import dk.garlarex.mobilbillet.MBActivity;
import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.account.AccountManager;
import dk.garlarex.mobilbillet.utils.country.code.CountryCodeChangeListener;

public class LoginForgotPasswordActivity extends MBActivity implements CountryCodeChangeListener {

    private static final String EXTRA_NUMBER = "extra.number";
    private static final String EXTRA_COUNTRY_CODE_POS = "extra.country.code.position";
    private static final String STATE_FORGOT_NUMBER = "state.forgot.number";

    /**
     * Set by setForgottenNumber once the server accepts the request; forgotNumber decides in
     * finish whether a result is returned.
     */
    private String number;
    private int codePosition;
    private boolean forgotNumber;

    /**
     * The request code comes back to the caller's onActivityResult together with the result that
     * finish sets.
     */
    public static void startForResult(FragmentActivity activity, String number, int codePos, int requestCode) {
        Intent intent = new Intent(activity, LoginForgotPasswordActivity.class);
        intent.putExtra(EXTRA_NUMBER, number);
        intent.putExtra(EXTRA_COUNTRY_CODE_POS, codePos);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_actionbar);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayShowTitleEnabled(false);
            actionbar.setDisplayHomeAsUpEnabled(true);
        }

        // Defaults to 0, the first dropdown item, when the caller passed no position.
        codePosition = getIntent().getIntExtra(EXTRA_COUNTRY_CODE_POS, 0);

        final TextView toolbarTitleTextView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarTitleTextView.setText(R.string.login_forgotpass_actionbar_title);
        setTitle(R.string.login_forgotpass_actionbar_title);

        if (savedInstanceState == null) {
            // Set initial fragment
            goToStepOne();
        } else {
            // After a recreation the restored step stays, and so does what the steps collected.
            codePosition = savedInstanceState.getInt(EXTRA_COUNTRY_CODE_POS);
            number = savedInstanceState.getString(EXTRA_NUMBER);
            forgotNumber = savedInstanceState.getBoolean(STATE_FORGOT_NUMBER);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_COUNTRY_CODE_POS, codePosition);
        outState.putString(EXTRA_NUMBER, number);
        outState.putBoolean(STATE_FORGOT_NUMBER, forgotNumber);
    }


    /**
     * The toolbar's up arrow is handled exactly like the back key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void finish() {
        // Without a successful send no result is set, so the caller receives the default cancelled
        // result and leaves its fields untouched.
        if (forgotNumber) {
            setPasswordForgotState();
            Intent intent = new Intent();
            intent.putExtra(EXTRA_NUMBER, number);
            // This key matches LoginMainFragment.EXTRA_CODE_POS, which reads it; it differs from
            // the key this activity uses for its own intent and saved state.
            intent.putExtra("extra.code.pos", codePosition);
            setResult(Activity.RESULT_OK, intent);
        }
        super.finish();
    }

    private void setPasswordForgotState() {
        final AccountManager accountManager = MBApp.getAccountManager(this);
        // Sets the global forgotten-password flag, which LoginMainFragment reads in onResume, and
        // flags this number as needing a password change.
        accountManager.setPasswordForgotState(true);
        accountManager.setPasswordChangeNeeded(number, true);
    }

    /**
     * Replaces whatever fragment is in the container. Both steps pass false, so back never returns
     * from step two to step one.
     */
    private void showFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, fragment);
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        ft.commit();
    }

    public void goToStepOne() {
        // Step one takes the number from the launching intent, so it starts from what the login
        // screen had typed.
        final String number = getIntent().getStringExtra(EXTRA_NUMBER);
        showFragment(LoginForgotPassStepOneFragment.newInstance(number, codePosition), false);
    }

    public void goToStepTwo(String number) {
        showFragment(LoginForgotPassStepTwoFragment.newInstance(number), false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics sessions are opened and closed only when MBApp reports live, paired across
        // onStart and onStop.
        if(MBApp.get().isLive()) {
            FlurryAgent.onStartSession(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(MBApp.get().isLive()) {
            FlurryAgent.onEndSession(this);
        }
    }

    @Override
    public void onCountryCodeChanged(int pos) {
        this.codePosition = pos;
    }

    /**
     * Called by step one on a successful response, before goToStepTwo; from then on, finish
     * returns a result.
     */
    public void setForgottenNumber(String number) {
        this.number = number;
        this.forgotNumber = true;
    }
}
