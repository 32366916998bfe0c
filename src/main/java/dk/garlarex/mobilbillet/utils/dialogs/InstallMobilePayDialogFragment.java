/*
 * Offers to install MobilePay. The positive button launches the SDK's download intent from the
 * activity, and the negative button dismisses. An optional listener set through
 * setOnDialogClosedListener is notified from onStop.
 */
package dk.garlarex.mobilbillet.utils.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import dk.danskebank.mobilepay.sdk.MobilePay;
import dk.garlarex.mobilbillet.R;

public class InstallMobilePayDialogFragment extends DialogFragment {

  public static interface Listener {
    public void onMobilePayDialogClosed();
  }

  /**
   * A plain field set from code, null until setOnDialogClosedListener is called; while null,
   * onStop does nothing extra.
   */
  private Listener listener;

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    return new AlertDialog.Builder(getActivity())
        .setTitle(R.string.install_mobile_pay_dialog_title)
        .setMessage(R.string.install_mobile_pay_dialog_message)
        .setPositiveButton(R.string.install_mobile_pay_dialog_fragment_ok_button,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                // Skipped when the fragment is no longer attached, since both the application
                // context and the launch need the activity.
                if (getActivity() != null) {
                  Intent intent = MobilePay.getInstance().createDownloadMobilePayIntent(
                      getActivity().getApplicationContext());
                  getActivity().startActivity(intent);
                }
              }
            }
        )
        .setNegativeButton(R.string.install_mobile_pay_dialog_fragment_cancel_button,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                InstallMobilePayDialogFragment.this.dismiss();
              }
            }
        )
        .create();
  }

  public void setOnDialogClosedListener(Listener listener) {
    this.listener = listener;
  }

  /**
   * Fires on every stop, which covers dismissal but also the host going to the background, and
   * runs before super.onStop().
   */
  @Override
  public void onStop() {
    if (listener != null) {
      listener.onMobilePayDialogClosed();
    }
    super.onStop();
  }
}
