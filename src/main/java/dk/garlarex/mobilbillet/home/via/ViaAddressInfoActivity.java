/*
 * Screen that shows ViaAddressInfoFragment under the via-address info title, handing both to the
 * SingleFragmentActivity base. Other screens open it through createIntent.
 */
package dk.garlarex.mobilbillet.home.via;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.common.SingleFragmentActivity;

public class ViaAddressInfoActivity extends SingleFragmentActivity {

    @Override
    public String getToolbarTitle() {
        return getString(R.string.via_address_info_screen_title);
    }

    @Override
    public Fragment getFragment() {
        return new ViaAddressInfoFragment();
    }

    @NonNull
    public static Intent createIntent(@NonNull Context context) {
            // Explicit intent with no extras, since the screen takes no arguments.
            return new Intent(context, ViaAddressInfoActivity.class);
        }
}
