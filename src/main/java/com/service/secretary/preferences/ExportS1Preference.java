/*
 * Configures the S1 PDF export. It covers size entries for the header, reports and signature, a
 * reset action for those sizes, and text entries for congregation details and the secretary.
 * PdfSettingsPreference provides the shared click listeners that edit the values and the
 * setSummarySize and setSummaryValue helpers that display them. LoadPreferences attaches those
 * listeners and fills every summary when the screen opens. getCongregationName lets other code
 * read the stored name with only a Context.
 */
package com.service.secretary.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.service.common.DialogUtils;

import app.pdf.PdfSettingsPreference;

@SuppressWarnings("deprecation")
public class ExportS1Preference extends PdfSettingsPreference {

	public static final String KEY_prefExportS1ConfCongregationName = "prefExportS1ConfCongregationName";
	public static final String KEY_prefExportS1ConfCongregationCity = "prefExportS1ConfCongregationCity";
	public static final String KEY_prefExportS1ConfCongregationProvince = "prefExportS1ConfCongregationProvince";
	public static final String KEY_prefExportS1ConfCongregationNumber = "prefExportS1ConfCongregationNumber";
	public static final String KEY_prefCongregationSecretary = "prefCongregationSecretary";
	public static final String KEY_prefExportS1ConfSizeHeader = "prefExportS1ConfSizeHeader";
	public static final String KEY_prefExportS1ConfSizeReports = "prefExportS1ConfSizeReports";
	public static final String KEY_prefExportS1ConfSizeSignature = "prefExportS1ConfSizeSignature";

	public ExportS1Preference(PreferenceActivity activity) {

		super(activity);

		LoadPreferences();

	}

	@SuppressWarnings("unused")
	public ExportS1Preference(PreferenceFragment fragment) {

		super(fragment);

		LoadPreferences();

	}

	/**
	 * Returns an empty string when no name has been stored.
	 */
	public static String getCongregationName(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		return preferences.getString(KEY_prefExportS1ConfCongregationName, "");

	}

	/**
	 * One size listener and one string listener are shared across several entries. Every entry
	 * looked up here must exist, except the province entry, which is null-checked.
	 */
	private void LoadPreferences() {

		Preference.OnPreferenceClickListener sizeClickListener = getSizeClickListener();

		PreferenceScreen prefSizeHeader = (PreferenceScreen) findPreference(KEY_prefExportS1ConfSizeHeader);
		prefSizeHeader
				.setOnPreferenceClickListener(sizeClickListener);

		PreferenceScreen prefSizeReports = (PreferenceScreen) findPreference(KEY_prefExportS1ConfSizeReports);
		prefSizeReports
				.setOnPreferenceClickListener(sizeClickListener);

		PreferenceScreen prefSizeSignature = (PreferenceScreen) findPreference(KEY_prefExportS1ConfSizeSignature);
		prefSizeSignature
				.setOnPreferenceClickListener(sizeClickListener);
		
		// Fills the three size summaries now so they show before any edit.
		this.setSummarySize();

		// prefExportS1Reset
		PreferenceScreen prefExportS1Reset = (PreferenceScreen) findPreference("prefExportS1Reset");
		prefExportS1Reset
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {

						// Reset asks for confirmation first. Only the OK button writes; cancel or
						// dismissing the dialog leaves the sizes unchanged.
						new AlertDialog.Builder(mContext)
								.setIcon(DialogUtils.getAlertIcon(mContext))
								.setTitle(2131624619)
								.setMessage(2131624618)
								.setCancelable(true)
								.setPositiveButton(
										android.R.string.ok,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int whichButton) {

												SharedPreferences preferences = PreferenceManager
														.getDefaultSharedPreferences(mContext);

												SharedPreferences.Editor editor = preferences
														.edit();

												// Each key is set to the string of the same resource
												// id that setSummarySize passes for that key, so
												// these two places must change together.
												editor.putString(
														KEY_prefExportS1ConfSizeHeader,
														mContext.getString(2131623938));
												editor.putString(
														KEY_prefExportS1ConfSizeReports,
														mContext.getString(2131623939));
												editor.putString(
														KEY_prefExportS1ConfSizeSignature,
														mContext.getString(2131623940));

												// apply updates the in-memory values at once and
												// writes to disk later, so setSummarySize below
												// already reads the reset values.
												editor.apply();
												backupManagerDataChanged();

												setSummarySize();

											}

										}).setNegativeButton(android.R.string.cancel, null)
								.show();

						return true;

					}
				});

		// The string listener is built from one resource id and reused for all congregation fields
		// and the secretary entry.
		Preference.OnPreferenceClickListener stringClickListener = getStringClickListener(2131624493);

		PreferenceScreen prefExportS1ConfCongregationName = (PreferenceScreen) findPreference(KEY_prefExportS1ConfCongregationName);
		prefExportS1ConfCongregationName
				.setOnPreferenceClickListener(stringClickListener);

		PreferenceScreen prefExportS1ConfCongregationCity = (PreferenceScreen) findPreference(KEY_prefExportS1ConfCongregationCity);
		prefExportS1ConfCongregationCity
				.setOnPreferenceClickListener(stringClickListener);

		// Province is the only entry checked for null, so a layout without it does not throw at
		// this point.
		PreferenceScreen prefExportS1ConfCongregationProvince = (PreferenceScreen) findPreference(KEY_prefExportS1ConfCongregationProvince);
		if (prefExportS1ConfCongregationProvince != null)
			prefExportS1ConfCongregationProvince
					.setOnPreferenceClickListener(stringClickListener);

		PreferenceScreen prefExportS1ConfCongregationNumber = (PreferenceScreen) findPreference(KEY_prefExportS1ConfCongregationNumber);
		prefExportS1ConfCongregationNumber
				.setOnPreferenceClickListener(stringClickListener);

		PreferenceScreen prefCongregationSecretary = (PreferenceScreen) findPreference(KEY_prefCongregationSecretary);
		prefCongregationSecretary
				.setOnPreferenceClickListener(stringClickListener);

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(mActivity);

		// The five text summaries are taken from the values currently stored under their keys.
		setSummaryValue(preferences, KEY_prefExportS1ConfCongregationName);
		setSummaryValue(preferences, KEY_prefExportS1ConfCongregationCity);
		setSummaryValue(preferences, KEY_prefExportS1ConfCongregationProvince);
		setSummaryValue(preferences, KEY_prefExportS1ConfCongregationNumber);
		setSummaryValue(preferences, KEY_prefCongregationSecretary);

	}
	
	/**
	 * Each call pairs a key with a resource id: header with 2131623938, reports with 2131623939,
	 * signature with 2131623940. The reset action writes strings from the same ids.
	 */
	private void setSummarySize() {

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(mActivity);

		setSummarySize(preferences, KEY_prefExportS1ConfSizeHeader, 2131623938);
		setSummarySize(preferences, KEY_prefExportS1ConfSizeReports, 2131623939);
		setSummarySize(preferences, KEY_prefExportS1ConfSizeSignature, 2131623940);

	}
}
