/*
 * Dialog button handler: whichever button is pressed, it calls lockMonths(true) on the stored
 * MainActivity.
 */
package app.export;

import android.content.DialogInterface;

import com.service.secretary.MainActivity;

public class MainDialogClickListener implements DialogInterface.OnClickListener
{
    public final MainActivity activity;

    public MainDialogClickListener(MainActivity owner)
    {
        this.activity = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        activity.lockMonths(true);
    }
}
