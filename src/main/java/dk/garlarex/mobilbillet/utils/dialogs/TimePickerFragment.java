/*
 * Wraps a 24-hour TimePickerDialog. Its start time defaults to the time at construction and can be
 * overridden with setCurrentTime before the dialog is created. The listener receives the picked
 * time.
 */
package dk.garlarex.mobilbillet.utils.dialogs;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment {

  private TimePickerDialog.OnTimeSetListener mListener;

  private int mHour;
  private int mMinute;

  public TimePickerFragment() {
    // Use the current time as the default values for the picker
    final Calendar c = Calendar.getInstance();
    mHour = c.get(Calendar.HOUR_OF_DAY);
    mMinute = c.get(Calendar.MINUTE);
  }

  /**
   * Returns this so the listener can be set in the same expression as construction.
   */
  public TimePickerFragment setListener(TimePickerDialog.OnTimeSetListener listener) {
    mListener = listener;
    return this;
  }

  public void setCurrentTime(int hour, int minute) {
    mHour = hour;
    mMinute = minute;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    return new TimePickerDialog(getActivity(), mListener, mHour, mMinute, true);
  }
}
