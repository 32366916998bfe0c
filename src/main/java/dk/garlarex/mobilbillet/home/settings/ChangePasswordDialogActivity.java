/*
 * Reads the forced flag from the starting intent, sets up the two fields and the buttons, and
 * keeps saving disabled until the password requirements loader calls back with the rules. Saving
 * checks both fields locally against those rules, then sends the new password to the server with
 * the save button disabled. On success the account's password-change-needed flag is cleared for
 * the profile's phone number and the screen closes. On an error the button is enabled again and
 * the error is shown on the password field.
 */
package dk.garlarex.mobilbillet.home.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import dk.garlarex.mobilbillet.MBActivity;
import dk.garlarex.mobilbillet.MBApp;
import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.account.AccountManager;
import dk.garlarex.mobilbillet.model.SetPasswordModel;
import dk.garlarex.mobilbillet.remote.NetworkClient;
import dk.garlarex.mobilbillet.remote.NetworkingError;
import dk.garlarex.mobilbillet.remote.PasswordRequirements;
import dk.garlarex.mobilbillet.utils.ValidityHelper;
import dk.garlarex.mobilbillet.utils.password.requirements.PasswordRequirementsLoader;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Dialog-styled screen for a new password, typed twice, checked against the server's password
 * requirements and set on the server. After a login with a temporary password it is shown forced:
 * it cannot be cancelled until a new password is set.
 */
public class ChangePasswordDialogActivity extends MBActivity implements PasswordRequirementsLoader.Listener {
    /**
     * Intent extra key for the forced flag. A missing extra reads as false, so a plain start is
     * not forced.
     */
    private static final String EXTRA_FORCED = "extra.forced";

    private EditText password;
    private EditText passwordRepeat;
    private View saveButton;
    private PasswordRequirements requirements;
    /**
     * True only when started with the forced extra. It hides cancel, ignores back and stops an
     * outside touch from closing the window.
     */
    private boolean forced;

    public static void show(Context context, boolean forced) {
        Intent intent = new Intent(context, ChangePasswordDialogActivity.class);
        intent.putExtra(EXTRA_FORCED, forced);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password_dialog);
        forced = getIntent().getBooleanExtra(EXTRA_FORCED, false);
        // An outside touch closes the dialog-styled window only when it is not forced.
        setFinishOnTouchOutside(!forced);

        password = (EditText) findViewById(R.id.edit_password);
        passwordRepeat = (EditText) findViewById(R.id.edit_password_repeat);
        saveButton = findViewById(R.id.btn_action_save);
        View cancelButton = findViewById(R.id.btn_action_cancel);
        cancelButton.setVisibility(forced ? View.GONE : View.VISIBLE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePassword();
            }
        });

        // Saving waits for the requirements, which the password is checked against.
        saveButton.setEnabled(false);
        // Passes this activity as the listener, so its onRequirementsLoaded stores the rules and
        // enables save.
        MBApp.getPasswordRequirementsHelper(this).loadPasswordRequirements(this);
    }

    @Override
    public void onRequirementsLoaded(PasswordRequirements requirements) {
        // Kept for savePassword, which passes the same rules to the check and to the error
        // message.
        this.requirements = requirements;
        saveButton.setEnabled(true);
    }

    private void savePassword() {
        final String newPassword = password.getText().toString();
        // Compares the two typed values and checks the first against the loaded requirements. Any
        // result other than VALID is a code that showPasswordValidityError turns into the message
        // on the fields.
        int validity = ValidityHelper.isValidPassword(newPassword, passwordRepeat.getText().toString(), requirements);
        if (validity != ValidityHelper.VALID) {
            ValidityHelper.showPasswordValidityError(password, passwordRepeat, validity, requirements);
            return;
        }

        // Disabled while the call is in flight, so repeated taps do not send several requests.
        // Both callbacks enable it again unless the screen is closing.
        saveButton.setEnabled(false);
        NetworkClient.get(this).getGarlarexAPI().setPassword(SetPasswordModel.from(newPassword))
                .enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        // The answer may arrive after the screen was left. Views are then not
                        // touched and finish is not called again.
                        if (isFinishing()) {
                            return;
                        }
                        saveButton.setEnabled(true);
                        if (response.isSuccess()) {
                            AccountManager accountManager = MBApp.getAccountManager(ChangePasswordDialogActivity.this);
                            // Clears the password-change-needed flag, keyed by the logged-in
                            // profile's phone number, only after the server accepted the new
                            // password.
                            accountManager.setPasswordChangeNeeded(accountManager.getProfile().getPhoneNumber(), false);
                            Toast.makeText(ChangePasswordDialogActivity.this, R.string.uisuccess_password_changed, Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            // The server refused the password. The error built from the response
                            // is shown on the password field, and the user can edit and retry.
                            NetworkingError.from(response).showToUser(password);
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        if (!isFinishing()) {
                            saveButton.setEnabled(true);
                            // The request failed, for example with no connection. Save is enabled
                            // again so the user can retry.
                            NetworkingError.from(t).showToUser(password);
                        }
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // A forced change can only be left by setting a new password.
        if (!forced) {
            super.onBackPressed();
        }
    }
}
