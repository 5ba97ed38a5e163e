/*
 * Lets the user create or edit one publisher record, saves it through PublisherDatabase and keeps
 * a per-publisher alarm tied to the baptism date. onCreate reads the "_id" extra, where -1 means a
 * new record, and fills the views from that same extras Bundle. It also starts loader 0, whose
 * group cursor feeds the spinner; onLoadFinished then selects the group held in groupId. The save
 * menu item validates, builds ContentValues, inserts or updates, and reschedules or cancels the
 * alarm when the baptism date changed; it then finishes unless the auto-start prompt is shown. The
 * extras Bundle stays the baseline that exitIfUnchanged and isBaptismDateChanged compare against.
 */
package com.service.secretary;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.service.common.DateUtils;
import com.service.common.DialogUtils;
import com.service.common.widgets.ButtonContact;
import com.service.common.widgets.EditTextDate;
import com.service.common.widgets.EditTextNumber;
import com.service.placepicker.EditTextPlace;

import app.core.ContentLoader;
import app.core.IntentClickListener;
import geo.LatLng;
import geo.LatLngBounds;
import app.export.PublisherSaveDialogListener;
import app.export.PublisherSpinnerListener;
import util.ErrorReporter;
import util.StringUtils;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the loader callbacks for the group spinner and as the NewGroupListener, so a group
 * created from a dialog is inserted here and then selected.
 */
public class PublisherSaveActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>, DialogUtils.NewGroupListener 
{			
	/*
	 * Properties
	 */
	public EditText firstName;
	public EditText middleName;
	public EditText lastName;
	public ButtonContact contactButton;	
	public Spinner groupSpinner;
	public CheckBox pioneerAuxBox;
	public CheckBox pioneerRegBox;
	public CheckBox pioneerSpeBox;
	public CheckBox servantBox;
	public CheckBox elderBox;
	public CheckBox anointedBox;
	public CheckBox disfellowshippedBox;
	public EditTextDate birthDate;	
	public EditTextDate baptDate;
	public EditTextNumber number;
	public RadioButton maleRadio;
	public RadioButton femaleRadio;
	public CheckBox deafBox;
	public CheckBox blindBox;
	public CheckBox disabledBox;
	public CheckBox report15Box;
	public CheckBox constructionServantBox;
	public EditText workPhone;
	public EditText email;
	public EditTextPlace place;	
	public EditText notes;
	public EditText mobilePhone;
	public EditText homePhone;
	
	public MenuItem favoriteItem;
	/**
	 * Toggled by the star menu item and restored from "Favorite", where 1 means true; written back
	 * as 1 or 0 on save, in saved state and in the result.
	 */
	public boolean isFavorite;
	public Context context;
	/**
	 * The Intent extras of the record being edited, or an empty Bundle; it is never replaced after
	 * onCreate, so it also serves as the unchanged baseline.
	 */
	public Bundle extras;
	/**
	 * Opened lazily by getDatabase and closed in onDestroy; the group loader is handed this same
	 * instance.
	 */
	public PublisherDatabase database;
	public SimpleCursorAdapter cursorAdapter;
	public LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;
	
	public boolean isNewPublisher = false;
	/**
	 * Stays -1 until an id arrives in the "_id" extra or an insert succeeds; isNewPublisher is
	 * derived from it once in onCreate.
	 */
	public long publisherId = -1;
	
	/**
	 * The group to select once the spinner cursor loads; 0 means none, and onNewGroup sets it to
	 * the newly inserted group.
	 */
	public long groupId = 0;
	/**
	 * Once onNewGroup sets it, it goes back in every result Intent as "ActionBarRefresh" and
	 * survives recreation through saved state.
	 */
	public boolean refreshActionBar = false;
	/**
	 * Same value as RESULT_CANCELED; every exit that does not save uses it.
	 */
	public static final int NO_RESULT = 0;

	/**
	 * The request code comes from makeNotificationId with the publisher id and the base 410000.
	 * Scheduling and cancelling for the same id therefore resolve to the same PendingIntent, while
	 * different publishers get separate alarms.
	 */
	public static PendingIntent createNotifyIntent(Context context, long idPublisher, int flags) 
	{
		final Intent intent = new Intent(context, AlarmReceiver.class);
		intent.setAction("com.service.newlybaptized.notify");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("idPublisher", idPublisher);
		
		// PendingIntent matching ignores extras, so the request code, not the idPublisher extra,
		// keeps one publisher's alarm apart from another's.
		return DialogUtils.getBroadcastIntent(context, 
				DialogUtils.makeNotificationId(idPublisher, 410000), intent, flags);
	}
	
	public static PendingIntent createNotifyPendingIntent(Context context, long idPublisher)
	{
		return createNotifyIntent(context, idPublisher, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	/**
	 * Moves the ServiceDate it is given, so callers pass a copy. Returns false when it cancelled
	 * and true when it went on to set the alarm, even if that call then failed.
	 */
	public static boolean scheduleOrCancelNotify(Context context, long idPublisher, DateUtils.ServiceDate baptDate, boolean disable)
	{
		// An alarm is kept only while the day after the first anniversary is still after today;
		// otherwise, or when disable is true, any existing alarm is cancelled.
		baptDate.addYears(1);
		baptDate.addDays(1);
		if(!baptDate.isAfter(DateUtils.today()) || disable)
		{
			PublisherSaveActivity.cancelNotify(context, idPublisher);
			return false;
		}
		
		//Subtract 2 days
		baptDate.addDays(-2);
		// Near the anniversary, for example when it is today or tomorrow, this time can already be
		// past; the alarm is then set 5000 ms from now.
		long timeNotify = baptDate.toCalendar().getTimeInMillis();
		Calendar calNow = Calendar.getInstance();
		//Make sure it has not already passed (for old dates)
		if(timeNotify < calNow.getTimeInMillis())
			timeNotify = calNow.getTimeInMillis() + 5000;		
		
		//Fire at specified time
		PendingIntent pi = createNotifyPendingIntent(context, idPublisher);
		// AlarmManager.set replaces an earlier alarm that uses an equal PendingIntent, so
		// rescheduling after a date change leaves one alarm per publisher.
		try
		{
			((AlarmManager)context.getSystemService(Context.ALARM_SERVICE))
				.set(AlarmManager.RTC_WAKEUP, timeNotify, pi);
		}
		catch(Exception ex)
		{
			ErrorReporter.handleException(ex, context);				
		}
		return true;
	}
	
	/**
	 * Creating the PendingIntent with FLAG_UPDATE_CURRENT guarantees a matching one exists; both
	 * the AlarmManager entry and the PendingIntent itself are then cancelled.
	 */
	public static void cancelNotify(Context context, long idPublisher)
	{
		//Always cancel it
		PendingIntent pi = createNotifyPendingIntent(context, idPublisher);
		try 
		{
			((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).cancel(pi);
			pi.cancel();
		} 
		catch (Exception ex) 
		{
			ErrorReporter.handleException(ex, context);								
		}
	}
	
	/**
	 * Adds the row id, the joined name parts and the favorite flag as 1 or 0 to the
	 * ActionBarRefresh extra from createResultIntent, then finishes with RESULT_OK.
	 */
	public final void finishWithResult()
	{
		final Intent result = createResultIntent();
		result.putExtra("_id", publisherId);
		result.putExtra("FullName", DialogUtils.joinNonEmpty(context, 
				firstName.getText().toString(), middleName.getText().toString(), 
				lastName.getText().toString()));
		result.putExtra("Favorite", isFavorite ? 1 : 0);
		setResult(RESULT_OK, result);
		finish();		
	}

	@Override
	@SuppressLint("Range")	
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) 
	{
		// Only loader 0 exists; its cursor replaces the adapter's so the spinner lists the current
		// groups.
		if(loader.getId() == 0)
		{
			cursorAdapter.swapCursor(cursor);
			//Saved Group
			if(groupId != 0 && cursor != null && cursor.moveToFirst())
			{
				do
				{
					if(groupId == cursor.getLong(cursor.getColumnIndex("_id")))
					{
						groupSpinner.setSelection(cursor.getPosition());
						return;
					}
				} while(cursor.moveToNext());
				return;
			}
			// Reached when groupId is 0 or the cursor is null or empty; -1 clears the selection.
			groupSpinner.setSelection(-1);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);	    	    	 
		
		// Code 78 is the contact picker result, handed to ButtonContact; code 627 is a place pick
		// that returns bounds as four doubles.
		switch(requestCode)
		{
		case 78:
			contactButton.onContactPicked(resultCode, data);
			break;
		case 627:
			if(resultCode == RESULT_OK)
			{
				try
				{
					Bundle result = data.getExtras();
					if(result != null && result.containsKey("dbl_SW_Latitude"))
					{
						// Bounds are built from the south-west and north-east corners, and the
						// centre is reverse geocoded for at most one address.
						LatLngBounds bounds = new LatLngBounds(new LatLng(result.getDouble("dbl_SW_Latitude"),
								result.getDouble("dbl_SW_Longitude")),
								new LatLng(result.getDouble("dbl_NE_Latitude"),
								result.getDouble("dbl_NE_Longitude")));
						//Reverse geocode the picked location
						List<Address> addresses = new Geocoder(place.context, Locale.getDefault())
								.getFromLocation(bounds.getCenter().latitude, bounds.getCenter().longitude, 1);
						// With an address, street and city come from EditTextPlace.ParsedAddress
						// on its first line and postal code and are applied with the bounds;
						// without one, only the GPS bounds are stored.
						if(addresses != null && addresses.size() != 0)
						{
							Address address = addresses.get(0);
							EditTextPlace.ParsedAddress parsed = new EditTextPlace.ParsedAddress(
									address.getAddressLine(0), address.getPostalCode());
							place.applyAddress(parsed.Street, parsed.City, bounds);
						}
						else
						{
							place.setPlaceGPSOnly(bounds);
						}
					}
					else
					{
						// A result without the latitude key shows an error message and leaves the
						// place unchanged.
						ErrorReporter.showMessage(place.context, 2131624284);
					}
				}
				catch(Exception ex)
				{
					// Geocoder.getFromLocation can throw, for example an IOException when its
					// backend is unreachable; the error is reported and the place is left as it
					// was.
					ErrorReporter.handleException(ex, place.context);
				}
			}
			break;
		}
	}
		
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        DialogUtils.applyLanguage(this);
        setTitle(2131624651);
        setContentView(R.layout.publisher_activity_save);
        
        //Views
        context = this;
        firstName = (EditText)findViewById(R.id.txtFirstName);
        middleName = (EditText)findViewById(R.id.txtMiddleName);
        lastName = (EditText)findViewById(R.id.txtLastName);
        contactButton = (ButtonContact)findViewById(R.id.BtnContact);        
        groupSpinner = (Spinner)findViewById(R.id.spinnerBox);
        pioneerAuxBox = (CheckBox)findViewById(R.id.chkPioneerAux);
        pioneerRegBox = (CheckBox)findViewById(R.id.chkPioneerReg);
        pioneerSpeBox = (CheckBox)findViewById(R.id.chkPioneerSpe);
        servantBox = (CheckBox)findViewById(R.id.chkServant);
        elderBox = (CheckBox)findViewById(R.id.chkElder);        
        anointedBox = (CheckBox)findViewById(R.id.chkAnointed);
        disfellowshippedBox = (CheckBox)findViewById(R.id.chkDisfellowshipped);
        birthDate = (EditTextDate)findViewById(R.id.txtDateBirth);
        baptDate = (EditTextDate)findViewById(R.id.txtDateBapt);
        number = (EditTextNumber)findViewById(R.id.txtNumber);
        maleRadio = (RadioButton)findViewById(R.id.rdoMale);
        femaleRadio = (RadioButton)findViewById(R.id.rdoFemale);
        deafBox = (CheckBox)findViewById(R.id.chkDeaf);
        blindBox = (CheckBox)findViewById(R.id.chkBlind);
        disabledBox = (CheckBox)findViewById(R.id.chkDisabled);
        report15Box = (CheckBox)findViewById(R.id.chkReport15Increments);
        constructionServantBox = (CheckBox)findViewById(R.id.chkConstructionServant);
        mobilePhone = (EditText)findViewById(R.id.txtMobile);
        homePhone = (EditText)findViewById(R.id.txtHome);
        workPhone = (EditText)findViewById(R.id.txtWork);
        email = (EditText)findViewById(R.id.txtEmail);
        place = (EditTextPlace)findViewById(R.id.editTextPlace);
        notes = (EditText)findViewById(R.id.TxtNotes);
        
        //Construction servant info message
        constructionServantBox.setOnClickListener(new View.OnClickListener() 
        {			
			@Override
			public void onClick(View v) 
			{
				DialogUtils.showOnceDialog(PublisherSaveActivity.this, 2131624408
					, getString(2131624407), "ConsServ");			
			}
		});
        
        //Contact Button
        contactButton.activity = this;
        contactButton.callback = new ButtonContact.ContactCallback() 
        {			
			@Override
			public void onContactLoaded(ButtonContact.ContactData contactData, ButtonContact.ContactData contactDataCheckbox) 
			{
				ButtonContact.stripNameSuffix(contactData, contactDataCheckbox, lastName);
				ButtonContact.stripNameSuffix(contactData, contactDataCheckbox, middleName);
				if(contactData.givenName != null)
		        {
					//Set only if there is data
		        	firstName.setText(contactData.givenName);
		        }
		        else if(!StringUtils.isEmpty(firstName.getText()))
		        {
		        	contactDataCheckbox.givenName = firstName.getText().toString();
		        }
		        
		        if(contactData.middleName != null)
		        {
		        	middleName.setText(contactData.middleName);
		        }
		        else if(!StringUtils.isEmpty(middleName.getText()))
		        {
		        	contactDataCheckbox.middleName = middleName.getText().toString();
		        }
		        
		        if(contactData.familyName != null)
		        {
		        	lastName.setText(contactData.familyName);
		        }
		        else if(!StringUtils.isEmpty(lastName.getText()))
		        {
		        	contactDataCheckbox.familyName = lastName.getText().toString();
		        }
		        
		        if(contactData.mobilePhone != null)
		        {
		        	mobilePhone.setText(contactData.mobilePhone);
		        }
		        else if(!StringUtils.isTextEmpty(mobilePhone))
		        {
		        	contactDataCheckbox.mobilePhone = mobilePhone.getText().toString();
		        }
		        
		        if(contactData.homePhone != null)
		        {
		        	homePhone.setText(contactData.homePhone);
		        }
		        else if(!StringUtils.isTextEmpty(homePhone))
		        {
		        	contactDataCheckbox.homePhone = homePhone.getText().toString();
		        }
		        
		        if(contactData.workPhone != null)
		        {
		        	workPhone.setText(contactData.workPhone);
		        }
		        else if(!StringUtils.isTextEmpty(workPhone))
		        {
		        	contactDataCheckbox.workPhone = workPhone.getText().toString();
		        }
		        
		        if(contactData.email != null)
		        {
		        	email.setText(contactData.email);
		        }
		        else if(!StringUtils.isTextEmpty(email))
		        {
		        	contactDataCheckbox.email = email.getText().toString();
		        }
		        
		        //Address is only filled if street or city is empty
		        if(StringUtils.isTextEmpty(place.streetText) || StringUtils.isTextEmpty(place.cityText))
		        {
		        	// Both are written together when contactData.street and
		        	// contactDataCheckbox.city are non-empty; otherwise each part follows the same
		        	// overwrite-or-copy rule as the other fields.
		        	if(!StringUtils.isNullOrEmpty(contactData.street) && !StringUtils.isNullOrEmpty(contactDataCheckbox.city))
		        	{
		        		place.streetText.setText(contactData.street);
		        		place.cityText.setText(contactData.city);
		        	}
		        	else
		        	{
		        		if(contactData.street != null)
		        		{
		        			place.streetText.setText(contactData.street);
		        		}
		        		else if(!StringUtils.isTextEmpty(place.streetText))
		        		{
		        			contactDataCheckbox.street = place.streetText.getText().toString();
		        		}
		        		
		        		if(contactData.city != null)
		        		{
		        			place.cityText.setText(contactData.city);
		        		}
		        		else if(!StringUtils.isTextEmpty(place.cityText))
		        		{
		        			contactDataCheckbox.city = place.cityText.getText().toString();
		        		}
		        	}
		        }
		        else
		        {
		        	contactDataCheckbox.street = place.streetText.getText().toString();
		        	contactDataCheckbox.city = place.cityText.getText().toString();
		        }
		        
		        // Unlike the other fields, the birth date is overwritten only by a non-empty
		        // event, not by any non-null one.
		        if(contactData.event != null && !contactData.event.isEmpty())
		        {
		        	//Set if Non Empty
		        	birthDate.setDate(contactData.event);
		        }
		        else if(!birthDate.isDateEmpty())
		        {
		        	contactDataCheckbox.event = birthDate.getDate();
		        }					
			}
		};
		
        // A missing Bundle becomes empty, so every getter below returns its default and a new
        // record starts blank.
        extras = getIntent().getExtras();
        if(extras == null)
		{
			extras = new Bundle();
		}
        publisherId = extras.getLong("_id", publisherId);
        isNewPublisher = (publisherId == -1);
        
        // Views are filled from extras only on first creation; after recreation,
        // onRestoreInstanceState and the views' own saved state supply them.
        if (savedInstanceState == null) 
        {
          if(isNewPublisher)
          {
	      	contactButton.restoreUris(null, null);
	      	restoreFields(extras);
	      	isFavorite = false;
	      	// restoreFields has just loaded groupId from "idGroup"; a value of -2 becomes 0, which
	      	// onLoadFinished treats as no group.
	      	if(groupId == -2)
	  		{
	  			groupId = 0;
	  		}
          }
          else
          {
          	restoreFields(extras);
          	//For Enter
          	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
          }
        }
        
        try
        {
        	// Groups Spinner
            final String[] mapFrom = { "Name" };
 	        final int[] mapTo = { android.R.id.text1 };
 	        cursorAdapter = new SimpleCursorAdapter(this, R.layout.com_spinnerbox_item, null, mapFrom, mapTo,0);
 	        cursorAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
 	        groupSpinner.setAdapter(cursorAdapter);
 	        groupSpinner.setOnItemSelectedListener(new PublisherSpinnerListener(this));
 	        loaderCallbacks = this;
 	        //Load Spinner
 	        getSupportLoaderManager().initLoader(0, null, loaderCallbacks);
        }
        catch(Exception ex)
        {
        	ErrorReporter.showException(ex, this);
        }
        
        //Check for Servant/Elder males
        servantBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
        {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				if(isChecked)
				{
					maleRadio.setChecked(true);
					elderBox.setChecked(false);
				}
			}
		});
        elderBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
        {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				if(isChecked)
				{
					maleRadio.setChecked(true);
					servantBox.setChecked(false);
				}
			}
		});
        
        //Pioneer
        CompoundButton.OnCheckedChangeListener pioneerListener = new CompoundButton.OnCheckedChangeListener() 
        {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				if(isChecked)
				{
					if(buttonView != pioneerAuxBox)
						pioneerAuxBox.setChecked(false);
					
					if(buttonView != pioneerRegBox)
						pioneerRegBox.setChecked(false);
					
					if(buttonView != pioneerSpeBox)
						pioneerSpeBox.setChecked(false);
				}			
			}
		};
		pioneerAuxBox.setOnCheckedChangeListener(pioneerListener);
        pioneerRegBox.setOnCheckedChangeListener(pioneerListener);
        pioneerSpeBox.setOnCheckedChangeListener(pioneerListener);
        
        //Add
        if(isNewPublisher)
        {
        	getSupportActionBar().setSubtitle(2131624279);
        	// For a new record the disabled box cannot be changed, so its value from extras goes
        	// to the save and to scheduleOrCancelNotify.
        	disabledBox.setEnabled(false);
        }
        else
        {
        	getSupportActionBar().setSubtitle(getResources().getString(2131624247, ""));        	
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        getMenuInflater().inflate(R.menu.com_save_cancel, menu);
        
        //Favorite Star
        favoriteItem = menu.add(0, 2, 0, 2131624198);
        favoriteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        favoriteItem.setIcon(isFavorite ? R.drawable.ic_star_white_36px : 
	    	R.drawable.ic_star_border_white_36px);
        return true;
    }	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{	
		if (super.onOptionsItemSelected(item)) 
		{ 
			return true;  
		}
		
		switch(item.getItemId())
		{	            		
			case 2:			
				// Only the flag and the icon change here; the flag reaches the database on the
				// next save.
				isFavorite = !isFavorite;
				favoriteItem.setIcon(isFavorite ? R.drawable.ic_star_white_36px : 
					R.drawable.ic_star_border_white_36px);
				return true;
			case R.id.com_menu_cancel:
				// Cancel takes the same path as the back key.
				exitIfUnchanged();
				return true;
			case R.id.com_menu_save: 
			{
				// valid records whether validation passed, so a failed validation shows only its
				// own field error and not the generic save error.
				boolean success = false, valid = false;
				try
				{
					//Validate Input
					if(valid = DialogUtils.validateNotEmpty(firstName, this, true))
					{
						//Build Values
						ContentValues values = getDatabase()
								.buildPublisherValues(firstName
										.getText().toString(), middleName.getText().toString()
										, lastName.getText().toString(), contactButton.getContactUri()
										, contactButton.getThumbnailUri(), groupSpinner
										.getSelectedItem() == null ? 0 : groupSpinner
										.getSelectedItemId(), isFavorite ? 1 : 0, getPioneerType()
										, servantBox.isChecked() ? 1 : 0, elderBox.isChecked() ? 1 : 0, birthDate.getDate(), maleRadio
										.isChecked(), femaleRadio.isChecked(), deafBox.isChecked() ? 1 : 0
										, blindBox.isChecked() ? 1 : 0, baptDate
										.getDate(), anointedBox.isChecked() ? 1 : 0, disfellowshippedBox
										.isChecked() ? 1 : 0, disabledBox.isChecked() ? 1 : 0, report15Box.isChecked() ? 1 : 0
										, constructionServantBox.isChecked() ? 1 : 0, mobilePhone.getText().toString(), homePhone.getText().toString()
										, workPhone.getText().toString(), email.getText().toString()
										, place.streetText.getText().toString(), place.cityText.getText().toString(), place.placeBounds, number.getText().toString()
										, notes.getText().toString());	
						
						if (isNewPublisher) 
						{
							//Insert
							publisherId = getDatabase().insertPublisher(values);
							// An insert result of -1 counts as failure, and publisherId stays -1.
							success = (publisherId != -1);
						} 
						else
						{
							//Update
							PublisherDatabase db = getDatabase();
							long id = publisherId;
							// TurnedOffNotif is set to null whenever the baptism field differs
							// from the stored date.
							if(isBaptismDateChanged())
							{
								values.putNull("TurnedOffNotif");
							}
							if(db.updateRowById("publishers", values, id))
							{
								db.notifyChanged();
								success = true;
							}
						}
					}
				}
				catch(Exception ex)
				{
					ErrorReporter.showException(ex, this);
					success = false;
				}
			
				if(success)
				{
					//Schedule Alerts
					boolean isDialogShown = false;
					// For new records isBaptismDateChanged is always true, so every inserted
					// publisher passes through scheduleOrCancelNotify. A copy is passed because
					// that method moves the date, and the prompt follows only when an alarm was
					// set.
					if(isBaptismDateChanged() && scheduleOrCancelNotify(this, publisherId, 
						baptDate.getDate().copy(), disabledBox.isChecked()))
					{
						PublisherSaveDialogListener listener = new PublisherSaveDialogListener(this);
						try
						{
							//Ask to allow the app in the background once
							SharedPreferences preferences = context.getSharedPreferences("BackgroundApps", Context.MODE_PRIVATE);
							boolean skipMessage = preferences.getBoolean("skipBackgroundAppsMessage", false);
							boolean hasPowerManagement = preferences.getBoolean("hasPowerManagement", true);
							if(!skipMessage && hasPowerManagement)
							{
								Intent intent = DialogUtils.getAutoStartIntent(context);
								if(intent == null)
								{
									SharedPreferences.Editor editor = preferences.edit();
									editor.putBoolean("hasPowerManagement", false);
									editor.apply();
								}
								else
								{
									String message = StringUtils.join(context.getString(2131624113),
											context.getString(2131624115,
											context.getString(context.getApplicationInfo().labelRes)));
									// The dialog cannot be cancelled, so a button must be pressed;
									// both buttons end in PublisherSaveDialogListener, the
									// positive one first through IntentClickListener with the
									// auto-start intent.
									new AlertDialog.Builder(context).setTitle(2131624555)
											.setIcon(DialogUtils.getAlertIcon(context))
											.setView(DialogUtils.createDontShowAgainView(context, message, "skipBackgroundAppsMessage"))
											.setCancelable(false)
											.setPositiveButton(android.R.string.yes, new IntentClickListener(context, intent, listener))
											.setNegativeButton(2131624286, listener).show();
									isDialogShown = true;
								}
							}
						}
						catch(Exception ex)
						{
							ErrorReporter.handleException(ex, context);
						}
					}
					
					// When the dialog is shown, the activity is not finished here.
					if(!isDialogShown) 
					{
						finishWithResult();							
					}
				}
				else if(valid)
				{
					// This runs after a failed save and after any exception above; failed
					// validation shows only its field error.
					ErrorReporter.showSaveError(this);
				}
				return true;
			}
			default:
				return false;
		}
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
		// A null bundle leaves every field as onCreate set it.
		if (savedInstanceState == null) 
		{
			return;
		}
		
		//Restore Fields		
		restoreState(savedInstanceState);
		//Restore URIs
		contactButton.restoreUris(savedInstanceState.getString("IdContact"),
			savedInstanceState.getString("thumbnailUri"));
		// "dataResult" is written only when pickedUri was non-null, so an absent key leaves
		// pickedUri unchanged.
		String dataResult = savedInstanceState.getString("dataResult"); 
		if(!StringUtils.isNullOrEmpty(dataResult))
		{
			contactButton.pickedUri = Uri.parse(dataResult);
		}
		place.restoreState(savedInstanceState);
		refreshActionBar = savedInstanceState.getBoolean("ActionBarRefresh", false); 
	}
	
	@Override 
    public void onSaveInstanceState(Bundle outState)
    {
        // Writes the keys that onRestoreInstanceState and restoreState read back; the group comes
        // from the spinner's current selection, or 0 when nothing is selected.
        super.onSaveInstanceState(outState);
        
        //Favorite
    	outState.putInt("Favorite", isFavorite ? 1 : 0);
        //Group
    	outState.putLong("idGroup", groupSpinner.getSelectedItem() == null ? 0 
    			: groupSpinner.getSelectedItemId());
    	
    	outState.putBoolean("ActionBarRefresh", refreshActionBar);
        
    	//Contact
    	outState.putString("IdContact", contactButton.getContactUri());
    	outState.putString("thumbnailUri", contactButton.getThumbnailUri());	
    	if(contactButton.pickedUri != null)
    	{
    		outState.putString("dataResult"
        			, contactButton.pickedUri.toString());
    	}
    	// Bounds are saved under the same four double keys that the place picker result uses in
    	// onActivityResult.
    	LatLngBounds bounds = place.placeBounds;
    	if(bounds != null)
    	{
    		outState.putDouble("dbl_NE_Latitude", bounds.northEast.latitude);
    		outState.putDouble("dbl_NE_Longitude", place.placeBounds.northEast.longitude);
    		outState.putDouble("dbl_SW_Latitude", place.placeBounds.southWest.latitude);
    		outState.putDouble("dbl_SW_Longitude", place.placeBounds.southWest.longitude);    		
    	}
    	
    	//Dates
    	birthDate.getDate().saveState(outState, "Birth");
    	baptDate.getDate().saveState(outState, "Bapt");

    }

	/**
	 * Compares each form value with the same key in extras. Returns true when nothing changed and
	 * the activity finishes, false when a confirmation dialog is shown instead. Both ways out use
	 * NO_RESULT with createResultIntent, so refreshActionBar still reaches the caller.
	 */
	public final boolean exitIfUnchanged() 
	{
		//Check for user changes
		boolean isChanged = false;
		if(DialogUtils.isTextChanged(firstName, "FirstName", extras) 
			|| DialogUtils.isTextChanged(middleName, "MiddleName", extras)
			|| DialogUtils.isTextChanged(lastName, "LastName", extras)
			|| !(StringUtils.areEqual(contactButton.getContactUri(), extras.getString("IdContact"))
				&& StringUtils.areEqual(contactButton.getThumbnailUri(), extras.getString("thumbnailUri")))
			|| DialogUtils.isCheckBoxChanged(disabledBox, "Disabled", extras)
			|| DialogUtils.isCheckBoxChanged(report15Box, "Report15Increments", extras)
			|| DialogUtils.isCheckBoxChanged(constructionServantBox, "ConstructionServant", extras)
			
			|| getPioneerType() != extras.getInt("Pioneer")
			|| groupSpinner.getSelectedItemId() != extras.getLong("idGroup", 0)
			|| DialogUtils.isCheckBoxChanged(servantBox, "Servant", extras)
			|| DialogUtils.isCheckBoxChanged(elderBox, "Elder", extras)
			
			|| DialogUtils.isCheckBoxChanged(anointedBox, "Anointed", extras)
			|| DialogUtils.isCheckBoxChanged(disfellowshippedBox, "disfellowshipped", extras)
			|| DialogUtils.isDateChanged(birthDate, "Birth", extras)
			|| DialogUtils.isDateChanged(baptDate, "Bapt", extras)
			|| DialogUtils.isNumberChanged(number, "Number", extras)
			
			|| maleRadio.isChecked() != (extras.getInt("SexMF", -1) == 1)
			|| femaleRadio.isChecked() != (extras.getInt("SexMF", -1) == 0)
			|| DialogUtils.isCheckBoxChanged(deafBox, "Deaf", extras)
			|| DialogUtils.isCheckBoxChanged(blindBox, "Blind", extras)
			
			|| DialogUtils.isTextChanged(mobilePhone, "PhoneMobile", extras)
			|| DialogUtils.isTextChanged(homePhone, "PhoneHome", extras)
			|| DialogUtils.isTextChanged(workPhone, "PhoneWork", extras)
			|| DialogUtils.isTextChanged(email, "Email", extras)
			
			|| DialogUtils.isTextChanged(place.streetText, "Street", extras)
			|| DialogUtils.isTextChanged(place.cityText, "City", extras)
			|| (place.placeBounds == null ? EditTextPlace.readBounds(extras) != null
				: !place.placeBounds.equals(EditTextPlace.readBounds(extras)))
			|| DialogUtils.isTextChanged(notes, "Notes", extras))
		{
			isChanged = true;
		}
		
		if(!isChanged)
		{
			setResult(NO_RESULT, createResultIntent());
			finish();
			return true;
		}
		
		//Prompt
		new AlertDialog.Builder(this)
		.setTitle(getTitle())
		.setIcon(DialogUtils.getAlertIcon(this))
		.setMessage(2131624157)
		.setPositiveButton(2131624352, new DialogInterface.OnClickListener() 
		{
		    @Override
		    public void onClick(DialogInterface dialog, int whichButton) 
		    {	 
		    	// Confirming discards the edits and leaves without saving.
		    	setResult(NO_RESULT, createResultIntent());
		    	finish();    	
		    }
		})
		.setNegativeButton(2131624281, null).show();
		return false;
	}
	
	/**
	 * Fills every view from a Bundle whose keys match those exitIfUnchanged compares; restoreState
	 * first sets favorite, group and dates.
	 */
	public final void restoreFields(Bundle publisher)
	{
		restoreState(publisher);
		
		//Restore URIs
		contactButton.restoreUris(publisher.getString("IdContact"),
			publisher.getString("thumbnailUri"));
		firstName.setText(publisher
				.getString("FirstName"));
		middleName.setText(publisher
				.getString("MiddleName"));
		lastName.setText(publisher
				.getString("LastName"));
		//Pioneer
		int pioneer = publisher.getInt("Pioneer");
		pioneerAuxBox.setChecked(false);
		pioneerRegBox.setChecked(false);
		pioneerSpeBox.setChecked(false);
		switch(pioneer)
		{
		case 1:
			pioneerAuxBox.setChecked(true);
			break;
		case 2:
			pioneerRegBox.setChecked(true);
			break;
		case 3:
			pioneerSpeBox.setChecked(true);
			break;
		}
		servantBox.setChecked(DialogUtils.isOne(publisher.getInt("Servant")));
		elderBox.setChecked(DialogUtils.isOne(publisher.getInt("Elder")));
		anointedBox.setChecked(DialogUtils.isOne(publisher.getInt("Anointed")));
		disfellowshippedBox.setChecked(DialogUtils.isOne(publisher.getInt("disfellowshipped")));
		
		// Without a "Number" key the field is cleared rather than showing 0.
		if(publisher.containsKey("Number"))
		{
			number.setText(String.valueOf(publisher.getInt("Number")));
		}
		else
		{
			number.getText().clear();
		}
		
		maleRadio.setChecked(publisher.getInt("SexMF", -1) == 1);
		femaleRadio.setChecked(publisher.getInt("SexMF", -1) == 0);
		
		deafBox.setChecked(DialogUtils.isOne(publisher.getInt("Deaf")));
		blindBox.setChecked(DialogUtils.isOne(publisher.getInt("Blind")));
		disabledBox.setChecked(DialogUtils.isOne(publisher.getInt("Disabled")));
		report15Box.setChecked(DialogUtils.isOne(publisher.getInt("Report15Increments")));
		constructionServantBox.setChecked(DialogUtils.isOne(publisher.getInt("ConstructionServant")));
		
		mobilePhone.setText(publisher
				.getString("PhoneMobile"));
		homePhone.setText(publisher
				.getString("PhoneHome"));
		workPhone.setText(publisher
				.getString("PhoneWork"));
		email.setText(publisher
				.getString("Email"));
		//EditTextPlace
		place.setText(publisher);
		notes.setText(publisher
				.getString("Notes"));
	}
	
	public final boolean isBaptismDateChanged()
	{
		if(isNewPublisher)
			return true;
		
		//If Unchanged we are done
		DateUtils.ServiceDate baptism = baptDate.getDate();
		Bundle savedData = extras;
		int year = savedData.getInt("Year" + "Bapt");
		int month = savedData.getInt("Month" + "Bapt");
		int day = savedData.getInt("Day" + "Bapt");
		// A stored day of 0 with a year after 1870 is read as day 1: YearBapt 2001, MonthBapt 4,
		// DayBapt 0 is compared as day 1 of month 4.
		if(day == 0 && year > 1870)
			day = 1;
		
		// Returns false in two cases: the field is empty and the stored year is 1870 or earlier,
		// which already covers day 1, month 0, year 1870; or day, month and year all equal the
		// stored values. An empty field against a stored year of 2001 therefore counts as a
		// change.
		return !(baptism.isEmpty()
				&& ((day == 1 && month == 0 && year == 1870) || year <= 1870) //Unspecified old date
			|| (baptism.day == day 
			&& baptism.month == month
			&& baptism.year == year))
			;
	}
	
	/**
	 * Used both by restoreFields with extras and by onRestoreInstanceState with saved state, so
	 * both bundles use the keys Favorite and idGroup and the Birth and Bapt date prefixes.
	 */
	public final void restoreState(Bundle savedInstanceState)
	{
		isFavorite = DialogUtils.isOne(savedInstanceState.getInt("Favorite"));
		groupId = savedInstanceState
			.getLong("idGroup");
		birthDate.loadDate(savedInstanceState, "Birth");
		baptDate.loadDate(savedInstanceState, "Bapt");
	}
	
	/**
	 * Base of every result Intent; finishWithResult adds the saved-record extras on top.
	 */
	public final Intent createResultIntent()
	{
		final Intent result = new Intent();
		result.putExtra("ActionBarRefresh", refreshActionBar);
		return result;
	}
		
	/**
	 * The boxes are checked in order, so if more than one were ever checked the auxiliary box
	 * would win, then regular.
	 */
	public final int getPioneerType()
	{
		//Pioneer Type
		if(pioneerAuxBox.isChecked())
			return 1;
		else if(pioneerRegBox.isChecked())
			return 2;
		else if(pioneerSpeBox.isChecked())
			return 3;
		else 
			return 0;
	}
	
	/*
	 * Database access, use this whenever DB is needed
	 * 
	 */
	public final PublisherDatabase getDatabase() 
	{
		// Opened on first use and shared by saving, group insertion and the loader until onDestroy
		// closes it.
		if (database == null) {
			database = new PublisherDatabase(this, false);
			database.open();
		}

		return database;
	}

	/**
	 * Runs queryGroupChoices on the activity's shared database in the loader's background work.
	 */
	public static final class GroupLoader extends ContentLoader<Cursor> 
	{
		public PublisherDatabase database;

		@Override
		public Cursor loadInBackground() 
		{						
	        Cursor cursor = database.queryGroupChoices("publishers_groups", false, true, true
	        		, false, 2131624150, "", "");
			
	        //Ensure cursor is loaded fully before returning it
	        if(cursor != null)
	        	cursor.getCount();
	        
			return cursor;
		}

		public GroupLoader(Context context, PublisherDatabase db) 
		{
			super(context);
			database = db;
		}
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) 
	{
		// The only loader id used is 0, so every request builds a GroupLoader on the shared
		// database.
		return new GroupLoader(this, getDatabase());
	}
	
	@Override
	public void onDestroy() 
	{
		// Closes the helper and clears the reference, so any later getDatabase call would open a
		// new one.
		if(database != null)
		{
			database.closeOpenHelper();
			database = null;
		}
		getSupportLoaderManager().destroyLoader(0);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{	
		switch (keyCode) 
		{
			case android.view.KeyEvent.KEYCODE_BACK:
				// The back key goes to exitIfUnchanged, and its result becomes this method's
				// return value.
				return exitIfUnchanged();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public long onNewGroup(String name, View v) 
	{
		//Get ID
		groupId = getDatabase().insertGroup(name);		
		//Refresh Now
		DialogUtils.initSupportLoader(this, 0, null,loaderCallbacks, false);
		// The result is set now, so the caller sees ActionBarRefresh even if the user later leaves
		// without saving.
		refreshActionBar = true;
		setResult(NO_RESULT, createResultIntent());
		return groupId;
	}	
	
	@Override 
	public void onRequestPermissionsResult(int requestCode, String[] permissions, 
		int[] grantResults) 
	{	    
	    // Only a grant acts: code 78 reloads the picked contact and code 780 resolves the contact
	    // id.
	    if(DialogUtils.isPermissionGranted(this, grantResults))
	    {
	    	//Refresh
	        switch(requestCode)
	        {
		        case 78:
		        	contactButton.reloadContact();		            
		            break;
		        case 780:
		        	contactButton.resolveContactId();
		            break;
	        }
	    }
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) 
	{
		// Releases the old cursor from the adapter before the loader closes it.
		cursorAdapter.swapCursor(null);
	}	
}
