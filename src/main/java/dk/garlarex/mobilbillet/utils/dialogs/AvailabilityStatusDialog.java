/*
 * Shows one non-cancelable alert with an API status message, found in the fragment manager by a
 * fixed tag. update() is the entry point. It compares the incoming status with the one recorded on
 * the previous call, which is kept in a static field shared by all instances, and checks whether a
 * tagged fragment is present. From that it shows, replaces, removes or leaves the dialog.
 * prepare() packs the message and two flags into the fragment arguments, and onCreateDialog reads
 * them to build the buttons and to decide whether closing also finishes the host activity.
 */
package dk.garlarex.mobilbillet.utils.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;

import dk.garlarex.mobilbillet.R;
import dk.garlarex.mobilbillet.model.ApiStatus;
import dk.garlarex.mobilbillet.utils.AppLog;
import dk.garlarex.mobilbillet.utils.intent.AndroidIntentCreator;

public class AvailabilityStatusDialog extends DialogFragment {

  private static final String TAG = "AvailabilityStatusDialog";
  private static final String FRAGMENT_TAG = "AvailabilityStatusDialogTag";
  private static final String MESSAGE_KEY = "MESSAGE_KEY";
  private static final String FINISH_ON_DISMISS_KEY = "FINISH_ON_DISMISS_KEY";
  private static final String SHOW_UPGRADE_KEY = "SHOW_UPGRADE_KEY";
  /**
   * Holds the status from the last update() call with a non-null status, whether or not it was
   * shown. Being static, it outlives any single dialog instance.
   */
  private static ApiStatus lastShownStatus = null;

  private static AvailabilityStatusDialog prepare(ApiStatus status) {
    Bundle args = new Bundle();
    args.putString(MESSAGE_KEY, status.message);
    // For an unavailable status, pressing OK or back also finishes the host activity.
    args.putBoolean(FINISH_ON_DISMISS_KEY, ! status.available);
    args.putBoolean(SHOW_UPGRADE_KEY, status.shouldUpgrade);
    AvailabilityStatusDialog dialogFragment = new AvailabilityStatusDialog();
    dialogFragment.setArguments(args);
    return dialogFragment;
  }

  public static void update(final ApiStatus status, FragmentManager manager) {
    if (status != null) {
      AppLog.debug(TAG, "update(" + status + ")" + status.hashCode());
      boolean alreadyOnScreen = manager.findFragmentByTag(FRAGMENT_TAG) != null;
      // The dialog is needed when the API is unavailable, or when a message arrives and no status
      // has been recorded yet. Example: a first update with available true and a message shows the
      // dialog. A second identical update gives needToShow false, and with the dialog on screen it
      // falls to the hide branch.
      boolean needToShow = ! status.available || (status.message != null && lastShownStatus == null);

      AppLog.debug(TAG, "update() alreadyOnScreen = " + alreadyOnScreen + " needToShow = " + needToShow + " lastShownStatus = " + lastShownStatus + " " + status.hashCode());
      if (needToShow && alreadyOnScreen && status.equals(lastShownStatus)) {
        AppLog.debug(TAG, "update() do nothing, same dialog already on screen " + status.hashCode());
        // same dialog is still on screen, do nothing
      } else if (needToShow && alreadyOnScreen && !status.equals(lastShownStatus)) {
        AppLog.debug(TAG, "update() show/hide" + status.hashCode());
        // different dialog is on screen, clear it and show the new
        manager.beginTransaction().remove(
            manager.findFragmentByTag(FRAGMENT_TAG)
        ).commit();
        prepare(status).show(manager, FRAGMENT_TAG);
      } else if (needToShow && !alreadyOnScreen) {
        AppLog.debug(TAG, "update() show " + status.hashCode());
        // no dialog on screen, show it up
        prepare(status).show(manager, FRAGMENT_TAG);
      } else if (!needToShow && alreadyOnScreen) {
        AppLog.debug(TAG, "update() hide " + status.hashCode());
        manager.beginTransaction().remove(
            manager.findFragmentByTag(FRAGMENT_TAG)
        ).commit();
      }
      // The status is recorded after every non-null update, including ones that skipped or hid the
      // dialog, so a later available status with a message no longer counts as needing to be
      // shown.
      lastShownStatus = status;
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity())
        .setMessage(getArguments().getString(MESSAGE_KEY))
        .setPositiveButton(R.string.api_status_check_dialog_button_ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {
            if (getArguments().getBoolean(FINISH_ON_DISMISS_KEY, false)) {
              getActivity().finish();
            }
            AvailabilityStatusDialog.this.dismiss();
          }
        })
        .setOnKeyListener(new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
          // Consumes the first back press (repeat count 0) and finishes the activity for an
          // unavailable status. The dialog is not dismissed here, because it is non-cancelable.
          if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (getArguments().getBoolean(FINISH_ON_DISMISS_KEY, false)) {
              getActivity().finish();
            }
            return true;
          }
          return false;
        }
      })
      .setCancelable(false);

    // The upgrade button tries the market intent first and falls back to createGooglePlayIntent()
    // when no activity can handle it.
    if (getArguments().getBoolean(SHOW_UPGRADE_KEY, false)) {
      alertDialogBuilder.setNegativeButton(R.string.api_status_check_dialog_button_upgrade, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          try {
            startActivity(AndroidIntentCreator.from(getContext()).createMarketIntent());
          } catch (ActivityNotFoundException anfe) {
            startActivity(AndroidIntentCreator.from(getContext()).createGooglePlayIntent());
          }
        }
      });
    }
    AlertDialog alertDialog = alertDialogBuilder.create();
    // Cancelable is set again on the built dialog and outside touches are ignored, so only the
    // buttons and the key handler act on it.
    alertDialog.setCancelable(false);
    alertDialog.setCanceledOnTouchOutside(false);

    return alertDialog;
  }

}
