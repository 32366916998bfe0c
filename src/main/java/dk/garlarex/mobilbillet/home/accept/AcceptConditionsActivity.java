/*
 * Screen for the terms and conditions. Callers start it for result from a fragment or an activity,
 * both with the same request code. They pass their onActivityResult arguments to
 * consumeActivityResult, which returns true only when this request came back with RESULT_OK,
 * meaning the user pressed accept.
 */
package dk.garlarex.mobilbillet.home.accept;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.common.SingleFragmentActivity;

public class AcceptConditionsActivity extends SingleFragmentActivity {
    /**
     * consumeActivityResult checks only this code and the result code, so callers must not use 1
     * for any other request they start.
     */
    public static final int REQUEST_ACCEPT_CONDITION = 1;

    @Override
    public String getToolbarTitle() {
        return getString(R.string.accept_conditions_screen_title);
    }

    @Override
    public Fragment getFragment() {
        return new AcceptConditionsFragment();
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * With this form the result is delivered to the given fragment's onActivityResult.
     */
    public static void startForResult(@NonNull Fragment fragment) {
        Intent intent = new Intent(fragment.getActivity(), AcceptConditionsActivity.class);
        fragment.startActivityForResult(intent, REQUEST_ACCEPT_CONDITION);
    }

    /**
     * With this form the result reaches the activity's onActivityResult, which must pass it on to
     * any fragment that needs it, as BuyClipcardRequestActivity does.
     */
    public static void startForResult(@NonNull Activity activity) {
        Intent intent = new Intent(activity, AcceptConditionsActivity.class);
        activity.startActivityForResult(intent, REQUEST_ACCEPT_CONDITION);
    }

    /**
     * For example, (1, RESULT_OK) gives true, while (1, RESULT_CANCELED) after a back press gives
     * false.
     */
    public static boolean consumeActivityResult(int requestCode, int resultCode) {
        return requestCode == REQUEST_ACCEPT_CONDITION && resultCode == RESULT_OK;
    }
}
