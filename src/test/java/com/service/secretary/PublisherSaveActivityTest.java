package com.service.secretary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.service.common.DateUtils.ServiceDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import app.export.ServiceLauncher;
import geo.LatLng;
import geo.LatLngBounds;
import geocoder.GeocoderStandIn;

/** Adding and editing a publisher on its screen; the database is read back. */
@RunWith(RobolectricTestRunner.class)
public class PublisherSaveActivityTest
{
	static Context context()
	{
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Sets the component on the caller's intent so the extras chosen by the test reach the screen,
	 * then setup() takes it through create, start and resume before any field is touched.
	 */
	static PublisherSaveActivity start(Intent intent)
	{
		return Robolectric.buildActivity(PublisherSaveActivity.class,
				intent.setClass(context(), PublisherSaveActivity.class)).setup().get();
	}

	/**
	 * Calls the save handler with a fake menu item carrying the save id, the same path a tap on
	 * the toolbar item takes.
	 */
	static void save(PublisherSaveActivity activity)
	{
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.com_menu_save));
	}

	@Test
	public void addsAPublisherWithGroupDatesPhonesEmailAndPlace() throws Exception
	{
		PublisherDatabase db = new PublisherDatabase(context(), false);
		db.open();
		// The group row must exist before the screen opens so the spinner can select it from the
		// idGroup extra.
		long group = db.insertGroup("North");
		db.closeAll();
		LatLngBounds bounds = new LatLngBounds(new LatLng(10.0, 20.0), new LatLng(10.2, 20.4));
		GeocoderStandIn standIn = GeocoderStandIn.start();
		standIn.put(bounds.getCenter().latitude, bounds.getCenter().longitude, "Main St 1, 12345 Springfield", "12345");
		System.setProperty("geocoder.url", standIn.url());
		try
		{
			PublisherSaveActivity activity = start(new Intent().putExtra("idGroup", group));
			// The spinner fills asynchronously, so saving before this could store no group.
			PublisherListActivityTest.waitFor(() -> activity.groupSpinner.getSelectedItemId() == group);
			activity.firstName.setText("Ann");
			activity.lastName.setText("Example");
			activity.birthDate.setDate(new ServiceDate(1980, 4, 7));
			activity.baptDate.setDate(new ServiceDate(2000, 6, 1));
			activity.mobilePhone.setText("555 1234");
			activity.email.setText("ann@example.org");
			// The street of the map location comes from the geocoding service
			activity.place.reverseGeocode(bounds);
			// placeBounds is set only once the geocoding reply has arrived; without this wait the
			// save would carry no street or coordinates.
			PublisherListActivityTest.waitFor(() -> activity.place.placeBounds != null);
			save(activity);

			assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
			// The new row id comes back in the result intent's _id extra, with 0 as the fallback
			// when it is absent.
			Bundle row = ServiceLauncher.loadPublisherBundle(shadowOf(activity).getResultIntent().getLongExtra("_id", 0), activity);
			assertEquals("Ann Example", row.getString("FullName"));
			assertEquals(group, row.getLong("idGroup"));
			assertEquals(1980, row.getInt("YearBirth"));
			assertEquals(2000, row.getInt("YearBapt"));
			assertEquals("555 1234", row.getString("PhoneMobile"));
			assertEquals("ann@example.org", row.getString("Email"));
			// The address Main St 1, 12345 Springfield is expected split at its comma: the part
			// before goes to Street, the rest to City.
			assertEquals("Main St 1", row.getString("Street"));
			assertEquals("12345 Springfield", row.getString("City"));
			// The stored north-east latitude equals the upper corner of the bounds, 10.2.
			assertEquals(10.2, row.getDouble("dbl_NE_Latitude"), 1e-9);
		}
		finally
		{
			standIn.stop();
			System.clearProperty("geocoder.url");
		}
	}

	@Test
	public void editsAPublisher()
	{
		PublisherDatabase db = new PublisherDatabase(context(), false);
		db.open();
		long id = db.insertPublisher("Ann Example");
		db.closeAll();
		// Passing the stored row as extras opens the screen on that publisher, and the full name
		// Ann Example shows up split into first and last name.
		PublisherSaveActivity activity = start(new Intent().putExtras(ServiceLauncher.loadPublisherBundle(id, context())));
		assertEquals("Ann", activity.firstName.getText().toString());
		activity.lastName.setText("Sample");
		activity.email.setText("ann@example.org");
		save(activity);

		// A successful save finishes the screen, and the row keeps its id, so reading it back by
		// the same id sees the new last name.
		assertTrue(activity.isFinishing());
		Bundle row = ServiceLauncher.loadPublisherBundle(id, context());
		assertEquals("Ann Sample", row.getString("FullName"));
		assertEquals("ann@example.org", row.getString("Email"));
	}

	@Test
	public void refusesToSaveWithoutAFirstName()
	{
		// An empty intent opens the screen for a new publisher.
		PublisherSaveActivity activity = start(new Intent());
		activity.lastName.setText("Example");
		save(activity);

		// Validation keeps the screen open and marks the first name field with an error instead of
		// saving.
		assertFalse(activity.isFinishing());
		assertNotNull(activity.firstName.getError());
		PublisherDatabase db = new PublisherDatabase(context(), true);
		db.open();
		// findPublisherId yields -1 when no publisher matches, showing that nothing was written.
		assertEquals(-1, db.findPublisherId("Example"));
		db.closeAll();
	}

	/** The contacts provider with one contact: name, mobile and email rows */
	public static class Contacts extends ContentProvider
	{
		/**
		 * Ignores the uri and selection, so every query sees the same contact 7. A one-column
		 * projection gets an empty cursor with that column. Any wider projection gets the fixed
		 * column list below with three data rows: display, given and family name for the name row,
		 * number and mobile type for the phone row, and the address for the email row.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
		{
			String[] columns = {ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
					ContactsContract.Data.MIMETYPE, "data1", "data2", "data3", "data4", "data5", "data7", "data9"};
			MatrixCursor cursor = new MatrixCursor(projection.length == 1 ? projection : columns);
			if(projection.length > 1)
			{
				cursor.addRow(new Object[] {"7", null, StructuredName.CONTENT_ITEM_TYPE, "Ann Example", "Ann", "Example", null, null, null, null});
				cursor.addRow(new Object[] {"7", null, Phone.CONTENT_ITEM_TYPE, "555 1234", Phone.TYPE_MOBILE, null, null, null, null, null});
				cursor.addRow(new Object[] {"7", null, Email.CONTENT_ITEM_TYPE, "ann@example.org", null, null, null, null, null, null});
			}
			return cursor;
		}

		/**
		 * The remaining operations are never used by the tests, which only query.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void importsTheFieldsOfThePickedContact()
	{
		// Registers the fake under the contacts authority so queries the screen makes through the
		// content resolver reach it.
		Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
		// Grants the app read access to contacts before the picked contact arrives.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		PublisherSaveActivity activity = start(new Intent());
		// Delivers the result a contact picker would send, with request code 78 and the contact's
		// uri; the asserts follow with no idle, so the fields must be filled synchronously.
		activity.onActivityResult(78, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));

		assertEquals("Ann", activity.firstName.getText().toString());
		assertEquals("Example", activity.lastName.getText().toString());
		assertEquals("555 1234", activity.mobilePhone.getText().toString());
		assertEquals("ann@example.org", activity.email.getText().toString());
		// The picked uri is kept on the contact button as a string.
		assertEquals(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7").toString(), activity.contactButton.getContactUri());
	}
}
