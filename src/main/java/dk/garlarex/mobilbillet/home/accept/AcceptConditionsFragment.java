/*
 * Shows the terms and conditions text page and an accept button. Pressing accept sets RESULT_OK on
 * the host activity and closes it, which consumeActivityResult reads as acceptance. Leaving the
 * screen any other way keeps the platform's default canceled result.
 */
package dk.garlarex.mobilbillet.home.accept;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import dk.garlarex.mobilbillet.BaseFragment;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.model.enums.TextPageName;
import dk.garlarex.mobilbillet.views.MBTextPageView;

public class AcceptConditionsFragment extends BaseFragment {
    @Override
    protected int layoutRes() {
        return R.layout.fragment_accept_conditions;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MBTextPageView textPageView = (MBTextPageView)view.findViewById(R.id.text_page_terms_and_conditions);
        textPageView.setTextPage(TextPageName.TermsAndConditionsAndroid);

        view.findViewById(R.id.btn_action_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result must be set before finish, or the caller sees the default canceled
                // result.
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        });
    }
}
