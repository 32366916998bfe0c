/*
 * Fragment that inflates its layout and, once the view exists, fills its text-page view with the
 * ViaGuideline page.
 */
package dk.garlarex.mobilbillet.home.via;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import dk.garlarex.mobilbillet.BaseFragment;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.model.enums.TextPageName;
import dk.garlarex.mobilbillet.views.MBTextPageView;

public class ViaAddressInfoFragment extends BaseFragment {

    @Override
    protected int layoutRes() {
        return R.layout.fragment_via_address_info;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MBTextPageView textPageView = (MBTextPageView) view.findViewById(R.id.text_page);
        // The cast requires R.id.text_page in fragment_via_address_info to be an MBTextPageView.
        // The page is requested without fallback.
        textPageView.setTextPageWithoutFallback(TextPageName.ViaGuideline);
    }
}
