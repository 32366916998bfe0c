/*
 * Shows a DatePickerDialog preset to a chosen day, today by default, and optionally bounded by a
 * minimum and a maximum date. The picked date goes to the listener set beforehand.
 */
package dk.garlarex.mobilbillet.utils.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment {

  private DatePickerDialog.OnDateSetListener mListener;

  private int mDay;
  private int mMonth;
  private int mYear;

  /**
   * Zero means no bound.
   */
  private long mMinDate;
  /**
   * Follows the same zero rule as mMinDate; both are epoch milliseconds handed to DatePicker.
   */
  private long mMaxDate;

  /**
   * Defaults to today when setCurrentDay is not called.
   */
  public DatePickerFragment() {
    final Calendar c = Calendar.getInstance();
    mDay = c.get(Calendar.DAY_OF_MONTH);
    mMonth = c.get(Calendar.MONTH);
    mYear = c.get(Calendar.YEAR);
  }

  public void setOnDateSelectedListener(DatePickerDialog.OnDateSetListener listener) {
    mListener = listener;
  }

  /**
   * Month is the zero-based Calendar.MONTH.
   */
  public void setCurrentDay(int day, int month, int year) {
    mDay = day;
    mMonth = month;
    mYear = year;
  }

  public void setMinDate(long minDate) {
    mMinDate = minDate;
  }

  public void setMaxDate(long maxDate) {
    mMaxDate = maxDate;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // All setters must run before the dialog is created, because their values are read only here.
    // The zero-based month goes to the dialog unchanged.
    DatePickerDialog dialog = new DatePickerDialog(getActivity(), mListener, mYear, mMonth, mDay);
    if (mMinDate != 0) {
      dialog.getDatePicker().setMinDate(mMinDate);
    }
    if (mMaxDate != 0) {
      dialog.getDatePicker().setMaxDate(mMaxDate);
    }
    return dialog;
  }
}
