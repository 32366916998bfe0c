/*
 * Runs a multi-step account creation flow, swapping one fragment at a time into a single container
 * under a toolbar with its own title view. One CreateCustomerRequest is shared across the steps.
 * It is exposed through getCreateCustomerRequest, gets its paymentToken from the Dibs ticket
 * callback, and is handed to the account manager by performCreateAccount, which closes with
 * RESULT_OK on success. The request is saved in instance state so it survives recreation. Step one
 * is the root with no back-stack entry; later steps are pushed, so back returns to the previous
 * step.
 */
package dk.garlarex.mobilbillet.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import dk.garlarex.mobilbillet.common.ActionBarTitleController;
import dk.garlarex.mobilbillet.remote.CreateCustomerRequest;
import dk.garlarex.mobilbillet.utils.ResultCallback;

public class LoginRegistrationActivity extends MBActivity
    implements DibsTicketReceiver, ActionBarTitleController
{
    /**
     * Bundle key under which the in-progress request is saved and read back in onCreate.
     */
    private static final String STATE_CREATE_CUSTOMER_REQUEST = "state.create.customer.request";

    private TextView toolbarTitleTextView;
    /**
     * Starts empty on a fresh launch; on recreation it is replaced by the saved copy, so fields
     * filled before a configuration change are kept.
     */
    private CreateCustomerRequest createCustomerRequest = new CreateCustomerRequest();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_actionbar);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The toolbar's built-in title is hidden; the visible title is the toolbar_title view,
            // set through setActionBarTitle.
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        toolbarTitleTextView = (TextView) toolbar.findViewById(R.id.toolbar_title);

        // Only a fresh start shows step one; on recreation the fragment manager restores the
        // fragment that was showing.
        if (savedInstanceState == null) {
            goToStepOne();
        } else {
            // After a recreation the restored step and back stack stay, with the request so far.
            createCustomerRequest = (CreateCustomerRequest) savedInstanceState.getSerializable(STATE_CREATE_CUSTOMER_REQUEST);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_CREATE_CUSTOMER_REQUEST, createCustomerRequest);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow behaves like the back key: it pops to the previous step, or leaves
                // the activity when no step is on the back stack.
                onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Replaces whatever is in fragment_container; with addToBackStack the replaced fragment comes
     * back when back is pressed.
     */
    private void showFragment(Fragment fragment, boolean addToBackStack)
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    public void goToStepOne()
    {
        // Not put on the back stack, so this is the base of the flow and back from here leaves the
        // activity.
        showFragment(new LoginCreateAccStepOneFragment(), false);
    }

    public void goToStepTwoDebitCard() {
        showFragment(new LoginCreateAccStepTwoDebitCardFragment(), true);
    }

    public void goToStepFinal() {
        showFragment(new LoginCreateAccStepFinalFragment(), true);
    }

    @Override
    public void setActionBarTitle(int stringResId)
    {
        toolbarTitleTextView.setText(stringResId);
        // Keeps the activity title in step with the custom text view, since the toolbar's own
        // title is hidden.
        setTitle(stringResId);
    }

    public void finishSuccess() {
        // RESULT_OK tells the caller an account was created; any other exit leaves the default
        // result.
        setResult(RESULT_OK);
        finish();
    }

    public CreateCustomerRequest getCreateCustomerRequest() {
        return createCustomerRequest;
    }

    public void performCreateAccount() {
        // Runs asynchronously. result.get() either returns whether creation succeeded or throws
        // GeneralException; a false result leaves the user on the current step with nothing shown.
        MBApp.getAccountManager(this).createAccount(createCustomerRequest, new ResultCallback<AccountManager.Result>() {
            @Override
            public void onResult(AccountManager.Result result) {
                try {
                    if (result.get()) {
                        finishSuccess();
                    }
                } catch (AccountManager.GeneralException e) {
                    // The toolbar title view is passed as the view the networking error is shown
                    // against.
                    e.networkingError.showToUser(toolbarTitleTextView);
                }
            }
        });
    }

    // --- Dibs callbacks: ---

    @Override
    public void onDibsTicketReceived(String ticket) {
        // The ticket is stored on the shared request before the final step is pushed, so that step
        // and performCreateAccount see it.
        getCreateCustomerRequest().paymentToken = ticket;
        goToStepFinal();
    }

    @Override
    public void onDibsCancel() {
        // Shows a new step one without clearing the request, so fields already set are kept.
        goToStepOne();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Analytics sessions run only in live mode; onStop checks the same flag, so start and end
        // calls stay paired.
        if (MBApp.get().isLive()) {
            FlurryAgent.onStartSession(this);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if (MBApp.get().isLive()) {
            FlurryAgent.onEndSession(this);
        }
    }
}
