/*
 * Builds the language and date settings screen and exports the app's translatable strings to a
 * spreadsheet. LoadPreferences runs from either constructor and sets up three lists. The app
 * language list notifies backup and restarts the screen on change. The optional date format and
 * first-day-of-week lists only update their summaries. The translate list opens a target-language
 * dialog. The static getters read the stored date choices back and fall back to system behavior.
 * The export keeps its source and target in fields saved with instance state, runs on a background
 * thread, and may pause for permission under request code 8460, resuming from
 * onRequestPermissionsResult.
 */
package com.service.common.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.ListView;

import com.service.common.DialogUtils;
import com.service.secretary.R;

import data.Workbook;
import data.Workbook.Border;
import data.Workbook.CellAlignment;
import data.Workbook.CellFormat;
import data.Workbook.Color;
import data.Workbook.Font;
import data.Workbook.Sheet;
import data.Workbook.Sheet.Column;
import data.Workbook.Sheet.Row;
import file.export.FileHelper;
import file.export.FileHelper.ExportAction;
import file.export.FileHelper.DocumentFile;
import util.ErrorReporter;
import util.StringUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;

import app.core.BaseAppDelegate;

public class LanguagePreference extends PreferenceBase
{
	private ListPreference prefDateFirstDay;
	private ListPreference prefDateFormat;

	private static final String KeyPrefDateFirstDay = "prefDateFirstDay";
	private static final String KeyPrefDateFormat = "prefDateFormat";

	public static final String KeyPrefConflanguage = "prefConflanguage";
	private static final String KEY_TranslateFrom = "TranslateFrom";
	private static final String KEY_TranslateTo = "TranslateTo";

	/**
	 * Source language value and target dialog position for the pending export; saved and restored
	 * with instance state so a permission round trip can resume the same export.
	 */
	private String exportTranslationFrom;
	private int exportTranslationTo;

	/**
	 * Returns a Calendar day constant from 1 to 7; an empty, unparsable or out-of-range stored
	 * value gives 2, which is Calendar.MONDAY. For example a stored "1" returns 1,
	 * Calendar.SUNDAY.
	 */
	public static int getFirstDayOfWeek(Context context)
	{
		SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(context);
		String s=pref.getString(KeyPrefDateFirstDay, "");
		int dayOfWeek;
		if (StringUtils.isNullOrEmpty(s))
			dayOfWeek = 2;
		else {
			try {
				dayOfWeek = Integer.parseInt(s);
			} catch (Exception e) {
				dayOfWeek = 2;
			}
		}
		if (dayOfWeek < 1 || dayOfWeek > 7)
			dayOfWeek = 2;
		return dayOfWeek;
	}

	/**
	 * Maps the stored format value to a day, month and year order; "0" (system), empty or unknown
	 * values defer to the device's order from DateFormat.
	 */
	public static char[] getDateFormatOrder(Context context)
	{
		SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(context);
		String s=pref.getString(KeyPrefDateFormat, DateFormatSystem);
		if (StringUtils.isNullOrEmpty(s) || s.equals(DateFormatSystem) )
			return DateFormat.getDateFormatOrder(context);
		switch (s) {
			case "1":
				return new char[]{'d','M','y'};
			case "2":
				return new char[]{'y','M','d'};
			case "3":
				return new char[]{'M','d','y'};
			default: return DateFormat.getDateFormatOrder(context);
		}
	}

	/**
	 * Returns null when the system format is chosen, otherwise the display pattern at the stored
	 * index converted for date formatting: "2" picks "YYYY/MM/DD", which becomes "yyyy/MM/dd"; MM
	 * is already valid and is left alone.
	 */
	public static String getDateFormatPattern(Context context)
	{
		SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(context);
		String s=pref.getString(KeyPrefDateFormat, DateFormatSystem);
		if (StringUtils.isNullOrEmpty(s) || s.equals(DateFormatSystem))
			return null;
		CharSequence[] patterns = getEntriesPattern(context);
		int pos = DialogUtils.parseIntSafe(s);
		// Guards the array access; indexes follow the order of getEntriesPattern and the values
		// "0" to "3".
		if (pos<patterns.length)
		    return patterns[pos].toString().replaceAll("Y{4}", "yyyy").replaceAll("D{2}", "dd");
		return null;
	}

	private static CharSequence[] getEntriesFirstDay(Context context) {
		return new CharSequence[]{context.getString(R.string.com_date_first_day_sat), context.getString(R.string.com_date_first_day_sun)};
	}
	/**
	 * Display labels for the date format list, in the same order as the values "0" to "3" set in
	 * LoadPrefDateFormatEntries; each uses the localized day, month and year words in upper case.
	 */
	private static CharSequence[] getEntriesDialog(Context context) {
		CharSequence[] mListun=new CharSequence[4];
		mListun[0]=context.getString(R.string.com_date_format_default);
		String de=context.getString(R.string.com_park_stat_day).toUpperCase();
		String mes=context.getString(R.string.com_park_stat_month).toUpperCase();
		String ano=context.getString(R.string.com_park_stat_year).toUpperCase();
		mListun [1]= de + "/" + mes + "/" + ano;
		mListun [2]= ano + "/" + mes + "/" + de;
		mListun [3]= mes + "/" + de + "/" + ano;
		return mListun;
	}

	private static CharSequence[] getEntriesPattern(Context context) {
		return new CharSequence[]{context.getString(R.string.com_date_format_default), "DD/MM/YYYY", "YYYY/MM/DD", "MM/DD/YYYY"};
	}
	private static final String DateFormatSystem = "0";
	private static final String DateFormatDDMMYYYY = "1";
	private static final String DateFormatYYYYMMDD = "2";
	private static final String DateFormatMMDDYYYY = "3";

	private void LoadPreferences()
	{
		BaseAppDelegate SD = (BaseAppDelegate) mContext.getApplicationContext();
		//config language
		ListPreference listPrefLanguage = (ListPreference) findPreference(LanguagePreference.KeyPrefConflanguage);
		// Entries and values come from the application delegate; if the stored value matches none
		// of them, getEntry is null and the first language is selected so the summary shows a
		// language.
		listPrefLanguage.setEntries(SD.getLanguageNamesId());
		listPrefLanguage.setEntryValues(SD.getLanguageValuesId());

		if (listPrefLanguage.getEntry()==null)
		{
			listPrefLanguage.setValueIndex(0);
		}
		listPrefLanguage.setSummary(listPrefLanguage.getEntry());

		listPrefLanguage.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Changing the language notifies backup and restarts the screen so the new locale
				// is applied; returning true lets the new value be stored.
				backupManagerDataChanged();
				restartActivity();
				return true;
			}
		});

		// The whole date category is removed when the boolean resource turns it off; the first-day
		// list alone is removed below API 21.
		if (mContext.getResources().getBoolean(R.bool.com_useDateFormat))
		{
			prefDateFormat = (ListPreference) findPreference(KeyPrefDateFormat);
			LoadPrefDateFormatEntries();
			setSummaryPrefDateFormat();

			prefDateFormat.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// The summary uses newValue because the preference still holds the old value
					// while the listener runs.
					setSummaryPrefDateFormat((String)newValue);
					backupManagerDataChanged();
					return true;
				}
			});

			prefDateFirstDay = (ListPreference) findPreference(KeyPrefDateFirstDay);
			if (FirstDayOfWeekAvailable()) {
				LoadPrefDateFirstDayEntries();
				setSummaryPrefDateFirstDay();
				prefDateFirstDay.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						setSummaryPrefDateFirstDay((String)newValue);
						backupManagerDataChanged();
						return true;
					}
				});
			} else {
				((PreferenceCategory) findPreference("prefDate")).removePreference(prefDateFirstDay);
			}
		} else {
			removePreference((PreferenceCategory) findPreference("prefDate"));
		}

		ListPreference prefTranslate = (ListPreference) findPreference("prefLanguageTranslate");
		prefTranslate.setEntries(R.array.all_LanguagesName);
		prefTranslate.setEntryValues(R.array.all_LanguagesValues);
		// Cleared so the list starts with no selection; the picked value is only used as the
		// export source.
		prefTranslate.setValue(null);
		prefTranslate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				final String From = (String) newValue;
				// Builds the target choices by shifting the full language names left by one and
				// putting "Other" in the last slot, so dialog position p stands for entry p+1 of
				// the full list; with names A, B, C the dialog shows B, C, Other, and "Other" is
				// preselected.
				String[] selectedsEntriesName = mContext.getResources().getStringArray(R.array.all_LanguagesName);
				for (int i = 0; i < selectedsEntriesName.length-1; i++) {
					selectedsEntriesName[i] = selectedsEntriesName[i+1];
				}
				selectedsEntriesName[selectedsEntriesName.length-1] = "Other";
				new AlertDialog.Builder(mContext)
						.setTitle(
								mContext.getString(R.string.com_share_to,
										prefTranslate.getEntries()[prefTranslate.findIndexOfValue(From)]))
						.setSingleChoiceItems(selectedsEntriesName, selectedsEntriesName.length-1, null)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The checked position is read from the list because the positive
								// button's which argument is a button id, not a list index.
								ListView lw = ((AlertDialog) dialog).getListView();
								exportTranslationFrom = From;
								exportTranslationTo = lw.getCheckedItemPosition();
								ExportExcelTranslation();
							}
						}).setCancelable(true)
						.setNegativeButton(android.R.string.cancel, null).show();
				return true;
			}
		});

	}

	private void LoadPrefDateFirstDayEntries() {
		prefDateFirstDay.setEntries(getEntriesFirstDay(mContext));
		// Values are Calendar.SUNDAY and Calendar.MONDAY as strings, "1" and "2", the form
		// getFirstDayOfWeek parses.
		CharSequence[] array = {String.valueOf(Calendar.SUNDAY), String.valueOf(Calendar.MONDAY)};
		prefDateFirstDay.setEntryValues(array);
	}
	private void LoadPrefDateFormatEntries() {
		prefDateFormat.setEntries(getEntriesDialog(mContext));
		CharSequence[] array = {DateFormatSystem, DateFormatDDMMYYYY, DateFormatYYYYMMDD, DateFormatMMDDYYYY};
		prefDateFormat.setEntryValues(array);
	}
	private void setSummaryPrefDateFirstDay() {
		setSummaryPrefDateFirstDay(prefDateFirstDay.getValue());
	}
	private void setSummaryPrefDateFirstDay(String newValue) {
		setSummaryPrefDateFirstDay(newValue, prefDateFirstDay);
	}

	/**
	 * Shared by both date lists: shows the entry for newValue, or the first entry when the value
	 * is not among the entry values; the length check avoids indexing past the entries.
	 */
	private static void setSummaryPrefDateFirstDay(String newValue, ListPreference prefDateFirstDay) {

		int index = prefDateFirstDay.findIndexOfValue(newValue);
		if (index < 0)
			index=0;
		if (index< prefDateFirstDay.getEntries().length)
			prefDateFirstDay.setSummary(prefDateFirstDay.getEntries()[index]);
	}
	private void setSummaryPrefDateFormat() {
		setSummaryPrefDateFormat(prefDateFormat.getValue());
	}
	private void setSummaryPrefDateFormat(String newValue) {
        setSummaryPrefDateFirstDay(newValue, prefDateFormat);
	}

	public LanguagePreference(PreferenceActivity context)
	{
		super(context);
		LoadPreferences();
	}

	public LanguagePreference(PreferenceFragment context)
	{
		super(context);
		LoadPreferences();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restores the pending export choice so a permission result arriving after recreation
		// exports the same languages.
		exportTranslationFrom = savedInstanceState.getString(KEY_TranslateFrom);
		exportTranslationTo = savedInstanceState.getInt(KEY_TranslateTo);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		outState.putString(KEY_TranslateFrom, exportTranslationFrom);
		outState.putInt(KEY_TranslateTo, exportTranslationTo);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// 8460 is the request code passed to ensurePermission in GetRunnableExport; once granted,
		// the export runs again with the stored source and target.
		if (DialogUtils.isPermissionGranted(mActivity, grantResults))
		{
			if (requestCode==8460)
				ExportExcelTranslation();
		}
	}
	
	private void ExportExcelTranslation()
	{
		// Runs on a new thread so reading every string resource and writing the file stay off the
		// calling thread.
		new Thread(GetRunnableExport(mActivity, exportTranslationFrom, exportTranslationTo)).start();
	}

	private Runnable GetRunnableExport(final Activity mActivity, final String from, final int toPosition)
	{
		return new Runnable() {
			public void run() {
				try
				{
					DocumentFile targetDB = FileHelper.getExportXlsTarget(mActivity);
					// When this returns false nothing is exported now; a later grant for request
					// 8460 reruns the export through onRequestPermissionsResult.
					if (targetDB.ensurePermission(mActivity, 8460))
					{
						ErrorReporter.showMessage(mContext, R.string.com_wait_moment);

						String title=mActivity.getString(R.string.gen_xlsx_spreadshit);
						// ExportResourcesToXLSX returns null after reporting a handled exception,
						// and completeExport is then skipped.
						Uri uri = ExportResourcesToXLSX(mActivity, from, toPosition, targetDB);
						if (uri != null)
							FileHelper.completeExport(ExportAction.Export, uri,
									mActivity, title, getLanguageName(toPosition), 0, R.drawable.com_ic_file_excel_white_36dp, null, "");
					}
				} 
				catch(Error e) 
				{
					// Errors and exceptions are both reported through ErrorReporter instead of
					// escaping the thread.
					ErrorReporter.handleError(e, mActivity);
				} 
				catch(Exception e) 
				{
					ErrorReporter.handleException(e, mActivity);
				}
			}
		};
	}

	/**
	 * Dialog position p maps to entry p+1 of the full value array because the dialog list is
	 * shifted by one; the last position means "Other".
	 */
	private String getLanguage(int pos)
	{
		String res;
		if (isOtherLanguage(pos))
			res = "Other";
		else
			res = mContext.getResources().getStringArray(R.array.all_LanguagesValues)[pos+1];
		return res;
	}

	private String getLanguageName(int pos)
	{
		String res;
		if (isOtherLanguage(pos))
			res = "Other";
		else
			res = mContext.getResources().getStringArray(R.array.all_LanguagesName)[pos+1];
		return res;
	}

	/**
	 * Compares with the last index of the values array, which is where "Other" sits in the shifted
	 * dialog list.
	 */
	private boolean isOtherLanguage(int pos) {
		int lastPos = mContext.getResources().getStringArray(R.array.all_LanguagesValues).length-1;
		return (pos == lastPos);
	}

	/**
	 * Reads the strings in the source locale, re-reads them in the target locale unless "Other"
	 * was chosen, and lays them out as a sheet; the finally block reapplies the activity's
	 * language because the app Resources configuration is changed in place.
	 */
	private Uri ExportResourcesToXLSX(Activity activity, String selectedLan, int pos, DocumentFile targetFileObj)
	{
		// key and intId track the resource being read so the error log names the one that failed.
		String key = null;
		int intId=0;
		try 
		{
			BaseAppDelegate SD = (BaseAppDelegate) mContext.getApplicationContext();
			Configuration conf = new Configuration();
			conf.locale = DialogUtils.parseLocale(selectedLan); 
			Resources res = mContext.getResources();
			res.updateConfiguration(conf, null);
			
			ArrayList<ResourceItem> list = new ArrayList<>();
			Field[] fields = SD.getFields();
			// Only fields whose names start with a listed prefix are exported; getInt reads a
			// static resource id, so its object argument is ignored.
			for (Field field : fields) {
				key = field.getName();
				if (translateResource(key))
				{
					intId = field.getInt(R.string.class);
					String value = res.getString(intId);
					list.add(new ResourceItem(intId, key, value));
				}
			}
			String destLan = getLanguage(pos);
			// For "Other" the target locale is not loaded and each ValueTo stays null, leaving the
			// target text unfilled.
			if (!isOtherLanguage(pos)) {
				conf.locale = DialogUtils.parseLocale(destLan);
				res.updateConfiguration(conf, null);
				for (ResourceItem item : list) {
					// Items built here use the single-string constructor, so Quantity is 0 and the
					// plain string lookup runs; the array and plural branches serve items made
					// with the other constructors.
					switch (item.Quantity) {
						case 0:
							item.setValueTo(res.getString(item.Id));
							break;
						case -1:
							item.setValueTo(res.getStringArray(item.Id)[item.Index]);
							break;
						default:
							item.setValueTo(res.getQuantityString(item.Id, item.Quantity));
							break;
					}
				}
			}

			Workbook workbook = new Workbook();
			Sheet sheet = workbook.addNamedSheet("Strings");
			CellFormat center = workbook.addDefaultCellFormat();
			center.alignment = new CellAlignment(1);
			center.alignment.wrapText = 1;

			Font bold = workbook.copyDefaultFont();
			bold.bold = true;
			bold.color = new Color(4, null);
			CellFormat header = workbook.addCellFormat(bold);
			header.alignment = new CellAlignment(3);
			Font fontBold = workbook.copyDefaultFont();
			header.font = fontBold;
			fontBold.bold = true;
			fontBold.color = new Color(4, null);

			// Column layout: A key, B source text, C target text, D notes, E copy of the target, F
			// change flag, G generated XML line; B to D get a fixed width of 32 and centered
			// wrapped text.
			sheet.addColumn(0,-1).bestFit = 1;
			sheet.addColumn(1,32).style = center;
			sheet.addColumn(2,32).style = center;
			sheet.addColumn(3,32).style = center;
			sheet.addColumn(4,-1).bestFit = 1;
			Column changesColumn = sheet.addColumn(5,-1);
			changesColumn.bestFit = 1;
			changesColumn.style = header;
			sheet.addColumn(6,-1).bestFit = 1;

			Font fontRedBold = workbook.copyDefaultFont();
			fontRedBold.bold = true;
			Border border = workbook.addBorder();
			border.bottom.style = 3;
			CellFormat headerFormat = workbook.addCellFormat(fontRedBold);
			headerFormat.border = border;
			
			Row row = sheet.createNextRow();
			row.addString(0,"Key").style = headerFormat;
			row.addString(1,selectedLan).style = headerFormat;
			row.addString(2,destLan).style = headerFormat;
			row.addString(3,res.getString(R.string.api_implementation)).style = headerFormat;
			row.addString(4,"Original String").style = headerFormat;
			row.addString(5,"Changes").style = headerFormat;
			row.addString(6,"Key String").style = headerFormat;
			row.addString(7,"to submit, please send to translations@mail.example");
			
			// Column E keeps the exported target so column F marks with X any row whose C was
			// edited. Column G builds <string name="key">text</string> from A and C, or stays
			// empty when C is empty. Formula references use row.index as the sheet row number.
			for (ResourceItem item : list) {
				row = sheet.createNextRow();
				row.addString(0, item.Key);
				row.addString(1, item.ValueFrom).style = center;
				row.addString(2, item.ValueTo).style = center;
				row.addString(3, item.Obs).style = center;
				row.addString(4, item.ValueTo);
				String r = String.valueOf(row.index);
				row.addFormula(5,"IF(EXACT(C"+r+",E"+r+"), \"\", \"X\")").style = header;
				row.addFormula(6,"IF(C"+r+"=\"\", \"\", CONCATENATE(\"<string name=\"\"\", A"+r+", \"\"\">\", C"+r+", \"</string>\"))");
			}
			row = sheet.createNextRow();
			row.addString(7,"to submit, please send to translations@mail.example");
			sheet.getOrCreateRow(row.index+5);
			
			// With source "en" and target "fr" the name is "Strings_from_en_to_fr".
			String tabName = "Strings_from_"+selectedLan+"_"+"to_"+destLan;
			return targetFileObj.saveXlsx(activity, workbook, tabName);
		} 
		catch(Exception e) 
		{
			Log.e("Error", "Key="+key);
			Log.e("Error", "Id="+intId);
			ErrorReporter.handleException(e, activity);
			return null;
		} 
		finally {
			DialogUtils.applyLanguage(activity);
		}
	}
	
	/**
	 * Prefix filter deciding which string resource names are exported.
	 */
	private boolean translateResource(String key)
	{
		return (key.startsWith("com_") || key.startsWith("loc_") || key.startsWith("pdf_") || key.startsWith("gps_")
				|| key.startsWith("scan_")|| key.startsWith("scan_com_") || key.startsWith("bil_")
				|| key.startsWith("ads_") || key.startsWith("pub_") || key.startsWith("rpt_")
				);
	}

	/**
	 * One exported string: resource id and name, source and target text with newlines written as
	 * \n, and a translator note in Obs. Quantity and Index select the lookup: 0 for a plain
	 * string, -1 for an array element, otherwise a plural quantity.
	 */
	public static class ResourceItem
	{
		public int Id;
		public String Key;
		public String ValueFrom;
		public String ValueTo;
		public int Quantity;
		public int Index;
		public String Obs;

		public ResourceItem(int id, String key, String value) {
			
			Id = id;
			Key = key;
			ValueFrom = GetStringRes(value);
			Quantity = 0;
			Index = -1;
			
			StringBuilder obs = new StringBuilder();
			// At most one suffix note applies, then one note for each newline or format parameter
			// found in the source text.
			if (key.endsWith("_plural"))
				obs.append("plural; ");
			else if (key.endsWith("_short"))
				obs.append("if too long use shorter word; ");
			else if (key.endsWith("_abrev"))
				obs.append("abbreviated; ");
			else if (key.endsWith("_feminine"))
				obs.append("feminine; ");

			if (ValueFrom.contains("\\n"))
				obs.append("\\n is a break line; ");
			if (ValueFrom.contains("%d"))
				obs.append("%d is a parameter; ");
			if (ValueFrom.contains("%s"))
				obs.append("%s is a parameter; ");
			// Wraps the notes in parentheses and drops the trailing "; ": key com_x_short with
			// value "%d items" gives "(if too long use shorter word; %d is a parameter)". When no
			// note applies Obs stays null.
			if (obs.length()>0)
				Obs = obs.insert(0, "(").substring(0, obs.length()-2).concat(")");
		}

		public ResourceItem(int id, String key, String value, int quantity) {
			Id = id;
			Key = key;
			ValueFrom = GetStringRes(value);
			Quantity = quantity;
			Index = -1;
			// Plural items note whether the quantity is exactly one.
			Obs = (quantity == 1) ? "=1" : ">1";
		}

		public ResourceItem(int id, String key, String[] value, int index) {
			Id = id;
			Key = key;
			ValueFrom = GetStringRes(value[index]);
			Quantity = -1;
			Index = index;
		}

		public void setValueTo(String newValue) {
			ValueTo = GetStringRes(newValue);
			// A target equal to the source is blanked, so an untranslated string leaves column C
			// empty and column G empty too.
			if (ValueTo.equals(ValueFrom))
				ValueTo = "";
		}
		
		private String GetStringRes(String value)
		{
			// Turns real newlines into the two characters \n so each value stays on one cell line
			// and the "\\n" check in the constructor can find them.
			return value.replace("\n", "\\n");
		}
		
		
	}

	/**
	 * Gates the first-day-of-week list, which is removed on API levels below 21.
	 */
	public static boolean FirstDayOfWeekAvailable() {
		return Build.VERSION.SDK_INT >= 21;
	}

}
