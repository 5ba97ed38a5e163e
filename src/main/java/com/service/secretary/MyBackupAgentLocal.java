/*
 * Backup agent that registers the app's named SharedPreferences files for backup under the helper
 * key prefLocal. After a restore, it removes the export target locations for the S1, S21 and S88
 * exports from the default preferences. Those exports then have no stored file or folder until one
 * is picked again.
 */
package com.service.secretary;

import android.app.backup.SharedPreferencesBackupHelper;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.core.PrefsBackupAgent;
import file.export.FileHelper;

public class MyBackupAgentLocal
  extends PrefsBackupAgent
{
  //=============================================================================================
  @Override
  public void onCreate()
  { super.onCreate();
    SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, "main", "attendance", "publisher", "publisher_aux",
        "publisher_rpt", "publisher_ina", "publisher_s10", "service", "publisher", "temp");
    addHelper("prefLocal", helper);
  } // onCreate

  //=============================================================================================
  @Override
  public void onRestoreFinished()
  { super.onRestoreFinished();

    // Drop the restored export file and folder locations
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor editor = prefs.edit();

    final String prefExportS1 = "prefExportS1";
    final String prefExportS1FileUri = prefExportS1 + "FileUri";
    // If a file URI was stored, the export value and URI are removed; otherwise, only on scoped
    // storage, the export value and plain file path are removed. The folder URI is removed in
    // every case.
    if (prefs.contains(prefExportS1FileUri))
    { editor.remove(prefExportS1);
      editor.remove(prefExportS1FileUri);
    } // if
    else
    if (FileHelper.supportsScopedStorage())
    { editor.remove(prefExportS1);
      editor.remove(prefExportS1 + "File");
    } // if
    editor.remove(prefExportS1 + "FolderUri");

    final String prefExportS21 = "prefExportS21";
    final String prefExportS21FileUri = prefExportS21 + "FileUri";
    if (prefs.contains(prefExportS21FileUri))
    { editor.remove(prefExportS21);
      editor.remove(prefExportS21FileUri);
    } // if
    else
    if (FileHelper.supportsScopedStorage())
    { editor.remove(prefExportS21);
      editor.remove(prefExportS21 + "File");
    } // if
    editor.remove(prefExportS21 + "FolderUri");

    final String prefExportS88 = "prefExportS88";
    final String prefExportS88FileUri = prefExportS88 + "FileUri";
    if (prefs.contains(prefExportS88FileUri))
    { editor.remove(prefExportS88);
      editor.remove(prefExportS88FileUri);
    } // if
    else
    if (FileHelper.supportsScopedStorage())
    { editor.remove(prefExportS88);
      editor.remove(prefExportS88 + "File");
    } // if

    editor.remove(prefExportS88 + "FolderUri");

    // apply writes the removals in the background without blocking onRestoreFinished.
    editor.apply();
  }

} // End "MyBackupAgentLocal" class definition
