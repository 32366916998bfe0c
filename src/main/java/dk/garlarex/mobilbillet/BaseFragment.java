package dk.garlarex.mobilbillet;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the app's screens: the view is the layout that the subclass names in layoutRes().
 */
public abstract class BaseFragment extends Fragment {

    @LayoutRes
    protected abstract int layoutRes();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false: the fragment manager adds the view to the container itself, and
        // the container only supplies layout params.
        return inflater.inflate(layoutRes(), container, false);
    }
}
