/*
 * Application delegate that installs secondary dex files at startup when the VM does not load them
 * itself, and gives WorkManager a default configuration. It supplies the shared base framework
 * with this app's settings: database name and opener, content authority, language and update-note
 * arrays, and the reflected string resource fields. Preference screens are keyed by PREFS_GENERAL,
 * PREFS_IMPORT, PREFS_EXPORT and three export sub-keys. These keys are mapped in three parallel
 * chains: one loads the XML and wraps it, one creates the fragment, and one returns the fragment
 * class name. A new key has to be added to all three chains, and the top-level entries are exposed
 * through the add methods and the headers.
 */
package com.service.secretary;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;

import androidx.work.Configuration;

import app.core.BaseAppDelegate;
import app.db.DbAdapter;
import com.service.common.preferences.PreferenceBase;
import com.service.common.preferences.PreferenceFragmentBase;
import com.service.secretary.preferences.ExportPreference;
import com.service.secretary.preferences.ExportPreferenceFragment;
import com.service.secretary.preferences.ExportS1Preference;
import com.service.secretary.preferences.ExportS1PreferenceFragment;
import com.service.secretary.preferences.ExportS21Preference;
import com.service.secretary.preferences.ExportS21PreferenceFragment;
import com.service.secretary.preferences.ExportS88Preference;
import com.service.secretary.preferences.ExportS88PreferenceFragment;
import com.service.secretary.preferences.GeneralPreference;
import com.service.secretary.preferences.GeneralPreferenceFragment;
import com.service.secretary.preferences.ImportPreference;
import com.service.secretary.preferences.ImportPreferenceFragment;
import dex.SecondaryDexInstaller;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;

/**
 * Implementing Configuration.Provider lets WorkManager initialise on demand with the configuration
 * returned below.
 */
public class MyApplication extends BaseAppDelegate implements Configuration.Provider
{
  //=============================================================================================
  // WorkManager starts on its first use with this configuration.
  @Override
  public Configuration getWorkManagerConfiguration()
  { return new Configuration.Builder().build();
  } // getWorkManagerConfiguration

  //=============================================================================================
  @Override
  public void attachBaseContext(Context base)
  { super.attachBaseContext(base);
    // Install the secondary dex files unless the VM loads them itself
    Set<File> installedApks = SecondaryDexInstaller.installedApks;
    Log.i("MultiDex", "Installing application");
    String message;
    // When the VM loads secondary dex files itself, nothing is installed and only the message is
    // logged.
    if (SecondaryDexInstaller.vmSupportsMultidex)
      message = "VM has multidex support, MultiDex support library is disabled.";
    else
    { try
      { ApplicationInfo applicationInfo;
        // On a test Context, getApplicationInfo may throw; that case is treated like a missing
        // ApplicationInfo.
        try
        { applicationInfo = getApplicationInfo();
        }
        catch (RuntimeException e)
        { Log.w("MultiDex",
                "Failure while trying to obtain ApplicationInfo from Context. Must be running in test mode. Skip patching.",
                e);
          applicationInfo = null;
        }
        if (applicationInfo == null)
        { Log.i("MultiDex",
                "No ApplicationInfo available, i.e. running on a test Context: MultiDex support library is disabled.");
          // Leaves early without installing and without logging the final message.
          return;
        }
        // Passes the APK path and the app data directory so the secondary dex files can be loaded.
        SecondaryDexInstaller.installSecondaryDexes(this, new File(applicationInfo.sourceDir), new File(applicationInfo.dataDir),
                "secondary-dexes", "", true);
        message = "install done";
      }
      catch (Exception e)
      { Log.e("MultiDex", "MultiDex installation failure", e);
        // Any install failure aborts startup; only the message is carried into the new exception,
        // and the full trace goes to the log line above.
        throw new RuntimeException(new StringBuilder("MultiDex installation failed (").append(e.getMessage()).append(").")
                .toString());
      }
    }
    Log.i("MultiDex", message);
  }

  //=============================================================================================
  @Override
  public void addSecurityPreferences(PreferenceScreen root, Activity activity, Class<?> fragmentClass, Preference.OnPreferenceClickListener prefListener)
  { root.addPreference(PreferenceBase.getPreference(2131624225, "PREFS_IMPORT", activity, fragmentClass, prefListener));
    root.addPreference(PreferenceBase.getPreference(2131624196, "PREFS_EXPORT", activity, fragmentClass, prefListener));
  } // AddSecurityPreferences

  //=============================================================================================
  @Override
  public void addDataPreferences(PreferenceScreen root, Activity activity, Class<?> fragmentClass, Preference.OnPreferenceClickListener prefListener)
  { root.addPreference(PreferenceBase.getPreference(2131624293, "PREFS_GENERAL", activity, fragmentClass, prefListener));
  } // addDataPreferences

  //=============================================================================================
  @Override
  public String getDatabaseName()
  { return "bss";
  } // getDatabaseName

  //=============================================================================================
  @Override
  public DbAdapter openDatabase(Context context, boolean readOnly)
  { PublisherDatabase database = new PublisherDatabase(context, readOnly);
    database.open();
    return database;
  } // openDatabase

  //=============================================================================================
  @Override
  public String getAuthority()
  { return "ServiceSecretary";
  } // getAuthority

  //=============================================================================================
  @Override
  public PreferenceBase createPreference(PreferenceActivity caller, String key)
  { PreferenceBase preference = null;
    // An unknown key loads no XML and returns null.
    if (key.equals("PREFS_GENERAL"))
    { caller.addPreferencesFromResource(R.xml.preferences_general);
      preference = new GeneralPreference(caller);
    } // if
    else
    if (key.equals("PREFS_IMPORT"))
    { caller.addPreferencesFromResource(R.xml.preferences_import);
      preference = new ImportPreference(caller);
    } // if
    else
    if (key.equals("PREFS_EXPORT"))
    { caller.addPreferencesFromResource(R.xml.preferences_export);
      preference = new ExportPreference(caller);
    } // if
    else
    if (key.equals("PREFS_EXPORT_S21"))
    { caller.addPreferencesFromResource(R.xml.preferences_export_s21);
      preference = new ExportS21Preference(caller);
    } // if
    else
    if (key.equals("PREFS_EXPORT_S1"))
    { caller.addPreferencesFromResource(R.xml.preferences_export_s1);
      preference = new ExportS1Preference(caller);
    } // if
    else
    if (key.equals("PREFS_EXPORT_S88"))
    { caller.addPreferencesFromResource(R.xml.preferences_export_s88);
      preference = new ExportS88Preference(caller);
    } // if
    return preference;
  } // CreatePreference

  //=============================================================================================
  @Override
  public PreferenceFragmentBase createPreferenceFragment(String key)
  { PreferenceFragmentBase fragment = null;
    // Uses the same keys as createPreference; an unknown key gives null.
    if (key.equals("PREFS_GENERAL"))
      fragment = new GeneralPreferenceFragment();
    else
    if (key.equals("PREFS_IMPORT"))
      fragment = new ImportPreferenceFragment();
    else
    if (key.equals("PREFS_EXPORT"))
      fragment = new ExportPreferenceFragment();
    else
    if (key.equals("PREFS_EXPORT_S21"))
      fragment = new ExportS21PreferenceFragment();
    else
    if (key.equals("PREFS_EXPORT_S1"))
      fragment = new ExportS1PreferenceFragment();
    else
    if (key.equals("PREFS_EXPORT_S88"))
      fragment = new ExportS88PreferenceFragment();
    return fragment;
  } // createPreferenceFragment

  //=============================================================================================
  @Override
  public String getPreferenceKey(String key)
  { String fragmentName = null;
    Class<?> fragment = null;
    if (key.equals("PREFS_GENERAL"))
      fragment = GeneralPreferenceFragment.class;
    else
    if (key.equals("PREFS_IMPORT"))
      fragment = ImportPreferenceFragment.class;
    else
    if (key.equals("PREFS_EXPORT"))
      fragment = ExportPreferenceFragment.class;
    else
    if (key.equals("PREFS_EXPORT_S21"))
      fragment = ExportS21PreferenceFragment.class;
    else
    if (key.equals("PREFS_EXPORT_S1"))
      fragment = ExportS1PreferenceFragment.class;
    else
    if (key.equals("PREFS_EXPORT_S88"))
      fragment = ExportS88PreferenceFragment.class;
    // Converts the matched fragment class to its name; an unknown key gives null.
    if (fragment != null)
      fragmentName = fragment.getName();
    return fragmentName;
  } // getPreferenceKey

  //=============================================================================================
  @Override
  public int getLanguageNamesId()
  { return R.array.LanguagesName;
  } // getLanguageNamesId

  //=============================================================================================
  @Override
  public int getLanguageValuesId()
  { return R.array.LanguagesValues;
  } // getLanguageValuesId

  //=============================================================================================
  @Override
  public int getUpdateNotesId()
  { return R.array.updateNotes;
  } // getUpdateNotesId

  //=============================================================================================
  @Override
  public int getUpdateVersionsId()
  { return R.array.updateVersions;
  } // getUpdateVersionsId

  //=============================================================================================
  @Override
  public Field[] getFields()
  { return R.string.class.getFields();
  } // getFields

  //=============================================================================================
  @Override
  public String getPackageKey()
  { return "attendance";
  } // getPackageKey

  //=============================================================================================
  @Override
  public boolean isFeatureEnabled(Context context)
  { restoreInBackground(context, true);
    return false;
  } // isFeatureEnabled

  //=============================================================================================
  @Override
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public void addHeaders(List<PreferenceActivity.Header> target, Context context)
  { PreferenceActivity.Header header = new PreferenceActivity.Header();
    header.fragment = ImportPreferenceFragment.class.getName();
    header.titleRes = 2131624225;
    target.add(header);

    header = new PreferenceActivity.Header();
    header.fragment = ExportPreferenceFragment.class.getName();
    header.titleRes = 2131624196;
    target.add(header);
  } // addHeaders

  //=============================================================================================
  @Override
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public void addHeadersList(List<PreferenceActivity.Header> target)
  { PreferenceActivity.Header header = new PreferenceActivity.Header();
    // Only the general preferences header is added here.
    header.fragment = GeneralPreferenceFragment.class.getName();
    header.titleRes = 2131624293;
    target.add(header);
  } // addHeadersList

} // End "MyApplication" class definition
