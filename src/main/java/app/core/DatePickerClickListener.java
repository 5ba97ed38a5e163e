/*
 * Dialog button listener that passes the date currently shown by a DatePicker on to a date-set
 * listener.
 */
package app.core;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;

public class DatePickerClickListener implements DialogInterface.OnClickListener
{
  public final DatePicker picker;
  public final DatePickerDialog.OnDateSetListener listener;

  public DatePickerClickListener(DatePickerDialog.OnDateSetListener listener, DatePicker picker)
  {
    this.listener = listener;
    this.picker = picker;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    // The button index is ignored, so every button wired to this listener reports the date; the
    // month comes straight from DatePicker and is zero-based.
    listener.onDateSet(picker, picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
  }
}
