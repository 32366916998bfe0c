/*
 * Final registration step: shows the Android terms-and-conditions text page, and its continue
 * button asks the host LoginRegistrationActivity to create the account. The host must be a
 * LoginRegistrationActivity, since both the button and onResume cast getActivity() to it.
 */
package dk.garlarex.mobilbillet.login;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;

import dk.garlarex.mobilbillet.BaseFragment;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.model.enums.TextPageName;
import dk.garlarex.mobilbillet.views.MBTextPageView;

public class LoginCreateAccStepFinalFragment extends BaseFragment {

    @Override
    protected int layoutRes() {
        return R.layout.fragment_create_acc_step_final_terms;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MBTextPageView mbTextPageView = (MBTextPageView)view.findViewById(R.id.login_createacc_step_final_terms_page_body);
        // The page body shows the terms text chosen by TextPageName rather than a fixed layout
        // string.
        mbTextPageView.setTextPage(TextPageName.TermsAndConditionsAndroid);

        Button action = (Button)view.findViewById(R.id.btn_action_continue);
        // Account creation itself happens in the host activity, which holds the request gathered
        // by the earlier steps.
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoginRegistrationActivity) getActivity()).performCreateAccount();
            }
        });
    }

    @Override
    public void onResume() {
        // The title is set on every resume, so it is restored whenever this step comes back into
        // view.
        super.onResume();
        ((LoginRegistrationActivity) getActivity()).setActionBarTitle(R.string.login_createacc_actionbar_step_final_title);
    }
}
