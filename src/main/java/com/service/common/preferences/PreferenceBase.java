/*
 * Wraps a settings screen hosted either by a PreferenceActivity or a PreferenceFragment, so
 * subclasses can find, add and remove preferences, start activities and write settings without
 * caring which host they have. Every write goes to the default SharedPreferences and then calls
 * backupManagerDataChanged, so the backup service learns of each change. File and folder picks are
 * stored either as a content URI with a persisted permission grant or as a plain path under a
 * second key, and storing one form always removes the other. The static helpers build the
 * top-level header list, whose entries relaunch a handler class with an action string and request
 * code 96. After dispose the host references are null, so methods that check the host do nothing
 * from then on.
 */
package com.service.common.preferences;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import app.core.BackupHelper;
import app.core.BaseAppDelegate;
import com.service.common.DialogUtils;
import com.service.common.R;
import file.export.FileHelper;
import util.ErrorReporter;
import util.StringUtils;

/**
 * Exactly one of the two hosts is non-null after construction; the host-dispatching methods below
 * check the activity first, then the fragment.
 */
public abstract class PreferenceBase {

    /**
     * Each action string is both the key of a header preference and the action of the Intent that
     * header launches.
     */
    public static final String ACTION_PREFS_LOCALBD = "PREFS_LOCALBD";
    public static final String ACTION_PREFS_ONLINEBD = "PREFS_ONLINEBD";
    public static final String ACTION_PREFS_LANGUAGES = "PREFS_LANGUAGES";
    public static final String ACTION_PREFS_ABOUT = "PREFS_ABOUT";
    public static final String ACTION_PREFS_SECURITY = "PREFS_SECURITY";
    /**
     * Request code used by both buildPreferenceScreen and openPreference when starting a settings
     * page.
     */
    public static final int RESULT_INTENT_PREFERENCE = 96;
    /**
     * Boolean extra set to true by setActivityRestart on the result Intent, so the caller's
     * onActivityResult can tell the screen asked for a restart.
     */
    public static final String KEY_RESTART_ACTIVITY = "RESTART_ACTIVITY";

    /**
     * Created in initialize from mContext; backupManagerDataChanged checks it for null anyway.
     */
    private BackupHelper backupManager;

    /**
     * Builds text1 joined with the formatted title of resource idstring, that title in turn joined
     * with text; the int overloads below resolve their resource ids first and call into this one.
     */
    private String getTipSummary(String text1, String text, int idstring) {
        return StringUtils.joinText(text1,
                StringUtils.joinText(StringUtils.formatTitle(mContext, mContext.getString(idstring)), text));
    }

    /**
     * Set only by the activity constructor, while fPreference is set only by the fragment
     * constructor.
     */
    private PreferenceActivity aPreference;
    public PreferenceFragment fPreference;
    /**
     * mActivity and mContext always refer to the same object; both are cleared by dispose.
     */
    public Activity mActivity;
    public Context mContext;

    private void takePersistableUriPermission(Uri folderUri, int takeFlags){
        FileHelper.takePersistable(mContext, folderUri, takeFlags, true);
    }

    /**
     * Both levels are checked because the helper's inner manager field can be null even when the
     * helper exists.
     */
    public void backupManagerDataChanged(){
        if(backupManager!=null && backupManager.backupManager!=null){
            backupManager.backupManager.dataChanged();
        }
    }

    /**
     * With scoped storage the picked URI gets a persisted read grant and is stored under
     * idsetting, removing keyFileName; otherwise the "FileName" extra is stored as a path under
     * keyFileName, removing idsetting. A null Intent leaves the settings unchanged.
     */
    public void saveSettingsFile(Intent data, String idsetting, String keyFileName){

        if (data != null) {
            if(FileHelper.supportsScopedStorage()){
                Uri fileUri = data.getData();
                FileHelper.takePersistable(mContext, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION, true);
                saveSettingsUri(idsetting, keyFileName, fileUri.toString());
            }else {
                Bundle localBundle = data.getExtras();
                String filelocal = localBundle.getString("FileName");
                saveSettingsFile(idsetting, keyFileName, filelocal);
            }
        }

    }

    public PreferenceBase(PreferenceActivity aPreference) {
        this.aPreference = aPreference;

        // The activity is itself the Context, so both fields point at it; initialize must come
        // after this because BackupHelper is built from mContext.
        mContext = mActivity = aPreference;

        initialize();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public PreferenceBase(PreferenceFragment fPreference) {
        this.fPreference = fPreference;

        // getActivity() is null while the fragment is detached, so this constructor must run once
        // the fragment is attached or mContext stays null.
        mActivity = fPreference.getActivity();
        mContext = mActivity;

        initialize();
    }

    /**
     * Adds the headers in this order: languages, the application's own data entries, download,
     * backups, the application's security entries, security, about. The application Context is
     * cast to BaseAppDelegate, so the app's Application class has to extend it or the cast throws.
     * The same root is returned after being filled.
     */
    public static PreferenceScreen buildPreferenceScreen(
            PreferenceScreen root, final Activity activity, Class<?> classHandler) {
        Preference.OnPreferenceClickListener preferenceListener = new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                activity.startActivityForResult(
                        preference.getIntent(), RESULT_INTENT_PREFERENCE);
                // Returning true marks the click handled, so the preference's own Intent is not
                // also started by the framework.
                return true;
            }
        };


        root.addPreference(getPreference(R.string.title_preference_languages, ACTION_PREFS_LANGUAGES, activity, classHandler, preferenceListener));
        BaseAppDelegate application = (BaseAppDelegate) activity.getApplicationContext();
        application.addDataPreferences(root, activity, classHandler, preferenceListener);
        root.addPreference(getPreference(R.string.title_download, ACTION_PREFS_ONLINEBD, activity, classHandler, preferenceListener));
        root.addPreference(getPreference(R.string.title_backups, ACTION_PREFS_LOCALBD, activity, classHandler, preferenceListener));

        application.addSecurityPreferences(root, activity, classHandler, preferenceListener);
        root.addPreference(getPreference(R.string.title_security, ACTION_PREFS_SECURITY, activity, classHandler, preferenceListener));
        root.addPreference(getPreference(R.string.title_about, ACTION_PREFS_ABOUT, activity, classHandler, preferenceListener));
        return root;
    }

    /**
     * Explicit Intent to classHandler; the action string tells that class which header was chosen.
     */
    public static Intent getIntentPreference(String strAction,
                                             Context context, Class<?> classHandler) {
        Intent mainPreferencesIntent = new Intent(context, classHandler);
        mainPreferencesIntent.setAction(strAction);
        return mainPreferencesIntent;
    }

    public static Preference getPreference(int resource, String strAction,
                                           Activity activity, Class<?> classHandler, Preference.OnPreferenceClickListener preferenceListener) {
        return getPreference(activity.getString(resource), strAction, activity, classHandler, preferenceListener);
    }

    /**
     * The key equals the action, so findPreference(ACTION_PREFS_ABOUT), for example, finds the
     * about header.
     */
    public static Preference getPreference(String title, String strAction,
                                           Activity activity, Class<?> classHandler, Preference.OnPreferenceClickListener preferenceListener) {
        Preference preference = new Preference(activity);

        preference.setKey(strAction);
        preference.setTitle(title);
        preference.setIntent(getIntentPreference(strAction, activity, classHandler));
        preference.setOnPreferenceClickListener(preferenceListener);

        return preference;
    }

    private String getSummaryTip(int textid, int idstring){
        return getTipSummary(textid, idstring, R.string.tip);
    }

    private String getSummaryWarning(int textid, int idstring){
        return getTipSummary(textid, idstring, R.string.warning);
    }

    private String getTipSummary(int textid, int idstring, int idstringImportant){
        return getTipSummary(mContext.getString(textid), mContext.getString(idstring), idstringImportant);

    }

    private void initialize() {
        backupManager = new BackupHelper(mContext);
    }

    private void saveSettingsFolder(Intent data, String idsetting, String keyFileName,
                                    boolean useUri, int fileAccess){
        if (data != null) {
            if(useUri && idsetting!=null) {
                Uri folderUri = data.getData();
                Uri folderCurrent = getSettingsUri(idsetting);
                if(folderCurrent!=null){
                    if(folderUri.equals(folderCurrent)){
                        takePersistableUriPermission(folderUri, fileAccess);
                        return;
                    }else{
                        releasePersistableUriPermission(folderCurrent, fileAccess);
                    }
                }
                takePersistableUriPermission(folderUri, fileAccess);
                saveSettingsUri(idsetting, keyFileName, folderUri.toString());
            }else{
                Bundle localBundle = data.getExtras();
                String folderFile = localBundle.getString("FileName");
                saveSettingsFile(idsetting, keyFileName, folderFile);
            }
        }

    }

    public static void setActivityRestart(Activity activity) {
        setActivityRestart(activity, true);
    }

    /**
     * The activity's own launch Intent is reused as result data, so the caller gets back its
     * original extras plus the restart flag; a new Intent is used only when there is none. With
     * isFinish false the result is held until the activity finishes later.
     */
    public static void setActivityRestart(Activity activity, boolean isFinish) {
        Intent result = activity.getIntent();

        if (result == null)
            result = new Intent();

        result.putExtra(KEY_RESTART_ACTIVITY, true);
        activity.setResult(Activity.RESULT_OK, result);

        if(isFinish){
            activity.finish();
        }
    }

    /**
     * One shared listener is attached to every found key, replacing any change listener it had;
     * keys not on the screen are skipped.
     */
    public void addBackupChangeListener(String... prefs){
        Preference.OnPreferenceChangeListener pBackupChange = getPrefBackupChangeListener();
        for(String key: prefs){
            Preference p = findPreference(key);
            if(p!=null){
                p.setOnPreferenceChangeListener(pBackupChange);
            }
        }
    }

    /**
     * With no host left, for example after dispose, this returns without doing anything.
     */
    public void addPreference(PreferenceCategory prefProxy) {
        PreferenceScreen prefAdvanced;
        if(aPreference!=null){
            prefAdvanced = aPreference.getPreferenceScreen();
        }else{
            if(fPreference!=null){
                prefAdvanced = fPreference.getPreferenceScreen();
            }else{
                return;
            }
        }
        prefAdvanced.addPreference(prefProxy);
    }

    public void close(){
        dispose();
    }

    /**
     * apply() writes asynchronously; the backup notice is sent right away, not after the write
     * lands on disk.
     */
    public void deleteSettings(String key) {
        SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor prefsPrivateEditor = prefManager.edit();
        prefsPrivateEditor.remove(key);
        prefsPrivateEditor.apply();
        backupManagerDataChanged();
    }

    public void dispose(){
        mActivity=null;
        mContext=null;
        aPreference=null;
        fPreference=null;
    }

    /**
     * Returns null when the key is absent or both hosts are null.
     */
    public Preference findPreference(CharSequence key) {
        if(aPreference!=null){
            return aPreference.findPreference(key);
        }else if(fPreference!=null){
            return fPreference.findPreference(key);
        }else{
            return null;
        }
    }

    /**
     * A new listener per call; returning true lets the framework persist the value before the
     * backup is flagged.
     */
    public Preference.OnPreferenceChangeListener getPrefBackupChangeListener(){
        return new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                backupManagerDataChanged();
                return true;
            }
        };
    }

    /**
     * A missing key and an empty stored string both give null, so callers treat them alike.
     */
    public Uri getSettingsUri(String key) {
        SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(mContext);
        String folder = prefManager.getString(key, "");
        if(!StringUtils.isNullOrEmpty(folder))
            return Uri.parse(folder);
        else
            return null;

    }

    public String getSummaryTip(String text, String idstringtip){
        return getTipSummary(text, idstringtip, R.string.tip);
    }

    public String getSummaryWarning(String text, String idstringtip){
        return getTipSummary(text, idstringtip, R.string.warning);
    }

    /**
     * Empty hooks for subclasses; the host screen has to forward these calls for overrides to run.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults){

    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {

    }

    public void onSaveInstanceState(Bundle outState) {

    }

    /**
     * Only on small screens is the page launched as its own MainPreferencesBase activity; false
     * tells the caller the page was not opened and it must show it another way.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public boolean openPreference(String strAction){
        if(DialogUtils.isSmallScreen(mContext)){
            Intent intent = getIntentPreference(strAction, mContext, MainPreferencesBase.class);
            mActivity.startActivityForResult(intent, RESULT_INTENT_PREFERENCE);
            return true;
        }else{
            return false;
        }
    }

    public void releasePersistableUriPermission(Uri folder, int takeFlags){
        try {
            // Persisted URI grants exist from API 19, so older devices skip the release; any
            // exception is reported, not rethrown.
            if (folder != null && Build.VERSION.SDK_INT >= 19) {
                ContentResolver resolver = mActivity.getContentResolver();
                resolver.releasePersistableUriPermission(folder, takeFlags);
            }
        }catch (Exception ex){
            ErrorReporter.reportError(ex, mActivity);
        }
    }

    /**
     * Releases the grant of the URI stored under idkey; if none is stored the URI is null and
     * nothing happens.
     */
    public void releasePersistableUriPermission(String idkey, int fileAccess){
        Uri folder = getSettingsUri(idkey);
        releasePersistableUriPermission(folder, fileAccess);
    }

    public void releasePersistableUriPermissionDocument(String idKeyDocument){
        releasePersistableUriPermission(idKeyDocument, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    public void removePreference(PreferenceCategory prefProxy) {
        PreferenceScreen prefAdvanced;
        if(aPreference!=null){
            prefAdvanced = aPreference.getPreferenceScreen();
        }else{
            if(fPreference!=null){
                prefAdvanced = fPreference.getPreferenceScreen();
            }else{
                return;
            }
        }
        prefAdvanced.removePreference(prefProxy);
    }

    /**
     * The Intent is read before setActivityRestart finishes the activity, and the same Intent
     * object then starts a fresh instance.
     */
    public void restartActivity(){
        Intent intent = mActivity.getIntent();
        PreferenceBase.setActivityRestart(mActivity);

        startActivity(intent);
    }

    public void saveSettings(String key, int value) {
        SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor prefsPrivateEditor = prefManager.edit();
        prefsPrivateEditor.putInt(key, value);
        prefsPrivateEditor.apply();
        backupManagerDataChanged();
    }

    public void saveSettings(String key, String value) {
        SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor prefsPrivateEditor = prefManager.edit();
        prefsPrivateEditor.putString(key, value);
        prefsPrivateEditor.apply();
        backupManagerDataChanged();
    }

    /**
     * Stores the plain path under keyFileName and drops the URI stored under key, the inverse of
     * saveSettingsUri.
     */
    public void saveSettingsFile(String key, String keyFileName, String file) {
        SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor prefsPrivateEditor = prefManager.edit();
        prefsPrivateEditor.remove(key);
        prefsPrivateEditor.putString(keyFileName, file);

        prefsPrivateEditor.apply();
        backupManagerDataChanged();
    }

    /**
     * Read-only grant; the URI form is used only when scoped storage is supported.
     */
    public void saveSettingsFolderRead(Intent data, String idsetting, String keyFileName){
        saveSettingsFolder(data, idsetting,  keyFileName,
                FileHelper.supportsScopedStorage(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /**
     * Writing needs both read and write grants; the URI form here depends on document-tree support
     * instead.
     */
    public void saveSettingsFolderWrite(Intent data, String idsetting, String keyFileName){
        saveSettingsFolder(data, idsetting,  keyFileName,
                FileHelper.supportsDocumentTree(), Intent.FLAG_GRANT_READ_URI_PERMISSION |
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    /**
     * Stores the URI under idsetting and drops any path under keyFileName, so only one form is
     * ever kept.
     */
    public void saveSettingsUri(String idsetting, String keyFileName, String uri){
        SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor prefsPrivateEditor = prefManager.edit();
        prefsPrivateEditor.putString(idsetting, uri);
        prefsPrivateEditor.remove(keyFileName);
        prefsPrivateEditor.apply();
        backupManagerDataChanged();
    }

    public void setPreparePreference(SharedPreferences prefManager,
                                     Preference.OnPreferenceChangeListener pChangePreferences, String idpreference){

        // The summary is set first; the listener is attached only if the key exists on the screen.
        Preference preferenceToPrepare = setSummaryValue(prefManager, idpreference);
        if(preferenceToPrepare!=null){
            preferenceToPrepare.setOnPreferenceChangeListener(pChangePreferences);
        }
    }

    /**
     * Checkboxes are skipped because their stored value is a boolean that getString cannot read.
     * For an EditTextPreference with a dialog message, that message and the stored string are
     * passed to StringUtils.formatText; otherwise the stored string itself becomes the summary.
     * Returns the found preference, null if absent.
     */
    public Preference setSummaryValue(SharedPreferences prefManager, String id) {
        Preference preference = findPreference(id);
        if (preference != null && !(preference instanceof CheckBoxPreference)) {
            String summary=null;
            if (preference instanceof EditTextPreference) {
                summary= (String) ((EditTextPreference) preference).getDialogMessage();
            }

            preference.setSummary( StringUtils.isNullOrEmpty(summary)?
                    prefManager.getString(id, ""):
                    StringUtils.formatText(mContext, summary, prefManager.getString(id, "")));
        }
        return preference;
    }

    public void startActivity(Intent intent) {

        if(aPreference!=null){
            aPreference.startActivity(intent);
        }else if(fPreference!=null){
            fPreference.startActivity(intent);
        }
    }

    /**
     * Going through the fragment makes the result arrive in the fragment's onActivityResult;
     * failures to start, such as no matching activity, are reported rather than thrown.
     */
    public void startActivityForResult(Intent intent,int requestCode){
        try {
            if (aPreference != null) {
                aPreference.startActivityForResult(intent, requestCode);
            } else if (fPreference != null) {
                fPreference.startActivityForResult(intent, requestCode);
            }
        }catch (Exception ex){
            ErrorReporter.reportError(ex, mActivity);
        }
    }

}
