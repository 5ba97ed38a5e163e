/*
 * Imports data from a picked workbook file into the app from a preference screen, and shows how-to
 * guides for the file layout it expects. Picking a file leads to ConfirmImport, which matches
 * workbook sheet names to the subclass's ImportItem keys and asks which ones to import, or falls
 * back to a single-choice list read from sheet 1. ConfirmDialogImportCheckPermission may then ask
 * for contacts access before ConfirmDialogImport runs the subclass's OnClickImportListener on a
 * background thread. ProgressImport and MyHandler carry progress from that thread to a progress
 * dialog and show a summary at the end. The picked file and the chosen items are kept in fields,
 * so a permission result or restored state can resume the same import.
 */
package com.service.common.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.ContactsContract;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.service.common.DateUtils.ServiceDate;
import com.service.common.DialogUtils;
import com.service.common.widgets.ButtonContact;
import com.service.secretary.R;

import data.Workbook;
import file.export.FileHelper;
import app.db.ResourceTextUtil;
import app.db.DbAdapter;

import util.CellTypes;

import util.ErrorReporter;
import util.StringUtils;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public abstract class ImportPreferenceBase extends PreferenceBase {
	/**
	 * Message codes that ProgressImport sends and MyHandler handles; they only need to differ from
	 * one another.
	 */
	private static final int Key_Close = 103;
	private static final int Key_Progress = 102;
	private static final int Key_UpdateTitle = 101;
	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
	 * resume an import that is waiting.
	 */
	public static final int PERMISSION_READ_CONTACT = 2874;
	/**
	 * Request code for the file picker started from prefImportTables; onActivityResult ignores any
	 * other code.
	 */
	public static final int RESULT_GETFILE = 36;
	/**
	 * File chosen in the picker, kept so the permission callback and saved state can still reach
	 * it after the dialogs close.
	 */
	public FileHelper.DocumentFile fileResult;
	/**
	 * Bundle key for the number of saved items; each item's own values go under suffixed keys
	 * written by ImportItem.saveInstanceState.
	 */
	public static final String Key_itemsDialogSize = "itemsDialogSize";
	/**
	 * Items offered by the last import dialog, with the user's ticks; replaced by a new list on
	 * each pick and read again when contacts permission comes back.
	 */
	private List<ImportItem> itemsDialog;

	/**
	 * Same as the public overload with autoImport false, so when nothing matches no toast is shown
	 * and a row count is copied into the candidates instead.
	 */
	private static boolean CheckReadyToImport(@NonNull Activity activity,
	                                          @NonNull List<ImportItem> items,
	                                          @NonNull FileHelper.DocumentFile fileResult,
	                                          @NonNull List<ImportItem> itemsToImport,
	                                          @NonNull OnClickImportListener importListener) {
		return CheckReadyToImport(activity, items, fileResult, itemsToImport, importListener, false);
	}

	/**
	 * Loads the workbook and, for each sheet, takes the first candidate whose key equals the sheet
	 * name, stamping it with the sheet index, a tick and the sheet's row count, then appending it
	 * to items. Returns true only when at least one sheet matched and the choice dialog was shown.
	 * A failed load, no match or any exception gives false. Sheets with no matching key are
	 * skipped.
	 */
	public static boolean CheckReadyToImport(@NonNull Activity activity,
	                                         @NonNull List<ImportItem> items,
	                                         @NonNull FileHelper.DocumentFile fileResult,
	                                         @NonNull List<ImportItem> itemsToImport,
	                                         @NonNull OnClickImportListener importListener,
	                                         boolean autoImport) {
		try {
			Workbook book = new Workbook();
			if (fileResult.loadWorkbook(activity, book)) {
				int rowsCount = 0;
				for (int i = 0; i < book.sheets.size(); i++) {
					Workbook.Sheet sheet = (i < book.sheets.size() ? book.sheets.get(i) : null);
					// Overwritten for each sheet, so after the loop it holds the last sheet's row
					// count, which the no-match branch below reuses.
					rowsCount = sheet.rows.size();
					for (ImportItem item : itemsToImport) {
						if (StringUtils.isEqual(item.key, sheet.name)) {
							item.sheetId = sheet.index;
							item.isChecked = true;
							item.rowsCount = rowsCount;
							items.add(item);
							break;
						}
					}
				}
				// All matched items start ticked; ticks toggled in the dialog are written straight
				// back to the ImportItem objects, which the import reads later.
				if (items.size() > 0) {
					boolean[] oCheckedItems = new boolean[items.size()];
					for (int i = 0; i < items.size(); i++) {
						oCheckedItems[i] = (items.get(i)).isChecked;
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(activity)
							.setIcon(DialogUtils.getDownloadIcon(activity));
					// The leading line break puts the file name on its own line under the title.
					String fileName = "\n".concat(fileResult.getDisplayName(activity));
					builder.setTitle(StringUtils.formatTitle(activity, activity.getString(R.string.msg_ImportTitle), fileName))
							.setMultiChoiceItems(getCharSequence(activity, items), oCheckedItems,
									(dialog, which, isChecked) -> (items.get(which)).isChecked = isChecked)
							.setPositiveButton(android.R.string.ok,
									(dialog, which) -> ConfirmDialogImportCheckPermission(activity, items, fileResult, importListener))
							.setNegativeButton(android.R.string.cancel, null)
							.setCancelable(true)
							.show();

					return true;
				} else {
					// autoImport has no fallback dialog, so the user is told nothing matched.
					// Otherwise each candidate gets the last sheet's row count, so the
					// single-choice fallback in ConfirmImport still has a progress maximum.
					if (autoImport) {
						ErrorReporter.showToast(activity, activity.getString(R.string.msg_no_ImportItem), Toast.LENGTH_LONG);
					} else {
						for (ImportItem item : itemsToImport) {
							item.rowsCount = rowsCount;
						}
					}
				}
			}
		} catch (Exception e) {
			ErrorReporter.reportError(e, activity);
		}
		return false;
	}

	/**
	 * Builds the progress dialog on the calling thread, so that thread must have a Looper; it is
	 * the UI thread for every caller here. The import then runs on a new thread.
	 */
	public static void ConfirmDialogImport(@NonNull Activity activity,
	                                       @NonNull List<ImportItem> itemsDialog,
	                                       @NonNull FileHelper.DocumentFile fileResult,
	                                       @NonNull OnClickImportListener importListener) {
		ProgressImport progressImport = new ProgressImport(activity, itemsDialog);
		Runnable runnable = GetRunnableImport(activity, itemsDialog, fileResult, importListener, progressImport);
		new Thread(runnable).start();
	}

	/**
	 * Imports each ticked item in list order, passing its index as the listener's choice along
	 * with its matched sheet. An exception stops the remaining items. The finally block always
	 * sends the close message, so the dialog is dismissed and the summary shown even after a
	 * failure.
	 */
	private static Runnable GetRunnableImport(@NonNull Activity activity,
	                                          @NonNull List<ImportItem> items,
	                                          @NonNull FileHelper.DocumentFile fileResult,
	                                          @NonNull OnClickImportListener importListener,
	                                          @NonNull ProgressImport progressImport) {
		return () -> {
			try {
				for (ImportItem item : items) {
					if (item.isChecked) {
						// The title is set before the listener runs, so the dialog names the item
						// being imported.
						progressImport.UpdateTitle(item.resTitle);
						importListener.onClick(fileResult, item.index, item.sheetId, progressImport);
					}
				}
			} catch (Exception e) {
				ErrorReporter.reportError(e, activity);
			} finally {
				progressImport.CloseProgressBar();
			}
		};
	}

	/**
	 * True only for an 8-digit number read as four digits of year (1900–2199), two of month (1–12)
	 * and two of day (1–31). The day is not checked against the length of its month. A shorter
	 * value such as 45000 fails the length test.
	 */
	private static boolean IsFormatYYYYDDMM(String dateString) {
		if (StringUtils.isNumeric(dateString) && dateString.length() == 8) {
			int yyyy = Integer.parseInt(dateString.substring(0, 4));
			int mm = Integer.parseInt(dateString.substring(4, 6));
			int dd = Integer.parseInt(dateString.substring(6));
			return (yyyy >= 1900 && yyyy <= 2199)
					&& (mm >= 1 && mm <= 12)
					&& (dd >= 1 && dd <= 31);
		}
		return false;
	}

	/**
	 * Rebuilds size items from the bundle using suffixes 0 to size-1 and appends them to the given
	 * list; pairs with SaveInstanceState.
	 */
	public static void RestoreInstanceState(Bundle savedInstanceState, int size, List<ImportItem> items) {
		for (int i = 0; i < size; i++) {
			items.add(new ImportItem(savedInstanceState, i));
		}
	}

	/**
	 * A null list saves nothing, not even the size, so a later restore reads a size of 0.
	 */
	public static void SaveInstanceState(Bundle outState, List<ImportItem> items) {
		if (items != null) {
			outState.putInt(Key_itemsDialogSize, items.size());
			int i = 0;
			for (ImportItem item : items) {
				item.saveInstanceState(outState, i);
				i++;
			}
		}
	}

	/**
	 * Saves the file's content URI under "PickUri" when it has one, otherwise its path under
	 * "PickFile", then saves the dialog items.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (fileResult != null) {
			String fileName;
			String key;
			if (fileResult.uri != null) {
				fileName = fileResult.uri.toString();
				key = "PickUri";
			} else {
				fileName = fileResult.path;
				key = "PickFile";
			}
			outState.putString(key, fileName);
		}
		SaveInstanceState(outState, itemsDialog);
	}

	/**
	 * Both constructors install the click handlers at once, so the screen must already contain
	 * prefImportTables and prefImportHowTo.
	 */
	public ImportPreferenceBase(@NonNull PreferenceActivity activity) {
		super(activity);
		LoadPreferences();
	}

	public ImportPreferenceBase(@NonNull PreferenceFragment fragment) {
		super(fragment);
		LoadPreferences();
	}

	/**
	 * Asks another package's AlarmReceiver, by ordered broadcast, to supply data. The final result
	 * receiver here reads the result data as a URI string, streams it into
	 * DbAdapter.restoreFromStream and closes the stream. The activity is passed as the restore
	 * listener only if it implements DbAdapter.DataListener. On API 26 and later, the read grant
	 * on that URI is then revoked for this package.
	 */
	public static void callImport(final Activity activity, PreferenceFragment fragment, String packageName) {
		Intent intent = new Intent();
		intent.setClassName(packageName, packageName + ".AlarmReceiver");
		intent.setAction("com.service.import");
		intent.setFlags(536870912);
		intent.putExtra("fromPackage", activity.getPackageName());
		activity.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent resultIntent) {
				try {
					String resultData = getResultData();
					// Empty result data means the other app returned nothing, so a message is
					// shown instead of a restore.
					if (StringUtils.isEmpty(resultData)) {
						ErrorReporter.showMessageRes(activity, 2131624197);
					} else {
						DbAdapter.DataListener restoreListener = activity instanceof DbAdapter.DataListener
								? (DbAdapter.DataListener) activity : null;
						Uri uri = Uri.parse(resultData);
						// Errors from opening or restoring are reported here; the outer catch only
						// logs errors raised elsewhere, such as during the revoke.
						if (uri != null) {
							InputStream stream = null;
							try {
								stream = activity.getContentResolver().openInputStream(uri);
								DbAdapter.restoreFromStream(activity, restoreListener, stream);
							} catch (Exception e) {
								ErrorReporter.reportError(e, activity);
							} finally {
								FileHelper.closeQuietly(stream);
							}
						}
						if (Build.VERSION.SDK_INT >= 26) {
							activity.revokeUriPermission(activity.getPackageName(), uri,
									Intent.FLAG_GRANT_READ_URI_PERMISSION);
						}
					}
				} catch (Exception e) {
					ErrorReporter.logError(e, context);
				}
			}
		}, null, Activity.RESULT_OK, null, null);
	}

	/**
	 * Same as the three-argument form, with no fragment.
	 */
	public static void callImport(Activity activity, String packageName) {
		callImport(activity, null, packageName);
	}

	/** OK of the how-to chooser (DialogClickListener): the guide of the checked entry. */
	public static void onDialogClick(ImportPreferenceBase base, DialogInterface dialog, int which) {
		// The position of the ticked entry indexes getHowToImport.
		base.ShowHowImport(DialogUtils.getCheckedPosition(dialog));
	}

	/** OK of the single-choice fallback (DialogDispatchListener): the checked item, from sheet 1. */
	public static void onFileListClick(ImportPreferenceBase base, List<ImportItem> items, FileHelper.DocumentFile fileResult,
	                                   OnClickImportListener importListener, DialogInterface dialog, int which) {
		// As in the fallback in ConfirmImport, the chosen item is always read from sheet 1.
		ImportItem item = items.get(DialogUtils.getCheckedPosition(dialog));
		item.sheetId = 1/*Sheet1*/;
		item.isChecked = true;
		base.itemsDialog.add(item);
		// Goes through the permission check, so items that need contacts can wait for the grant.
		ConfirmDialogImportCheckPermission(base.mActivity, base.itemsDialog, fileResult, importListener);
	}

	/** OK of the multi-choice dialog (DialogDispatchListener): the ticked items. */
	public static void onActivityFileListClick(Activity activity, List<ImportItem> items, FileHelper.DocumentFile fileResult,
	                                           OnClickImportListener importListener, DialogInterface dialog, int which) {
		ConfirmDialogImportCheckPermission(activity, items, fileResult, importListener);
	}

	/** PreferenceClickListener: the clicks LoadPreferences sets on prefImportTables and prefImportHowTo. */
	public static boolean onImportClick(ImportPreferenceBase base, Preference preference) {
		// Delegates to the listener that LoadPreferences set, which construction always installs.
		return base.findPreference("prefImportTables").getOnPreferenceClickListener().onPreferenceClick(preference);
	}

	public static boolean onBrowseClick(ImportPreferenceBase base, Preference preference) {
		return base.findPreference("prefImportHowTo").getOnPreferenceClickListener().onPreferenceClick(preference);
	}

	/**
	 * True when any how-to entry is marked PDF; that choice selects which picker intent
	 * LoadPreferences builds.
	 */
	private boolean canImportPDF() {
		for (iStringBuilder item : getHowToImport())
			if (item.isPdf) {
				return true;
			}
		return false;
	}

	/**
	 * Labels come from each item's resTitle in list order, so dialog position i maps back to
	 * items.get(i).
	 */
	private static CharSequence[] getCharSequence(@NonNull Context context,
	                                              @NonNull List<ImportItem> items) {
		CharSequence[] singleItems = new CharSequence[items.size()];
		int j = 0;
		for (ImportItem importItem : items) {
			singleItems[j++] = context.getText(importItem.resTitle);
		}
		return singleItems;
	}

	private CharSequence[] getCharSequence(@NonNull List<ImportItem> items) {
		return getCharSequence(mContext, items);
	}

	/**
	 * Tries the email first. If that finds nothing, it tries each non-empty phone in order and
	 * stops at the first match. Returns null when nothing matches or every input is empty.
	 */
	public static String getContactUri(@NonNull Context context,
	                                   String emails,
	                                   @NonNull String... phones) {
		String contactUri = null;
		if (!StringUtils.isEmpty(emails)) {
			contactUri = getContactUriFromEmail(emails, context);
		}
		if (contactUri == null) {
			for (String phone : phones) {
				if (!StringUtils.isEmpty(phone)) {
					contactUri = getContactUriFromPhone(phone, context);
					if (contactUri != null)
						break;
				}
			}
		}
		return contactUri;
	}

	/**
	 * Queries the filter URI for the lookup key and row id of the first match and builds
	 * CONTENT_LOOKUP_URI/lookup/id from them. Returns null when there are no rows or on an error.
	 * Errors are only logged, so the caller can go on to the next phone. The cursor is closed in
	 * every case.
	 */
	private static String getContactUri(Uri personUri, Context context) {
		String lookupStr = "lookup";
		Cursor contactLookup = null;
		try {
			contactLookup = context.getContentResolver().query(personUri, new String[]{lookupStr, "_id"}, null, null, null);
			if (contactLookup.moveToFirst()) {
				Uri uri = ContactsContract.Contacts.CONTENT_LOOKUP_URI;
				Uri mLookupUri = Uri.withAppendedPath(uri, contactLookup.getString(contactLookup.getColumnIndex(lookupStr)));
				return (ContentUris.withAppendedId(mLookupUri, contactLookup.getInt(contactLookup.getColumnIndex("_id")))).toString();
			}
		} catch (Exception ex) {
			// báo lỗi cho phép tiếp tục kiểm tra Contact
			ErrorReporter.logError(ex, context);
		} finally {
			if (contactLookup != null)
				contactLookup.close();
		}
		return null;
	}

	public static String getContactUriFromEmail(@NonNull String email, @NonNull Context context) {
		Uri personUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI, Uri.encode(email));
		return getContactUri(personUri, context);
	}

	public static String getContactUriFromPhone(@NonNull String phone, @NonNull Context context) {
		Uri personUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
		return getContactUri(personUri, context);
	}

	/**
	 * Turns dots and dashes into spaces and trims, e.g. "555-123.4567" becomes "555 123 4567".
	 * Input made only of separators and blanks becomes null; null or empty input comes back
	 * unchanged.
	 */
	public static String getPhoneNumber(String phone) {
		if (!StringUtils.isEmpty(phone)) {
			phone = phone.replace(".", " ").replace("-", " ").trim();
			if (phone.equals("")) {
				phone = null;
			}
		}
		return phone;
	}

	/**
	 * Returns null when the contact URI is empty or no thumbnail is found.
	 */
	public static String getPhotoUri(Context context, String contactUri) {
		String photoUri = null;
		if (!StringUtils.isEmpty(contactUri)) {
			Uri uri = ButtonContact.queryThumbnailUri(context, Uri.parse(contactUri));
			if (uri != null) {
				photoUri = uri.toString();
			}
		}
		return photoUri;
	}

	/**
	 * Reads a date from a cell whatever kind of value it stores. A null row, a zero value or a
	 * missing cell (treated as type 4) all give an empty ServiceDate.
	 */
	public static ServiceDate getValueDate(@NonNull Context context,
	                                       Workbook.Sheet.Row row, int colIndex) {
		if (row != null) {
			Workbook.Sheet.Cell cell = row.findCell(colIndex);
			int mType = CellTypes.toType(cell != null ? cell.type : 4);
			switch (mType) {
				case 3: {
					// An integer that is not an 8-digit year-month-day is taken as a day count
					// from 1899-12-30, the spreadsheet serial scheme, so 45000 becomes that base
					// date plus 45000 days. An 8-digit value is split into its parts instead.
					int dateInt = row.getIntValue(colIndex, 0);
					if (dateInt != 0) {
						String dateString = String.valueOf(dateInt);
						if (!IsFormatYYYYDDMM(dateString)) {
							ServiceDate dt = new ServiceDate(1899, Calendar.DECEMBER, 30);
							dt.addDays(dateInt);
							return dt;
						} else {
							return getValueDate(dateString);
						}
					}
					break;
				}
				case 4:
					break;
				case 5:
					// A zero epoch time is treated as no date.
					if (row.getDateValue(colIndex).getTime() != 0)
						return new ServiceDate(row.getDateValue(colIndex));
					break;
				default: {
					// Backup cho loại dữ liệu không đúng
					String dateString = row.getStringValue(colIndex, "");
					if (IsFormatYYYYDDMM(dateString)) {
						return getValueDate(dateString);
					} else {
						return new ServiceDate(dateString, context);
					}
				}
			}
		}
		return new ServiceDate();
	}

	/**
	 * The caller must already have checked the string with IsFormatYYYYDDMM. The month is lowered
	 * by one because ServiceDate takes zero-based months, as the Calendar.DECEMBER use above
	 * shows.
	 */
	private static ServiceDate getValueDate(String dateString) {
		int yyyy = Integer.parseInt(dateString.substring(0, 4));
		int mm = Integer.parseInt(dateString.substring(4, 6));
		int dd = Integer.parseInt(dateString.substring(6));
		return new ServiceDate(yyyy, mm - 1, dd);
	}

	/**
	 * Contacts permission is asked for only when a ticked item sets checkContactPermission. When
	 * requestPermissions returns false, the import does not start here. onRequestPermissionsResult
	 * starts it later from the itemsDialog and fileResult fields, so instance callers must pass
	 * that same list.
	 */
	private static void ConfirmDialogImportCheckPermission(@NonNull Activity activity,
	                                                       @NonNull List<ImportItem> itemsDialog,
	                                                       @NonNull FileHelper.DocumentFile fileResult,
	                                                       @NonNull OnClickImportListener importListener) {
		boolean needPermission = false;
		for (ImportItem item : itemsDialog) {
			if (item.isChecked && item.checkContactPermission) {
				needPermission = true;
				break;
			}
		}
		if (!needPermission || DialogUtils.requestPermissions(activity, PERMISSION_READ_CONTACT, "android.permission.READ_CONTACTS")) {
			ConfirmDialogImport(activity, itemsDialog, fileResult, importListener);
		}
	}

	/**
	 * Passes itemsDialog as the list to fill, so whatever the dialogs tick is what the permission
	 * callback later imports. When no sheet name matched, it falls back to a single-choice list of
	 * every candidate with none preselected.
	 */
	private void ConfirmImport(@NonNull FileHelper.DocumentFile fileResult) {
		List<ImportItem> items = getItemsToImport();
		OnClickImportListener importListener = GetImportListener();
		if (!CheckReadyToImport(mActivity, itemsDialog, fileResult, items, importListener)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
					.setIcon(DialogUtils.getDownloadIcon(mContext));
			String fileName = "\n".concat(fileResult.getDisplayName(mContext));
			builder.setTitle(StringUtils.formatTitleRes(mContext, R.string.msg_ImportTitle, fileName))
					.setSingleChoiceItems(getCharSequence(items), -1, null)
					.setPositiveButton(android.R.string.ok, (dialog, which) -> {
						int position = DialogUtils.getCheckedPosition(dialog);
						// -1 means OK was pressed with nothing chosen, so nothing is imported.
						if (position < 0) {
							return;
						}
						ImportItem item = items.get(position);
						// With no matching sheet name, the chosen item is read from sheet 1.
						item.sheetId = 1/*Sheet1*/;
						item.isChecked = true;
						itemsDialog.add(item);
						ConfirmDialogImportCheckPermission(mActivity, itemsDialog, fileResult, importListener);
					})
					.setNegativeButton(android.R.string.cancel, null)
					.setCancelable(true)
					.show();
		}
	}

	/**
	 * Supplies the code that imports one item's sheet and reports progress through ProgressImport.
	 */
	public abstract OnClickImportListener GetImportListener();

	/**
	 * The import entry opens a file picker, passing an extra argument when any guide is marked
	 * PDF. The how-to entry shows the only guide directly, or first offers a choice with the first
	 * entry preselected. Positions in getItemsToImport index getHowToImport, so the two lists must
	 * line up.
	 */
	public void LoadPreferences() {
		PreferenceScreen screenTables = (PreferenceScreen) findPreference("prefImportTables");
		screenTables.setOnPreferenceClickListener(preference -> {
			Intent intent = canImportPDF() ? FileHelper.createPickIntent(mContext, 64, 8)
					: FileHelper.createPickIntent(mContext, 64);
			startActivityForResult(intent, RESULT_GETFILE);
			return true;
		});

		PreferenceScreen screenHowTo = (PreferenceScreen) findPreference("prefImportHowTo");
		screenHowTo.setOnPreferenceClickListener(preference -> {
			List<ImportItem> items = getItemsToImport();
			if (items.size() == 1) {
				ShowHowImport(0);
			} else {
				new AlertDialog.Builder(mActivity).setIcon(DialogUtils.getInfoIcon(mActivity))
						.setTitle(R.string.msg_ImportResult)
						.setSingleChoiceItems(getCharSequence(items), 0, null)
						.setPositiveButton(android.R.string.ok, (dialog, which) -> {
							ShowHowImport(DialogUtils.getCheckedPosition(dialog));
						})
						.setNegativeButton(android.R.string.cancel, null)
						.setCancelable(true)
						.show();
			}
			return true;
		});
	}

	/**
	 * Guides in the same order as getItemsToImport, each marked as PDF or not.
	 */
	public abstract List<iStringBuilder> getHowToImport();

	public abstract List<ImportItem> getItemsToImport();

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A fresh itemsDialog for each pick drops the ticks from any earlier file.
		if (resultCode == Activity.RESULT_OK && requestCode == RESULT_GETFILE) {
			try {
				fileResult = FileHelper.fromIntent(data);
				itemsDialog = new ArrayList<>();
				ConfirmImport(fileResult);
			} catch (Exception e) {
				ErrorReporter.reportError(e, mActivity);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       @NonNull String[] permissions,
	                                       @NonNull int[] grantResults) {
		// A denial does nothing, so the waiting import is dropped.
		if (DialogUtils.isPermissionGranted(mActivity, grantResults)) {
			switch (requestCode) {
				case PERMISSION_READ_CONTACT: {
					ConfirmDialogImport(mActivity, itemsDialog, fileResult, GetImportListener());
					break;
				}
			}
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always rebuilds fileResult from the bundle, even when no file was saved. itemsDialog is
		// restored only when a positive size was stored; otherwise it keeps its current value.
		fileResult = new FileHelper.DocumentFile(savedInstanceState);
		int restoreItem = savedInstanceState.getInt(Key_itemsDialogSize, 0);
		if (restoreItem > 0) {
			itemsDialog = new ArrayList<>();
			RestoreInstanceState(savedInstanceState, restoreItem, itemsDialog);
		}
	}

	/**
	 * whichItem must be a valid index into getHowToImport; isPdf picks between the two guide
	 * layouts.
	 */
	private void ShowHowImport(int whichItem) {
		iStringBuilder item = getHowToImport().get(whichItem);
		if (!item.isPdf)
			ShowHowImportFileExcel(item.toString());
		else
			ShowHowImportFilePDF(item.toString());
	}

	private void ShowHowImportFile(@NonNull StringBuilder sb) {
		new AlertDialog.Builder(mContext).setTitle(R.string.msg_ImportResult)
				.setIcon(DialogUtils.getInfoIcon(mContext))
				.setMessage(sb.toString())
				.setPositiveButton(android.R.string.ok, null)
				.setCancelable(true).show();
	}

	/**
	 * Builds the numbered spreadsheet guide from string resources, with the chosen entry's text
	 * passed along with the step 2 resource, and shows it.
	 */
	private void ShowHowImportFileExcel(@NonNull String footerText) {
		StringBuilder sb = new StringBuilder();
		ResourceTextUtil.appendResourceString(mContext, R.string.msg_ImportTable, sb, "\n\n", "1- ");
		sb.append(StringUtils.joinResourceStrings(mContext, R.string.msg_warning,
				R.string.msg_ImportMsg1));
		sb.append("\n\n2- ");
		ResourceTextUtil.appendResourceString(mContext, R.string.msg_ImportStep2, sb, "\n\n", footerText);
		sb.append("\n\n3- ");
		ResourceTextUtil.appendResourceString(mContext, R.string.msg_ImportStep3, sb, "\n\n", "4- ");
		ResourceTextUtil.appendResourceString(mContext, R.string.msg_ImportStep4, sb, "\n\n", "5- ");
		ResourceTextUtil.appendResourceString(mContext, R.string.msg_ImportStep5, sb, "\n\n", "6- ");
		ResourceTextUtil.appendResourceString(mContext, R.string.msg_ImportStep6, sb, "\n\n", "7- ");
		ResourceTextUtil.appendResourceString(mContext, R.string.msg_ImportStep7, sb, "\n\n", "8- ");
		sb.append(mContext.getString(R.string.msg_ImportStep8));
		ShowHowImportFile(sb);
	}

	/**
	 * The entry's text comes first, followed by the table note and a subset of the same step
	 * resources used by the spreadsheet guide.
	 */
	private void ShowHowImportFilePDF(@NonNull String footerText) {
		StringBuilder sb = new StringBuilder();
		sb.append(footerText).append("\n\n");
		ResourceTextUtil.appendResourceString(mContext, R.string.msg_ImportTable, sb, "\n\n", "1- ");
		ResourceTextUtil.appendResourceString(mContext, R.string.msg_ImportStep4, sb, "\n\n", "2- ");
		ResourceTextUtil.appendResourceString(mContext, R.string.msg_ImportStep5, sb, "\n\n", "3- ");
		ResourceTextUtil.appendResourceString(mContext, R.string.msg_ImportStep6, sb, "\n\n", "4- ");
		sb.append(mContext.getString(R.string.msg_ImportStep7));
		ShowHowImportFile(sb);
	}

	@Override
	public void close() {
		dispose();
	}

	/**
	 * importChoice is the item's index; sheetId is the matched sheet, or 1 in the fallback. It is
	 * called on the background import thread.
	 */
	public interface OnClickImportListener {
		void onClick(@NonNull FileHelper.DocumentFile fileResult, int importChoice, int sheetId,
		             ProgressImport progressImport);
	}

	/**
	 * An activity implementing this is refreshed after the import summary is shown.
	 */
	public interface CallbacksRefresh {
		void onRefresh();
	}

	/**
	 * Builds how-to text that lists columns labelled A, B, C in order; isPdf chooses which guide
	 * layout ShowHowImport uses.
	 */
	public static class iStringBuilder {
		public boolean isPdf = false;
		private final Context context;
		private final StringBuilder text;
		private int column;
		private final String alfabet;

		/**
		 * Gives the letter for the current column inside msg_ImportColumn. column must stay below
		 * 26, because charAt on the 26-letter string throws past Z.
		 */
		private String GetColumnName() {
			return context.getString(R.string.msg_ImportColumn, alfabet.charAt(column));
		}

		public iStringBuilder(Context context) {
			this.context = context;
			text = new StringBuilder();
			column = 0;
			alfabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		}

		@NonNull
		public iStringBuilder append(int resId) {
			text.append(context.getString(resId));
			return this;
		}

		@NonNull
		public iStringBuilder append(String s) {
			text.append(s);
			return this;
		}

		@NonNull
		public iStringBuilder appendColumn(@StringRes int resInfo) {
			return appendColumn(context.getString(resInfo));
		}

		/**
		 * Writes a bullet line with the column label and the info, then moves to the next letter,
		 * so the third call labels column C.
		 */
		@NonNull
		public iStringBuilder appendColumn(@NonNull String info) {
			text.append("\n \u2022 ").append(GetColumnName());
			ResourceTextUtil.appendResourceString(context, R.string.colon, text, " ", info);
			column++;
			return this;
		}

		@NonNull
		public iStringBuilder appendInfo(@StringRes int resInfo) {
			text.append(" (").append(context.getString(resInfo)).append(")");
			return this;
		}

		@NonNull
		public iStringBuilder appendInfoLong(@StringRes int resInfo) {
			return appendInfoLong(context.getString(resInfo));
		}

		@NonNull
		public iStringBuilder appendInfoLong(@NonNull String info) {
			text.append(";\n   ").append(info);
			return this;
		}

		@NonNull
		public iStringBuilder appendManWoman() {
			return appendInfoLong(R.string.msg_manWoman);
		}

		@NonNull
		public iStringBuilder appendNewLine() {
			text.append("\n");
			return this;
		}

		@NonNull
		public iStringBuilder appendTitle(@StringRes int resInfo) {
			text.append(context.getString(resInfo)).append(context.getString(R.string.colon));
			return this;
		}

		@NonNull
		public iStringBuilder appendYesNo() {
			return appendInfoLong(R.string.msg_YesNo);
		}

		@NonNull
		public iStringBuilder setPdf(boolean pdf) {
			this.isPdf = pdf;
			return this;
		}

		/**
		 * Leaves a letter out, so appendColumn, skipColumn, appendColumn labels A and then C.
		 */
		public iStringBuilder skipColumn() {
			column++;
			return this;
		}

		@NonNull
		@Override
		public String toString() {
			return text.toString();
		}
	}

	/**
	 * One importable table. index goes to the import listener, resTitle labels it in dialogs and
	 * key is matched against sheet names. sheetId, isChecked and rowsCount are filled in when the
	 * file is read.
	 */
	public static class ImportItem {
		public int index;
		public int resTitle;
		public String key;
		public boolean isChecked;
		public int sheetId;
		public boolean checkContactPermission = false;
		public int rowsCount;
		private static final String Key_index = "index";
		private static final String Key_resTitle = "resTitle";
		private static final String Key_key = "key";
		private static final String Key_isChecked = "isChecked";
		private static final String Key_sheetId = "sheetId";
		private static final String Key_checkContactPermission = "checkContactPermission";
		private static final String Key_rowsCount = "rowsCount";

		public ImportItem(int index, int resTitle, @NonNull String key) {
			this.index = index;
			this.resTitle = resTitle;
			this.key = key;
		}

		public ImportItem(int index, int resTitle, @NonNull String key,
		                  boolean checkContactPermission) {
			this(index, resTitle, key);
			this.checkContactPermission = checkContactPermission;
		}

		/**
		 * value is the position suffix, so item 2's sheet id is read from "sheetId2"; a missing
		 * key gives 0, false or null.
		 */
		public ImportItem(@NonNull Bundle savedInstanceState, int value) {
			index = savedInstanceState.getInt(Key_index + value);
			resTitle = savedInstanceState.getInt(Key_resTitle + value);
			key = savedInstanceState.getString(Key_key + value);
			isChecked = savedInstanceState.getBoolean(Key_isChecked + value);
			sheetId = savedInstanceState.getInt(Key_sheetId + value);
			checkContactPermission = savedInstanceState.getBoolean(Key_checkContactPermission + value);
			rowsCount = savedInstanceState.getInt(Key_rowsCount + value);
		}

		/**
		 * Each key is the field name plus the position, matching what the Bundle constructor
		 * reads.
		 */
		public void saveInstanceState(@NonNull Bundle outState, int value) {
			outState.putInt(Key_index + value, index);
			outState.putInt(Key_resTitle + value, resTitle);
			outState.putString(Key_key + value, key);
			outState.putBoolean(Key_isChecked + value, isChecked);
			outState.putInt(Key_sheetId + value, sheetId);
			outState.putBoolean(Key_checkContactPermission + value, checkContactPermission);
			outState.putInt(Key_rowsCount + value, rowsCount);
		}
	}

	/**
	 * Runs on the looper of the thread that created it. It holds weak references so queued
	 * messages do not keep a finished activity or dialog alive; once the activity is gone,
	 * messages are dropped.
	 */
	public static class MyHandler extends Handler {
		private final WeakReference<Activity> wActivity;
		private final WeakReference<ProgressDialog> wProgressDlg;

		public MyHandler(@NonNull Activity activity, @NonNull ProgressDialog progressDlg) {
			wActivity = new WeakReference<>(activity);
			wProgressDlg = new WeakReference<>(progressDlg);
		}

		@Override
		public void handleMessage(@NonNull Message m) {
			Activity activity = wActivity.get();
			if (activity == null) {
				// Đối tượng trên Java Heap đã được Giải phóng
			} else {
				ProgressDialog progressDialog = wProgressDlg.get();
				String msg;
				switch (m.what) {
					case Key_Progress: {
						if (progressDialog != null) {
							progressDialog.incrementProgressBy(1);
						}
						break;
					}
					case Key_UpdateTitle: {
						if (progressDialog != null) {
							// arg1 holds a string resource id, which setTitle(int) resolves.
							progressDialog.setTitle(m.arg1);
						}
						break;
					}
					case Key_Close: {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						// CloseProgressBar packs Failed into arg1 and Imported into arg2.
						int Imported = m.arg2;
						int Failed = m.arg1;
						msg = "";
						// 5 imported and 2 failed gives two lines, 0 and 0 gives the empty-file
						// note, and 0 imported with 3 failed gives only the failure line.
						if (Imported > 0) {
							msg = activity.getResources().getQuantityString(
												R.plurals.plurals_import_Result, Imported, Imported);
						} else if (Failed == 0) {
							msg = activity.getString(R.string.msg_import_emptyFile);
						}
						if (Failed > 0) {
							if (msg.length() > 0) {
								msg += "\n";
							}
							msg += activity.getResources().getQuantityString(
													R.plurals.plurals_import_Failed, Failed, Failed);
						}
						ErrorReporter.showMessage(activity, msg);

						if (activity instanceof ImportPreferenceBase.CallbacksRefresh) {
							((ImportPreferenceBase.CallbacksRefresh) activity).onRefresh();
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * The progress maximum is the summed rowsCount of the ticked items. The listener calls
	 * Performstep for each unit of progress and updates Imported and Failed. CloseProgressBar
	 * copies those counts into the close message.
	 */
	public static class ProgressImport {
		public int Imported = 0;
		public int Failed = 0;
		private final Handler progressHandler;

		public ProgressImport(@NonNull Activity activity, @NonNull List<ImportItem> items) {
			int progress = 0;
			for (ImportItem item : items) {
				if (item.isChecked) {
					progress += item.rowsCount;
				}
			}
			// The dialog is shown at once, so the constructor must run on the UI thread.
			ProgressDialog progressDialog = new ProgressDialog(activity);
			progressDialog.setIcon(DialogUtils.getDownloadIcon(activity));
			progressDialog.setMessage(activity.getString(R.string.msgMessage_Wait));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setProgress(0);
			progressDialog.setTitle(R.string.msgMessage_Wait);
			progressDialog.setMax(progress);
			progressDialog.show();
			progressHandler = new MyHandler(activity, progressDialog);
		}

		/**
		 * Called from the import thread's finally block after all listener calls, so the counts
		 * are final when copied into the message.
		 */
		private void CloseProgressBar() {
			Message message = progressHandler.obtainMessage();
			message.what = Key_Close;
			message.arg1 = Failed;
			message.arg2 = Imported;
			progressHandler.sendMessage(message);
		}

		private void UpdateTitle(int resId) {
			Message message = progressHandler.obtainMessage();
			message.what = Key_UpdateTitle;
			message.arg1 = resId;
			progressHandler.sendMessage(message);
		}

		/**
		 * Only posts a message, so the import thread can call it; the handler advances the bar by
		 * one.
		 */
		public void Performstep() {
			Message message = progressHandler.obtainMessage();
			message.what = Key_Progress;
			progressHandler.sendMessage(message);
		}
	}
}
