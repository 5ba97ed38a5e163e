/*
 * Edits one group's attendance record. It opens blank for a new entry, or filled from intent
 * extras when an "_id" extra names an existing row. It checks the date and count, then inserts or
 * updates a row in the "attendance" table through a PublisherDatabase that is opened on first use.
 * The extras bundle is also the baseline that cancelEdit compares against before discarding
 * changes. On a successful save the row id goes back to the caller with RESULT_OK, and the
 * database is closed in onDestroy.
 */
package com.service.secretary;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.service.common.DateUtils;
import com.service.common.DateUtils.ServiceDate;
import com.service.common.DialogUtils;
import com.service.common.widgets.EditTextDate;
import com.service.secretary.preferences.GeneralPreference;

import app.export.AttendanceDeleteListener;
import app.db.DrawerAdapter.ChartDataSet;
import util.ErrorReporter;
import util.StringUtils;

public class AttendanceDetailSave extends AppCompatActivity {
	
	public Context context;
	/**
	 * -1 means no stored row yet; it is replaced by the id from extras or by the id insertRow
	 * returns.
	 */
	public long id = -1;
    public boolean isNew = false;
    /**
     * Not null after onCreate; holds the values the screen opened with, which cancelEdit compares
     * against the fields.
     */
    public Bundle extras;
    public TextView hallMeeting;
    /**
     * Built from the intent's group id and description; id 0 means there is no hall meeting label.
     */
    public ChartDataSet group;
    /**
     * Opened lazily by getDatabase and closed in onDestroy, so read it through getDatabase rather
     * than directly.
     */
    public PublisherDatabase database;
    public TextView meetingCaption;
    public EditTextDate date;
    public EditText attendance;
    public EditText attendance2;
    public EditText notes;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DialogUtils.applyLanguage(this);
        
        setTitle(2131624530);
        setContentView(R.layout.attendance_activity_save);   
      
        context = this;    
        
        // initialize layout
        meetingCaption = findViewById(R.id.ViewMeetingCaption);
        hallMeeting = findViewById(R.id.txtHallMeeting);
        date = findViewById(R.id.txtDate);
        attendance = findViewById(R.id.txtAttendance);
        attendance2 = findViewById(R.id.txtAttendance2);
        notes = findViewById(R.id.TxtNotes);
        TextView txtAttendanceCaption = findViewById(R.id.txtAttendanceCaption);
        TextView txtAttendance2Caption = findViewById(R.id.txtAttendance2Caption);
     
        txtAttendanceCaption.setText(StringUtils.join(this, getString(2131624484), " "));
        
        // Refreshes the meeting caption on every date change: category 1 from
        // PublisherDatabase.getCategory picks one caption resource, and any other value picks the
        // other.
        date.setOnChangedListener(new DialogUtils.EmptyCallback() {

			@Override
			public void onChanged(View view) {
				 if (PublisherDatabase.getCategory(date.getDate()) == 1) {
		                meetingCaption.setText(2131624535);
		            } else {
		                meetingCaption.setText(2131624534);
		            }
			}
        	
        });
        
        Intent intent = getIntent();        
        
        // The group id may arrive as an int or a long extra. getIntExtra falls back to its default
        // when the key holds another type, so a long is read and narrowed to int, and 0 is used
        // when the key is absent.
        int idGroup = intent.getIntExtra("idGroup", (int) intent.getLongExtra("idGroup", 0));
        String desc = intent.getStringExtra("GroupDesc");
        
        group = new ChartDataSet(idGroup, desc, ""); 
        
        // Hall meeting - if required
        if (group.id == 0) {
        	hallMeeting.setVisibility(View.GONE);
        } else {
        	hallMeeting.setText(desc);
        	hallMeeting.setVisibility(View.VISIBLE);
        }
        
        extras = intent.getExtras();

        // An intent without extras gets an empty bundle, so later reads and cancelEdit's
        // comparisons need no null checks.
        if (extras == null) {
        	extras = new Bundle();
        } else if (extras.containsKey("_id")) {
            id = extras.getLong("_id");
        }
        
        isNew = (id == -1);

        // On recreation only the date is restored, read with the same empty prefix that
        // onSaveInstanceState writes.
        if (savedInstanceState != null) {
        	date.setDate(savedInstanceState);
        } else  {
        	 if (isNew) {
				 // A new entry may be preset to a date passed in the extras; when none is given,
				 // today is used.
				 ServiceDate now = new ServiceDate(extras, "");
				 if (now.isEmpty()) {
					 now = DateUtils.currentDate();
				 }
				 // If that date is today, focus goes to the attendance field, since only the count
				 // is left to type. Any other preset date, for example last Sunday, puts focus on
				 // the date field so it can be confirmed or changed first.
				 if (now.isSameAs(DateUtils.currentDate())) {
					 date.setDate(DateUtils.currentDate());
					 date.refresh();
					 attendance.requestFocus();
				 } else {
					 date.setDate(now);
					 date.selectDateField();
					 date.requestFocus();
				 }
            } else {
            	date.setDate(extras);
                attendance.setText(String.valueOf(extras.getInt("Attendance"))); 
                // -1 is the default when "Attendance2" is absent, so a record without a second
                // count shows an empty field rather than "-1".
                if (extras.getInt("Attendance2", -1) == -1) {
                	attendance2.getText().clear();
                } else {
                	attendance2.setText(String.valueOf(extras.getInt("Attendance2")));
                }
                notes.setText(extras.getString("Notes"));
                // Keeps the keyboard hidden when an existing record is opened.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }
		}

        // Attendance2 - if visible
        if (GeneralPreference.getAttendance2Enabled(PreferenceManager.getDefaultSharedPreferences(context))
        		|| !StringUtils.isTextEmpty(attendance2)) {
        	((TableRow) findViewById(R.id.tableRow3)).setVisibility(View.VISIBLE);
        	// Reached when the preference is on or the field already holds text, which keeps an
        	// existing second count visible even with the preference off; this test must run after
        	// the fields are filled.
        	txtAttendance2Caption.setText(StringUtils.join(context, 
        			GeneralPreference.getAttendance2Title(context), " "));
        }
        
        // A caller can pass an "Error" flag to have an alert shown as soon as the screen opens.
        if (extras.getBoolean("Error")){
            new AlertDialog.Builder(this)
            .setTitle("Error")
            .setMessage(StringUtils.getResourceText(this, 2131624192, 2131624288))
            .setPositiveButton(android.R.string.ok, null)
            .show();
        }
        
        if (isNew) {
        	getSupportActionBar().setSubtitle(2131624279);
    	} else {        		
    		getSupportActionBar().setSubtitle(getResources().getString(2131624247, ""));
    	}			
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	// Items the superclass handles are consumed before the switch.
    	if (super.onOptionsItemSelected(item)) {
			return true;
		}
		
    	Intent intent;
		boolean saved = false;
		// attempted marks that a database write was tried or an exception occurred. It separates a
		// failed save, which shows the generic error, from a validation failure, which shows only
		// the field errors.
		boolean attempted = false;
		
		switch (item.getItemId()) {
        case (R.id.com_menu_cancel):
        	cancelEdit();
            return true;
        case (R.id.com_menu_save):
        	try {			
				// Both fields are checked before anything returns, so every error shows at once;
				// the date takes focus only when the attendance field passed.
				boolean isValid = DialogUtils.validateNotEmpty(attendance, this, true);
				boolean isDateValid;
				
				// Three cases: an empty date and an invalid date each set an error message, and a
				// valid date clears any earlier error.
				if (!date.hasValue()) {
					date.setError(date.context.getString(2131624051));
					if (isValid) {
						date.requestFocus();
					}
					isDateValid = false;
				} else if (!date.isInvalid()) {
					date.setError(null);
					isDateValid = true;
				} else {
					date.setError(date.context.getString(2131624110));
					if (isValid) {
						date.requestFocus();
					}
					isDateValid = false;
				}
				
	            if (isDateValid && isValid) {
	            	// The date is checked against the group and the current id (-1 for a new row).
	            	// A false result leaves the form open with a short toast and no generic error.
	            	if (getDatabase().validateAttendanceDate(date.getDate(), group, id)) {
						attempted = true;
						if (isNew) {
							PublisherDatabase reportDb = getDatabase();
							// An empty second count reaches getAttendanceValues as null through
							// parseIntegerOrNull.
							ContentValues values = reportDb.getAttendanceValues(date.getDate(), 
										DialogUtils.getEditTextInt(attendance), 
			            				DialogUtils.parseIntegerOrNull(attendance2.getText().toString()), 
			            				notes.getText().toString());
							// New rows get the group id added here; the update path writes only
							// what getAttendanceValues returns.
							values.put("idGroup", Long.valueOf(group.id));
			            	id = reportDb.insertRow("attendance", values);
			            	
				            // A result of -1 keeps saved false, so the generic error is shown
				            // below.
				            if (id != -1) {
				            	saved = true;
							}
			            } else {
			            	PublisherDatabase reportDb = getDatabase();
			            	saved = reportDb.updateRowById("attendance", 
			            			reportDb.getAttendanceValues(date.getDate(), 
			            				DialogUtils.getEditTextInt(attendance),
			            				DialogUtils.parseIntegerOrNull(attendance2.getText().toString()),			            				
			            				notes.getText().toString()), id);
				        }
					} else {
						ErrorReporter.showMessage(this, getString(2131624498), Toast.LENGTH_SHORT);
					}
	            }
			} catch (Exception e) {
				// Any exception is reported and also counts as an attempt, so the generic error
				// follows.
				ErrorReporter.report(e, this);
				attempted = true;
			}
	
			if (saved) {
			    intent = new Intent();
			    // The caller receives the row id, whether new or existing, under "_id".
			    intent.putExtra("_id", id);
			    setResult(RESULT_OK, intent);
			    finish();
			} else if (attempted) {
	        	ErrorReporter.showGenericError(this);
			}
        	
            return true;
        case (R.id.com_menu_delete):	
        	// The date's text is passed to the confirm dialog, and AttendanceDeleteListener is
        	// given to it as the listener.
        	String dateName = date.toString();
        	AttendanceDeleteListener deleteListener = new AttendanceDeleteListener(this);
			
        	DialogUtils.showConfirmDialog(this, dateName, getString(2131624178), deleteListener);
			
			return true;

		default:
            return false;
        }
    }
    
    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the date is written, with an empty key prefix that onCreate reads back through
		// date.setDate.
		date.getDate().saveToBundle(outState, "");
	}
	
	// Asks before discarding changes; returns true when the activity was closed right away
	public final boolean cancelEdit() {
		// Each field is compared with the value it opened with in extras, and evaluation stops at
		// the first difference.
		boolean hasChanges = DialogUtils.isDateChanged(date, "", extras);
		hasChanges = hasChanges || DialogUtils.isNumberChanged(attendance, "Attendance", extras);
		hasChanges = hasChanges || DialogUtils.isNumberChanged(attendance2, "Attendance2", extras);
		hasChanges = hasChanges || DialogUtils.isTextChanged(notes, "Notes", extras);
        if (hasChanges) {
            new AlertDialog.Builder(this)
            .setTitle(getTitle())
            .setIcon(DialogUtils.getAlertIcon(this))
            .setMessage(2131624157)
            .setPositiveButton(2131624352, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                	setResult(RESULT_CANCELED);
                	finish();
    			}
            })
            .setNegativeButton(2131624281, null)
            .show();
            // false tells onKeyDown the activity is still open; the dialog's positive button
            // finishes it later with RESULT_CANCELED.
            return false;
        }
        setResult(RESULT_CANCELED);
        finish();
        return true;
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.com_save_cancel_delete, menu);
        
        MenuItem delete = menu.findItem(R.id.com_menu_delete);
        
        // A new entry has no row yet, so delete is hidden; otherwise its title is built from two
        // string resources.
        if (isNew) {
        	delete.setVisible(false);
        } else {
        	delete.setTitle(this.getString(2131624245, getString(2131624484)));
        }
        
        return true;
    }
	
	@Override
	public void onDestroy() {
		// Closes the database only if getDatabase opened one, and clears the field.
		if (database != null) {
			database.closeOpenHelper();
			database = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through cancelEdit, so unsaved changes bring up the same prompt as the cancel
		// menu item; other keys keep default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return cancelEdit();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Opens PublisherDatabase on the first call and returns the same instance afterwards, until
	 * onDestroy closes it.
	 */
	public final PublisherDatabase getDatabase() {
		if (database == null) {
			database = new PublisherDatabase(this, false);
			database.open();
			return database;
		} else {
			return database;
		}
	}
}
