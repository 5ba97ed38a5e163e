/*
 * Drives the local database backup screen. It wires preference clicks to making a backup,
 * restoring one after confirmation, emailing the backup, choosing a backup folder or a file to
 * restore, and toggling automatic backups. The backup location is resolved in a fixed order: a
 * persisted document-tree folder when trees are supported and one is saved, else a MediaStore
 * entry under scoped storage, else a plain file in a chosen or default folder. BackupResult
 * carries whichever File or Uri was found. Actions needing a permission pass a request code, and
 * onRequestPermissionsResult reruns the matching action once it is granted.
 */
package com.service.common.preferences;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.service.common.DialogUtils;
import com.service.secretary.R;

import app.core.BaseAppDelegate;
import app.db.DbAdapter;
import app.widget.EmailSearchView;
import file.export.FileHelper;
import util.ErrorReporter;
import util.StringUtils;

import java.io.File;
import java.util.Date;

public class LocalBDPreference extends PreferenceBase implements DialogUtils.OkCallback
{
	/**
	 * Describes one backup location. backupFile is set for plain-file storage and backupUri for
	 * document-tree or MediaStore entries, with pathUri as their display path and date in
	 * milliseconds. fromMediaStore marks entries found or created through MediaStore.
	 */
	public static class BackupResult
	{
		public File backupFile;
		public Uri backupUri;
		public boolean fromMediaStore;
		public long date;
		public String pathUri;
		
		/**
		 * Uses the file's last-modified stamp when a File is held, otherwise date; an unset date
		 * of 0 gives the epoch.
		 */
		public String GetDateTime()
		{
			Date d;
			if (backupFile!=null)
				d= new Date(backupFile.lastModified());
			else
				d= new Date(date);
			return d.toLocaleString();
		}
		
		/**
		 * Only file-based results need the storage read permission; Uri results return true
		 * without asking. On false, the caller stops and the action is rerun from
		 * onRequestPermissionsResult under the same request code.
		 */
		public boolean CheckPermissionRead(Activity activity, int requestPermission)
		{
			if (backupFile!=null && !DialogUtils.requestPermissions(activity, requestPermission, Manifest.permission.READ_EXTERNAL_STORAGE))
				return false;
			return true;
		}
		
		/**
		 * A file is checked on disk, but a non-null Uri counts as present without querying its
		 * provider.
		 */
		public boolean exists()
		{
			if (backupFile!=null)
				return backupFile.exists();
			else if (backupUri!=null)
				return true;
			return false;
		}
		
		/**
		 * Same test as exists, but on false it also shows a not-found message with the path, so
		 * callers can simply return.
		 */
		public boolean existsBackup(Context context)
		{
			if (!exists())
			{
				ErrorReporter.showMessage(context, StringUtils.joinLines(context.getString(R.string.com_notfound_backup), getPath()));
				return false;
			}
			return true;
		}
		
		public String getPath()
		{
			if (backupFile!=null)
				return backupFile.getAbsolutePath();
			else
				return pathUri;
		}
		
		/**
		 * A File is turned into a shareable Uri through FileHelper, as needed when the backup is
		 * attached to an email.
		 */
		public Uri getUriFile(Context context)
		{
			if (backupFile!=null)
				return FileHelper.getFileUri(context, backupFile);
			else
				return backupUri;
		}
	}

	/**
	 * Preference keys; the folder and tree keys are also read by the static helpers to locate
	 * backups outside this screen.
	 */
	public static final String KeyPrefDBLocalBackupAuto = "prefDBLocalBackupAuto";
	public static final String KeyPrefDBLocalFolder = "prefDBLocalFolder";
	public static final String KeyPrefDBLocalUriTree = "prefDBLocalUriTree";
	/**
	 * Permission request codes; each is handled in onRequestPermissionsResult by rerunning the
	 * action that asked for it.
	 */
	public static final int PERMISSION_RESTORE_REQUEST = 4;
	public static final int PERMISSION_BACKUP_REQUEST = 3;
	public static final int PERMISSION_SEND_REQUEST = 5;
	public static final int PERMISSION_AUTOBACKUP_REQUEST = 6;
	/**
	 * Uri returned with request code 30003; it is kept here and in the saved instance state so
	 * SaveSendEmail can run again after the READ_CONTACTS prompt.
	 */
	private Uri data;
	private static final String KeyPrefDBLocalSendEmail = "prefDBLocalSendEmail";
	private static final String defaultBackupMimeType = "application/octet-stream";
	public static final String Key_Data = "data";
	/**
	 * Activity request codes for the folder picker and the restore file picker, dispatched in
	 * onActivityResult.
	 */
	private static final int GET_FOLDER=2;
	private static final int GET_FILE=3;
	private CheckBoxPreference prefDBLocalBackupAuto;
	/**
	 * Folder name used both under external storage and under the MediaStore Documents directory.
	 */
	private static final String Backups = "backups";
	private PreferenceScreen prefDBLocalBackup;
	private PreferenceScreen prefDBLocalRestore;
	private PreferenceScreen prefDBLocalSendEmail;
	private PreferenceScreen prefBackupFolder;
	
	/**
	 * Returns a summary label, not always a usable path: the last segment of the tree Uri, a
	 * MediaStore relative path such as Documents/backups, or an absolute directory path. The last
	 * case also creates the directory through GetBackupFolderFile.
	 */
	public static String GetBackupPath(Context context)
	{
		String path;
		if (FileHelper.supportsDocumentTree())
		{
			Uri uriFolder = getPrefBackupTreeUri(context);
			if (uriFolder!=null)
				return uriFolder.getLastPathSegment();
		}
		if (FileHelper.supportsScopedStorage())
			path= getMediaStoreFolderBackup();
		else
			path= GetBackupFolderFile(context).getAbsolutePath();
		return path;
	}
	
	/**
	 * Returns the backup to write to. This is an existing one if the lookup finds it, otherwise a
	 * newly created document in the tree folder or a new MediaStore row. Without either, the
	 * result holds a File in the backup folder that may not exist yet. Errors are reported and the
	 * partly filled result is still returned.
	 */
	public static BackupResult GetBackupUri(Context context)
	{
		// useDefaultExt is false, so writing targets the configured folder and never the fallback
		// external folder.
		BackupResult ret= GetBackupUri(context, false);
		try
		{
			if (!ret.exists())
			{
				String fileName= GetDefaultBackupFileName(context);
				if (FileHelper.supportsDocumentTree())
				{
					Uri uriFolder = getPrefBackupTreeUri(context);
					if (uriFolder!=null)
					{
						// createDocument needs the folder's own document Uri as parent, so it is
						// built from the tree id rather than passing the tree Uri.
						String docId= DocumentsContract.getTreeDocumentId(uriFolder);
						Uri uriFolderDoc = DocumentsContract.buildDocumentUriUsingTree(uriFolder, docId);
						ret.backupUri= DocumentsContract.createDocument(context.getContentResolver(), uriFolderDoc , defaultBackupMimeType, fileName);
						ret.pathUri= ret.backupUri.getLastPathSegment();
						// A new document has no stored timestamp yet, so the creation time is used
						// as the backup date.
						ret.date=System.currentTimeMillis();
						return ret;
					}
				}
				if (FileHelper.supportsScopedStorage())
				{
					String labelBackup= context.getString(R.string.backup_label);
					String title= StringUtils.formatTitle(context, context.getString(R.string.app_name), labelBackup);
					ContentValues values= FileHelper.buildContentValues(context, fileName, title, null);
					values.put(MediaStore.MediaColumns.MIME_TYPE, defaultBackupMimeType);
					File dbFile= DbAdapter.getDatabaseFile(context);
					// The declared size is taken from the live database file.
					values.put(MediaStore.MediaColumns.SIZE, dbFile.length());
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, LocalBDPreference.getMediaStoreFolderBackup());
					ret.backupUri= context.getContentResolver().insert(FileHelper.getExternalFilesUri(), values);
					// Display path only, for example Documents/backups/name.ext.
					ret.pathUri= LocalBDPreference.getMediaStoreFolderBackup()+File.separator+fileName;
					ret.date=System.currentTimeMillis();
					ret.fromMediaStore=true;
				}
			}
		}
		catch (Exception e)
		{
			ErrorReporter.reportError(e, context);
		}
		return ret;
	}
	
	/**
	 * Restores with no permission checks. A content Uri can't be opened as a SQLite database
	 * directly, so it is first copied to a temp file; a file Uri is used as its path. The file
	 * must pass verifyBackup before DbAdapter.restoreFromFile is called, and the activity is
	 * passed as a data listener only if it implements one. Any failure returns false.
	 */
	private static boolean RestoreBackupFile(Activity mActivity, BackupResult resRestore)
	{
		File tempFile= null;
		try
		{
			File backupFile= resRestore.backupFile;
			if (backupFile==null)
			{
				Uri backupUri= resRestore.backupUri;
				if (backupUri==null)
					return false;
				if ("file".equals(backupUri.getScheme()))
					backupFile= new File(backupUri.getPath());
				else
				{
					// content uris are copied to a temporary file before being opened as a database
					try
					{
						// A null directory means the system temp folder; deleteOnExit and the
						// finally block both remove the copy.
						backupFile= tempFile= File.createTempFile("temp", ".bk", null);
						backupFile.deleteOnExit();
						if (!FileHelper.copyUriToFile(backupUri, backupFile, mActivity, true))
							backupFile= null;
					} catch (Exception e) {
						ErrorReporter.reportError(e, mActivity);
						backupFile= null;
					}
				}
			}
			if (verifyBackup(mActivity, backupFile))
				return DbAdapter.restoreFromFile(mActivity, mActivity instanceof DbAdapter.DataListener ? (DbAdapter.DataListener)mActivity : null, backupFile);
			ErrorReporter.showToast(mActivity, mActivity.getString(R.string.com_backup_invalid), Toast.LENGTH_LONG);
		} catch (Exception e) {
			ErrorReporter.showError(e, mActivity);
		} finally {
			// Only the temp copy is deleted; the user's own backup file or Uri is not touched
			// here.
			if (tempFile!=null)
				tempFile.delete();
		}
		return false;
	}
	
	/**
	 * Asks for confirmation showing the backup path. OK goes through the permission-checked
	 * restore, so a missing read permission defers it to the given request code. The dialog can't
	 * be dismissed without choosing a button.
	 */
	public static void RestoreFile(final Activity mActivity, final int requestPermission, final BackupResult resRestore)
	{
		if (!resRestore.exists())
			ErrorReporter.showToast(mActivity, mActivity.getString(R.string.com_notfound_restore), Toast.LENGTH_SHORT);
		else
			new AlertDialog.Builder(mActivity).setIcon(DialogUtils.getAlertIcon(mActivity))
				.setTitle(R.string.restore_database)
				.setMessage(getMessageRestoring(mActivity, resRestore))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						RestoreBackupFile(mActivity, requestPermission, resRestore);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.setCancelable(false)
				.show();
	}
	
	/**
	 * Reads the first row's Phone.NUMBER column from the Uri in data once READ_CONTACTS is granted
	 * under code 30003; if not yet granted nothing is saved, and onRequestPermissionsResult calls
	 * this again. An empty result or failed query leaves the stored setting unchanged.
	 */
	private void SaveSendEmail()
	{
		Activity mActivity= this.mActivity;
		Uri uriEmail= data;
		String txtSelect="";
		if (DialogUtils.requestPermissions(mActivity, 30003, Manifest.permission.READ_CONTACTS))
		{
			Cursor cursor = null;
			try
			{
				cursor= mActivity.getContentResolver().query(uriEmail, new String[] {Phone.NUMBER}, null, null, null);
				boolean moveToFirst = cursor.moveToFirst();
				if (moveToFirst)
					txtSelect= cursor.getString(0);
			} 
			catch (Exception e)
			{
				ErrorReporter.showError(e, mActivity);
			} 
			finally
			{
				if (cursor!=null)
					cursor.close();
			}
		}
			
		if (!StringUtils.isEmpty(txtSelect))
			SaveSendEmail(txtSelect);
	}
	
	/**
	 * Looks up an existing backup without creating one. With a tree folder it returns after the
	 * query even when nothing matches, and falls through only if the query throws. Under scoped
	 * storage it takes the first MediaStore row with a matching name; otherwise it builds a File
	 * in the configured folder.
	 */
	private static BackupResult GetBackupUri(Context context, boolean useDefaultExt)
	{
		BackupResult ret= new BackupResult();
		String fileName= GetDefaultBackupFileName(context);
		if (FileHelper.supportsDocumentTree())
		{
			Uri uriFolder = getPrefBackupTreeUri(context);
			if (uriFolder!=null)
			{
				Uri uriChildren= DocumentsContract.buildChildDocumentsUriUsingTree(uriFolder, DocumentsContract.getTreeDocumentId(uriFolder));
				String[] projection= { "document_id", "_display_name", "last_modified" };
				Cursor cursor= null;
				try
				{
					// Document providers are not bound to honour a selection, so each row's name
					// is still compared exactly below.
					cursor= context.getContentResolver().query(uriChildren, projection, "_display_name = ? ", new String[] { fileName }, null);
					if (cursor!=null && cursor.moveToFirst())
					{
						int colId= cursor.getColumnIndex("document_id");
						int colName= cursor.getColumnIndex("_display_name");
						int colModified= cursor.getColumnIndex("last_modified");
						do
						{
							if (fileName.equals(cursor.getString(colName)))
							{
								ret.backupUri= DocumentsContract.buildDocumentUriUsingTree(uriFolder, cursor.getString(colId));
								ret.pathUri= ret.backupUri.getLastPathSegment();
								ret.date= cursor.getLong(colModified);
								break;
							}
						} while (cursor.moveToNext());
					}
					return ret;
				}
				catch (Exception e)
				{
					ErrorReporter.reportError(e, context);
				}
				finally
				{
					FileHelper.closeCursor(cursor);
				}
			}
		}
		if (FileHelper.supportsScopedStorage())
		{
			Cursor cursor= null;
			try
			{
				String[] projection= { "_id", "relative_path", "date_modified", "_display_name" };
				// allow extra text before the extension of the file name
				String pattern= fileName.replace(".", "%.");
				cursor= context.getContentResolver().query(FileHelper.getExternalFilesUri(), projection, "_display_name Like ?", new String[] { pattern }, null);
				if (cursor!=null && cursor.moveToFirst())
				{
					ret.backupUri= ContentUris.withAppendedId(FileHelper.getExternalFilesUri(), cursor.getInt(0));
					// MediaStore relative paths end with a separator, so the display name is
					// appended directly.
					ret.pathUri= cursor.getString(1)+cursor.getString(3);
					// date_modified is in seconds; the multiplication gives the milliseconds used
					// elsewhere.
					ret.date= cursor.getLong(2)*1000L;
					ret.fromMediaStore=true;
				}
			}
			catch (Exception e)
			{
				ErrorReporter.reportError(e, context);
			}
			finally
			{
				FileHelper.closeCursor(cursor);
			}
		}
		else
		{
			File backupFile= new File(GetBackupFolderFile(context), fileName);
			// Restore lookups (useDefaultExt true) fall back to the same name under external
			// storage backups when the configured folder has no file; the fallback's existence is
			// left to the caller.
			ret.backupFile= useDefaultExt && !backupFile.exists() ? new File(GetBackupFolderDefaultExt(), fileName) : backupFile;
		}
		return ret;
	}
	// *********************************************************************
	// Methods
	// **********************************************************************
	public LocalBDPreference(PreferenceActivity mActivity)
	{
		super(mActivity);
		// Both constructors end by wiring the preferences, so the hierarchy must already hold
		// every key LoadPreferences looks up.
		LoadPreferences();
	}
	
	public LocalBDPreference(PreferenceFragment mFragment)
	{
		super(mFragment);
		LoadPreferences();
	}
	
	/**
	 * Backup started from the screen and shown to the user; on success the summaries are refreshed
	 * with the new date. A missing permission is retried through PERMISSION_BACKUP_REQUEST.
	 */
	private void BackupFile()
	{
		if (DbAdapter.backupNow(mActivity, PERMISSION_BACKUP_REQUEST, false, true))
			SetSummaryBackup();
	}
	
	/**
	 * Variant with a caller-chosen request code and visibility, used by SendBackup without
	 * refreshing summaries.
	 */
	private boolean BackupFile(final int requestPermission, boolean show)
	{
		return DbAdapter.backupNow(mActivity, requestPermission, false, show);
	}
	
	/**
	 * Before API 19 the first secondary storage volume is preferred; otherwise, or when none is
	 * listed, the backups folder on primary external storage is used.
	 */
	private static File GetBackupFolderDefault()
	{
		File backupFolder=null;
		if (android.os.Build.VERSION.SDK_INT < 19)
			backupFolder= GetBackupFolderDefaultSd();
		if (backupFolder==null)
			backupFolder= GetBackupFolderDefaultExt();
		return backupFolder;
	}
	
	private static File GetBackupFolderDefaultExt()
	{
		return new File(Environment.getExternalStorageDirectory(), Backups);
	}
	
	/**
	 * SECONDARY_STORAGE lists volumes split by the path separator; "/storage/sdcard1:/storage/usb"
	 * gives /storage/sdcard1/backups. Returns null when the variable is unset.
	 */
	private static File GetBackupFolderDefaultSd()
	{
		File backupFolder=null;
		String secondaryStorage = System.getenv("SECONDARY_STORAGE");
		if(secondaryStorage!=null)
		{
			String[] allPaths = secondaryStorage.split(File.pathSeparator);
			if(allPaths.length > 0)
				backupFolder = new File(allPaths[0], Backups);
		}
		return backupFolder;
	}
	
	/**
	 * Uses the folder saved in preferences, or the default when empty, and makes sure it exists
	 * before returning it.
	 */
	private static File GetBackupFolderFile(Context context)
	{
		String prefDBLocalFolder= getPrefBackupFolder(context);
		File backupFolder;
		if (StringUtils.isEmpty(prefDBLocalFolder))
			backupFolder= GetBackupFolderDefault();
		else
			backupFolder= new File(prefDBLocalFolder);
		FileHelper.ensureDirectory(backupFolder);
		return backupFolder;
	}
	
	/**
	 * Name and extension come from the application object, which must be a BaseAppDelegate or the
	 * cast throws; name "db" and extension "bk" give "db.bk".
	 */
	private static String GetDefaultBackupFileName(Context context)
	{
		BaseAppDelegate appDelegate= (BaseAppDelegate)context.getApplicationContext();
		return appDelegate.getBackupName().concat(".").concat(appDelegate.getBackupExtension());
	}
	
	/**
	 * Empty string when no address has been saved.
	 */
	public static String GetDefaultEmailSending(Context context)
	{
		SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return mSharedPreferences.getString(KeyPrefDBLocalSendEmail, "");
	}
	
	/**
	 * Restore lookups pass useDefaultExt true so a backup left in the default external folder is
	 * still found.
	 */
	public static BackupResult GetRestoreUri(Context context)
	{
		return GetBackupUri(context, true);
	}
	
	/**
	 * Every preference looked up here except prefDBLocalSendEmail is used without a null check, so
	 * the screen must define them all.
	 */
	private void LoadPreferences()
	{
		String txtNote= StringUtils.joinResources(mContext, R.string.com_warning_interrupt_transaction,
				R.string.local_warning_note,
				R.string.local_warning_automatic_backup_note);
		((PreferenceScreen)findPreference("prefDBLocalWarning")).setSummary(txtNote);
		prefDBLocalBackup = ((PreferenceScreen)findPreference("prefDBLocalBackup"));
		prefDBLocalBackup.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference) 
			{
				BackupFile();
				return true;
			}
		});
		prefDBLocalRestore= (PreferenceScreen)findPreference("prefDBLocalRestore");
		prefDBLocalRestore.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				Activity mActivity= LocalBDPreference.this.mActivity;
				BackupResult resRestore= GetRestoreUri(mActivity);
				RestoreFile(mActivity, PERMISSION_RESTORE_REQUEST, resRestore);
				return true;
			}
		});
		// SetSummaryBackup writes to prefDBLocalBackup and prefDBLocalRestore, so it runs only
		// after both are assigned.
		SetSummaryBackup();
		PreferenceScreen prefDBLocalSend= (PreferenceScreen) findPreference("prefDBLocalSend");
		prefDBLocalSend.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{			
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				SendBackup();
				return true;
			}
		});
		prefDBLocalSendEmail= (PreferenceScreen)findPreference(KeyPrefDBLocalSendEmail);
		if (prefDBLocalSendEmail!=null)
		{
			SetSummarySendEmail();
			prefDBLocalSendEmail.setOnPreferenceClickListener(new OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					// Opens a text input prefilled with the saved address; the entry returns
					// through onOkClicked and is saved there.
					String txt= GetDefaultEmailSending(mContext);
					EmailSearchView searchView= new EmailSearchView(mActivity, null);
					searchView.requestOffset=0;
					LinearLayout.LayoutParams layParamView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					LinearLayout layoutDlg = (LinearLayout)DialogUtils.inflateThemed(mActivity, R.layout.com_dialog_view);
					layoutDlg.addView(searchView, layParamView);
					String labelMailing= mActivity.getString(R.string.backup_label);
					String nombreDialog= mActivity.getString(R.string.com_info_service);
					DialogUtils.showTextInputDialog(layoutDlg, searchView.getTextView(), txt,
							labelMailing,
							nombreDialog, mActivity, 30005, LocalBDPreference.this);
					return true;
				}
			});
		}
		prefDBLocalBackupAuto= (CheckBoxPreference)findPreference(KeyPrefDBLocalBackupAuto);
		prefDBLocalBackupAuto.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				// Turning the option on without storage permission rejects the change; once
				// granted, the box is checked directly in onRequestPermissionsResult. Turning it
				// off always passes.
				if (newValue.equals(true) && !DialogUtils.hasStoragePermission(mActivity, PERMISSION_AUTOBACKUP_REQUEST))
					return false;
				backupManagerDataChanged();
				return true;
			}
		});
		prefBackupFolder= (PreferenceScreen)findPreference(KeyPrefDBLocalFolder);
		SetSummaryBackupFolder();
		prefBackupFolder.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				try
				{
					// The result returns as GET_FOLDER and is stored by saveUriBackup under these
					// same two keys.
					Intent i = FileHelper.createFolderPickIntent(mContext, KeyPrefDBLocalUriTree, KeyPrefDBLocalFolder, mContext.getString(R.string.com_select_backup_directory));
					startActivityForResult(i, GET_FOLDER);
				} catch (Exception e) {
					ErrorReporter.showError(e, mActivity);
				}
				return true;
			}
		});
		PreferenceScreen prefSelectFile= (PreferenceScreen)findPreference("prefDBLocalSelectFile");
		// The document picker needs API 19, so on older versions the entry is removed from its
		// category.
		if (android.os.Build.VERSION.SDK_INT >= 19)
			prefSelectFile.setOnPreferenceClickListener(new OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					try
					{
						Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
						i.setType("*/*");
						i.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "text/message", defaultBackupMimeType });
						i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						if (android.os.Build.VERSION.SDK_INT >= 23)
							i.putExtra("android.provider.extra.PROMPT", mContext.getString(R.string.backup_label));
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
							i.putExtra(DocumentsContract.EXTRA_INITIAL_URI, getPrefBackupTreeUri(mContext));
						startActivityForResult(i, GET_FILE);
					} catch (Exception e) {
						ErrorReporter.showError(e, mActivity);
					}
					return true;
				}
			});
		else
			((PreferenceCategory)findPreference("prefDBLocalMain")).removePreference(prefSelectFile);
	}
	
	/**
	 * Looks the default backup up again rather than reusing an earlier result, which lets a
	 * permission grant simply call this.
	 */
	public static void RestoreBackupFile(Activity mActivity, int requestPermission)
	{
		RestoreBackupFile(mActivity, requestPermission, GetRestoreUri(mActivity));
	}
	
	/**
	 * Each check shows its own message or permission prompt on false, so the restore runs only
	 * when the backup exists and can be read.
	 */
	private static void RestoreBackupFile(Activity mActivity, int requestPermission, BackupResult resRestore)
	{
		try
		{
			if (resRestore.existsBackup(mActivity) && resRestore.CheckPermissionRead(mActivity, requestPermission))
				RestoreBackupFile(mActivity, resRestore);
		} catch (Exception e) {
			ErrorReporter.showError(e, mActivity);
		}
	}
	
	/**
	 * Handles a file picked for restore. It returns false without a Uri or path; otherwise it asks
	 * for confirmation and restores straight from the Uri, skipping the permission check, which
	 * always passes for Uri results.
	 */
	public static boolean RestoringFile(final Activity mActivity, Intent data)
	{
		if (data==null || data.getData()==null)
			return false;
		final BackupResult resRestore= new BackupResult();
		resRestore.backupUri= data.getData();
		resRestore.pathUri= resRestore.backupUri.getPath();
		if (resRestore.pathUri==null)
			return false;
		data.setData(null);
		new AlertDialog.Builder(mActivity).setIcon(DialogUtils.getAlertIcon(mActivity))
			.setTitle(R.string.restore_database)
			.setMessage(getMessageRestoring(mActivity, resRestore))
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					RestoreBackupFile(mActivity, resRestore);
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.setCancelable(false)
			.show();
		return true;
	}
	
	/**
	 * Updates the summary at once and persists the address.
	 */
	private void SaveSendEmail(String Email)
	{
		SetSummarySendEmail(Email);
		saveSettings(KeyPrefDBLocalSendEmail, Email);
	}
	
	/**
	 * Makes a fresh silent backup, then looks it up again and emails it as an attachment to the
	 * saved address. A pending permission reruns the whole send under PERMISSION_SEND_REQUEST.
	 */
	private void SendBackup()
	{
		try
		{
			if (BackupFile(PERMISSION_SEND_REQUEST, false))
			{
				BackupResult resRestore= GetRestoreUri(mContext);
				if (resRestore.existsBackup(mContext))
				{
					String txtSendEmail= LocalBDPreference.GetDefaultEmailSending(mContext);
					ErrorReporter.sendEmail(mContext, R.string.backup_report_title,
							mActivity.getText(mActivity.getApplicationInfo().labelRes).toString(), "",
							resRestore.getUriFile(mContext), txtSendEmail);
				}
			}
		} catch (Exception e) {
			ErrorReporter.reportError(e, mContext);
		}
	}

	/**
	 * With a backup found, the backup entry shows its date and the restore entry its path and is
	 * enabled; otherwise both show the no-backup text and restore is disabled.
	 */
	private void SetSummaryBackup()
	{
		String txtBackup= null, txtRestore;
		BackupResult resRestore= GetRestoreUri(mContext);
		if (resRestore.exists())
		{
			txtBackup= StringUtils.formatLabelValue(mContext.getString(R.string.com_last_backup), resRestore.GetDateTime());
			txtRestore= resRestore.getPath();
			prefDBLocalRestore.setEnabled(true);
		}
		else
		{
			txtBackup= mContext.getString(R.string.com_backup_none);
			txtRestore= txtBackup;
			prefDBLocalRestore.setEnabled(false);
		}
		prefDBLocalBackup.setSummary(txtBackup);
		prefDBLocalRestore.setSummary(txtRestore);
	}
	
	private void SetSummaryBackupFolder()
	{
		String path= GetBackupPath(mContext);
		prefBackupFolder.setSummary(getSummaryTip(path, mContext.getString(R.string.com_empty_default_day)));
	}
	
	private void SetSummarySendEmail()
	{
		SetSummarySendEmail(GetDefaultEmailSending(mContext));
	}
	
	/**
	 * Falls back to a fixed subtitle when no address is saved.
	 */
	private void SetSummarySendEmail(String txtSendEmail)
	{
		if (StringUtils.isEmpty(txtSendEmail))
			prefDBLocalSendEmail.setSummary(R.string.server_report_send_nonemail_subtitle);
		else
			prefDBLocalSendEmail.setSummary(txtSendEmail);
	}
	
	/**
	 * Relative path under the public Documents directory, used for MediaStore rows under scoped
	 * storage.
	 */
	@TargetApi(Build.VERSION_CODES.Q)
	private static String getMediaStoreFolderBackup()
	{
		return Environment.DIRECTORY_DOCUMENTS + File.separator + Backups;
	}
	
	/**
	 * Joins the info text, two spaces, the path, a space, then the question.
	 */
	private static String getMessageRestoring(Context context, BackupResult resRestore)
	{
		return StringUtils.concat(context.getString(R.string.com_notfound_restore_info), "  ".concat(resRestore.getPath()), " ", context.getString(R.string.com_restore_question));
	}
	
	private static String getPrefBackupFolder(Context context)
	{
		SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return mSharedPreferences.getString(KeyPrefDBLocalFolder, "");
	}
	
	private static String getPrefBackupTreeString(Context context)
	{
		SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return mSharedPreferences.getString(KeyPrefDBLocalUriTree, "");
	}
	
	/**
	 * Callers treat a null result as no tree folder chosen.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static Uri getPrefBackupTreeUri(Context context)
	{
		return FileHelper.findPersistedUri(context, getPrefBackupTreeString(context));
	}
	
	/**
	 * A new folder changes where backups are looked up, so both the folder and backup summaries
	 * are refreshed.
	 */
	private void saveUriBackup(Intent data)
	{
		saveSettingsFolderWrite(data, KeyPrefDBLocalUriTree, KeyPrefDBLocalFolder);
		SetSummaryBackupFolder();
		SetSummaryBackup();
	}
	
	/**
	 * Opens the candidate read-only and asks the app's verification table for at most one _id. Any
	 * failure, such as a file that isn't SQLite or lacks the table, returns false.
	 */
	private static boolean verifyBackup(Context context, File backupFile)
	{
		SQLiteDatabase DbRestore = null;
		Cursor cursor = null;
		String table = null;
		
		try
		{
			BaseAppDelegate appDelegate= (BaseAppDelegate)context.getApplicationContext();
			table = appDelegate.getVerifyTableName();
			DbRestore = SQLiteDatabase.openDatabase(backupFile.toString(), null, SQLiteDatabase.OPEN_READONLY);
			cursor=DbRestore.query(table, new String[] { "_id" }, null, null, null, null, null,
					"1");
		} catch (Exception e) {
			if (DbRestore != null)
				DbRestore.close();
			return false;
		}
		boolean hasTable= cursor!=null;
		if (cursor != null)
			cursor.close();
		// Reached only after a successful open, so DbRestore is set here.
		DbRestore.close();
		return hasTable;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Cancelled pickers are ignored, and each handler has its own catch so a bad result shows
		// an error instead of crashing.
		if (resultCode == Activity.RESULT_OK)
			switch (requestCode)
			{
			case GET_FOLDER:
				try
				{
					saveUriBackup(data);
				} catch (Exception e) {
					ErrorReporter.showError(e, mActivity);
				}
				break;
			case GET_FILE:
				try
				{
					RestoringFile(mActivity, data);
				} catch (Exception e) {
					ErrorReporter.showError(e, mActivity);
				}
				break;
			case 30003:
				try
				{
					// Stored before SaveSendEmail so the Uri is still there if that call must wait
					// for READ_CONTACTS.
					Uri contactData = data.getData();
					this.data = contactData;
					SaveSendEmail();
				} catch (Exception e) {
					ErrorReporter.showError(e, mActivity);
				}
				break;
			}
	}

	@Override
	public void onOkClicked(int codeReturn, String value)
	{
		// The code is not checked; the address dialog is the only one in this class using this
		// callback.
		SaveSendEmail(value);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Denied requests do nothing; each granted code reruns the action that asked for it.
		if (!DialogUtils.isPermissionGranted(mActivity, grantResults))
			return;
		switch (requestCode)
		{
			// When code 24219 is granted, the database is set up through DbAdapter.initDatabase.
			case 24219:
				DbAdapter.initDatabase(mContext);
				break;
				case PERMISSION_BACKUP_REQUEST:
					BackupFile();
					break;
				case PERMISSION_RESTORE_REQUEST:
					// Looks up the default backup again rather than a file picked in the chooser.
					RestoreBackupFile(mActivity, requestCode);
					break;
				case PERMISSION_SEND_REQUEST:
					SendBackup();
					break;
				case 30003:
					SaveSendEmail();
				break;
				case PERMISSION_AUTOBACKUP_REQUEST:
					// setChecked stores the value without calling the change listener, so the
					// permission check is not repeated.
					prefDBLocalBackupAuto.setChecked(true);
					break;
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// savedInstanceState must not be null; an empty or missing value leaves data unchanged.
		String dataString= savedInstanceState.getString(Key_Data);
		if (!StringUtils.isEmpty(dataString))
			data= Uri.parse(dataString);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Nothing is written while no Uri is pending.
		if (data!=null)
			outState.putString(Key_Data, data.toString());
	}
}
