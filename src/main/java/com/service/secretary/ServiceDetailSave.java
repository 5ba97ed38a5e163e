/*
 * Lets the user enter or edit one publisher's monthly service report and stores it in the reports
 * table, or in reports_temp when editing a temp report. onCreate reads the intent extras (record
 * id, publisher id, isTemp) and the publisher bundle, resolves the report month, fills the fields
 * and loads last month's values as hints; saving and restoring instance state use the same bundle
 * keys. The save menu runs validateInput, checkHoursLimit and confirmChanges in that order before
 * saveReport. When the month is locked, a dialog can route the save through the adjustments
 * screen, and its OK result (request 4) then calls saveReport. The database helper is opened
 * lazily by getDatabase and closed in onDestroy.
 */
package com.service.secretary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.db.DbAdapter;
import app.db.GroupNavAdapter;

import com.service.common.DateUtils;
import com.service.common.DateUtils.ServiceDate;
import com.service.common.DialogUtils;
import com.service.common.DialogUtils.GroupItem;
import com.service.secretary.preferences.GeneralPreference;

import util.ErrorReporter;
import util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;

import app.export.ServiceSaveConfirmListener;
import app.export.MinuteDecrementListener;
import app.export.MinuteIncrementListener;
import app.export.ServiceLauncher;
import app.export.ServiceVisibilityToggleListener;

public class ServiceDetailSave extends AppCompatActivity {

	/**
	 * Serves as the default index and the empty pioneer-type value, and as the result code passed
	 * to setResult when the screen is left without saving.
	 */
	public static final int NONE = 0;

	/**
	 * Opened lazily by getDatabase and closed and nulled in onDestroy; the static
	 * createAdjustmentIntent opens its own instance instead.
	 */
	public PublisherDatabase database;

	public EditPlacement hoursField, minutesField, hoursLdcField, milesField,
		placementsField, videoField, returnVisitsField, bibleStudiesField;
	public TextView creditText;

	public RadioButton irregularRadio, publisherRadio, auxPioneerRadio,
		regPioneerRadio, specialPioneerRadio;
	public RadioGroup serviceGroup;
	public TextView serviceCaption;
	public CheckBox constructionServantBox, otherCongregationBox;

	public EditText notesText;
	public GroupNavAdapter monthPicker;

	public String fullName;
	/**
	 * isNew is true when the extras carry no _id. isTemp sends updates to reports_temp and skips
	 * both the duplicate check and the locked-month check.
	 */
	public boolean isNew = false, isTemp;
	/**
	 * -1 marks a report not yet stored; saveReport overwrites it with the id of the inserted row.
	 */
	public long recordId = -1L;
	/**
	 * Copied from the publisher bundle or saved state by restorePublisher. report15Increments == 1
	 * keeps the minutes field visible, and constructionServant == 1 shows the construction box and
	 * pre-checks it for new reports.
	 */
	public int pioneer, report15Increments, constructionServant;

	/**
	 * Intent extras as received, replaced by an empty bundle when absent. They hold the stored
	 * report's values and are the baseline for change detection in confirmChanges, confirmDiscard
	 * and hasFieldChanges.
	 */
	public Bundle extras;
	/**
	 * Its month drives the duplicate check, the locked-month check, the previous-month hints, the
	 * month picker and the service year used for the credit cap.
	 */
	public DateUtils.ServiceDate reportDate;
	public long publisherId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DialogUtils.setupToolbarActivity(this, R.layout.service_activity_save, 2131624601, false);

		hoursField = (EditPlacement) findViewById(R.id.reportHours);
		minutesField = (EditPlacement) findViewById(R.id.reportMinutes);
		milesField = (EditPlacement) findViewById(R.id.placementMiles);
		placementsField = (EditPlacement) findViewById(R.id.placementValue);
		videoField = (EditPlacement) findViewById(R.id.placementVideo);
		returnVisitsField = (EditPlacement) findViewById(R.id.reportReturnVisits);
		bibleStudiesField = (EditPlacement) findViewById(R.id.reportBibleStudies);
		constructionServantBox = (CheckBox) findViewById(R.id.chkConstructionServant);
		otherCongregationBox = (CheckBox) findViewById(R.id.chkOtherCongregation);

		notesText = (EditText) findViewById(R.id.TxtNotes);

		// A distance preference of 0 hides the miles field; any other value shows it, captioned
		// with that preference's title.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int shownDistance = GeneralPreference.getPrefDistance(prefs);
		boolean isOneDistance = shownDistance != 0;

		this.hoursLdcField = (EditPlacement) findViewById(R.id.placementHoursLDC);
		this.hoursLdcField.setCaption(2131624462);
		this.creditText = (TextView) findViewById(R.id.txtCredit);

		this.irregularRadio = (RadioButton) findViewById(R.id.rdoIrregular);
		this.publisherRadio = (RadioButton) findViewById(R.id.rdoPublisher);
		this.auxPioneerRadio = (RadioButton) findViewById(R.id.rdoPioneerAux);
		this.regPioneerRadio = (RadioButton) findViewById(R.id.rdoPioneerReg);
		this.specialPioneerRadio = (RadioButton) findViewById(R.id.rdoPioneerSpe);

		this.serviceCaption = (TextView) findViewById(R.id.ViewServiceCaption);
		this.serviceGroup = (RadioGroup) findViewById(R.id.rdoGroupService);

		if (!isOneDistance) {
			this.milesField.setVisibility(View.GONE);
		} else {
			this.milesField.setVisibility(View.VISIBLE);
			this.milesField.setCaption(GeneralPreference.getPrefDistanceTitle(shownDistance));
		}

		this.hoursField.allowZero = true;

		this.minutesField.setOnBtnPlusClickListener(new MinuteIncrementListener(this));
		this.minutesField.setOnBtnPlusLongClickListener(null);
		this.minutesField.setOnBtnMinusClickListener(new MinuteDecrementListener(this));

		regPioneerRadio.setOnCheckedChangeListener(new ServiceVisibilityToggleListener(this));

		ActionBar actionBar = this.getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setHomeButtonEnabled(false);

		// The month picker is filled by populateFields with the twelve months of the current
		// service year.
		this.monthPicker = new GroupNavAdapter(this, "service");
		this.monthPicker.pickListener = new GroupNavAdapter.PickListener() {
			@Override
			public void onPick(int position, long id, boolean cancelled) {
				// Picked ids are Calendar months, and months before September (id < 8) fall in the
				// next calendar year. Example: in service year 2023, picking March (id 2) gives 1
				// Mar 2024; adding one month and going back one day lands on 31 Mar 2024.
				if (!cancelled) {
					int year = reportDate.getServiceYear();
					int month = (int) id;
					if (month < 8) { ++year; }
					reportDate = new ServiceDate(year, month, 1);
					reportDate.addMonths(1);
					reportDate.addDays(-1);

					// Only new reports re-derive the pioneer type for the picked month, so edited
					// reports keep the user's choice; the previous-month hints are reloaded in
					// both cases.
					if (isNew) {
						autoSelectPioneer();
					}
					loadPreviousValues();
				}
			}
		};

		// Read the record id from the extras
		this.extras = getIntent().getExtras();
		// An empty bundle stands in for missing extras, so the later getLong and getInt calls read
		// 0 or their given defaults instead of failing.
		if (this.extras == null) {
			this.extras = new Bundle();
		}
		else if (this.extras.containsKey("_id")) {
			this.recordId = this.extras.getLong("_id");
		}
		// Without an _id extra, recordId stays -1 and the screen creates a new report.
		this.isNew = (this.recordId == -1L);

		// Assign fields from the bundle
		this.publisherId = extras.getLong("idPublisher");
		this.isTemp = extras.getBoolean("isTemp", false);

		// On recreation the values come back through onRestoreInstanceState, so this initial load
		// runs only on a fresh start.
		if (savedInstanceState == null) {
			Bundle publisher = ServiceLauncher.loadPublisherBundle(
					this.publisherId, this);
			this.restorePublisher(publisher);

			if (this.isNew) {
				// New reports get their date from resolveReportDate; edited ones read Year, Month
				// and Day from the extras.
				this.reportDate = this.resolveReportDate(extras);

				if (this.constructionServant == 1) {
					this.constructionServantBox.setChecked(true);
				}

				DialogUtils.showOnceDialog(this, 2131624130,
						StringUtils.joinParagraphs(getString(2131624557), getString(2131624558)),
						"202012");
				this.placementsField.requestFocus();
			} else {
				this.reportDate = new ServiceDate(extras, "");
				this.constructionServantBox.setChecked(DialogUtils.isOne(extras.getInt("ConstructionServant")));
			}
			// An explicit PioneerReport in the extras wins; otherwise a new report takes its type
			// from the applications table or the publisher's default.
			if (extras.containsKey("PioneerReport")) {
				this.selectPioneerRadio(extras.getInt("PioneerReport"));
			} else if (this.isNew) {
				this.autoSelectPioneer();
			}

			// populateFields needs reportDate set above, because it builds the month list and
			// decides minute visibility from it.
			this.populateFields(extras);

			this.otherCongregationBox.setChecked(DialogUtils.isOne(extras.getInt("OtherCongregation")));
			this.notesText.setText(extras.getString("Notes"));

			// Runs after reportDate is known, since the hints come from the month before it.
			this.loadPreviousValues();
		}

		// Also reveals the box when the stored report carries the construction flag although the
		// publisher bundle does not.
		if (this.constructionServantBox.isChecked()) {
			this.constructionServantBox.setVisibility(View.VISIBLE);
		}

		// Change listeners are attached only after all values are loaded, so the loading above
		// runs before any of them is in place.
		this.hoursLdcField.setOnChangeListener(new PlacementRefreshListener(this));
		this.hoursField.setOnChangeListener(new PlacementValueListener(this));
		this.minutesField.setOnChangeListener(new PlacementLocationListener(this));
	}

	/**
	 * Reads the same keys that onSaveInstanceState writes, so it serves both the publisher bundle
	 * from ServiceLauncher and saved state; a null bundle leaves everything unchanged.
	 */
	public final void restorePublisher(Bundle publisher) {
		if (publisher != null) {
			this.fullName = publisher.getString("FullName");
			this.pioneer = publisher.getInt("Pioneer");
			this.report15Increments = publisher.getInt("Report15Increments");
			this.constructionServant = publisher.getInt("ConstructionServant");

			((TextView) findViewById(R.id.txtPublisher)).setText(this.fullName);

			if (this.constructionServant == 1) {
				this.constructionServantBox.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);

		// reportDate is rebuilt before populateFields, which depends on it. The per-field
		// restoreState calls then run after populateFields has set values from the same bundle.
		if (savedInstanceState != null) {
			this.restorePublisher(savedInstanceState);
			this.reportDate = new ServiceDate(savedInstanceState, "");
			this.populateFields(savedInstanceState);

			this.hoursField.restoreState(savedInstanceState, "Hours");
			this.minutesField.restoreState(savedInstanceState, "Minutes");
			this.hoursLdcField.restoreState(savedInstanceState, "HoursLDC");

			this.milesField.restoreState(savedInstanceState, "Miles");
			this.placementsField.restoreState(savedInstanceState, "Placements");
			this.videoField.restoreState(savedInstanceState, "Video");
			this.returnVisitsField.restoreState(savedInstanceState, "ReturnVisits");
			this.bibleStudiesField.restoreState(savedInstanceState, "BibleStudies");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("FullName", this.fullName);
		outState.putInt("Pioneer", this.pioneer);
		outState.putInt("Report15Increments", this.report15Increments);
		outState.putInt("ConstructionServant", this.constructionServant);

		this.reportDate.saveTo(outState, "");
		// Hours is put only when the field has text, so populateFields can tell an empty hours
		// field from an entered 0 after recreation.
		if (!StringUtils.isTextEmpty(this.hoursField.valueText)) {
			outState.putInt("Hours", this.hoursField.getValue());
		}
		outState.putInt("Minutes", this.minutesField.getValue());
		outState.putInt("HoursLDC", this.hoursLdcField.getValue());
		outState.putInt("Miles", this.milesField.getValue());
		outState.putInt("Placements", this.placementsField.getValue());
		outState.putInt("Video", this.videoField.getValue());
		outState.putInt("ReturnVisits", this.returnVisitsField.getValue());
		outState.putInt("BibleStudies", this.bibleStudiesField.getValue());

		// PioneerReport is stored only when a radio is checked; populateFields reads it,
		// defaulting to 0, when deciding whether hours count as entered.
		if (this.hasPioneerSelection()) {
			outState.putInt("PioneerReport", this.getPioneerReportType());
		}

		outState.putString("Notes", this.notesText.getText().toString());

		this.hoursField.saveState(outState, "Hours");
		this.minutesField.saveState(outState, "Minutes");
		this.hoursLdcField.saveState(outState, "HoursLDC");

		this.milesField.saveState(outState, "Miles");
		this.placementsField.saveState(outState, "Placements");
		this.videoField.saveState(outState, "Video");

		this.returnVisitsField.saveState(outState, "ReturnVisits");
		this.bibleStudiesField.saveState(outState, "BibleStudies");
	}

	/**
	 * Deletes the current report and finishes with RESULT_OK and the deleted _id, but only if the
	 * delete succeeds. It is reached from onActivityResult with request code 5.
	 */
	public void finishWithRecordId() {

		PublisherDatabase db = this.getDatabase();
		if (db.deleteReport(this.recordId, this.publisherId)) {
			Intent intent = new Intent();
			intent.putExtra("_id", this.recordId);
			this.setResult(RESULT_OK, intent);
			this.finish();
		}
	}

	/**
	 * Fills the month picker and all counter fields from a bundle, either the intent extras or
	 * saved state. reportDate and report15Increments must be set before the call.
	 */
	public final void populateFields(Bundle bundle) {
		{
			// Items run from September to August, the order of a service year. selectedIndex is
			// the position of reportDate's month in that order: January (0) is index 4, August (7)
			// is index 11, and it stays 0 if nothing matches.
			ArrayList<GroupItem> openGroup = new ArrayList<GroupItem>();
			final ServiceDate date = this.reportDate;
			final String yearText = String.valueOf(date.getServiceYear());
			int selectedIndex = NONE;
			int index = NONE;
			// September to December belong to the first year of the service year
			for (int i = 8; i < 12; ++i) {
				openGroup.add(new GroupItem(i, DateUtils.getMonthName(this, i)
						.concat(" ").concat(yearText)));
				if (i == date.month) selectedIndex = index;
				++index;
			}

			final String nextYearText = String.valueOf(date.getServiceYear() + 1);
			boolean thisGroup = true;
			for (int i = 0; i < 8; ++i) {
				openGroup.add(new GroupItem(i, DateUtils.getMonthName(this, i)
						.concat(" ").concat(nextYearText), thisGroup));
				thisGroup = false;
				if (i == date.month) selectedIndex = index;
				++index;
			}
			this.monthPicker.setRoots(getString(2131624587), openGroup);
			this.monthPicker.setSelectedIndex(selectedIndex);
		}

		int minutesValue = bundle.getInt("Minutes");
		this.minutesField.setValue(minutesValue);

		// Minutes are always shown for reports from November 2020 on
		ServiceDate date = this.reportDate;
		// Months are Calendar-based, so month 10 is November and month > 10 is December. Example:
		// October 2020 (month 9) with 0 minutes and report15Increments 0 hides the minutes field.
		boolean minutesReported = date.year > 2020 || (date.year == 2020 && date.month > 10)
				|| (date.year == 2020 && date.month == 10 && date.day >= 1);
		if (minutesValue > 0 || minutesReported ||
				this.report15Increments == 1) {
			this.minutesField.setVisibility(View.VISIBLE);
		} else {
			this.minutesField.setVisibility(View.GONE);
		}

		int hoursValue = 0;
		boolean hasHours = bundle.containsKey("Hours");
		if (hasHours) {
			hoursValue = bundle.getInt("Hours");
			// Hours count as entered only when the bundle has them and hours, minutes or
			// PioneerReport is non-zero. With Hours 0, Minutes 0 and PioneerReport 0 the field is
			// left empty rather than showing 0.
			hasHours = hoursValue != 0 || (minutesValue != 0) ||
					bundle.getInt("PioneerReport") != 0;
		}
		if (hoursValue > 0 || hasHours) {
			this.hoursField.setValue(hoursValue);
		}
		else {
			this.hoursField.clearValue();
		}

		// The LDC and miles fields are forced visible only for positive values; a 0 leaves the
		// visibility they already have.
		int ldcValue = bundle.getInt("HoursLDC");
		this.hoursLdcField.setValue(ldcValue);
		if (ldcValue > 0)
			this.hoursLdcField.setVisibility(View.VISIBLE);
		// Credit depends on the hours, minutes and LDC values, so it is recomputed only after all
		// three are set.
		this.updateCreditText();

		int milesValue = bundle.getInt("Miles");
		this.milesField.setValue(milesValue);
		if (milesValue > 0)
			this.milesField.setVisibility(View.VISIBLE);

		this.placementsField.setValue(bundle.getInt("Placements"));
		this.videoField.setValue(bundle.getInt("Video"));
		this.returnVisitsField.setValue(bundle.getInt("ReturnVisits"));
		this.bibleStudiesField.setValue(bundle.getInt("BibleStudies"));
	}

	/* Checks whether a changed report falls in a locked month; returns true when
		saving can go on directly, false when a dialog takes over. */
	public final boolean confirmChanges() {
		// Temp reports skip the locked-month path entirely, and the caller saves directly.
		if (this.isTemp)
			return true;

		// A new report needs the dialog only when none of the special pioneer, other-congregation
		// or construction flags is set. An edit skips it when such a flag is still set from the
		// stored report, and otherwise needs it on any change of month, type, construction flag or
		// counters.
		boolean confirm = true;
		if (this.isNew) {
			confirm = !this.specialPioneerRadio.isChecked() &&
					!this.otherCongregationBox.isChecked() &&
					!this.constructionServantBox.isChecked();
		}
		else if ((this.specialPioneerRadio.isChecked() &&
						this.extras.getInt("PioneerReport") == 3) ||
				(this.otherCongregationBox.isChecked() &&
						this.extras.getInt("OtherCongregation") == 1) ||
				(this.constructionServantBox.isChecked() &&
						this.extras.getInt("ConstructionServant") == 1)) {
			confirm = false;
		}
		else {
			DateUtils.ServiceDate date = this.reportDate;
			Bundle extras = this.extras;
			int year = extras.getInt("Year");
			int month = extras.getInt("Month");
			int day = extras.getInt("Day");
			confirm = (date.month != month || date.year != year) ||
					(extras.getInt("PioneerReport") != this.getPioneerReportType()) ||
					(DialogUtils.isCheckBoxChanged(this.constructionServantBox, "ConstructionServant",
							extras)) ||
					this.hasFieldChanges();
		}

		// No dialog is needed, so the caller saves directly.
		if (!confirm)
			return true;

		// Yes opens the adjustments screen. The intent carries the stored report's negated values
		// when its month is locked, and the new values are added under the suffix of the newly
		// chosen type. Example: 5 stored auxiliary hours and 8 new auxiliary hours give Hours plus
		// AUX_SUFFIX = -5 + 8 = 3.
		DialogInterface.OnClickListener yesClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = createAdjustmentIntent(ServiceDetailSave.this, extras, isNew);
				int reportType = ServiceDetailSave.this.getPioneerReportType();
				String suffix = getPioneerKeySuffix(reportType);

				// A null suffix (special pioneer, type 3) adds nothing. Irregular (-1) and reports
				// flagged other-congregation or construction add nothing either.
				if (suffix != null &&
					reportType != -1 &&
					!ServiceDetailSave.this.otherCongregationBox.isChecked() &&
					!ServiceDetailSave.this.constructionServantBox.isChecked()) {
					intent.putExtra("ReportCount" + suffix,
							intent.getIntExtra("ReportCount" + suffix, 0) + 1);
					intent.putExtra("Placements" + suffix, intent
							.getIntExtra("Placements" + suffix, 0)
							+ ServiceDetailSave.this.placementsField.getValue());
					intent.putExtra("Video" + suffix, intent
							.getIntExtra("Video" + suffix, 0)
							+ ServiceDetailSave.this.videoField.getValue());
					intent.putExtra("Hours" + suffix, intent
							.getIntExtra("Hours" + suffix, 0)
							+ ServiceDetailSave.this.hoursField.getValue());
					intent.putExtra("Minutes" + suffix, intent
							.getIntExtra("Minutes" + suffix, 0)
							+ ServiceDetailSave.this.minutesField.getValue());
					intent.putExtra("ReturnVisits" + suffix, intent
							.getIntExtra("ReturnVisits" + suffix, 0)
							+ ServiceDetailSave.this.returnVisitsField.getValue());
					intent.putExtra("BibleStudies" + suffix, intent
							.getIntExtra("BibleStudies" + suffix, 0)
							+ ServiceDetailSave.this.bibleStudiesField.getValue());
					intent.putExtra("HasData", true);
				}
				// With request code 4, onActivityResult saves the report once the adjustments
				// screen returns RESULT_OK.
				ServiceDetailSave.this.startActivityForResult(intent, 4);
			}
		};

		// No saves the report without any adjustment.
		DialogInterface.OnClickListener noClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ServiceDetailSave.this.saveReport();
			}
		};

		// Returns true only when the report's month is not locked; otherwise the dialog's buttons
		// drive the save.
		return this.confirmUnsavedChanges(yesClick, noClick);
	}

	/**
	 * Checks the form in order, skipping later checks once one fails. Bible studies must not
	 * exceed return visits, irregular may not have hours or minutes, and a service type must be
	 * chosen. Except for temp reports, no other report may exist for the same publisher and month.
	 * Errors are set on the fields, and the duplicate case shows a dialog.
	 */
	public final boolean validateInput() {
		boolean valid;

		valid = !(this.bibleStudiesField.getValue() > this.returnVisitsField.getValue());
		if (!valid) {
			this.returnVisitsField.setError(getString(2131624051));
		} else {
			this.returnVisitsField.setError(null);
		}

		if (valid && this.irregularRadio.isChecked() &&
				(this.hoursField.getValue() > 0 || this.minutesField.getValue() > 0)) {
			valid = false;
			this.serviceCaption.setError(getString(2131624051));
		}
		else {
			this.serviceCaption.setError(null);
		}
		if (valid && !this.hasPioneerSelection()) {
			valid = false;
			this.serviceCaption.setError(getString(2131624051));
		}
		else if (valid) {
			this.serviceCaption.setError(null);
		}

		if (valid && !this.isTemp) {
			PublisherDatabase db = this.getDatabase();
			final long publisherId = this.publisherId;
			final DateUtils.ServiceDate date = this.reportDate;
			long recordId = this.recordId;

			StringBuilder builder = new StringBuilder();
			builder.append(db.buildPublisherIdClause("reports", date, 1));
			ArrayList<String> selectionArgs = new ArrayList<String>();
			db.addAllStrings(selectionArgs,
					db.buildArgsWithId(date, 1, publisherId));

			// An edited report excludes its own row so it does not count as its own duplicate. For
			// new reports recordId is -1, so no row is excluded.
			if (recordId > 0L) {
				builder.append(" And ").append("_id").append("!= ? ");
				selectionArgs.add(String.valueOf(recordId));
			}

			// With 0L passed as the default, any non-zero result is taken as an existing report
			// for that month.
			if (db.longWhere("reports", "_id",
					builder.toString(), DbAdapter.toStringArray(selectionArgs), 0L) != 0L) {
				new AlertDialog.Builder(this)
						.setTitle(2131624587)
						.setMessage(StringUtils.concat(getString(2131624588),
								" ".concat(
										getString(2131624589, this.fullName)),
								" ".concat(getString(2131624590,
										this.reportDate.toMonthString(this)))))
						.setIcon(DialogUtils.getAlertIcon(this))
						.setPositiveButton(android.R.string.ok, null).show();
				valid = false;
			}
		}

		return valid;
	}

	/**
	 * Shows the LDC credit from calcCreditHours as formatted text, and hides the view when the
	 * credit is 0.
	 */
	public final void updateCreditText() {

		final int credit = calcCreditHours(this.reportDate,
				this.hoursField.getValue(), this.minutesField.getValue(), this.hoursLdcField.getValue());
		if (credit > 0) {
			this.creditText.setText(StringUtils.format(this,
				getString(2131624497), String.valueOf(credit)));
			this.creditText.setVisibility(View.VISIBLE);
		}
		else {
			this.creditText.setText("");
			this.creditText.setVisibility(View.GONE);
		}
	}

	/**
	 * Looks up the Pioneer value in the applications table for the report month's clause. It falls
	 * back to the publisher's stored pioneer type when the lookup gives 0 (NONE).
	 */
	public final int loadPioneerType() {
		int pioneerType;
		PublisherDatabase db = this.getDatabase();
		DateUtils.ServiceDate date = this.reportDate;
		long publisherId = this.publisherId;

		String selection = db.buildPublisherIdClause("applications", date, 1);
		String[] selectionArgs = db.buildArgsWithId(date, 1, publisherId);
		pioneerType = db.countWhere("applications",
			"Pioneer", selection, selectionArgs, NONE);
		if (pioneerType == NONE){
			pioneerType = this.pioneer;
		}

		return pioneerType;
	}

	@Override
	public void onDestroy() {
		// Nulling the field after closing keeps getDatabase's lazy-open check in step.
		if (this.database != null) {
			this.database.closeOpenHelper();
			this.database = null;
		}
		if (this.monthPicker != null) {
			this.monthPicker.clear();
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.com_save_cancel_delete, menu);
		MenuItem item = menu.findItem(R.id.com_menu_delete);
		// New reports have nothing to delete, so the delete item is hidden for them.
		if (this.isNew) {
			item.setVisible(false);
		} else {
			item.setTitle(getString(2131624245,
					getString(2131624311).toLowerCase()));
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// confirmDiscard returns false when it shows its dialog and true after finishing directly;
		// that value is returned for the back key.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return this.confirmDiscard();
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (super.onOptionsItemSelected(item))
			return true;

		boolean handled = true;
		switch (item.getItemId()) {
		// The save path runs validation, then the 50-hour check, then the locked-month check.
		// saveReport runs here only when the last two return true; otherwise their dialogs
		// continue the flow. Any exception is reported rather than propagated.
		case R.id.com_menu_save:
			try {
				if (!this.validateInput()) {
					ErrorReporter.showError(this);
				}
				else if (this.checkHoursLimit() && this.confirmChanges()) {
					this.saveReport();
				}
			}
			catch (Exception e) {
				ErrorReporter.handleException(e, this);
			}
			break;

		case R.id.com_menu_delete:
			String title = this.reportDate.toMonthString(this);
			ServiceSaveConfirmListener deleteClick = new ServiceSaveConfirmListener(this);
			DialogUtils.showConfirmDialog(this, title,
					getString(2131624178), deleteClick);
			break;

		case R.id.com_menu_cancel:
			this.confirmDiscard();
			break;

		default:
			handled = false;
			break;
		}
		return handled;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK results act: 4 comes from the adjustments screen started in
		// confirmChanges, and 5 leads to deleting the report.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 4:
					this.saveReport();
					break;

				case 5:
					this.finishWithRecordId();
					break;
			}
		}
	}

	/**
	 * Picks the date a new report starts on, from the Year and optional Month extras and the
	 * publisher's existing reports.
	 */
	public final DateUtils.ServiceDate resolveReportDate(Bundle arguments) {

		final int year = arguments.getInt("Year");
		// With an explicit Month, the current month returns today, a future month its first day,
		// and a past month its last day (first day plus one month minus one day).
		if (arguments.containsKey("Month")) {

			final int month = arguments.getInt("Month");
			DateUtils.ServiceDate value = new DateUtils.ServiceDate(year, month, 1);
			final DateUtils.ServiceDate now = DateUtils.today();
			if (value.isSameMonth(now)) {
				return now;
			}

			if (value.isAfter(now)) {
				return value;
			}
			value.addMonths(1);
			value.addDays(-1);
			return value;
		}

		// Without a Month, the latest existing report month is looked up in the service year that
		// starts on 1 September of Year.
		final DateUtils.ServiceDate serviceYearStart = new ServiceDate(
				year, Calendar.SEPTEMBER, 1);

		final PublisherDatabase db = this.getDatabase();
		final long publisherId = arguments.getLong("idPublisher");
		final String selection = db.buildPublisherIdClause(
				"reports", serviceYearStart, 5);
		final String[] selectionArgs = db.buildArgsWithId(serviceYearStart,
				5, publisherId);

		// Sorted newest first with a limit of 1, so the cursor holds at most the latest report's
		// month.
		final String orderBy = "Year"
				.concat(" DESC,").concat("Month")
				.concat(" DESC");
		Cursor c = null;
		Integer lastReportMonth = null;
		try {
			c = db.queryTable(false, "reports",
					new String[]{ "Month" },
					selection, selectionArgs,
					null, null, orderBy, "1");

			if (c.moveToFirst()) {
				lastReportMonth = c.getInt(0);
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
		}

		DateUtils.ServiceDate lastReportDate = serviceYearStart;
		// With no report yet in the current service year, today is used, stepped back to the end
		// of the previous month up to the 20th, except in September; 15 March goes back 15 days to
		// the last day of February. In any other service year, serviceYearStart is returned.
		if (lastReportMonth == null) {
			final DateUtils.ServiceDate now = DateUtils.today();
			final int currentYear = now.getServiceYear();
			if (year == currentYear) {
				int day = now.day;
				// Up to the 20th the report still belongs to the previous month
				if (day <= 20 && now.month != Calendar.SEPTEMBER) {
					now.addDays(-day);
				}
				return now;
			}
		}
		else if (lastReportMonth.intValue() == Calendar.AUGUST) {
			// August ends the service year, so the date stays on 31 August of the following
			// calendar year instead of moving into the next service year.
			return new DateUtils.ServiceDate(year + 1, lastReportMonth.intValue(), 31);
		}
		else {
			// Otherwise the date is the last day of the month after the latest report. Example: a
			// latest report in November (10) of service year 2023 gives 1 Nov 2023; plus two
			// months is 1 Jan 2024, minus one day is 31 Dec 2023.
			lastReportDate = new DateUtils.ServiceDate(lastReportMonth.intValue() < Calendar.SEPTEMBER
					? year + 1 : year, lastReportMonth.intValue(), 1);
			lastReportDate.addMonths(2);
			lastReportDate.addDays(-1);
		}
		return lastReportDate;
	}

	/**
	 * Compares the form with the baseline it would start from. For new reports that is the freshly
	 * resolved date, the looked-up pioneer type and the publisher's construction flag; for edits
	 * it is the stored extras. Any difference asks before leaving; otherwise the activity finishes
	 * with result NONE.
	 */
	public final boolean confirmDiscard() {
		DateUtils.ServiceDate newReportDate;
		int newPioneerType, newConstructionServant;
		if (this.isNew) {
			newReportDate = this.resolveReportDate(this.extras);
			newPioneerType = this.loadPioneerType();
			newConstructionServant = this.constructionServant;
		}
		else {
			newReportDate = new ServiceDate(this.extras, "");
			newPioneerType = this.extras.getInt("PioneerReport");
			newConstructionServant = this.extras.getInt("ConstructionServant");
		}

		// Only the month of the date is compared, so a different day in the same month is not a
		// change.
		if (this.hasFieldChanges() || !this.reportDate.isSameMonth(newReportDate) ||
			this.getPioneerReportType() != newPioneerType ||
			this.extras.getInt("HoursLDC") !=
				this.hoursLdcField.getValue() ||
			(this.constructionServantBox.isChecked() ? 1 : 0) !=
				newConstructionServant ||
			DialogUtils.isTextChanged(this.notesText, "Notes", this.extras)) {
			new AlertDialog.Builder(this)
					.setTitle(this.getTitle())
					.setIcon(DialogUtils.getAlertIcon(this))
					.setMessage(2131624157)
					.setPositiveButton(2131624352, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The positive button discards the changes; the negative one only
							// closes the dialog and stays.
							setResult(NONE);
							finish();
						}
					}).setNegativeButton(2131624281, null).show();
			return false;
		}

		this.setResult(NONE);
		this.finish();
		return true;
	}

	/**
	 * Builds content values from all fields, then inserts or updates the report. On success it
	 * finishes with RESULT_OK and the record id; on failure or exception it shows an error and
	 * stays open.
	 */
	public void saveReport() {
		PublisherDatabase db;
		ContentValues initialValues;
		boolean isSuccessful;

		try {
			db = this.getDatabase();
			initialValues = db.buildReportValues(this.reportDate,
					this.hoursField.getValue(), this.minutesField.getValue(),
					this.hoursLdcField.getValue(),
					this.placementsField.getValue(), this.videoField.getValue(),
					this.returnVisitsField.getValue(), this.bibleStudiesField.getValue(),
					this.milesField.getValue(),
					this.getPioneerReportType(),
					this.constructionServantBox.isChecked() ? 1 : 0,
					this.otherCongregationBox.isChecked() ? 1 : 0,
					this.notesText.getText().toString());

			if (this.isNew) {
				// A new temp report replaces any report found for the same period: the new row is
				// inserted first, and the old one is deleted afterwards by its id.
				if (this.isTemp) {
					long tempId = -1L;
					Bundle existingReport = ServiceLauncher.loadBundleWithPeriod(
							this.publisherId, this.reportDate, this);
					if (existingReport != null) {
						tempId = existingReport.getLong("_id");
					}
					this.recordId = db.insertReport(initialValues, this.publisherId);
					if (tempId != -1L) {
						db.deleteReport(tempId, this.publisherId);
					}
				}
				else {
					this.recordId = db.insertReport(initialValues, this.publisherId);
				}
				// A -1 from insertReport counts as a failed insert.
				isSuccessful = (this.recordId != -1L);
			}
			else {
				if (this.isTemp) {
					isSuccessful = db.updateRowById("reports_temp", initialValues, this.recordId);
				}
				else if (!db.updateRowById("reports", initialValues, this.recordId)) {
					isSuccessful = false;
				}
				else {
					// Only a successful update of the main reports table refreshes the publisher's
					// status.
					db.updatePublisherStatus(this.publisherId, true, db.database);
					isSuccessful = true;
				}
			}
		} catch (Exception ex) {
			ErrorReporter.handleException(ex, this);
			isSuccessful = false;
		}

		if (isSuccessful) {
			final Intent data = new Intent();
			data.putExtra("_id", this.recordId);
			this.setResult(RESULT_OK, data);
			this.finish();
		} else {
			ErrorReporter.showError(this);
		}
	}

	/** Builds the intent that opens the adjustments screen. */
	public static Intent createAdjustmentIntent(Activity parent,
		Bundle storedReport, boolean isNew) {
		// Being static, it uses its own database instance, closed in finally even if a lookup
		// throws.
		final Intent intent;
		PublisherDatabase db = new PublisherDatabase(parent, true);
		try {
			db.open();
			intent = new Intent(parent, AdjustmentsDetailSave.class);

			DateUtils.ServiceDate lastLocked = db.lastLockedMonth();
			// The month's live reports already hold the change, so it is filed once, in the month
			// after the last locked one, where locking a month carries its adjustments too.
			lastLocked.addMonths(1);
			lastLocked.putExtras(intent);
			// Stored values are negated only for an edited report whose month is already locked
			// and that is counted under a pioneer suffix. Example: 10 stored hours as regular
			// pioneer put Hours plus PR_SUFFIX = -10 and ReportCount = -1.
			if (!isNew && db.isMonthLocked(new DateUtils.ServiceDate(storedReport, ""))) {
				int pioneerType = storedReport.getInt("PioneerReport");
				String suffix = getPioneerKeySuffix(pioneerType);
				if (suffix != null &&
					pioneerType != -1 &&
					storedReport.getInt("OtherCongregation") == 0 &&
					storedReport.getInt("ConstructionServant") == 0)
				{
					intent.putExtra("ReportCount" + suffix, -1);
					intent.putExtra("Placements" + suffix,
							-storedReport.getInt("Placements"));
					intent.putExtra("Video" + suffix,
							-storedReport.getInt("Video"));
					intent.putExtra("Hours" + suffix,
							-storedReport.getInt("Hours"));
					intent.putExtra("Minutes" + suffix,
							-storedReport.getInt("Minutes"));
					intent.putExtra("ReturnVisits" + suffix,
							-storedReport.getInt("ReturnVisits"));
					intent.putExtra("BibleStudies" + suffix,
							-storedReport.getInt("BibleStudies"));
					intent.putExtra("HasData", true);
				}
			}
		} finally {
			db.closeOpenHelper();
		}
		return intent;
	}

	/**
	 * Positive runs yesClick, negative runs noClick, and neutral closes the dialog without either.
	 */
	public static void showLockedMonthDialog(Context context,
			ServiceDate month, DialogInterface.OnClickListener yesClick,
			DialogInterface.OnClickListener noClick) {

		new AlertDialog.Builder(context)
				.setTitle(2131624587)
				.setIcon(DialogUtils.getAlertIcon(context))
				.setMessage(StringUtils.joinLines(context.getString(
						2131624470,
						month.toMonthString(context)),
						context.getString(2131624471)))
				.setPositiveButton(2131624352, yesClick)
				.setNegativeButton(2131624281, noClick)
				.setNeutralButton(android.R.string.cancel, null)
				.show();
	}

	public static int calcCreditHours(
			final DateUtils.ServiceDate serviceDate,
			final int hours, final int minutes,
			final int ldcHours) {
		/* LDC hours count as credit only until hours plus credit reach 70 hours
			(75 hours from service year 2019 on). */

		int creditMinutes = 0;
		// Only positive LDC hours give credit. Example: from service year 2019, 70 h 30 min
		// reported and 10 LDC hours make 4230 reported minutes against a cap of 4500, so the
		// credit is min(270, 600) = 270 minutes.
		if (ldcHours * 60 > 0) {
			final int reportedMinutes = ((hours * 60) + minutes);
			int maxCredit = 70 * 60;
			if (serviceDate.getServiceYear() >= 2019) {
				maxCredit = 75 * 60;
			}
			if (reportedMinutes < maxCredit) {
				int maxCreditMinutes = maxCredit - reportedMinutes;
				creditMinutes = Math.min(maxCreditMinutes, ldcHours * 60);
			}
		}

		// creditVar starts at 0, so tmp stays 0 and h reduces to creditMinutes / 60 rounded down;
		// the 270 minutes above give 4 hours.
		int tmp, creditVar = 0;

		creditVar %= 1000;
		tmp = (creditVar / 100);
		creditVar -= (tmp * 100);

		int h = ((creditMinutes * 60) + (tmp * 60) + creditVar) / 3600;
		int m = (((creditMinutes * 60) + (tmp * 60) + creditVar) - (h * 3600)) / 60;
		int s = ((creditMinutes * 60) + (tmp * 60) + creditVar) % 60;

		return h;
	}

	/**
	 * Maps a report type to the key suffix for adjustment extras: -1, 0 and unknown values give
	 * the empty suffix, 1 the auxiliary suffix, 2 the regular pioneer suffix, and 3 null, which
	 * callers treat as not adjustable.
	 */
	public static String getPioneerKeySuffix(int pioneerReport) {
		String suffix = "";
		switch (pioneerReport) {

			case -1:
			case 0:
			break;

			case 2:
				suffix = PublisherDatabase.PR_SUFFIX;
			break;

			case 1:
			suffix = PublisherDatabase.AUX_SUFFIX;
			break;

			case 3:
				suffix = null;
			break;
		}
		return suffix;
	}

	/**
	 * Returns false and asks for confirmation when a publisher reports 50 or more hours.
	 * Confirming runs the same locked-month check and save as the menu path.
	 */
	public final boolean checkHoursLimit() {
		if (this.publisherRadio.isChecked() && this.hoursField.getValue() >= 50) {
			DialogUtils.showConfirmDialog(this, getString(2131624587),
					StringUtils.joinLines(getString(2131624593,
							this.hoursField.getValue()), getString(2131624165)),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (confirmChanges()) {
								saveReport();
							}
						}
					});
			return false;
		}
		return true;
	}

	/**
	 * With no pioneer type found and no hours or minutes entered, the selection is cleared, so
	 * validateInput makes the user pick a type; otherwise the found type is selected.
	 */
	public final void autoSelectPioneer() {
		int pioneerType = this.loadPioneerType();
		if (pioneerType == 0 &&
				this.hoursField.getValue() == 0 && this.minutesField.getValue() == 0) {
			this.serviceGroup.clearCheck();
		}
		else {
			this.selectPioneerRadio(pioneerType);
		}
	}

	/**
	 * Uses the same codes as getPioneerReportType; an unknown code returns false and changes
	 * nothing.
	 */
	public final boolean selectPioneerRadio(int pioneerType) {
		switch (pioneerType) {

			case -1:
				this.irregularRadio.setChecked(true);
			break;

			case 0:
				this.publisherRadio.setChecked(true);
			break;

			case 1:
				this.auxPioneerRadio.setChecked(true);
			break;

			case 2:
				this.regPioneerRadio.setChecked(true);
			break;

			case 3:
				this.specialPioneerRadio.setChecked(true);
			break;

			default:
				return false;
		}
		return true;
	}

	/**
	 * Sets the previous month's report values as hints on each counter field, or resets the hints
	 * when no such row is found; errors are reported without stopping the screen.
	 */
	@SuppressLint("Range")
	public final void loadPreviousValues() {
		Cursor c = null;
		try {
			// A copy is used so that reportDate itself is not moved back a month.
			ServiceDate lastMonth = this.reportDate.copy();
			lastMonth.addMonths(-1);
			c = this.getDatabase().queryReportsForPublisher(this.publisherId,
					lastMonth);
			// The row is read where the cursor already stands; the cursor is not moved here.
			if (c != null && !c.isBeforeFirst()) {
				this.hoursField.setPreviousValue(c.getInt(c
						.getColumnIndex("Hours")));
				this.minutesField.setPreviousValue(c.getInt(c
						.getColumnIndex("Minutes")));
				this.hoursLdcField.setPreviousValue(c.getInt(c
						.getColumnIndex("HoursLDC")));
				this.milesField.setPreviousValue(c.getInt(c
						.getColumnIndex("Miles")));
				this.placementsField.setPreviousValue(c.getInt(c
						.getColumnIndex("Placements")));
				this.videoField.setPreviousValue(c.getInt(c
						.getColumnIndex("Video")));
				this.returnVisitsField.setPreviousValue(c.getInt(c
						.getColumnIndex("ReturnVisits")));
				this.bibleStudiesField.setPreviousValue(c.getInt(c
						.getColumnIndex("BibleStudies")));
			} else {
				this.hoursField.resetPreviousValue();
				this.minutesField.resetPreviousValue();
				this.hoursLdcField.resetPreviousValue();
				this.milesField.resetPreviousValue();
				this.placementsField.resetPreviousValue();
				this.videoField.resetPreviousValue();
				this.returnVisitsField.resetPreviousValue();
				this.bibleStudiesField.resetPreviousValue();
			}
		} catch (Exception ex) {
			ErrorReporter.handleException(ex, this);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Opens the database on first use and reuses it until onDestroy closes it.
	 */
	public final PublisherDatabase getDatabase() {
		if (null == this.database) {
			this.database = new PublisherDatabase(this, false);
			this.database.open();
		}
		return this.database;
	}

	public final boolean hasPioneerSelection() {
		return this.irregularRadio.isChecked() || this.publisherRadio.isChecked() ||
				this.auxPioneerRadio.isChecked() || this.regPioneerRadio.isChecked() ||
				this.specialPioneerRadio.isChecked();
	}

	/**
	 * Checks auxiliary, regular, special and irregular in that order, and returns 0 (publisher)
	 * when none is checked. The result alone therefore cannot tell publisher from no selection,
	 * which is what hasPioneerSelection is for.
	 */
	public final int getPioneerReportType() {
		int type;
		if (this.auxPioneerRadio.isChecked()) {
			type = 1;
		}
		else if (this.regPioneerRadio.isChecked()) {
			type = 2;
		}
		else if (this.specialPioneerRadio.isChecked()) {
			type = 3;
		}
		else if (this.irregularRadio.isChecked()) {
			type = -1;
		}
		else {
			type = 0;
		}
		return type;
	}

	/**
	 * Compares hours, minutes, placements, video, return visits, bible studies and the
	 * other-congregation flag with the extras. Missing keys read as 0, so for a new report any
	 * non-zero value counts as a change.
	 */
	public boolean hasFieldChanges() {
		return (this.extras.getInt("Hours") != this.hoursField.getValue() ||
			this.extras.getInt("Minutes") != this.minutesField.getValue() ||
			this.extras.getInt("Placements") != this.placementsField.getValue() ||
			this.extras.getInt("Video") != this.videoField.getValue() ||
			this.extras.getInt("ReturnVisits") != this.returnVisitsField.getValue() ||
			this.extras.getInt("BibleStudies") != this.bibleStudiesField.getValue() ||
			DialogUtils.isCheckBoxChanged(this.otherCongregationBox, "OtherCongregation",
					this.extras));
	}

	/**
	 * Shows the locked-month dialog when the report's month is locked.
	 *
	 * @param yesClick The click listener for the dialog's positive button.
	 * @param noClick The click listener for the dialog's negative button.
	 * @return true if the month is not locked and saving can go on,
	 * false if an alert dialog is being displayed.
	 */
	public final boolean confirmUnsavedChanges(DialogInterface.OnClickListener yesClick,
			final DialogInterface.OnClickListener noClick) {

		PublisherDatabase db = this.getDatabase();
		if (!db.isMonthLocked(this.reportDate)) {
			return true;
		}

		showLockedMonthDialog(this, this.reportDate, yesClick, noClick);
		return false;
	}
}
