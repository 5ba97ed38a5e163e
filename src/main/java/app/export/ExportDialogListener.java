package app.export;

import android.content.DialogInterface;

import com.service.secretary.ExportS1Task;
import com.service.secretary.MainActivity;

import file.export.FileHelper;

/**
 * Starts the S-1 export of the month shown once the user confirms it for a month still unlocked.
 */
public class ExportDialogListener implements DialogInterface.OnClickListener
{
    public final MainActivity activity;

    public ExportDialogListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        new Thread(new ExportS1Task(activity, activity.period, FileHelper.ExportAction.Export)).start();
    }
}
