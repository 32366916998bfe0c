/*
 * Hosts the login fragment inside a SingleFragmentActivity. It returns RESULT_OK and finishes when
 * the fragment reports a successful login, and passes activity results on to that fragment.
 */
package dk.garlarex.mobilbillet.login;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.common.SingleFragmentActivity;

public class LoginActivity extends SingleFragmentActivity implements LoginMainFragment.LoginFragmentListener {
    /**
     * Request code made public for callers that start this activity for a result.
     */
    public static final int REQUEST = 9;

    @Override
    public String getToolbarTitle() {
        return getString(R.string.nav_login);
    }

    @Override
    public Fragment getFragment() {
        // After the activity is recreated the tagged fragment already exists and is reused, so a
        // second copy is not added.
        Fragment f = getSupportFragmentManager().findFragmentByTag(getTag());
        return (f == null) ? new LoginMainFragment() : f;
    }

    @Nullable
    @Override
    protected String getTag() {
        return "tag.fragment_login";
    }

    @Override
    public void onLoginSuccess() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The fragment is looked up by the same tag as in getFragment; when none is attached the
        // result is dropped.
        Fragment f = getSupportFragmentManager().findFragmentByTag(getTag());
        if (f != null) {
            f.onActivityResult(requestCode, resultCode, data);
        }
    }
}
