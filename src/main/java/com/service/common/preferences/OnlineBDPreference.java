/*
 * Runs the online database backup page: LoadPreferences wires click and change listeners onto
 * preferences loaded from XML, and onActivityResult continues the flows those listeners start.
 * Backup and restore use the stored default account when there is one; otherwise they launch a
 * sign-in whose result, under code 1003 or 1004, supplies the account and resumes the action.
 * Turning on the default-account or auto-backup box is refused at first and checked later, after
 * sign-in (1005) or after the asynchronous Drive check in connectAutoBackup. myDriveAccount
 * carries the account from a listener to the matching result.
 */
package com.service.common.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.service.common.DialogUtils;
import com.service.secretary.R;

import app.core.BaseAppDelegate;

import app.db.DbAdapter;

import app.drive.BackupErrorCallback;
import app.drive.DeleteResultCallback;
import app.drive.DeleteFilesTask;
import app.drive.BackupToggleErrorHandler;
import app.drive.BackupToggleSuccessHandler;
import app.drive.ListAppDataFileTask;
import app.drive.DriveBackupManager;

import util.ErrorReporter;
import util.StringUtils;

public class OnlineBDPreference extends PreferenceBase {
	/**
	 * Both keys must match the entries in the page XML, since findPreference looks the checkboxes
	 * up by them.
	 */
	public final static String KeyPrefDBOnlineBackupAuto="prefDBOnlineBackupAuto";
	public final static String KeyPrefDBOnlineRestoreMenu="prefDBOnlineRestoreMenu";

	private CheckBoxPreference prefDBOnlineAccountDefault;

	private CheckBoxPreference prefDBOnlineBackupAuto;

	private CheckBoxPreference prefDBOnlineRestoreMenu;

	private Preference prefDBOnlineBackupClear;
	
	/**
	 * Account for the next backup or restore, filled by readDefaultAccount or readAccount and
	 * stored by saveDefaultAccount.
	 */
	private String myDriveAccount;

	
	public OnlineBDPreference(PreferenceActivity activity) {
		super(activity);
		LoadPreferences();
	}

	public OnlineBDPreference(PreferenceFragment fragment) {
		super(fragment);
		LoadPreferences();
	}

	private String GetAccountDefault(){
		return DriveBackupManager.getDefaultAccount(mContext);
	}
	    
    private void LoadPreferences(){
    	
		// The casts require these keys to be screen entries in the XML, or a ClassCastException
		// follows; a missing key gives a NullPointerException on the next line.
		Preference prefDBOnlineBackup=(PreferenceScreen) findPreference("prefDBOnlineBackup");
		prefDBOnlineBackup.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference){
				Context media=mActivity;
				// Backup is blocked with a message when the application delegate reports no
				// publishers for this context.
				if(((BaseAppDelegate) media.getApplicationContext()).isPublishersEmpty(media)){
					ErrorReporter.showMessage(mContext, R.string.msgNotPublisher);
				}else{
					// True only when a default account is already stored; otherwise sign-in starts
					// and onActivityResult resumes the backup under code 1003.
					if(readDefaultAccount(1003)){
						saveFileToDrive();
					}
				}
				return true;
			}
		});

		Preference prefDBOnlineRestore=(PreferenceScreen) findPreference("prefDBOnlineRestore");
		prefDBOnlineRestore.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference){
				if(readDefaultAccount(1004)){
					restoreFileFromDrive();
				}
				return true;
			}
		});

		prefDBOnlineAccountDefault=(CheckBoxPreference) findPreference("prefDBOnlineAccountDefault");
		prefDBOnlineAccountDefault.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean valid = true;
				// Returning false keeps the box unchecked while sign-in runs; case 1005 in
				// onActivityResult checks it once an account comes back. Unchecking is accepted at
				// once and also clears auto-backup and disables the entries that need an account.
				if(newValue.equals(true)){
					chooseDefaultAccount();
					valid = false;
				}else{
					SetAccountDefault(false);
					prefDBOnlineBackupAuto.setChecked(false);
					backupManagerDataChanged();
				}
				return valid;
			}
		});

		prefDBOnlineBackupAuto=(CheckBoxPreference) findPreference(KeyPrefDBOnlineBackupAuto);
		prefDBOnlineBackupAuto.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean valid=true;
				// Enabling is always refused here: with a default account the Drive check in
				// connectAutoBackup decides, otherwise sign-in runs first and its 1005 result
				// calls connectAutoBackup.
				if(newValue.equals(true)){
					if(prefDBOnlineAccountDefault.isChecked()){
						connectAutoBackup();
					}else{
						chooseDefaultAccount();
					}
					valid=false;
				}else{
					backupManagerDataChanged();
				}
				return valid;
			}
		});
		
		prefDBOnlineRestoreMenu=(CheckBoxPreference) findPreference(KeyPrefDBOnlineRestoreMenu);
		prefDBOnlineRestoreMenu.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Every change is accepted, so the stored value follows the checkbox.
				return true;
			}
		});

		prefDBOnlineBackupClear=(Preference) findPreference("prefDBOnlineBackupClear");
		prefDBOnlineBackupClear.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference){
				new AlertDialog.Builder(mContext)
			    .setIcon(DialogUtils.getAlertIcon(mContext)) 
			    .setTitle(R.string.app_name)
			    .setMessage(R.string.msgDeleteFromDrive)
			    .setPositiveButton(android.R.string.yes, new OnClickListener() {
	
			        public void onClick(DialogInterface dialog, int which) {
						DriveBackupManager mgr = new DriveBackupManager(mActivity);
						try{
							// Deletion starts only when Play services, the network and the Drive
							// app-data permission are all present; DeleteFilesTask runs on
							// mgr.executor and the two callbacks report the outcome. An exception
							// on the way is logged rather than shown.
							if (mgr.ensurePlayServices() && DialogUtils.isNetworkAvailable(mgr.context, true)
									&& mgr.hasPermission(mgr.getSignedInAccount(), "https://www.googleapis.com/auth/drive.appdata")) {
								ErrorReporter.showMessage(mgr.context, R.string.msgWait);
								Task task = Tasks.call(mgr.executor, new DeleteFilesTask(mgr));
								task.addOnSuccessListener(new DeleteResultCallback(mgr));
								task.addOnFailureListener(new BackupErrorCallback(mgr));
							}
						} catch (Exception e) {
							ErrorReporter.logError(e,mgr.context);
						}
			        }
	
			    })
			    .setNegativeButton(android.R.string.cancel, null)
			    .show();
				
				// The click reports false even though the confirmation dialog has been shown.
				return false;
			}
		});

    	// Must run last, after every field is assigned, because it uses prefDBOnlineRestoreMenu
    	// and prefDBOnlineBackupClear.
    	SetAccountDefault();
    }

    private void SetAccountDefault(){
    	SetAccountDefault(prefDBOnlineAccountDefault.isChecked());
    }
    /**
     * The restore-menu and clear entries follow the checked flag; the summary shown while checked
     * is the stored default account.
     */
    private void SetAccountDefault(boolean checked){
    	prefDBOnlineAccountDefault.setSummaryOn(GetAccountDefault());
    	prefDBOnlineRestoreMenu.setEnabled(checked);
    	prefDBOnlineBackupClear.setEnabled(checked);
    }
    
    public void saveDefaultAccount(){
		// Called only after readAccount returned a non-empty value, so the stored account is never
		// empty from this path.
		saveSettings("prefAccounDefault",myDriveAccount);
    }

	private boolean readAccount(Intent data) {
		// Takes the account e-mail from the sign-in result; an empty result makes the caller skip
		// the follow-up action.
		myDriveAccount=DriveBackupManager.getAccountEmail(mContext,data);
		return !StringUtils.isEmpty(myDriveAccount);
	}

	private boolean readDefaultAccount(int requestCode) {
		boolean valid = false;
		myDriveAccount = GetAccountDefault();
		if (!StringUtils.isEmpty(myDriveAccount)) {
			valid = true;
		} else {
			Activity mActivity = this.mActivity;
			// When Play services are unavailable no sign-in starts and false is returned, so the
			// click does nothing further.
			if (DriveBackupManager.checkPlayServices(mActivity, mActivity)) {
				Context mContext = this.mContext;
				startActivityForResult(DriveBackupManager.signInIntent(mContext,
						"https://www.googleapis.com/auth/drive.appdata"), requestCode);
			}
		}
		return valid;
	}
	private void chooseDefaultAccount(){
		Activity mActivity = this.mActivity;
		if (DriveBackupManager.checkPlayServices(mActivity, mActivity)) {
			Context mContext = this.mContext;
			startActivityForResult(DriveBackupManager.signInIntent(mContext,
					"https://www.googleapis.com/auth/drive.appdata"),
					1005);
		}

	}
    private void connectAutoBackup() {
    	// The box stays disabled with the wait text until a handler reports back or the fallback
    	// below re-enables it.
    	prefDBOnlineBackupAuto.setEnabled(false);
    	prefDBOnlineBackupAuto.setSummaryOff(R.string.msgWait);
    	backupManagerDataChanged();
		DriveBackupManager mgr = new DriveBackupManager(mActivity);
		CheckBoxPreference pref= prefDBOnlineBackupAuto;
		try {
			if (mgr.ensurePlayServices() && DialogUtils.isNetworkAvailable(mgr.context, true)
					&& mgr.hasPermission(mgr.getSignedInAccount(), "https://www.googleapis.com/auth/drive.appdata")) {
				Task task = Tasks.call(mgr.executor, new ListAppDataFileTask(mgr));
				task.addOnSuccessListener(new BackupToggleSuccessHandler(mgr, pref));
				task.addOnFailureListener(new BackupToggleErrorHandler(mgr, pref));
				return;
			}
		} catch (Exception e) {
			ErrorReporter.logError(e, mgr.context);
		}
		// could not start the check: let the user try again
		pref.setEnabled(true);
		pref.setSummaryOff(2131624331);
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored for every code, so a dismissed sign-in leaves the
		// checkboxes as they were. Codes 1006, 1007 and 1009 read no account and rely on
		// myDriveAccount or the current state.
		if(resultCode == Activity.RESULT_OK){
			switch (requestCode) {
			case 1003:
				if(readAccount(data)){
					saveFileToDrive();
				}
				break;
			case 1006:
				saveFileToDrive();
				break;
			case 1004:
				if(readAccount(data)){
					restoreFileFromDrive();
				}
				break;
			case 1007:
				restoreFileFromDrive();
				break;
			case 1005:
				if(readAccount(data)){
					saveDefaultAccount();	
					prefDBOnlineAccountDefault.setChecked(true);	
					connectAutoBackup();
				}
				// Runs whether or not an account came back, refreshing the summary and the enabled
				// entries.
				SetAccountDefault();
				break;
			case 1009:
				prefDBOnlineBackupAuto.setChecked(true);
				break;
			}
		}
	}
	   
    /**
     * Uses myDriveAccount, so readDefaultAccount or readAccount must have set it first;
     * restoreFileFromDrive has the same need.
     */
    private void saveFileToDrive(){
    	ErrorReporter.showMessage(mActivity, R.string.readyToSave);
		(new DriveBackupManager(mActivity, myDriveAccount)).backup(false);
	}

    private void restoreFileFromDrive(){
		(new DriveBackupManager(mActivity, myDriveAccount)).start();
	}
    
    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {
    	// Only code 24219 with granted permissions initializes the database; other codes and
    	// denials are ignored.
    	if(DialogUtils.isPermissionGranted(mActivity,grantResults)){
    		if(requestCode==24219 ){
    			DbAdapter.initDatabase(mContext);
    		}
    	}
    }
   
}
