/*
 * Shows the confirmation step after a temporary password was sent; its one action finishes the
 * host activity.
 */
package dk.garlarex.mobilbillet.login;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;

import dk.garlarex.mobilbillet.BaseFragment;
import dk.garlarex.mobilbillet.R;

public class LoginForgotPassStepTwoFragment extends BaseFragment {

    private static final String EXTRA_NUMBER = "extra.number";

    /**
     * Builds the fragment with the phone number that the temporary password was sent to; the
     * annotation requires number to be non-null.
     */
    public static Fragment newInstance(@NonNull String number) {
        Fragment fragment = new LoginForgotPassStepTwoFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_NUMBER, number);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int layoutRes() {
        return R.layout.fragment_login_forgotpass_step_two;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button buttonAction = (Button) view.findViewById(R.id.btn_action);
        buttonAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the host is LoginForgotPasswordActivity, finishing runs its finish
                // override, which returns the stored number as a result after a successful send.
                getActivity().finish();
            }
        });
    }
}
