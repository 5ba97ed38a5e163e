/*
 * An image button that lets the user pick a device contact, shows that contact's photo thumbnail,
 * reads its name, postal, phone, email and birthday rows, hands them to a callback and writes back
 * what the callback asks for. A tap goes to ContactButtonClickListener; startContactPicker
 * launches the system picker from the activity field, and onContactPicked stores the returned URI,
 * asks for READ_CONTACTS and then calls setContactUri followed by loadContactDetails.
 * loadContactDetails fills two ContactData objects, calls the callback, and passes the second
 * object to saveContactChanges when WRITE_CONTACTS is granted. The activity and callback fields
 * must be assigned by the caller before a pick, and the URI getters pair with restoreUris to
 * persist the selection.
 */
package com.service.common.widgets;

import android.Manifest.permission;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import app.widget.ContactButtonClickListener;
import com.service.common.DateUtils;
import com.service.common.DialogUtils;
import com.service.secretary.R;
import util.ErrorReporter;
import util.StringUtils;

import java.util.ArrayList;

/**
 * Holds the current contact and thumbnail URIs as view state; every contacts-provider call uses
 * the context passed to the constructor.
 */
public class ButtonContact extends ImageButton {

	public static final int NONE = 0;
	public Context context;
	/**
	 * Not assigned anywhere in this class, so a caller must set it before startContactPicker,
	 * onContactPicked or resolveContactId. startContactPicker catches and reports a null here; the
	 * other two do not call it inside a try.
	 */
	public Activity activity;
	/**
	 * Must be set before a load, otherwise the call in loadContactDetails throws, is reported and
	 * nothing is saved.
	 */
	public ContactCallback callback = null;
	public Uri contactUri;
	/**
	 * Keeps whatever was last passed to setThumbnail, even when the default icon is shown because
	 * the permission is missing.
	 */
	public Uri thumbnailUri;
	/**
	 * Last URI returned by the picker; reloadContact reuses it, so it must be non-null there.
	 */
	public Uri pickedUri;

	public ButtonContact(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        
        setOnClickListener(new ContactButtonClickListener(this));
    }

	
	/**
	 * Returns null when the image cannot be loaded (any Throwable is swallowed) or when memory
	 * runs out. It draws an opaque circle centred on the image with radius width/2, then draws the
	 * image through it. For a 96x96 image the circle has centre (48,48) and radius 48, so only the
	 * four corners become transparent.
	 */
	public static Bitmap toCircleBitmap(Context context, Uri uri){
        Bitmap bitmap = null;
        try {
			bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
		} catch (Throwable e) {
		}
		if( bitmap != null )
		{
			try 
			{
				Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(output);
				Paint paint = new Paint();
				Rect rect = new Rect(0,0,bitmap.getWidth(),bitmap.getHeight());
				paint.setAntiAlias(true);
				// Starts from a fully transparent canvas so pixels outside the circle stay at
				// alpha 0.
				canvas.drawARGB(0, 0, 0, 0);
				paint.setColor(0xff424242);
				canvas.drawCircle(bitmap.getWidth()/2, bitmap.getHeight()/2, bitmap.getWidth()/2, paint);
				// With SRC_IN the next bitmap draw keeps source pixels only where the circle
				// already made the destination opaque.
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				canvas.drawBitmap(bitmap, rect, rect, paint);
				return output;
			} catch (OutOfMemoryError e) {
				ErrorReporter.showToast(context, context.getString(2131624069), Toast.LENGTH_SHORT);
			}
		}

        return null;
    }
	
	/**
	 * Any exception, for example when the view has no layout params yet, is reported and the whole
	 * button is hidden with GONE rather than left half-updated.
	 */
	private void setThumbnail(Uri uri)
	{
		try 
		{
			thumbnailUri = uri;
			if( thumbnailUri != null && DialogUtils.hasPermission(context, permission.READ_CONTACTS))
				setImageURI(thumbnailUri);
			else
			{
				//revert to the default icon
				setImageResource(R.drawable.com_ic_person_grey_24dp);
			}
			ViewGroup.LayoutParams lp = getLayoutParams();
			// Makes the button square by copying the height into the width.
			lp.width = lp.height;
			setLayoutParams(lp);
        } catch (Exception e) {
			ErrorReporter.reportError(e, context);
			setVisibility(GONE);
		}
    }
	
	/**
	 * Reads the PHOTO_THUMBNAIL_URI column of the first row for the given URI. It returns null
	 * when there is no row, the column is null, an IllegalArgumentException occurs (swallowed
	 * without a report) or any other exception occurs (reported). The uri must be non-null,
	 * because the log call runs before the try.
	 */
	public static Uri queryThumbnailUri(Context context,
			Uri uri) {
		
		Log.d("** contactUri ** ", uri.toString());
		String[] projection = new String[] { ContactsContract.Contacts.PHOTO_THUMBNAIL_URI };
		Cursor cursor = null; 
		try
		{ 
			cursor = context.getContentResolver().query(
		      uri,
		      projection,    
		      null,          
		      null,          
		      null);         

			if (cursor != null && cursor.moveToFirst()) 
			{
				
				if( !cursor.isNull(0))
					return Uri.parse(cursor.getString(0));
			} 
		}
		catch (IllegalArgumentException e) {
			
		} catch (Exception e) {
			ErrorReporter.reportError(e, context);
		}
		finally
		{
			if (cursor != null)
		        cursor.close();
		}
		
        return null;
    }
	
	/**
	 * Requires an earlier pick, because a null pickedUri leaves contactUri null and
	 * getLastPathSegment then throws.
	 */
	public void reloadContact()
	{
		setContactUri(pickedUri);
        loadContactDetails(contactUri.getLastPathSegment());
	}

    private void setContactUri(Uri uri)
    {
    	// The thumbnail is looked up before the field is assigned. If the lookup fails, the button
    	// falls back to the default icon but still keeps the new contact URI.
    	Uri thumbnailUri = queryThumbnailUri(context, uri);
    	this.contactUri = uri;
    	setThumbnail(thumbnailUri);
     }
    

	public static void startContactPicker(ButtonContact contactButton) {
		try 
		{
			
			Intent contactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			contactButton.activity.startActivityForResult(contactIntent, 78);
		} catch (Exception e) {
			ErrorReporter.reportError(e, contactButton.context);
		}
	}
	
    /**
     * Passing null to setThumbnail puts back the default icon and clears thumbnailUri.
     */
    public static void clearContact(ButtonContact contactButton)
    {
    	contactButton.contactUri = null;
        contactButton.setThumbnail(null);
    }
    
    /**
     * String form for persisting the selection; it is read back by restoreUris.
     */
    public String getContactUri()
    {
    	if( contactUri == null )
    		return null;
    	return contactUri.toString();
    }
    
    public String getThumbnailUri()
    {
    	if( thumbnailUri == null )
    		return null;
    	return thumbnailUri.toString();
    }
    
    /**
     * Restores state without querying the provider, so the stored thumbnail is shown even if the
     * contact has changed since.
     */
    public void restoreUris(String contactUri, String thumbUri)
    {
    	Uri contactUriUri = DialogUtils.parseUri(contactUri);
    	Uri thumbBitmapUriUri = DialogUtils.parseUri(thumbUri);
    	this.contactUri = contactUriUri;
    	setThumbnail(thumbBitmapUriUri);
    }
    
    /**
     * The first argument carries the values that were read. The second starts with only the two
     * ids, and any non-null field the callback sets in it is written to the contact by
     * saveContactChanges.
     */
    public interface ContactCallback
	{
		void onContactLoaded(ContactData contactData, ContactData contactDataCheckbox);
	}
    
    /**
     * Reads the name, postal, phone, email and birthday rows of one contact. It hands them to the
     * callback. It then writes back whatever the callback left in oldCD. A null cursor or a missing
     * callback ends in the catch and is reported.
     */
    public final void loadContactDetails(String contactId) 
	{
		// Order matches the placeholders below: the contact id, the four mime types for IN, then
		// the event mime type and the birthday type.
		String[] selectionArgs = {contactId, 
				StructuredName.CONTENT_ITEM_TYPE,
				StructuredPostal.CONTENT_ITEM_TYPE,
				Phone.CONTENT_ITEM_TYPE,
				Email.CONTENT_ITEM_TYPE,
				Event.CONTENT_ITEM_TYPE,
				String.valueOf(Event.TYPE_BIRTHDAY)
		};
		// Some DATA columns appear more than once because each data kind uses the same generic
		// columns. The index lookups below go by name, so duplicates just return the same value.
		String[] projection = { 
				ContactsContract.Data.RAW_CONTACT_ID, 
				ContactsContract.Contacts.PHOTO_THUMBNAIL_URI, 
				ContactsContract.Data.MIMETYPE,
				
				ContactsContract.Data.DATA2,
				ContactsContract.Data.DATA3,
				
				ContactsContract.Data.DATA1,
				ContactsContract.Data.DATA2,
				
				ContactsContract.Data.DATA1,
				
				ContactsContract.Data.DATA4,
				ContactsContract.Data.DATA5,
				ContactsContract.Data.DATA7,
				ContactsContract.Data.DATA9,
				
				ContactsContract.Data.DATA1
		};
		Cursor cursor = null;
		try {
			// Selection: rows of this contact whose mime type is name, postal, phone or email, or
			// event rows whose type is birthday.
			cursor = context.getContentResolver().query(
			      ContactsContract.Data.CONTENT_URI, 
			      projection, 
			      ContactsContract.Data.CONTACT_ID + "=? "
			    		  + " AND (" + ContactsContract.Data.MIMETYPE 
			    		  + " IN (?, ?, ?, ?) "
			    		  + " Or (" +ContactsContract.Data.MIMETYPE 
			    		  + " =? "
			    		  + " And " + ContactsContract.CommonDataKinds.Event.TYPE + "= ?))", 
			      selectionArgs,          
			      null);
			
			// With no rows nothing happens and the callback is not called. A null cursor throws
			// here and is reported.
			if (cursor.moveToFirst()) 
			{
				ContactData cd = new ContactData(); 
				ContactData oldCD = new ContactData(); 
				cd.contactId = contactId;
				oldCD.contactId = contactId;
				// Taken from the first row only, since every data row of one contact carries the
				// same contact thumbnail.
				String thumbnail = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
				
				setThumbnail(DialogUtils.parseUri(thumbnail));
				// Also taken from the first row only, so the rows inserted later all go to that
				// raw contact even if the contact merges several.
				cd.rawContactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
				oldCD.rawContactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
				
				int mimeTypeIndex = cursor.getColumnIndex(ContactsContract.Data.MIMETYPE);
				int givenNameIndex = cursor.getColumnIndex(CommonDataKinds.StructuredName.DATA2);
				// In ContactsContract, StructuredName uses DATA2 for given, DATA3 for family and
				// DATA5 for middle name.
				int middleNameIndex = cursor.getColumnIndex(CommonDataKinds.StructuredName.DATA5);
				int familyNameIndex = cursor.getColumnIndex(CommonDataKinds.StructuredName.DATA3);
				
				int phoneNumberIndex = cursor.getColumnIndex(CommonDataKinds.Phone.DATA1);
				int phoneNumberTypeIndex = cursor.getColumnIndex(CommonDataKinds.Phone.DATA2);
				int emailIndex = cursor.getColumnIndex(CommonDataKinds.Email.DATA1);
				
				int streetAddressIndex = cursor.getColumnIndex(CommonDataKinds.StructuredPostal.DATA4);
				// In ContactsContract, StructuredPostal DATA5 is the PO box column; the code
				// appends it to the street.
				int streetAddressPart2Index = cursor.getColumnIndex(CommonDataKinds.StructuredPostal.DATA5);
				int cityIndex = cursor.getColumnIndex(CommonDataKinds.StructuredPostal.DATA7);
				int zipIndex = cursor.getColumnIndex(CommonDataKinds.StructuredPostal.DATA9);
				int eventIndex = cursor.getColumnIndex(CommonDataKinds.Event.DATA1);
				// When several rows have the same kind or phone type, the last one read overwrites
				// the earlier ones.
				do
				{
					String mimeType = cursor.getString( mimeTypeIndex );
					switch(mimeType)
					{
						case CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
							if( !cursor.isNull(givenNameIndex))
								cd.givenName = cursor.getString(givenNameIndex);
							if( !cursor.isNull(middleNameIndex))
								cd.middleName = cursor.getString(middleNameIndex);
							if( !cursor.isNull(familyNameIndex))
								cd.familyName = cursor.getString(familyNameIndex);
							break;
						case CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE:
							// The street is DATA4 plus a space and DATA5, then trimmed. With only
							// DATA5 = "Box 9" this gives " Box 9", trimmed to "Box 9". With both
							// null it gives "", so a postal row always leaves street and city
							// non-null, possibly empty.
							StringBuilder address = new StringBuilder(); 
							if( !cursor.isNull(streetAddressIndex) )
							{
								address.append(cursor.getString(streetAddressIndex));
							}
							if( !cursor.isNull(streetAddressPart2Index) )
							{
								address.append(" ");
								address.append(cursor.getString(streetAddressPart2Index));
							}
							cd.street = address.toString().trim();
							
							address = new StringBuilder(); 
							if( !cursor.isNull(cityIndex) )
							{
								address.append(cursor.getString(cityIndex));
							}
							if( !cursor.isNull(zipIndex) )
							{
								address.append(" ");
								address.append(cursor.getString(zipIndex));
							}
							cd.city = address.toString().trim();
							break;
						case CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
							
							// Phone types other than home, mobile and work are ignored.
							switch(cursor.getInt(phoneNumberTypeIndex))
							{
								case CommonDataKinds.Phone.TYPE_HOME:
									cd.homePhone = cursor.getString(phoneNumberIndex);
									break;
								case CommonDataKinds.Phone.TYPE_MOBILE:
									cd.mobilePhone = cursor.getString(phoneNumberIndex);
									break;
								case CommonDataKinds.Phone.TYPE_WORK:
									cd.workPhone = cursor.getString(phoneNumberIndex);
									break;
							}
							break;
						case CommonDataKinds.Email.CONTENT_ITEM_TYPE:
							if( !cursor.isNull(emailIndex))
								cd.email = cursor.getString(emailIndex);
							break;
						case CommonDataKinds.Event.CONTENT_ITEM_TYPE:
							if( !cursor.isNull(eventIndex))
							{
								cd.event = new DateUtils.ServiceDate(cursor.getString(eventIndex), context);
							}
							break;
					}
				} 
				while (cursor.moveToNext());
				// The callback may fill oldCD. Without WRITE_CONTACTS its changes are discarded.
				callback.onContactLoaded(cd, oldCD);
				if( DialogUtils.hasPermission(context, permission.WRITE_CONTACTS))
					saveContactChanges(oldCD);
			}
		}  
		catch (Exception e) 
		{
			ErrorReporter.reportError(e, context);
		} 
		finally
		{
			if (cursor != null)
		        cursor.close();
		}
	}
    
    /**
     * The name parts update the existing StructuredName rows of the contact. Phones, email, postal
     * and birthday insert new rows under rawContactId, leaving any existing rows in place. Only
     * non-null fields produce operations, and all of them go to the provider in one batch.
     */
    public final void saveContactChanges(ContactData cd)
	{
	    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
	    
	    if (cd.givenName != null) {
	        ContentProviderOperation.Builder builder =
	                ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
	        // Matches by CONTACT_ID, so the update reaches the name rows of every raw contact
	        // belonging to this contact.
	        String where = ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE +"=?";
	        String[] selArgs = {cd.contactId,StructuredName.CONTENT_ITEM_TYPE};
	        builder.withSelection(where, selArgs);
            // Each name part gets its own update that sets only one column, so the other parts
            // stay untouched.
            builder.withValue(StructuredName.GIVEN_NAME, cd.givenName);
	        ops.add(builder.build());
	        	
	    }
	    if (cd.middleName != null) {
	        ContentProviderOperation.Builder builder =
	                ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
	        String where = ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE +"=?";
	        String[] selArgs = {cd.contactId, StructuredName.CONTENT_ITEM_TYPE};
	        builder.withSelection(where, selArgs);
            builder.withValue(StructuredName.MIDDLE_NAME, cd.middleName);
	        ops.add(builder.build());
	    }
	    if (cd.familyName != null) {
	        ContentProviderOperation.Builder builder =
	          ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
	        String where = ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE +"=?";
	        String[] selArgs = {cd.contactId, StructuredName.CONTENT_ITEM_TYPE};
	        builder.withSelection(where, selArgs);
            builder.withValue(StructuredName.FAMILY_NAME, cd.familyName);
	        ops.add(builder.build());
	    }
	    // Adds a further home number rather than replacing the one that was read.
	    if (cd.homePhone != null) {
	    	ops.add(ContentProviderOperation.newInsert(
	                    ContactsContract.Data.CONTENT_URI)
	                    .withValue(Phone.RAW_CONTACT_ID, String.valueOf(cd.rawContactId))
	                    .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
	                    .withValue(Phone.TYPE, String.valueOf(Phone.TYPE_HOME))
	                    .withValue(Phone.NUMBER, cd.homePhone)
	                    .build());
	    }
	    if (cd.mobilePhone != null) {
		    ops.add(ContentProviderOperation.newInsert(
	                    ContactsContract.Data.CONTENT_URI)
	                    .withValue(Phone.RAW_CONTACT_ID, String.valueOf(cd.rawContactId))
	                    .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
	                    .withValue(Phone.TYPE, String.valueOf(Phone.TYPE_MOBILE))
	                    .withValue(Phone.NUMBER, cd.mobilePhone)
	                    .build());
	    }
	    if (cd.workPhone != null) {
		    ops.add(ContentProviderOperation.newInsert(
	                    ContactsContract.Data.CONTENT_URI)
	                    .withValue(Phone.RAW_CONTACT_ID, String.valueOf(cd.rawContactId))
	                    .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
	                    .withValue(Phone.TYPE, String.valueOf(Phone.TYPE_WORK))
	                    .withValue(Phone.NUMBER, cd.workPhone)
	                    .build());
	    }
	    if (cd.email != null) {
		    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
	                    .withValue(Email.RAW_CONTACT_ID, String.valueOf(cd.rawContactId))
	                    .withValue(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
	                    .withValue(Email.TYPE, String.valueOf(Email.TYPE_HOME))
	                    .withValue(Email.ADDRESS, cd.email)
	            .build());
	    }
	    // Builds a single home address row holding whichever of street and city is non-null.
	    if (cd.street != null || cd.city != null) {
	    	ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValue(StructuredPostal.RAW_CONTACT_ID, String.valueOf(cd.rawContactId))
	                .withValue(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
	                .withValue(StructuredPostal.TYPE, String.valueOf(StructuredPostal.TYPE_HOME));
	    	if( cd.street != null )
	    		builder.withValue(StructuredPostal.STREET, cd.street);
	       
	    	if( cd.city != null )
	    		builder.withValue(StructuredPostal.CITY, cd.city);
	    	
	    	ops.add(builder.build());
	    }
	    // For year 1990, month 4 and day 7 this writes "1990-5-7"; month and day are not
	    // zero-padded.
	    if( cd.event != null && !cd.event.isEmpty())
	    {
	    	DateUtils.ServiceDate event = cd.event;
	    	// stored as year-month-day, the month being zero-based in ServiceDate
	    	ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
	                    .withValue(Event.RAW_CONTACT_ID, String.valueOf(cd.rawContactId))
	                    .withValue(ContactsContract.Data.MIMETYPE, Event.CONTENT_ITEM_TYPE)
	                    .withValue(Event.TYPE, String.valueOf(Event.TYPE_BIRTHDAY))
	                    .withValue(Event.START_DATE, event.isEmpty() ? ""
	                    		: String.valueOf(event.year).concat("-").concat(String.valueOf(event.month + 1))
	                    		.concat("-").concat(String.valueOf(event.day)))
	            .build());
	    }
	    // Skips the provider call when the callback asked for nothing.
	    if(ops.isEmpty())
	        return;

	    try {
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			ErrorReporter.reportError(e, context);
		}
	}
    
    /**
     * A null or empty path returns null without touching the content resolver.
     */
    public static Bitmap loadCircleBitmap(Context context, String filePath){
        if( StringUtils.isNullOrEmpty(filePath))
            return null;
        Uri bitmapUri = Uri.parse(filePath);
        return toCircleBitmap(context, bitmapUri);
    }
    
    /**
     * Removes the text of etFirstName from the end of the given name and trims the rest, e.g.
     * "Mary Ann" with field "Ann" becomes "Mary". Copying the result into oldCD means
     * saveContactChanges writes it back. If the field matches the whole name, the result is an
     * empty but non-null name.
     */
    public static void stripNameSuffix(ContactData cd, ContactData oldCD, EditText etFirstName)
	{
		if( cd.givenName != null 
			&& etFirstName.getText().length() > 0 
			&& cd.givenName.endsWith(etFirstName.getText().toString()))
		{
			cd.givenName = cd.givenName.substring(0, cd.givenName.length() - etFirstName.getText().length());
			cd.givenName = cd.givenName.trim();
			oldCD.givenName = cd.givenName;
		}
	}
    
    public void resolveContactId() {
    	String[] permissions = 
		{
    			permission.READ_CONTACTS,
    			permission.WRITE_CONTACTS
		};
	
		// Continues only when the permission helper returns true. contactUri must already be set,
		// since it is read before the try.
		if(DialogUtils.requestPermissionsIfNeeded(activity, null, null, 780, permissions) )
		{
			String contactId = contactUri.getLastPathSegment();
			Cursor cursor = null;
			try {
				// Looks up the real _ID behind contactUri. It then cuts off a slash plus as many
				// trailing characters as the queried id has and appends "/" and the id.
				cursor = context.getContentResolver().query(contactUri, new String[] {ContactsContract.Contacts._ID}, null, null, null);
				if(cursor.moveToFirst()){
					contactId = cursor.getString(0);
					String uri = contactUri.toString();
					contactUri = Uri.parse(uri.substring(0, uri.length() - 1 - contactId.length()).concat("/")
							.concat(contactId));
				}
			} catch (Exception e) {
				ErrorReporter.reportError(e, context);
			} finally{
				if(cursor != null){
					cursor.close();
				}
			}
			// Runs even when the query failed or returned no row, in which case the original last
			// path segment is used.
			loadContactDetails(contactId);
		}
	}

    
    /**
     * A cancelled pick changes nothing. With RESULT_OK, data must be non-null, because getData is
     * called outside any try.
     */
    public void onContactPicked(int resultCode, Intent data)
	{
		if (resultCode == Activity.RESULT_OK) 
        {
    		pickedUri = data.getData();
        	// The load runs only when the permission helper returns true here. pickedUri is
        	// already stored, so reloadContact can repeat the load later.
        	if(DialogUtils.requestPermissionsIfNeeded(activity, null, null, 78, permission.READ_CONTACTS))
    		{
            	setContactUri(pickedUri);
                loadContactDetails(contactUri.getLastPathSegment());
    		}
        }
	}
    
    /**
     * Every field starts as null, and saveContactChanges treats null as "leave unchanged".
     */
    public static class ContactData
	{
		public String contactId;
		public String rawContactId;
		
		public String givenName;
		public String middleName;
		public String familyName;
		
		public String mobilePhone;
		public String homePhone;
		public String workPhone;
		
		public String email;
		
		public String street;
		public String city;
		
		/**
		 * Filled only from a birthday event row, parsed by DateUtils.ServiceDate.
		 */
		public DateUtils.ServiceDate event;
	}
}
