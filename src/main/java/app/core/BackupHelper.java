/*
 * Wraps Android's BackupManager so callers can report changed data for backup. Callers obtain an
 * instance through create, which returns null instead of failing, and then call notifyDataChanged.
 */
package app.core;

import android.annotation.TargetApi;
import android.app.backup.BackupManager;
import android.content.Context;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.FROYO)
public class BackupHelper
{

  public BackupManager backupManager;

  public BackupHelper(Context context)
  {
    backupManager = new BackupManager(context);
  }

  /**
   * Catches any Throwable, including errors raised while the BackupManager class is loaded, and
   * returns null; callers must check for null before use.
   */
  public static BackupHelper create(Context context)
  {
    BackupHelper instance;
    try
    {
      instance = new BackupHelper(context);
    }
    catch (Throwable ex)
    {
      instance = null;
    }
    return instance;
  }

  public void notifyDataChanged()
  {
    BackupManager bm;
    // The field is public, so it is read once into a local and null-checked before dataChanged is
    // called.
    if ((bm = backupManager) != null)
      bm.dataChanged();
  }

}
