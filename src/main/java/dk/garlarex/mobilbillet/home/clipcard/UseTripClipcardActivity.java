/*
 * Hosts the two-step flow for using a clipcard trip: a start fragment built from the ticket model,
 * then an accept fragment pushed onto the back stack. openForResult passes the ticket as a
 * serialized string extra, and the launching fragment receives this activity's result. Fragments
 * are looked up by tag before creation, so a recreated activity reuses the ones the fragment
 * manager restored. Analytics sessions are started in onStart and ended in onStop when the app is
 * live.
 */
package dk.garlarex.mobilbillet.home.clipcard;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import dk.garlarex.mobilbillet.MBActivity;
import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.model.ModelsUtils;
import dk.garlarex.mobilbillet.model.MultiTripIssuedTicketBasketModel;
import dk.garlarex.mobilbillet.model.MultiTripTicketModel;
import dk.garlarex.mobilbillet.utils.Assertions;

public class UseTripClipcardActivity extends MBActivity {

    /**
     * The ticket must be non-null; the result comes back to launchingFragment's onActivityResult
     * with reqCode.
     */
    public static void openForResult(final Fragment launchingFragment, MultiTripTicketModel multiTripTicketModel, final int reqCode) {
        Assertions.assertNotNull(multiTripTicketModel);
        Intent intent = new Intent(launchingFragment.getContext(), UseTripClipcardActivity.class);
        intent.putExtra(MULTITRIPTICKETMODEL_KEY, ModelsUtils.serialize(multiTripTicketModel));
        launchingFragment.startActivityForResult(intent, reqCode);
    }

    private TextView mToolbarTitle;

    /**
     * Key shared by openForResult, which writes the extra, and onCreate, which reads it.
     */
    private static final String MULTITRIPTICKETMODEL_KEY = "MULTITRIPTICKETMODEL_KEY";

    private static final String CLIPCARD_START_FRAGMENT = "tag.clipcard_start";
    private static final String CLIPCARD_ACCEPT_FRAGMENT = "tag.clipcard_accept";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_actionbar);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mToolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);

        String serializedModel = getIntent().getStringExtra(MULTITRIPTICKETMODEL_KEY);

        // Try to recover state
        Fragment acceptFragment = getSupportFragmentManager().findFragmentByTag(CLIPCARD_ACCEPT_FRAGMENT);
        // After re-creation with the accept step present, the start step is not re-added;
        // gotoStart also checks separately for an existing start fragment.
        if(acceptFragment == null) {
            gotoStart(ModelsUtils.deserialize(serializedModel, MultiTripTicketModel.class));
        }
    }

    /**
     * Sets both the custom toolbar label and the activity title, because the toolbar's built-in
     * title display is turned off in onCreate.
     */
    public void setActionBarTitle(int stringRes) {
        mToolbarTitle.setText(stringRes);
        setTitle(stringRes);
    }

    /**
     * Uses add, not replace, so earlier fragments stay in the container underneath; a back-stack
     * entry lets Back remove the added fragment.
     */
    private void showFragment(@NonNull Fragment f, boolean addToBackStack, String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fragment_container, f, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commit();
    }

    public void gotoStart(MultiTripTicketModel multiTripTicketModel) {
        // Try to recover state first
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(CLIPCARD_START_FRAGMENT);
        // A fragment restored under the tag is already added; only a new one is shown.
        if(fragment == null) {
            fragment = UseTripClipcardStartFragment.newInstance(multiTripTicketModel);
            showFragment(fragment, false, CLIPCARD_START_FRAGMENT);
        }
    }

    public void gotoAccept(MultiTripTicketModel multiTripTicketModel, MultiTripIssuedTicketBasketModel multiTripIssuedTicketBasketModel) {
        // Try to recover state first
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(CLIPCARD_ACCEPT_FRAGMENT);
        // The start fragment is not on the back stack but the accept fragment is, so Back from the
        // accept step returns to the start step.
        if(fragment == null) {
            fragment = UseTripClipcardAcceptFragment.newInstance(multiTripTicketModel, multiTripIssuedTicketBasketModel);
        }
        showFragment(fragment, true, CLIPCARD_ACCEPT_FRAGMENT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves like Back, popping the accept step or finishing the
            // activity.
            case(android.R.id.home):
                onBackPressed();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Start and end use the same live check, so analytics sessions are only ever opened and
        // closed in pairs.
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
}
