/*
 * Hosts BuyTicketAcceptFragment for a single-trip basket, opened for a result from another
 * fragment. openForResult serializes the basket into the intent, and onCreate rebuilds it and adds
 * the fragment once, finding it again by tag after recreation so results can still be forwarded to
 * it. Request code 7 is handled here by reopening login on cancel, and every other result goes to
 * the fragment. The activity also runs the analytics session only when MBApp reports live, and
 * holds a password-change subscription while resumed.
 */
package dk.garlarex.mobilbillet.home.ticket;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import dk.garlarex.mobilbillet.MBActivity;
import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.account.AccountManager;
import dk.garlarex.mobilbillet.login.LoginActivity;
import dk.garlarex.mobilbillet.model.ModelsUtils;
import dk.garlarex.mobilbillet.model.SingleTripTicketBasketModel;
import dk.garlarex.mobilbillet.utils.Assertions;

import rx.Subscription;

public class BuyTicketRequestActivity extends MBActivity {

    public static final String SINGLE_TRIP_TICKET_BASKET_MODEL_KEY = "SINGLE_TRIP_TICKET_BASKET_MODEL_KEY";
    public static final String IS_FROM_FAVORITES_KEY = "IS_FROM_FAVORITES_KEY";

    /**
     * Kept so onActivityResult can forward results; onCreate sets it on both first creation and
     * recreation.
     */
    private BuyTicketAcceptFragment mFragment;
    private Subscription mPasswordChangeSubscription;

    /**
     * Overload for callers outside favorites.
     */
    public static void openForResult(final Fragment fragment, final SingleTripTicketBasketModel model, final int reqCode) {
        openForResult(fragment, model, reqCode, false);
    }

    /**
     * Started through the caller fragment so the result returns to it. The basket travels as a
     * serialized string, and the fragment re-serializes it into its own arguments under a
     * different key.
     */
    public static void openForResult(final Fragment fragment, final SingleTripTicketBasketModel model, final int reqCode, boolean isFromFavorites) {
        Assertions.assertNotNull(model, "basketModel == null");

        Intent intent = new Intent(fragment.getContext(), BuyTicketRequestActivity.class);
        intent.putExtra(SINGLE_TRIP_TICKET_BASKET_MODEL_KEY, ModelsUtils.serialize(model));
        intent.putExtra(IS_FROM_FAVORITES_KEY, isFromFavorites);
        fragment.startActivityForResult(intent, reqCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_actionbar);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is shown in the custom toolbar TextView with the built-in title turned off,
        // while setTitle still sets the activity title.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final TextView titleBarText = ((TextView) toolbar.findViewById(R.id.toolbar_title));
        titleBarText.setText(R.string.ticket_buy_request_screen_title);
        setTitle(R.string.ticket_buy_request_screen_title);

        final SingleTripTicketBasketModel model = ModelsUtils.deserialize(getIntent().getStringExtra(SINGLE_TRIP_TICKET_BASKET_MODEL_KEY), SingleTripTicketBasketModel.class);

        // Only on first creation. After recreation the FragmentManager restores the fragment, so
        // it is looked up by tag instead of being created again.
        if (savedInstanceState == null) {
            mFragment = BuyTicketAcceptFragment.newInstance(model, getIntent().getBooleanExtra(IS_FROM_FAVORITES_KEY, false));
            showFragment(mFragment, false, BuyTicketAcceptFragment.TAG);
        } else {
            mFragment = (BuyTicketAcceptFragment) getSupportFragmentManager().findFragmentByTag(BuyTicketAcceptFragment.TAG);
        }
    }

    /**
     * Replaces whatever is in fragment_container; the only caller passes false, so no back-stack
     * entry is made.
     */
    private void showFragment(final Fragment fragment, final boolean addToBackstack, final String tag) {
        final FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.replace(R.id.fragment_container, fragment, tag);
        if (addToBackstack) {
            trans.addToBackStack(null);
        }
        trans.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 7 is handled by the activity itself: a cancelled result reopens login.
        // Every other code goes to the fragment, if one is held.
        if (requestCode == 7) {
            if (resultCode == Activity.RESULT_CANCELED) {
                startActivityForResult(new Intent(this, LoginActivity.class), LoginActivity.REQUEST);
            }
        } else if (mFragment != null) {
            mFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The Up arrow acts like the back button.
            case android.R.id.home:
                onBackPressed();
                handled = true;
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
        // Start and stop use the same live check, so analytics sessions always pair up.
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
    protected void onResume() {
        super.onResume();
        // A new subscription on each resume. onPause unsubscribes it before calling super, so it
        // runs only while the activity is in the foreground.
        mPasswordChangeSubscription = AccountManager.callPasswordChangeDialog(this);
    }

    @Override
    protected void onPause() {
        if(mPasswordChangeSubscription != null && !mPasswordChangeSubscription.isUnsubscribed()) {
            mPasswordChangeSubscription.unsubscribe();
        }
        super.onPause();
    }
}
