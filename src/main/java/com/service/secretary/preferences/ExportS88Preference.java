/*
 * Wires two entries of the S-88 export settings screen: a report-size entry and a reset entry. The
 * size entry uses a click handler from the parent class, and its summary shows the stored size.
 * The reset entry asks for confirmation, then writes the default size back to the default shared
 * preferences and refreshes that summary. Both constructors run LoadPreferences right after the
 * parent constructor, so the screen must already hold entries with both keys, or the casts and
 * listener calls fail.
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
import com.service.secretary.R;

import app.pdf.PdfSettingsPreference;

public class ExportS88Preference extends PdfSettingsPreference
{
	/**
	 * The size is stored as a string under this key; the reset handler writes the same key, so
	 * both stay in step.
	 */
	public final static String KEY_prefExportS88ConfSizeReports = "prefExportS88ConfSizeReports";

	public ExportS88Preference(PreferenceActivity activity)
	{
		super(activity);
		LoadPreferences();
	}

	public ExportS88Preference(PreferenceFragment fragment)
	{
		super(fragment);
		LoadPreferences();
	}

	private void LoadPreferences()
	{
		PreferenceScreen prefScreen;
		
		// Adjust the size of the reports
		prefScreen = (PreferenceScreen) findPreference(KEY_prefExportS88ConfSizeReports);
		// The click behaviour for choosing a size comes from the inherited getSizeClickListener;
		// this class only supplies the key and keeps the summary current.
		prefScreen.setOnPreferenceClickListener(getSizeClickListener());
		// Set the summary size
		setSummarySize();

		// Reset the S-88 export settings
		prefScreen = (PreferenceScreen) findPreference("prefExportS88Reset");
		prefScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{

			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// Cancel, or dismissing the dialog, changes nothing; only the OK button resets the
				// value.
				new AlertDialog.Builder(mContext)
						.setIcon(DialogUtils.getAlertIcon(mContext))
						.setTitle(R.string.Reset)
						.setMessage(R.string.ref_msgPrefReset)
						.setCancelable(true)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								SharedPreferences.Editor editor = PreferenceManager
										.getDefaultSharedPreferences(mContext)
										.edit();
								// Only the report-size key is reset, and it gets the string from
								// the default resource.
								editor.putString(KEY_prefExportS88ConfSizeReports,
										mContext.getString(R.string.defExportS88ConfSizeReports));
								// apply updates the in-memory preferences at once, so the
								// setSummarySize call below already reads the reset value.
								editor.apply();
								// Notify the backup manager
								backupManagerDataChanged();
								// Set the new summary for the size of the
								// reports
								setSummarySize();

							}
						})
						.setNegativeButton(android.R.string.cancel, null).show();
				// Returning true marks the click as handled.
				return true;
			}
		});

	}

	private void setSummarySize()
	{
		// Passes the default shared preferences, the key and the default-value resource to the
		// inherited three-argument overload.
		setSummarySize(PreferenceManager.getDefaultSharedPreferences(mActivity),
				KEY_prefExportS88ConfSizeReports,
				R.string.defExportS88ConfSizeReports);

	}

}
