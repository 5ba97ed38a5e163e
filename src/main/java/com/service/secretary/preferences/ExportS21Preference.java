/*
 * Configures the S21 PDF export sizes for the header, reports and remarks, with a reset action
 * that restores all three after confirmation. LoadPreferences attaches the shared size listener
 * from PdfSettingsPreference to each entry, fills their summaries, and wires the reset entry.
 */
package com.service.secretary.preferences;

import android.app.AlertDialog;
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
public class ExportS21Preference extends PdfSettingsPreference {

	public static final String KEY_prefExportS21ConfSizeHeader = "prefExportS21ConfSizeHeader";
	public static final String KEY_prefExportS21ConfSizeReports = "prefExportS21ConfSizeReports";
	public static final String KEY_prefExportS21ConfSizeRemarks = "prefExportS21ConfSizeRemarks";

	public ExportS21Preference(PreferenceActivity activity) {

		super(activity);

		LoadPreferences();

	}

	@SuppressWarnings("unused")
	public ExportS21Preference(PreferenceFragment fragment) {

		super(fragment);

		LoadPreferences();

	}

	/**
	 * No entry looked up here is null-checked, so each key must be present in the screen's layout.
	 */
	private void LoadPreferences() {

		Preference.OnPreferenceClickListener sizeClickListener = getSizeClickListener();

		PreferenceScreen prefSizeHeader = (PreferenceScreen) findPreference(KEY_prefExportS21ConfSizeHeader);
		prefSizeHeader
				.setOnPreferenceClickListener(sizeClickListener);

		PreferenceScreen prefSizeReports = (PreferenceScreen) findPreference(KEY_prefExportS21ConfSizeReports);
		prefSizeReports
				.setOnPreferenceClickListener(sizeClickListener);

		PreferenceScreen prefSizeRemarks = (PreferenceScreen) findPreference(KEY_prefExportS21ConfSizeRemarks);
		prefSizeRemarks
				.setOnPreferenceClickListener(sizeClickListener);
		
		// Fills the size summaries on load so current values show before any edit.
		this.setSummarySize();

		// prefExportS21Reset
		PreferenceScreen prefExportS21Reset = (PreferenceScreen) findPreference("prefExportS21Reset");
		prefExportS21Reset
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {

						// OK writes the three values and refreshes the summaries. Cancel or
						// dismissing the dialog changes nothing.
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

												// The resource ids pair up as in setSummarySize:
												// header 2131623941, reports 2131623943, remarks
												// 2131623942. They are not in key order, so keep
												// each pair aligned when editing either place.
												editor.putString(KEY_prefExportS21ConfSizeHeader,
														mContext.getString(2131623941));
												editor.putString(KEY_prefExportS21ConfSizeReports,
														mContext.getString(2131623943));
												editor.putString(KEY_prefExportS21ConfSizeRemarks,
														mContext.getString(2131623942));

												// apply updates the in-memory values at once, so
												// setSummarySize reads the new sizes.
												// backupManagerDataChanged flags the edit for
												// backup.
												editor.apply();
												backupManagerDataChanged();

												setSummarySize();

											}
										}).setNegativeButton(android.R.string.cancel, null)
								.show();

						return true;

					}
				});

	}
	
	/**
	 * Refreshes the three summaries from current preferences. It is called on load and after a
	 * reset.
	 */
	private void setSummarySize() {

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(mActivity);

		setSummarySize(preferences, KEY_prefExportS21ConfSizeHeader, 2131623941);
		setSummarySize(preferences, KEY_prefExportS21ConfSizeReports, 2131623943);
		setSummarySize(preferences, KEY_prefExportS21ConfSizeRemarks, 2131623942);

	}

}
