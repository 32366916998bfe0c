/*
 * Base activity that shows a single fragment under a custom toolbar. onCreate inflates the shared
 * toolbar layout, hides the toolbar's built-in title, writes the subclass's title into the
 * toolbar's own text view, and places the subclass's fragment in the container without a
 * back-stack entry. Subclasses supply the title and the fragment, and can override getTag to tag
 * the fragment. The up arrow acts as back. Analytics sessions start in onStart and end in onStop,
 * and only when the app reports live.
 */
package dk.garlarex.mobilbillet.common;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import dk.garlarex.mobilbillet.MBActivity;
import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.R;

public abstract class SingleFragmentActivity extends MBActivity implements ActionBarTitleController {
    private TextView mToolbarTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_actionbar);

        // Setup toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false); // to hide title shown in toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // mToolbarTitle is first set here and setActionBarTitle writes to it, so that method must
        // not be called before onCreate has run.
        mToolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        mToolbarTitle.setText(getToolbarTitle());
        // The activity title is kept in step with the custom toolbar text, even though the
        // toolbar's own title display is turned off.
        setTitle(getToolbarTitle());

        // Show fragment
        showFragment(getFragment(), false);
    }

    public abstract String getToolbarTitle();

    public abstract Fragment getFragment();

    private void showFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace removes any fragment already in the container; the tag comes from getTag and is
        // null unless a subclass overrides it.
        transaction.replace(R.id.fragment_container, fragment, getTag());
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /**
     * Override to give the hosted fragment a tag, so it can later be found with findFragmentByTag.
     */
    @Nullable
    protected String getTag() {
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves exactly like the back button.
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

    @Override
    public void setActionBarTitle(int stringResId) {
        mToolbarTitle.setText(stringResId);
    }
	
	 @Override
    protected void onStart() {
        super.onStart();
        // Analytics runs only when the app reports live, and onStop ends the session behind the
        // same check.
        if (MBApp.get().isLive()) {
            FlurryAgent.onStartSession(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (MBApp.get().isLive()) {
            FlurryAgent.onEndSession(this);
        }
    }
}
