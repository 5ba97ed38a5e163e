/*
 * Builds the export settings screen and offers static readers for the same stored keys. Both
 * constructors run LoadPreferences, which looks up each entry, fills its summary and attaches
 * listeners. Ticking an S1, S21 or S88 checkbox, or clicking a folder entry, launches a document
 * picker with a request code. onActivityResult then routes the returned Intent by that code to a
 * save method, which stores the choice in preferences and refreshes the matching summary. The
 * static getters let other code read the enable flags, chosen files and target folders from
 * default SharedPreferences with only a Context.
 */
package com.service.secretary.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.service.common.preferences.PreferenceBase;

import file.export.FileHelper;
import util.ErrorReporter;

/**
 * Each of S1, S21 and S88 has an enable flag key, a file name and Uri key pair, and a folder name
 * and Uri key pair. The pairs are handed to FileHelper and the save helpers with the Uri key
 * first.
 */
@SuppressWarnings("deprecation")
public class ExportPreference extends PreferenceBase {

	/**
	 * Entry for the XLS export folder. Its keys, prefExportXlsUri and prefExportXlsFolder, appear
	 * only as string literals in this class.
	 */
	private PreferenceScreen prefExportXlsFolder;

	public static final String KEY_prefExportS1 = "prefExportS1";
	public static final String KEY_prefExportS1File = "prefExportS1File";
	public static final String KEY_prefExportS1FileUri = "prefExportS1FileUri";
	public static final String KEY_prefExportS1Folder = "prefExportS1Folder";
	public static final String KEY_prefExportS1FolderUri = "prefExportS1FolderUri";
	private PreferenceScreen prefExportS1Folder;
	public static final String KEY_prefExportS21 = "prefExportS21";
	public static final String KEY_prefExportS21File = "prefExportS21File";
	public static final String KEY_prefExportS21FileUri = "prefExportS21FileUri";
	private static final String KEY_prefExportS21Folder = "prefExportS21Folder";
	public static final String KEY_prefExportS21FolderUri = "prefExportS21FolderUri";
	private PreferenceScreen prefExportS21Folder;
	public static final String KEY_prefExportS88 = "prefExportS88";
	public static final String KEY_prefExportS88File = "prefExportS88File";
	public static final String KEY_prefExportS88FileUri = "prefExportS88FileUri";
	private static final String KEY_prefExportS88Folder = "prefExportS88Folder";
	public static final String KEY_prefExportS88FolderUri = "prefExportS88FolderUri";
	private PreferenceScreen prefExportS88Folder;

	private CheckBoxPreference prefConfS21;
	private CheckBoxPreference prefConfS1;
	private CheckBoxPreference prefConfS88;

	/**
	 * Request codes for startActivityForResult. onActivityResult switches on them, so each value
	 * (10, 30 to 33, 35, 36) must stay distinct from the others on this screen.
	 */
	private static final int GET_XLS_FOLDER = 10;

	private static final int GET_S21_FILE = 30;
	private static final int GET_S21_FOLDER = 31;

	private static final int GET_S1_FILE = 32;
	private static final int GET_S1_FOLDER = 33;

	private static final int GET_S88_FILE = 35;
	private static final int GET_S88_FOLDER = 36;

	/**
	 * LoadPreferences runs after super so that findPreference and mContext from the base class are
	 * ready to use.
	 */
	public ExportPreference(PreferenceActivity activity) {

		super(activity);

		LoadPreferences();

	}

	@SuppressWarnings("unused")
	public ExportPreference(PreferenceFragment fragment) {

		super(fragment);

		LoadPreferences();

	}

	/**
	 * Resolves the S1 target folder from its stored Uri key and folder name key. It is static so
	 * code outside the screen needs only a Context.
	 */
	public static FileHelper.DocumentFile GetExportS1Folder(Context context) {

		return FileHelper.getExportTarget(context, KEY_prefExportS1FolderUri,
				KEY_prefExportS1Folder);

	}

	public static FileHelper.DocumentFile GetExportS21Folder(Context context) {

		return FileHelper.getExportTarget(context, KEY_prefExportS21FolderUri,
				KEY_prefExportS21Folder);

	}

	public static FileHelper.DocumentFile GetExportS88Folder(Context context) {

		return FileHelper.getExportTarget(context, KEY_prefExportS88FolderUri,
				KEY_prefExportS88Folder);

	}

	/**
	 * Reads the flag from default SharedPreferences and returns false when the key was never
	 * written. It also stays false after a cancelled file pick, because the change listener
	 * rejects the tick.
	 */
	public static boolean GetS1Enabled(Context context) {

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		return preferences.getBoolean(KEY_prefExportS1, false);

	}

	/**
	 * Builds a new DocumentFile from the stored Uri and file name keys on every call, so it
	 * reflects the latest saved pick.
	 */
	public static FileHelper.DocumentFile GetS1File(Context context) {

		return new FileHelper.DocumentFile(context, KEY_prefExportS1FileUri,
				KEY_prefExportS1File);

	}

	public static boolean GetS21Enabled(Context context) {

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		return preferences.getBoolean(KEY_prefExportS21, false);

	}

	public static FileHelper.DocumentFile GetS21File(Context context) {

		return new FileHelper.DocumentFile(context, KEY_prefExportS21FileUri,
				KEY_prefExportS21File);

	}

	public static boolean GetS88Enabled(Context context) {

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		return preferences.getBoolean(KEY_prefExportS88, false);

	}

	public static FileHelper.DocumentFile GetS88File(Context context) {

		return new FileHelper.DocumentFile(context, KEY_prefExportS88FileUri,
				KEY_prefExportS88File);

	}

	/**
	 * No findPreference result is null-checked before it is cast and used. Every key looked up
	 * here must therefore exist in the screen's layout, or a NullPointerException follows.
	 */
	private void LoadPreferences() {

		// prefExportXlsFolder
		prefExportXlsFolder = (PreferenceScreen) findPreference("prefExportXlsFolder");
		SetSummaryExportXlsFolder();

		prefExportXlsFolder
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {

						// The picker intent gets both storage keys and the entry title. The chosen
						// folder returns to onActivityResult under GET_XLS_FOLDER.
						final Intent intent = FileHelper.createFolderPickIntent(
								mContext, "prefExportXlsUri",
								"prefExportXlsFolder",
								(String) prefExportXlsFolder.getTitle());
						startActivityForResult(intent, GET_XLS_FOLDER);

						return true;
					}
				});

		// prefExportS21
		prefConfS21 = (CheckBoxPreference) findPreference("prefExportS21");
		// The off summary is one string resource formatted with another as its argument. The on
		// summary is set separately, from the chosen file, in SetSummarySendS21.
		prefConfS21.setSummaryOff(mContext.getString(2131624617, mContext.getString(2131624450)));
		SetSummarySendS21();
		prefConfS21
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {

						// Ticking does not check the box directly. Returning false rejects the
						// change and a file picker opens instead. saveS21File checks the box only
						// after a file comes back with RESULT_OK, so a cancelled picker leaves it
						// off.
						if (newValue.equals(true)) {
							final Intent intent = FileHelper.createFilePickIntent(
									mContext, KEY_prefExportS21FileUri,
									KEY_prefExportS21File);
							startActivityForResult(intent, GET_S21_FILE);
							return false;

						} else {
							// Unticking releases the persisted access to the picked file and flags
							// a backup change. Returning true lets the unchecked value be stored.
							releasePersistableUriPermissionDocument(
									KEY_prefExportS21FileUri);
							backupManagerDataChanged();
							return true;

						}
					}
				});

		prefExportS21Folder = (PreferenceScreen) findPreference(KEY_prefExportS21Folder);
		SetSummaryExportS21Folder();
		prefExportS21Folder
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {

						final Intent intent = FileHelper
								.createFolderPickIntent(mContext,
										KEY_prefExportS21FolderUri,
										KEY_prefExportS21Folder,
										(String) prefExportS21Folder.getTitle());
						startActivityForResult(intent, GET_S21_FOLDER);

						return true;
					}
				});

		// Opens the S21 layout sub-screen by name. The click counts as handled according to what
		// openPreference returns.
		PreferenceScreen prefExportS21Conf = (PreferenceScreen) findPreference("prefExportS21Conf");
		prefExportS21Conf
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {

						return openPreference("PREFS_EXPORT_S21");

					}
				});

		// prefExportS1
		prefConfS1 = (CheckBoxPreference) findPreference(KEY_prefExportS1);
		// S1 uses the same enable flow as S21: the off summary comes from resources and the on
		// summary from the chosen file.
		prefConfS1.setSummaryOff(mContext.getString(2131624617, mContext.getString(2131624445)));
		
		SetSummarySendS1();
		prefConfS1
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {

						// As for S21, the box stays off until saveS1File runs after a successful
						// pick.
						if (newValue.equals(true)) {
							final Intent intent = FileHelper.createFilePickIntent(
									mContext, KEY_prefExportS1FileUri,
									KEY_prefExportS1File);
							startActivityForResult(intent, GET_S1_FILE);
							return false;

						} else {
							releasePersistableUriPermissionDocument(
									KEY_prefExportS1FileUri);
							backupManagerDataChanged();
							return true;

						}
					}
				});

		prefExportS1Folder = (PreferenceScreen) findPreference(KEY_prefExportS1Folder);
		SetSummaryExportS1Folder();
		prefExportS1Folder
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {

						final Intent intent = FileHelper
								.createFolderPickIntent(mContext,
										KEY_prefExportS1FolderUri,
										KEY_prefExportS1Folder,
										(String) prefExportS1Folder.getTitle());
						startActivityForResult(intent, GET_S1_FOLDER);

						return true;
					}
				});

		PreferenceScreen prefExportS1Conf = (PreferenceScreen) findPreference("prefExportS1Conf");
		prefExportS1Conf
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {

						return openPreference("PREFS_EXPORT_S1");

					}
				});

		// prefExportS88
		prefConfS88 = (CheckBoxPreference) findPreference(KEY_prefExportS88);
		prefConfS88.setSummaryOff(mContext.getString(2131624617, mContext.getString(2131624456)));
		SetSummarySendS88();
		prefConfS88
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {

						// S88 follows the same reject-then-pick flow. saveS88File is what finally
						// checks the box.
						if (newValue.equals(true)) {

							final Intent intent = FileHelper.createFilePickIntent(
									mContext, KEY_prefExportS88FileUri,
									KEY_prefExportS88File);
							startActivityForResult(intent, GET_S88_FILE);
							return false;

						} else {
							// Only the file Uri key is passed here. The stored file name and the
							// flag are left to the checkbox itself.
							releasePersistableUriPermissionDocument(
									KEY_prefExportS88FileUri);
							backupManagerDataChanged();
							return true;

						}
					}
				});

		prefExportS88Folder = (PreferenceScreen) findPreference(KEY_prefExportS88Folder);
		SetSummaryExportS88Folder();
		prefExportS88Folder
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {

						final Intent intent = FileHelper
								.createFolderPickIntent(mContext,
										KEY_prefExportS88FolderUri,
										KEY_prefExportS88Folder,
										(String) prefExportS88Folder.getTitle());
						startActivityForResult(intent, GET_S88_FOLDER);

						return true;
					}
				});

		PreferenceScreen prefExportS88Conf = (PreferenceScreen) findPreference("prefExportS88Conf");
		prefExportS88Conf
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {

						return openPreference("PREFS_EXPORT_S88");

					}
				});

	}

	/**
	 * Folder summaries show just the target's file name. The checkbox summaries further down show
	 * the full display path instead.
	 */
	private void SetSummaryExportS1Folder() {

		FileHelper.DocumentFile documentFile = GetExportS1Folder(mContext);

		prefExportS1Folder.setSummary(documentFile.getFileName());

	}

	private void SetSummaryExportS21Folder() {

		FileHelper.DocumentFile documentFile = GetExportS21Folder(mContext);

		prefExportS21Folder.setSummary(documentFile.getFileName());

	}

	private void SetSummaryExportS88Folder() {

		FileHelper.DocumentFile documentFile = GetExportS88Folder(mContext);

		prefExportS88Folder.setSummary(documentFile.getFileName());

	}

	/**
	 * The XLS target is resolved through its own FileHelper method rather than getExportTarget
	 * with keys.
	 */
	private void SetSummaryExportXlsFolder() {

		FileHelper.DocumentFile documentFile = FileHelper.getExportXlsTarget(mContext);

		prefExportXlsFolder.setSummary(documentFile.getFileName());

	}

	/**
	 * Sets only the on summary, which a CheckBoxPreference shows while checked. The off summary
	 * stays the fixed text set in LoadPreferences.
	 */
	private void SetSummarySendS1() {

		FileHelper.DocumentFile documentFile = GetS1File(mContext);

		prefConfS1.setSummaryOn(documentFile.getDisplayPath(mContext));

	}

	private void SetSummarySendS21() {

		FileHelper.DocumentFile documentFile = GetS21File(mContext);

		prefConfS21.setSummaryOn(documentFile.getDisplayPath(mContext));

	}

	private void SetSummarySendS88() {

		FileHelper.DocumentFile documentFile = GetS88File(mContext);

		prefConfS88.setSummaryOn(documentFile.getDisplayPath(mContext));

	}

	/**
	 * Stores the picked XLS folder under its two literal keys, then refreshes the summary so the
	 * new choice shows at once.
	 */
	private void saveExportFolder(Intent intent) {
		this.saveSettingsFolderWrite(intent, "prefExportXlsUri",
				"prefExportXlsFolder");
		this.SetSummaryExportXlsFolder();

	}

	/**
	 * The order matters. The Uri and name are saved first so the summary reads the new file.
	 * Checking the box last persists true under KEY_prefExportS1, which GetS1Enabled reads.
	 */
	private void saveS1File(Intent intent) {
		this.saveSettingsFile(intent, KEY_prefExportS1FileUri,
				KEY_prefExportS1File);
		this.SetSummarySendS1();
		prefConfS1.setChecked(true);

	}

	/**
	 * Folder saves never touch a checkbox. They only store the key pair and refresh the folder
	 * summary.
	 */
	private void saveS1Folder(Intent intent) {
		this.saveSettingsFolderWrite(intent, KEY_prefExportS1FolderUri,
				KEY_prefExportS1Folder);
		this.SetSummaryExportS1Folder();
	}

	private void saveS21File(Intent intent) {
		this.saveSettingsFile(intent, KEY_prefExportS21FileUri,
				KEY_prefExportS21File);
		this.SetSummarySendS21();
		prefConfS21.setChecked(true);

	}

	private void saveS21Folder(Intent intent) {
		this.saveSettingsFolderWrite(intent, KEY_prefExportS21FolderUri,
				KEY_prefExportS21Folder);
		this.SetSummaryExportS21Folder();
	}

	private void saveS88File(Intent intent) {
		this.saveSettingsFile(intent, KEY_prefExportS88FileUri,
				KEY_prefExportS88File);
		this.SetSummarySendS88();
		prefConfS88.setChecked(true);
	}

	private void saveS88Folder(Intent intent) {
		this.saveSettingsFolderWrite(intent, KEY_prefExportS88FolderUri,
				KEY_prefExportS88Folder);
		this.SetSummaryExportS88Folder();
	}

	/**
	 * Only RESULT_OK is handled, so a cancelled picker changes nothing and a rejected enable tick
	 * stays unchecked. Request codes not listed fall to the default branch and are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		if (resultCode == Activity.RESULT_OK) {

			// Any exception thrown while saving is passed to ErrorReporter with the activity
			// instead of leaving this callback.
			try {
				switch (requestCode) {
				case GET_XLS_FOLDER:

					saveExportFolder(intent);
					break;

				case GET_S21_FILE:

					this.saveS21File(intent);
					break;

				case GET_S21_FOLDER:

					this.saveS21Folder(intent);

					break;

				case GET_S1_FILE:

					this.saveS1File(intent);
					break;

				case GET_S1_FOLDER:

					this.saveS1Folder(intent);
					break;

				case GET_S88_FILE:

					this.saveS88File(intent);
					break;

				case GET_S88_FOLDER:

					this.saveS88Folder(intent);
					break;

				default:
					break;
				}
			} catch (Exception e) {
				ErrorReporter.report(e, mActivity);
			}

		}

	}

}
