/*
 * Edits one period's adjustment counts, with the period read from the launching intent's extras,
 * and saves them through PublisherDatabase. On first creation it loads the stored adjustments into
 * savedArguments. If the caller sets HasData, the caller's counts are added onto that Bundle, and
 * it becomes the baseline the widgets start from. Counts sit in three EditPlacement groups keyed
 * by plain names, names plus AUX_SUFFIX and names plus PR_SUFFIX; only the plain group has
 * minutes. Save, Cancel and Back all end in finish(): Save returns RESULT_OK with a HasData extra,
 * while Cancel and Back compare every widget and the notes with savedArguments and ask before
 * discarding edits. savedArguments, showDeleteMenu and the widget values survive recreation
 * through the instance-state pair, and the lazily opened database is closed in onDestroy.
 */
package com.service.secretary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import com.service.common.DateUtils.ServiceDate;
import com.service.common.DialogUtils;
import app.export.AdjustmentsDeleteListener;
import util.ErrorReporter;
import util.StringUtils;

/**
 * Screen for one period's adjustments; each count widget maps to the Bundle key that
 * restoreValues, isChanged and onSaveInstanceState share.
 */
public class AdjustmentsDetailSave extends AppCompatActivity {

    /**
     * Result code set when the screen is left without saving
     */
    public static final int NO_RESULT_CODE = 0;

    //instance fields
    public Bundle savedArguments;
    /**
     * Period key built from the intent extras with an empty key prefix; it drives the database
     * query, saveCounts, the subtitle and the delete dialog header.
     */
    public ServiceDate reportParams;
    /**
     * Only this plain group has a minutes widget, so minutes are edited, compared and saved once,
     * not per suffix group.
     */
    public EditPlacement videos, reportCount, minutes, placements, hours, returnVisits, bibleStudies;
    /**
     * Widgets whose Bundle keys carry PublisherDatabase.AUX_SUFFIX.
     */
    public EditPlacement reportCountPA, videosPA, hoursPA, placementsPA, returnVisitsPA, bibleStudiesPA;
    /**
     * Widgets whose Bundle keys carry PublisherDatabase.PR_SUFFIX.
     */
    public EditPlacement reportCountPR, videosPR, hoursPR, placementsPR, returnVisitsPR, bibleStudiesPR;
    public EditText notesText;

    /**
     * Null until getDatabase first opens it, and reset to null in onDestroy after closing.
     */
    public PublisherDatabase database;

    // true when any of the counts is not zero
    public boolean hasData = true;
    /**
     * Cleared when no stored row exists or when the caller's counts were merged in;
     * onCreateOptionsMenu reads it and it is kept across recreation.
     */
    public boolean showDeleteMenu = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DialogUtils.applyLanguage(this);

        setTitle(R.string.adjustment_title);
        setContentView(R.layout.adjustments_activity_save);

        this.reportCount = findViewById(R.id.reportReportCount);
        this.placements = findViewById(R.id.reportPlacements);
        this.videos = findViewById(R.id.reportVideos);
        this.hours = findViewById(R.id.reportHours);
        this.minutes = findViewById(R.id.reportMinutes);
        this.returnVisits = findViewById(R.id.reportReturnVisits);
        this.bibleStudies = findViewById(R.id.reportBibleStudies);

        // Minutes step by a quarter hour: 30 becomes 45 on plus.
        this.minutes.setOnBtnPlusClickListener(new View.OnClickListener() { public void onClick(View view) {
            minutes.setValue(minutes.getValue() + 15);
        } });
        this.minutes.setOnBtnPlusLongClickListener(null);

        // Minus mirrors plus, so 45 becomes 30.
        this.minutes.setOnBtnMinusClickListener(new View.OnClickListener() { public void onClick(View view) {
            minutes.setValue(minutes.getValue() - 15);
        } });

        this.reportCountPA = findViewById(R.id.reportReportCountPA);
        this.placementsPA = findViewById(R.id.reportPlacementsPA);
        this.videosPA = findViewById(R.id.reportVideosPA);
        this.hoursPA = findViewById(R.id.reportHoursPA);
        this.returnVisitsPA = findViewById(R.id.reportReturnVisitsPA);
        this.bibleStudiesPA = findViewById(R.id.reportBibleStudiesPA);

        this.reportCountPR = findViewById(R.id.reportReportCountPR);
        this.placementsPR = findViewById(R.id.reportPlacementsPR);
        this.videosPR = findViewById(R.id.reportVideosPR);
        this.hoursPR = findViewById(R.id.reportHoursPR);
        this.returnVisitsPR = findViewById(R.id.reportReturnVisitsPR);
        this.bibleStudiesPR = findViewById(R.id.reportBibleStudiesPR);

        this.notesText = findViewById(R.id.TxtNotes);

        // The activity must be started with extras, since the bundle is dereferenced without a
        // null check.
        Bundle bundle = getIntent().getExtras();
        reportParams = new ServiceDate(bundle, "");

        // Only on first creation; after recreation the baseline and widget values come back
        // through onRestoreInstanceState instead.
        if (savedInstanceState == null) {
            // A null result means there is no stored row: the baseline becomes an empty Bundle,
            // whose missing keys read as 0, and delete is hidden.
            savedArguments = DialogUtils.cursorToBundle(getDatabase().queryAdjustments(reportParams), true);

            if (savedArguments == null) {
                savedArguments = new Bundle();
                showDeleteMenu = false;
            }

            // arguments is the same object as savedArguments, so addValue changes the baseline
            // itself and later change checks compare against the summed values.
            Bundle arguments = savedArguments;
            // Caller-supplied counts are added onto the stored ones: stored Hours 3 plus extra
            // Hours 2 shows 5. The summed values are not in the database yet, so delete is hidden.
            if (bundle.getBoolean("HasData", false)) {
                showDeleteMenu = false;
                addValue(arguments, bundle, "ReportCount");
                addValue(arguments, bundle, "Placements");
                addValue(arguments, bundle, "Video");
                addValue(arguments, bundle, "Hours");
                addValue(arguments, bundle, "Minutes");
                addValue(arguments, bundle, "ReturnVisits");
                addValue(arguments, bundle, "BibleStudies");
                addValue(arguments, bundle, "ReportCount" + PublisherDatabase.AUX_SUFFIX);
                addValue(arguments, bundle, "Placements" + PublisherDatabase.AUX_SUFFIX);
                addValue(arguments, bundle, "Video" + PublisherDatabase.AUX_SUFFIX);
                addValue(arguments, bundle, "Hours" + PublisherDatabase.AUX_SUFFIX);
                addValue(arguments, bundle, "ReturnVisits" + PublisherDatabase.AUX_SUFFIX);
                addValue(arguments, bundle, "BibleStudies" + PublisherDatabase.AUX_SUFFIX);
                addValue(arguments, bundle, "ReportCount" + PublisherDatabase.PR_SUFFIX);
                addValue(arguments, bundle, "Placements" + PublisherDatabase.PR_SUFFIX);
                addValue(arguments, bundle, "Video" + PublisherDatabase.PR_SUFFIX);
                addValue(arguments, bundle, "Hours" + PublisherDatabase.PR_SUFFIX);
                addValue(arguments, bundle, "ReturnVisits" + PublisherDatabase.PR_SUFFIX);
                addValue(arguments, bundle, "BibleStudies" + PublisherDatabase.PR_SUFFIX);
            }
            // Fills every widget from the baseline; a key missing from it gives 0.
            this.restoreValues(this.savedArguments);
            // Notes are set here only; on recreation the EditText keeps its own text.
            this.notesText.setText(this.savedArguments.getString("Notes"));
        }

        getSupportActionBar().setSubtitle(reportParams.formatDisplay(this));
        // Shows the same message as the Help menu item.
        DialogUtils.showOnceDialog(this, R.string.adjustment_title, StringUtils.formatMessage(this, R.string.adjustment_info_1, R.string.adjustment_info_2, R.string.adjustment_info_3), "KEY_ADJUSTEMENTS");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the superclass consume items it handles before the ids below are checked.
        if(super.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            // 11 is the id onCreateOptionsMenu gives the help item.
            case 11: //Help
                new AlertDialog.Builder(this)
                        .setTitle(R.string.adjustment_title).setIcon(DialogUtils.getInfoIcon(this))
                        .setMessage(StringUtils.formatMessage(AdjustmentsDetailSave.this, R.string.adjustment_info_1, R.string.adjustment_info_2, R.string.adjustment_info_3))
                        .setPositiveButton(android.R.string.ok, null).show();
                return true;
            case R.id.com_menu_save:
                // Stays false if saveCounts throws, so a failure ends in the save error message
                // instead of closing the screen.
                boolean saved = false;
                try {
                    // Recomputes hasData from the current widgets, so both saveCounts and the
                    // result extra see the edited values.
                    this.updateHasData();
                    // Argument order must match saveCounts: the seven plain values including
                    // minutes, then the six AUX values, then the six PR values, then the notes
                    // text.
                    saved = this.getDatabase().saveCounts(reportParams, this.hasData,
                            this.reportCount.getValue(), this.placements.getValue(),
                            this.videos.getValue(), this.hours.getValue(), this.minutes.getValue(),
                            this.returnVisits.getValue(), this.bibleStudies.getValue(),
                            this.reportCountPA.getValue(), this.placementsPA.getValue(), this.videosPA.getValue(),
                            this.hoursPA.getValue(), this.returnVisitsPA.getValue(), this.bibleStudiesPA.getValue(),
                            this.reportCountPR.getValue(), this.placementsPR.getValue(), this.videosPR.getValue(),
                            this.hoursPR.getValue(), this.returnVisitsPR.getValue(), this.bibleStudiesPR.getValue(),
                            this.notesText.getText().toString());
                }
                catch (Exception e) {
                    ErrorReporter.logError(e, this);
                }
                if (saved) {
                    Intent data = new Intent();
                    // Returns the recomputed flag so the caller knows whether any count is
                    // non-zero.
                    data.putExtra("HasData", this.hasData);
                    this.setResult(Activity.RESULT_OK, data);
                    this.finish();
                }
                else {
                    ErrorReporter.showSaveError(this);
                }
                return true;
            case R.id.com_menu_delete:
                String header = reportParams.formatDisplay(this);
                // The listener receives this activity and runs only after the user confirms the
                // dialog.
                AdjustmentsDeleteListener deleteListener = new AdjustmentsDeleteListener(this);
                DialogUtils.showConfirmDialog(this, header, getString(R.string.month_delete_warning), deleteListener);
                return true;
            case R.id.com_menu_cancel:
                // Cancel uses the same change check and discard prompt as the Back key.
                confirmExit();
                return true;
            default:
                return false;
        }
    }

    /**
     * Compares a widget with its baseline entry, with a missing key read as 0: no Hours key and a
     * widget at 0 counts as unchanged, while a widget at 2 counts as changed.
     */
    public boolean isChanged(EditPlacement view, String column) {
        return view.getValue() != this.savedArguments.getInt(column);
    }

    public final boolean confirmExit() {
        // Short-circuits at the first difference; the notes are compared by
        // DialogUtils.isTextChanged against the same baseline.
        boolean changed = isChanged(this.reportCount, "ReportCount") ||
                            isChanged(this.placements, "Placements") ||
                            isChanged(this.videos, "Video") ||
                            isChanged(this.hours, "Hours") ||
                            isChanged(this.minutes, "Minutes") ||
                            isChanged(this.returnVisits, "ReturnVisits") ||
                            isChanged(this.bibleStudies, "BibleStudies") ||
                            isChanged(this.reportCountPA, "ReportCount" + PublisherDatabase.AUX_SUFFIX) ||
                            isChanged(this.placementsPA, "Placements" + PublisherDatabase.AUX_SUFFIX) ||
                            isChanged(this.videosPA, "Video" + PublisherDatabase.AUX_SUFFIX) ||
                            isChanged(this.hoursPA, "Hours" + PublisherDatabase.AUX_SUFFIX) ||
                            isChanged(this.returnVisitsPA, "ReturnVisits" + PublisherDatabase.AUX_SUFFIX) ||
                            isChanged(this.bibleStudiesPA, "BibleStudies" + PublisherDatabase.AUX_SUFFIX) ||
                            isChanged(this.reportCountPR, "ReportCount" + PublisherDatabase.PR_SUFFIX) ||
                            isChanged(this.placementsPR, "Placements" + PublisherDatabase.PR_SUFFIX) ||
                            isChanged(this.videosPR, "Video" + PublisherDatabase.PR_SUFFIX) ||
                            isChanged(this.hoursPR, "Hours" + PublisherDatabase.PR_SUFFIX) ||
                            isChanged(this.returnVisitsPR, "ReturnVisits" + PublisherDatabase.PR_SUFFIX) ||
                            isChanged(this.bibleStudiesPR, "BibleStudies" + PublisherDatabase.PR_SUFFIX) ||
                            DialogUtils.isTextChanged(this.notesText, "Notes", this.savedArguments);

        // With edits pending, the positive button leaves without saving and the negative button
        // just closes the dialog, keeping the screen open.
        if (changed) {
            new AlertDialog.Builder(this)
                    .setTitle(getTitle()).setIcon(DialogUtils.getAlertIcon(this))
                    .setMessage(R.string.save_confirm_message)
                    .setPositiveButton(R.string.sync_quit, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    setResult(NO_RESULT_CODE);
                                    finish();
                                }
                            }
                    ).setNegativeButton(R.string.menu_back, null).show();
            // Tells onKeyDown the screen has not closed yet.
            return false;
        }
        // Nothing changed, so the screen closes at once without asking.
        setResult(NO_RESULT_CODE);
        finish();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.com_save_cancel_delete, menu);

        // The delete item comes from the inflated menu; when showDeleteMenu is false it is hidden
        // rather than removed.
        MenuItem item = menu.findItem(R.id.com_menu_delete);
        if (showDeleteMenu) {
            item.setTitle(getString(R.string.menu_delete, getString(R.string.adjustment_title)));
        }
        else {
            item.setVisible(false);
        }
        // Help gets id 11, matching the case in onOptionsItemSelected, and order 150 in the menu.
        menu.add(0, 11, 150, R.string.menu_help);
        return true;
    }

    @Override
    public void onDestroy() {
        // Closes only a database that getDatabase actually opened.
        if (this.database != null) {
            this.database.closeOpenHelper();
            this.database = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through the change check; its result is returned as this key event's result.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return confirmExit();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The baseline is restored before the widgets so later change checks use the original
        // values and not the edited ones.
        this.showDeleteMenu = savedInstanceState.getBoolean("ShowDeleteMenu");
        this.savedArguments =  savedInstanceState.getBundle("arguments");
        // The widget values were saved under the same keys restoreValues reads, so one method
        // serves both the baseline and saved state.
        this.restoreValues(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("ShowDeleteMenu", this.showDeleteMenu);
        // Keeps the baseline across recreation so isChanged still compares against the loaded
        // values.
        outState.putBundle("arguments", this.savedArguments);
        // Current widget values go under the same column keys the baseline uses.
        outState.putInt("ReportCount", this.reportCount.getValue());
        outState.putInt("Placements", this.placements.getValue());
        outState.putInt("Video", this.videos.getValue());
        outState.putInt("Hours", this.hours.getValue());
        outState.putInt("Minutes", this.minutes.getValue());
        outState.putInt("ReturnVisits", this.returnVisits.getValue());
        outState.putInt("BibleStudies", this.bibleStudies.getValue());
        outState.putInt("ReportCount" + PublisherDatabase.AUX_SUFFIX, this.reportCountPA.getValue());
        outState.putInt("Placements" + PublisherDatabase.AUX_SUFFIX, this.placementsPA.getValue());
        outState.putInt("Video" + PublisherDatabase.AUX_SUFFIX, this.videosPA.getValue());
        outState.putInt("Hours" + PublisherDatabase.AUX_SUFFIX, this.hoursPA.getValue());
        outState.putInt("ReturnVisits" + PublisherDatabase.AUX_SUFFIX, this.returnVisitsPA.getValue());
        outState.putInt("BibleStudies" + PublisherDatabase.AUX_SUFFIX, this.bibleStudiesPA.getValue());
        outState.putInt("ReportCount" + PublisherDatabase.PR_SUFFIX, this.reportCountPR.getValue());
        outState.putInt("Placements" + PublisherDatabase.PR_SUFFIX, this.placementsPR.getValue());
        outState.putInt("Video" + PublisherDatabase.PR_SUFFIX, this.videosPR.getValue());
        outState.putInt("Hours" + PublisherDatabase.PR_SUFFIX, this.hoursPR.getValue());
        outState.putInt("ReturnVisits" + PublisherDatabase.PR_SUFFIX, this.returnVisitsPR.getValue());
        outState.putInt("BibleStudies" + PublisherDatabase.PR_SUFFIX, this.bibleStudiesPR.getValue());
    }

    /**
     * hasData becomes true when any of the nineteen widgets is non-zero, negatives included; all
     * zero gives false, which saveCounts then receives.
     */
    public final boolean updateHasData() {
        this.hasData = this.reportCount.getValue() != 0 ||
                this.placements.getValue() != 0 ||
                this.videos.getValue() != 0 ||
                this.hours.getValue() != 0 ||
                this.minutes.getValue() != 0 ||
                this.returnVisits.getValue() != 0 ||
                this.bibleStudies.getValue() != 0 ||
                this.reportCountPA.getValue() != 0 ||
                this.placementsPA.getValue() != 0 ||
                this.videosPA.getValue() != 0 ||
                this.hoursPA.getValue() != 0 ||
                this.returnVisitsPA.getValue() != 0 ||
                this.bibleStudiesPA.getValue() != 0 ||
                this.reportCountPR.getValue() != 0 ||
                this.placementsPR.getValue() != 0 ||
                this.videosPR.getValue() != 0 ||
                this.hoursPR.getValue() != 0 ||
                this.returnVisitsPR.getValue() != 0 ||
                this.bibleStudiesPR.getValue() != 0;
        return true;
    }

    /**
     * Opens the database on first use and reuses it after that; onDestroy closes it.
     */
    public final PublisherDatabase getDatabase() {
        if (database == null) {
            database = new PublisherDatabase(this, false);
            database.open();
        }
        return database;
    }
    /**
     * Adds the values of the key into the arguments
     */
    public final void addValue(Bundle arguments, Bundle bundle, String key) {
        // Missing keys read as 0 on both sides, so Hours 4 in arguments plus Hours 3 in bundle
        // stores 7, and a key absent from both stores 0.
        int temp = arguments.getInt(key, 0);
        temp += bundle.getInt(key, 0);
        arguments.putInt(key, temp);
    }

    public final void restoreValues(Bundle bundle) {
        // Each key missing from the Bundle sets its widget to 0; notes are not handled here.
        this.reportCount.setValue(bundle.getInt("ReportCount"));
        this.placements.setValue(bundle.getInt("Placements"));
        this.videos.setValue(bundle.getInt("Video"));
        this.hours.setValue(bundle.getInt("Hours"));
        this.minutes.setValue(bundle.getInt("Minutes"));
        this.returnVisits.setValue(bundle.getInt("ReturnVisits"));
        this.bibleStudies.setValue(bundle.getInt("BibleStudies"));
        this.reportCountPA.setValue(bundle.getInt("ReportCount" + PublisherDatabase.AUX_SUFFIX));
        this.placementsPA.setValue(bundle.getInt("Placements" + PublisherDatabase.AUX_SUFFIX));
        this.videosPA.setValue(bundle.getInt("Video" + PublisherDatabase.AUX_SUFFIX));
        this.hoursPA.setValue(bundle.getInt("Hours" + PublisherDatabase.AUX_SUFFIX));
        this.returnVisitsPA.setValue(bundle.getInt("ReturnVisits" + PublisherDatabase.AUX_SUFFIX));
        this.bibleStudiesPA.setValue(bundle.getInt("BibleStudies" + PublisherDatabase.AUX_SUFFIX));
        this.reportCountPR.setValue(bundle.getInt("ReportCount" + PublisherDatabase.PR_SUFFIX));
        this.placementsPR.setValue(bundle.getInt("Placements" + PublisherDatabase.PR_SUFFIX));
        this.videosPR.setValue(bundle.getInt("Video" + PublisherDatabase.PR_SUFFIX));
        this.hoursPR.setValue(bundle.getInt("Hours" + PublisherDatabase.PR_SUFFIX));
        this.returnVisitsPR.setValue(bundle.getInt("ReturnVisits" + PublisherDatabase.PR_SUFFIX));
        this.bibleStudiesPR.setValue(bundle.getInt("BibleStudies" + PublisherDatabase.PR_SUFFIX));
    }
}
