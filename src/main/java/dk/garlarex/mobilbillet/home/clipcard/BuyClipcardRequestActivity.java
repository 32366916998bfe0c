/*
 * Activity that hosts BuyClipcardAcceptFragment, with the same toolbar setup as
 * SingleFragmentActivity and a fixed title. Callers open it for result with a serialized basket
 * and a favorites flag, and the fragment's success, error or cancel result becomes this activity's
 * result. It passes every activity result except code 7 on to the fragment, and starts login again
 * when code 7 comes back canceled. While the activity is resumed, it holds a subscription from
 * AccountManager.callPasswordChangeDialog, which is dropped in onPause.
 */
package dk.garlarex.mobilbillet.home.clipcard;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import dk.garlarex.mobilbillet.MBActivity;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.account.AccountManager;
import dk.garlarex.mobilbillet.login.LoginActivity;
import dk.garlarex.mobilbillet.model.ModelsUtils;
import dk.garlarex.mobilbillet.model.MultiTripTicketBasketModel;

import rx.Subscription;

public class BuyClipcardRequestActivity extends MBActivity {
    private static final String MULTITRIPTICKETBASKETMODEL_KEY = "MULTITRIPTICKETBASKETMODEL_KEY";
    public static final String IS_FROM_FAVORITES_KEY = "IS_FROM_FAVORITES_KEY";
    /**
     * This reference is kept only to pass on activity results; after recreation it is looked up by
     * tag.
     */
    private BuyClipcardAcceptFragment mFragment;

    public static void openForResult(Fragment srcFragment, MultiTripTicketBasketModel multiTripTicketBasketModel, int reqCode) {
        // Overload for callers that do not come from favorites.
        openForResult(srcFragment, multiTripTicketBasketModel, reqCode, false);
    }

    public static void openForResult(Fragment srcFragment, MultiTripTicketBasketModel multiTripTicketBasketModel, int reqCode, boolean isFromFavorites) {
        Intent intent = new Intent(srcFragment.getContext(), BuyClipcardRequestActivity.class);
        intent.putExtra(MULTITRIPTICKETBASKETMODEL_KEY, ModelsUtils.serialize(multiTripTicketBasketModel));
        intent.putExtra(IS_FROM_FAVORITES_KEY, isFromFavorites);
        // The result returns to srcFragment's onActivityResult with reqCode.
        srcFragment.startActivityForResult(intent, reqCode);
    }

    private Subscription mPasswordChangeSubscription;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_actionbar);

        // Setup toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false); // to hide title shown in toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView titleBarText = (TextView) toolbar.findViewById(R.id.toolbar_title);
        titleBarText.setText(R.string.clipcard_buy_request_screen_title);
        setTitle(R.string.clipcard_buy_request_screen_title);

		// The basket is deserialized on every onCreate but used only when creating the fragment; a
		// restored fragment rebuilds it from its own arguments.
		String serialized = getIntent().getStringExtra(MULTITRIPTICKETBASKETMODEL_KEY);
		MultiTripTicketBasketModel multiTripTicketBasketModel = ModelsUtils.deserialize(serialized, MultiTripTicketBasketModel.class);
		
		// The fragment is created only on first launch; on recreation the fragment manager
		// restores it, and a new one would discard its state.
		if (savedInstanceState == null) {
			mFragment = BuyClipcardAcceptFragment.newInstance(multiTripTicketBasketModel, getIntent().getBooleanExtra(IS_FROM_FAVORITES_KEY, false));
			showFragment(mFragment, false, BuyClipcardAcceptFragment.TAG);
		} else {
            // Found by the tag given in showFragment; this is null if nothing was restored under
            // that tag.
            mFragment = (BuyClipcardAcceptFragment) getSupportFragmentManager().findFragmentByTag(BuyClipcardAcceptFragment.TAG);
        }
    }

    private void showFragment(Fragment fragment, boolean addToBackStack, String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Password change dialog result: without a password the user has to log in again
        if (requestCode == 7) {
            // Only a canceled result starts login again; any other result for this code is
            // ignored.
            if (resultCode == RESULT_CANCELED) {
                startActivityForResult(new Intent(this, LoginActivity.class), LoginActivity.REQUEST);
            }
        } else if (mFragment != null) {
            mFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Subscribing in onResume and releasing in onPause means the password check runs each time
        // the screen comes to the front.
        mPasswordChangeSubscription = AccountManager.callPasswordChangeDialog(this);
    }

    @Override
    protected void onPause() {
        // The call may have returned null, and a subscription that has already ended needs no
        // unsubscribe.
        if (mPasswordChangeSubscription != null && !mPasswordChangeSubscription.isUnsubscribed()) {
            mPasswordChangeSubscription.unsubscribe();
        }
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;
        switch (item.getItemId()) {
            // The up arrow acts as back; the activity returns whatever result the fragment set, or
            // the default canceled result.
            case android.R.id.home:
                onBackPressed();
                retVal = true;
                break;

            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }
}
