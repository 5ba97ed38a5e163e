/*
 * Imports publishers, reports and attendance from spreadsheet sheets into PublisherDatabase, and
 * reads two kinds of PDF form (S21 and S4) into the reports_temp table before attaching them to a
 * publisher. GetImportListenerBase dispatches by item index; each workbook importer opens its own
 * database, walks one sheet row by row, counts results in ProgressImport and closes the helper in
 * finally. A PDF import clears reports_temp, inserts its rows, then shows a publisher chooser. A
 * chosen publisher, or one found or created in another activity and returned through
 * onActivityResult by request code, decides where the temporary rows go. The S21 review dialog
 * stores its open state as an intent extra so LoadPreferences can show it again.
 */
package com.service.secretary.preferences;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.widget.Toast;

import com.service.common.DateUtils;
import com.service.common.DialogUtils;
import com.service.common.preferences.ImportPreferenceBase;
import com.service.common.widgets.ButtonContact;
import com.service.placepicker.EditTextPlace;
import com.service.secretary.PublisherDatabase;
import com.service.secretary.PublisherListActivity;
import com.service.secretary.PublisherSaveActivity;
import com.service.secretary.R;
import com.service.secretary.ReportExporter;
import com.service.secretary.ServiceDetailSave;

import util.CellTypes;

import util.ErrorReporter;
import util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import file.export.FileHelper;
import app.db.DrawerAdapter;
import app.db.DbAdapter;
import app.db.ResourceTextUtil;
import data.Workbook;
import app.pdf.PdfFormFiller;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import app.export.ServiceReportFragment;

/**
 * Import screen for this app: it supplies the importable items and the column help for each,
 * handles picked PDF files itself, and routes publisher-selection results back into the S21 and S4
 * flows.
 */
public class ImportPreference extends ImportPreferenceBase {
	/**
	 * Keys handed to ImportItem in getItemsToImportBase, one per importable item.
	 */
	public static final String IMPORT_PUBLISHERS 	  = "IMPORT_PUBLISHERS_CS";
	public static final String IMPORT_REPORTS	 	  = "IMPORT_REPORTS_CS";
	public static final String IMPORT_ATTENDANCE 	  = "IMPORT_ATTENDANCE_CS";
	public static final String IMPORT_S21		 	  = "IMPORT_S21_CS";
	public static final String IMPORT_S4		 	  = "IMPORT_S4_CS";

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult, so
	 * each value has to stay distinct within that switch.
	 */
	public static final int RESULT_S21_PUBLISHER_FIND = 12;
	public static final int RESULT_S21_PUBLISHER_NEW  = 13;
	public static final int RESULT_S21_REPORT		  = 14;
	
	public static final int RESULT_S4_PUBLISHER_FIND  = 4010;
	public static final int RESULT_S4_PUBLISHER_NEW   = 4011;
	
	/**
	 * Item indexes shared by getItemsToImportBase, which builds the list, and the listener switch,
	 * which runs the importer; changing one without the other sends a choice to the wrong
	 * importer.
	 */
	private static final int ItemPublishers			  = 0;
	private static final int ItemReports 			  = 1;
    private static final int ItemAttendance			  = 2;
	private static final int ItemS21	 			  = 3;
	private static final int ItemS4		 			  = 4;
	
	/**
	 * Intent extra that is true while the S21 review dialog is meant to be on screen.
	 */
	private static final String KEY_S21Dialog		  = "S21Dialog";

	public ImportPreference(PreferenceActivity activity) {
		super(activity);
	}

	public ImportPreference(PreferenceFragment fragment) {
		super(fragment);
	}
	    
    /**
     * The listener only dispatches; an index that matches no case does nothing. The S21 and S4
     * paths read a PDF, so they ignore sheet and progressImport.
     */
    public static OnClickImportListener GetImportListenerBase(final Activity activity) {	
		return new OnClickImportListener() {
			@Override
			public void onClick(FileHelper.DocumentFile fileResult, int item, int sheet, ProgressImport progressImport) {
			    switch (item) {
		    	case ItemPublishers:
		    		importPublishers(activity, fileResult, sheet, progressImport);
	                break;
	    		case ItemReports:
	                importReports(activity, fileResult, sheet, progressImport);
	                break;
	    		case ItemAttendance:
	                importAttendance(activity, fileResult, sheet, progressImport);
	                break;
	            case ItemS21:
	            	importS21(activity, fileResult);
	                break;
	            case ItemS4:
	            	importS4(activity, fileResult);
	                break;
			    }
			}
		};
	}

	/**
	 * Expects column 0 date, 1 group name, 2 an integer count, 3 an optional integer, 4 notes.
	 * Rows whose date is empty are skipped but still advance the progress bar.
	 */
	private static void importAttendance(Context context, FileHelper.DocumentFile fileResult, int sheet, ProgressImport progressImport) {
		long newGroupId;
		// groupId and oldGroupName remember the previous saved row's group, so a run of rows
		// naming the same group does one lookup. For rows "A", "A", "B" the first A is looked up
		// (or inserted), the second reuses its id, and B is looked up again.
		long groupId = 0;
		String oldGroupName = "";
		
		PublisherDatabase db = new PublisherDatabase(context, false);
		try {
			db.open();

			Workbook excelWorkbook = new Workbook();
			if (fileResult.loadWorkbook(context, excelWorkbook)) {
				for (Workbook.Sheet.Row excelRow : excelWorkbook.getSheet(sheet).rows) {
					DateUtils.ServiceDate serviceDate = getValueDate(context, excelRow, 0);
					if (!serviceDate.isEmpty()) {
						String groupName = excelRow.getStringValue(1, "");				
						// A blank group saves with group 0 and clears the previous name, so a
						// following row with a name looks its group up again.
						if (StringUtils.isBlank(groupName)) {
							newGroupId = 0;
							groupName = "";
						} else if (!oldGroupName.equals(groupName)) {
							// findIdByName gives 0 when no group has that name, and a new group is
							// inserted in that case.
							if ((newGroupId = db.findIdByName("publishers_groups", groupName)) == 0) {
								newGroupId = db.insertGroup(groupName);
							}
						} else {
							groupName = oldGroupName;
							newGroupId = groupId;
						}
						
						// Each saved row counts as Imported, a false result from saveAttendance
						// counts as Failed.
						if (db.saveAttendance(newGroupId, serviceDate, excelRow.getIntValue(2, 0), DialogUtils.parseIntegerOrNull(excelRow.getStringValue(3, "")), excelRow.getStringValue(4, ""))) {
							progressImport.Imported++;
						} else { 
							progressImport.Failed++;
						}

						oldGroupName = groupName;
						groupId = newGroupId;
					}
					progressImport.Performstep();
				}
			}

		} catch (Exception e) {
        	ErrorReporter.logError(e, context);
		} finally {
			// Runs even when open or loading throws, so the helper is released on every path.
			db.closeOpenHelper();
		}
	}

	/**
	 * Expects column 0 optional id, 1 full name (required), 2 and 3 text, 4 group, 5 to 10
	 * integers, 11 birth date, 12 baptism date, 13 sex, 14 to 16 home, cell and work phones, 17
	 * contact lookup, 18 to 20 text. Rows with a blank name are skipped but counted in progress.
	 */
	private static void importPublishers(Context context, FileHelper.DocumentFile fileResult, int sheet, ProgressImport progressImport) {
		String oldGroupName;
		long groupId;
		long newGroupId;
		
		PublisherDatabase db = new PublisherDatabase(context, false);
		try {
			db.open();
			
			oldGroupName = "";
			groupId = 0;
			
			Workbook excelWorkbook = new Workbook();
			if (fileResult.loadWorkbook(context, excelWorkbook)) {
				for (Workbook.Sheet.Row excelRow : excelWorkbook.getSheet(sheet).rows) {
					String fullName = excelRow.getStringValue(1, "");
					if (!StringUtils.isBlank(fullName)) {
						// Phones go through getPhoneNumber first; the results, together with the
						// lookup text, are what getContactUri gets, and the photo is taken from
						// the contact URI it returns.
						String home = getPhoneNumber(excelRow.getStringValue(14, ""));
						String cell = getPhoneNumber(excelRow.getStringValue(15, ""));
						String work = getPhoneNumber(excelRow.getStringValue(16, ""));
						String contactLookUp = excelRow.getStringValue(17, "");
						String contactUri = getContactUri(context, contactLookUp, home, cell, work);
						String photoUri = getPhotoUri(context, contactUri);

						DateUtils.ServiceDate serviceDateBirth = getValueDate(context, excelRow, 11);
						DateUtils.ServiceDate serviceDateBaptism = getValueDate(context, excelRow, 12);
						String stringMF = excelRow.getStringValue(13, "");
						Integer male;
						// "M" (a man) gives 1, "F" and "W" (a woman) give 0. Other non-blank text is
						// parsed as a number, and blank gives null.
						if (stringMF.equals("F") || stringMF.equals("M") || stringMF.equals("W"))
							male = stringMF.equals("M") ? 1 : 0;
						else if (!StringUtils.isBlank(stringMF))
							male = DialogUtils.parseIntegerOrNull(stringMF);
						else
							male = null;
						
						String groupName = excelRow.getStringValue(4, "");
						// Same group reuse as in importAttendance: a blank group saves with id 0
						// and resets the remembered name, a changed name is looked up or inserted,
						// a repeated name reuses the last id.
						if (StringUtils.isBlank(groupName)) {
							newGroupId = 0;
							groupName = "";
						} else if (!oldGroupName.equals(groupName)) {
							if ((newGroupId = db.findIdByName("publishers_groups", groupName)) == 0) {
								newGroupId = db.insertGroup(groupName);
							}
						} else {
							groupName = oldGroupName;
							newGroupId = groupId;
						}
						
						// Argument order follows savePublisher, not column order: column 13 (as
						// male) sits between the birth and baptism dates, and phones come after
						// the integer columns 8 to 10.
						if (db.savePublisher(DialogUtils.parseIntegerOrNull(excelRow.getStringValue(0, "")),
								fullName, excelRow.getStringValue(2, ""), excelRow.getStringValue(3, ""),
								contactUri, photoUri,
								newGroupId,
								excelRow.getIntValue(5, 0), excelRow.getIntValue(6, 0), excelRow.getIntValue(7, 0), serviceDateBirth,
								male,
								serviceDateBaptism,
								excelRow.getIntValue(8, 0), excelRow.getIntValue(9, 0), excelRow.getIntValue(10, 0),
								home, cell, work, contactLookUp, excelRow.getStringValue(18, ""), excelRow.getStringValue(19, ""), excelRow.getStringValue(20, ""))) {
							progressImport.Imported++;
						} else { 
							progressImport.Failed++;
						}

						oldGroupName = groupName;
						groupId = newGroupId;
					}
					progressImport.Performstep();
				}
			}
		}
		catch (Exception e) {
        	ErrorReporter.logError(e, context);
		}
		finally {
			db.closeOpenHelper();
		}
	}

	/**
	 * Expects column 0 name, 1 year, 2 month (1 to 12), 3 placements, 4 video, 5 hours, 6 minutes,
	 * 7 hoursLdc, 8 return visits, 9 studies, 10 miles, 11 other congregation, 12 notes. year and
	 * month live outside the loop, so a blank cell keeps the value from an earlier row.
	 */
	private static void importReports(Context context, FileHelper.DocumentFile fileResult, int sheet, ProgressImport progressImport) {
		Integer month = null;
		Integer year = null;
		String oldName = "";
		long id = 0;
		int placements;
		int video;
		int hours;
		int minutes;
		int returnVisits;
		int bibleStudies;
		int hoursLdc;
		int miles;
		int otherCongregation;
		String notes;
		DateUtils.ServiceDate serviceDate;
		
		PublisherDatabase db = new PublisherDatabase(context, false);
		try {
			db.open();
			
			Workbook excelWorkbook = new Workbook();
			if (fileResult.loadWorkbook(context, excelWorkbook)) {
				for (Workbook.Sheet.Row excelRow : excelWorkbook.getSheet(sheet).rows) {
					String stringMonth = excelRow.getStringValue(2, "");
					if (!StringUtils.isBlank(stringMonth))
						month = DialogUtils.parseIntegerOrNull(stringMonth);
					
					String stringYear = excelRow.getStringValue(1, "");
					if (!StringUtils.isBlank(stringYear))
						year = DialogUtils.parseIntegerOrNull(stringYear);		

					placements = excelRow.getIntValue(3, 0);
					video = excelRow.getIntValue(4, 0);
					hours = excelRow.getIntValue(5, 0);
					minutes = excelRow.getIntValue(6, 0);
					returnVisits = excelRow.getIntValue(8, 0);
					bibleStudies = excelRow.getIntValue(9, 0);
					hoursLdc = excelRow.getIntValue(7, 0);
					miles = excelRow.getIntValue(10, 0);
					otherCongregation = excelRow.getIntValue(11, 0);

					String fullName = excelRow.getStringValue(0, "");
					// A publisher is looked up only when the trimmed name differs from the last
					// one; findPublisherId returns -1 when absent, and a new publisher is
					// inserted. Repeated names reuse id without a query.
					if (!StringUtils.isBlank(fullName)) {
						if (!oldName.equals(fullName.trim())) {
							oldName = fullName.trim();	
							if ((id = db.findPublisherId(oldName)) == -1) {
								id = db.insertPublisher(oldName);
							}
						}
					}
					else {
						String talksPartsDate = excelRow.getStringValue(5, "");
						String readingDate = excelRow.getStringValue(6, "");
						if (StringUtils.isBlank(talksPartsDate) && StringUtils.isBlank(readingDate)) {
							id = -1;
							oldName = "";
						}
					}
					
					// Saves only once year and month are known and a publisher is set; other rows
					// step progress without counting as Imported or Failed. The sheet month is
					// 1-based, so month 9 becomes 8 for ServiceDate, the same 0-based form the S21
					// loop uses.
					if (year != null && month != null && id != -1) {
						serviceDate = new DateUtils.ServiceDate(year, month - 1, 1);
						notes = excelRow.getStringValue(12, "");
						if (db.saveReport(id,
								serviceDate,
								placements, video, hours, minutes, returnVisits, bibleStudies, hoursLdc, miles, otherCongregation, notes)) {
							progressImport.Imported++;
						} else { 
							progressImport.Failed++;
						}
					}
					progressImport.Performstep();
				}
			}
		}
		catch (Exception e) {
        	ErrorReporter.logError(e, context);
		}
		finally {
			db.closeOpenHelper();
		}
	}

	/**
	 * Id of the search entry in the publisher chooser, kept apart from -1, which marks the
	 * add-publisher entry.
	 */
	private static final int FIND_ID					= -2;

	/**
	 * Shows the rows from queryReportsWithPublishers, titled with the first row's publisher.
	 * Tapping a row opens ServiceDetailSave for that row with RESULT_S21_REPORT, and
	 * onActivityResult then shows this dialog again. Save merges the temporary reports into a
	 * publisher, Cancel deletes them; both clear the open flag.
	 */
	@SuppressLint("Range")
	public static void importServiceS21Dialog(final Activity activity) {
		PublisherDatabase db = new PublisherDatabase(activity, true);
		try {
			db.open();
			final Cursor cursor = db.queryReportsWithPublishers();
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					String publisherName = cursor.getString(cursor.getColumnIndex("FullName"));
					SimpleCursorAdapter adapter = ServiceReportFragment.createAdapter(activity, 9);
					adapter.changeCursor(cursor);
					
					// Set before showing, so if the activity is recreated LoadPreferences finds
					// the flag and shows the dialog again.
					activity.getIntent().putExtra(KEY_S21Dialog, true);
					
					AlertDialog.Builder builder = new AlertDialog.Builder(activity)
						.setTitle(StringUtils.formatTitle(activity.getString(R.string.reports_tab).concat(activity.getString(R.string.menu_find)), publisherName))
						.setIcon(DialogUtils.getDownloadIcon(activity))
						.setAdapter(adapter, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The cursor must sit on the tapped row before cursorToBundle
								// copies it into the extras.
								cursor.moveToPosition(which);
								Bundle arguments = DialogUtils.cursorToBundle(cursor);
								
								Intent intent = new Intent(activity, ServiceDetailSave.class);
								intent.putExtras(arguments);
								intent.putExtra("isTemp", true);
								activity.startActivityForResult(intent, RESULT_S21_REPORT);
							}
						})
					    .setCancelable(false)
					    .setPositiveButton(R.string.menu_save, new DialogInterface.OnClickListener() {
					           	@Override
					           	public void onClick(DialogInterface dialog, int whichButton) {
					           		// Reads idPublisher from the cursor's current position, which
					           		// is the first row unless a row was tapped earlier.
					           		long id = cursor.getLong(cursor.getColumnIndex("idPublisher"));
					           		updateTemporaryService(activity, id);
					        		ServiceS21DialogClosed(activity);
					        	}
					    })
					    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					           	@Override
					           	public void onClick(DialogInterface dialog, int whichButton) {
					           		deleteTemporaryReports(activity);
					        		ServiceS21DialogClosed(activity);
					        	}
					    });
					// Builder.setOnDismissListener needs API 17; the cursor feeds the adapter
					// while the dialog is up and is closed once it is dismissed.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
						builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
	    	        		    cursor.close();
							}
						});
					}
					
					final AlertDialog dialog = builder.create();
					ListView listView = dialog.getListView();
					listView.setDivider(new ColorDrawable(activity.getResources().getColor(R.color.loc_separator)));
					// Turns 0.75 dp into pixels with rounding: density 2.0 gives 0.75*2+0.5 = 2.0,
					// so 2 px; density 3.0 gives 2.75, so 2 px.
					listView.setDividerHeight((int) (0.75f * activity.getResources().getDisplayMetrics().density + 0.5f));
					dialog.show();
				} else {
					cursor.close();
					ErrorReporter.showToast(activity, activity.getString(R.string.data_not_found), Toast.LENGTH_SHORT);
				}
			}
		} catch (Exception e) {
        	ErrorReporter.reportError(e, activity);
		} finally {
			db.closeOpenHelper();
		}
	}

	/**
	 * Empties reports_temp, then asks an activity that implements CallbacksRefresh to reload its
	 * data.
	 */
	private static void deleteTemporaryReports(Activity activity) {
		PublisherDatabase db = new PublisherDatabase(activity, false);
		try {
			db.open();
			
			db.clearTempReports();
			
			ErrorReporter.showToast(activity, activity.getString(R.string.title_deleted), Toast.LENGTH_SHORT);
			
			if (activity instanceof CallbacksRefresh)
				((CallbacksRefresh) activity).onRefresh();
		} catch (Exception e) {
        	ErrorReporter.reportError(e, activity);
		} finally {
			db.closeOpenHelper();
		}
	}

	/**
	 * mergeTempReports moves the temporary rows to publisher id; a false result shows a
	 * save-failed error instead of the saved toast. The refresh runs either way.
	 */
	private static void updateTemporaryService(Activity activity, long id) {
		PublisherDatabase db = new PublisherDatabase(activity, false);

		try {
			db.open();
			
			if (db.mergeTempReports(id))
				ErrorReporter.showToast(activity, activity.getString(R.string.message_saved), Toast.LENGTH_SHORT);
			else
				ErrorReporter.showError(activity, StringUtils.joinResources(activity, R.string.title_save_failed, R.string.title_deleted));
			
			if (activity instanceof CallbacksRefresh)
				((CallbacksRefresh) activity).onRefresh();
		} catch (Exception e) {
        	ErrorReporter.reportError(e, activity);
		} finally {
			db.closeOpenHelper();
		}
	}
	
	/**
	 * Lists the publishers that searchPublishers returns for fullName, each with its contact photo
	 * when permitted, followed by a search entry and an add entry. onClickListenerChooser gets the
	 * taps and must read the item's id itself. Cancel finishes the activity only when it
	 * implements CallbacksRefresh.
	 */
	private static void choosePublisher(final Activity activity, final String fullName, DialogInterface.OnClickListener onClickListenerChooser) {
		PublisherDatabase db = new PublisherDatabase(activity, true);
		Cursor cursor = null;
		try {
			db.open();
			cursor = db.searchPublishers(fullName);
			
			ArrayList<DrawerAdapter.ChartDataSet> listItems = new ArrayList<>();
			if (cursor != null && cursor.moveToFirst()) {
				int idCol = cursor.getColumnIndex("_id");
				int fullNameCol = cursor.getColumnIndex("FullName");
				int thumbnailCol = cursor.getColumnIndex("thumbnailUri");
				// -1: permission not checked yet, 1: granted, 0: denied
				int readContacts = -1;
				do {
					// The long row id is cast to int because ChartDataSet holds an int id, which
					// the chooser listeners compare with FIND_ID and -1.
					DrawerAdapter.ChartDataSet item = new DrawerAdapter.ChartDataSet((int) cursor.getLong(idCol), cursor.getString(fullNameCol), "");
					item.iconId = R.drawable.com_ic_person_grey_24dp;
					if (!cursor.isNull(thumbnailCol)) {
						if (readContacts == -1)
							readContacts = DialogUtils.hasPermission(activity, Manifest.permission.READ_CONTACTS) ? 1 : 0;
						if (readContacts ==1)
							item.photo = ButtonContact.toCircleBitmap(activity, Uri.parse(cursor.getString(thumbnailCol)));
					}
					listItems.add(item);
				} while (cursor.moveToNext());
			}
			// These two entries are added after the loop, so the chooser still offers search and
			// add when no publisher matches.
			listItems.add(new DrawerAdapter.ChartDataSet(FIND_ID, activity.getString(android.R.string.search_go), R.drawable.com_ic_search_grey));
			listItems.add(new DrawerAdapter.ChartDataSet(-1, activity.getString(R.string.title_add_publisher), R.drawable.com_ic_plus_grey_36dp));
			
			new AlertDialog.Builder(activity)
				.setTitle(fullName)
				.setIcon(DialogUtils.getDownloadIcon(activity))
				.setAdapter(new DrawerAdapter(activity, listItems), onClickListenerChooser)
				.setCancelable(false)
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (activity instanceof CallbacksRefresh)
							activity.finish();
					}
				})
				.show();
		} catch (Exception e) {
        	ErrorReporter.reportError(e, activity);
		} finally {
			// The rows have been copied into listItems before the dialog shows, so the cursor can
			// close right away.
			if (cursor != null)
				cursor.close();
			db.closeOpenHelper();
		}
	}
	
	/**
	 * Replaces reports_temp with one row built from the arguments, then shows the chooser. Search
	 * opens PublisherListActivity and add opens PublisherSaveActivity with the split name, each
	 * returning through onActivityResult; picking an existing publisher calls importServiceS4
	 * directly. idPublisher is stored as given and read back in importServiceS4.
	 */
	public static void importS4(Activity activity, final String fullName,
			long idPublisher, int year, int month, int pioneer,
			int placements, int video, DateUtils.Tally timeTally, int returnVisits,
			int bibleStudies, int hoursLdc, int miles, String notes) {
		PublisherDatabase db = new PublisherDatabase(activity, true);
		try {
			db.open();
			db.clearTempReports();
			
			ContentValues values = new ContentValues();
			values.put("idPublisher", idPublisher);
			values.put("Year", year);
			values.put("Month", month);
			values.put("Hours", timeTally.hours);
			values.put("Minutes", timeTally.minutes);
			values.put("Placements", placements);
			values.put("Video", video);
			values.put("ReturnVisits", returnVisits);
			values.put("BibleStudies", bibleStudies);
			values.put("HoursLDC", hoursLdc);
			values.put("Miles", miles);
			// loadArguments adds Notes (when not blank) and PioneerReport, possibly with a pioneer
			// label taken out of the notes.
			loadArguments(activity, values, pioneer, notes);
			values.put("OtherCongregation", 0);
			
			db.insertRow("reports_temp", values);
			
			choosePublisher(activity, fullName,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// The chooser's adapter holds ChartDataSet items, so the tapped
							// position gives back the publisher id, FIND_ID or -1.
							int id = ((DrawerAdapter.ChartDataSet) ((AlertDialog) dialog)
									.getListView()
									.getItemAtPosition(
											which)).id;
							Intent intent;
							int requestCode;
							switch (id) {
							case FIND_ID:
								intent = new Intent(activity,
										PublisherListActivity.class);
								intent.putExtra("ForSelection", true);
								requestCode = RESULT_S4_PUBLISHER_FIND;
								break;
							case -1:
								DbAdapter.NameSplitter nameSplitter = new DbAdapter.NameSplitter(activity,
										fullName, Boolean.TRUE);
								Bundle args = new Bundle();
								args.putString("FirstName",
										nameSplitter.firstName);
								args.putString("MiddleName",
										nameSplitter.middleName);
								args.putString("LastName",
										nameSplitter.lastName);
								intent = new Intent(activity,
										PublisherSaveActivity.class);
								intent.putExtras(args);
								requestCode = RESULT_S4_PUBLISHER_NEW;
								break;
							default:
								importServiceS4(activity, id);
								return;
							}
							activity.startActivityForResult(
									intent, requestCode);
						}
					});
		} catch (Exception e) {
        	ErrorReporter.reportError(e, activity);
		} finally {
			db.closeOpenHelper();
		}
	}

	/**
	 * Copies the first reports_temp row into a bundle, sets _id to -1 and idPublisher to the
	 * chosen publisher, and opens ServiceDetailSave with request code 6. If reading fails the
	 * error is only logged, arguments stays null and nothing opens.
	 */
	private static void importServiceS4(final Activity activity, final long publisherId) {
		Bundle arguments = null;
		PublisherDatabase db = new PublisherDatabase(activity, true);
		Cursor cursor = null;
		try {
			db.open();
			cursor = db.queryFirst("reports_temp", db.getTable("reports_temp").getColumns(), null, new String[0], null, null);
			
			arguments = DialogUtils.cursorToBundle(cursor);
		} catch (Exception e) {
        	ErrorReporter.logError(e, activity);
		} finally {
			if (cursor != null)
				cursor.close();
			db.closeOpenHelper();
		}
		
		if (arguments != null) {
			arguments.putLong("_id", -1);
			long fromId = arguments.getLong("idPublisher");
			// When the temporary row carried a real id, the mapping is kept in the "temp"
			// preferences; for fromId 5 and publisherId 12 the key "P5" gets 12. Rows from a PDF
			// carry -1, so nothing is stored for them.
			if (fromId >= 0) {
				SharedPreferences prefs = activity.getSharedPreferences("temp", Context.MODE_PRIVATE);
				prefs.edit().putLong("P" + fromId, publisherId).apply();
			}
			arguments.putLong("idPublisher", publisherId);
			
			Intent detailIntent = new Intent(activity, ServiceDetailSave.class);
			detailIntent.putExtras(arguments);
			detailIntent.putExtra("isTemp", true);
			activity.startActivityForResult(detailIntent, 6);
		}
	}

	/**
	 * Blank notes leave Notes unset, and PioneerReport is always written. Otherwise each label is
	 * tried with each delimiter in turn; the first pair found in the notes sets pioneer to 1, and
	 * String.replace removes every occurrence of that exact label plus delimiter. A label at the
	 * very end of the notes, with no delimiter after it, is not matched.
	 */
	private static void loadArguments(Context context, ContentValues data, int pioneer, String notes) {
        if (!StringUtils.isBlank(notes)) {
        	// Six labels from three string resources: a first label, a second label, and the
        	// second joined with a third in both orders, with a space and without.
        	String[] pioneerLabels = new String[] {
        			context.getString(2131624656),
        			context.getString(2131624419),
        			context.getString(2131624427).concat(" ").concat(context.getString(2131624419)),
        			context.getString(2131624419).concat(" ").concat(context.getString(2131624427)),
        			context.getString(2131624427) + context.getString(2131624419),
        			context.getString(2131624419).concat(context.getString(2131624427))
        	};
        	
        	String delimiter;
        	// Longer delimiters come first, so for a label followed by ";\n" the whole separator
        	// is removed rather than just the ";".
        	String[] delimiters = new String[] {";\n", ",\n", "\n", "; ", ", ", ";", ",", " ", "."};
        	// only the first match is removed from the notes
        	search:
        	for (String label : pioneerLabels) {
        		for (int i = 0; i < delimiters.length; i++) {
        			delimiter = delimiters[i];
        			if (notes.contains(label.concat(delimiter))) {
        				notes = notes.replace(label.concat(delimiter), "");
        				pioneer = 1;
        				break search;
        			}
        		}
        	}
        	
        	data.put("Notes", notes);
        }
        data.put("PioneerReport", pioneer);
	}

	/**
	 * With a publisher, the file name is inOut joined before fileName while the message text joins
	 * them the other way round; without one both are just fileName. The workbook is written as
	 * xlsx through fileResult, a notification is shown, and completeExport finishes the chosen
	 * action.
	 */
	public static void sendReadyToImport(FileHelper.ExportAction action, Activity activity, Workbook excelWorkbook, FileHelper.DocumentFile fileResult, int requestCode, 
			String fileName, String inOut, boolean hasPublisher) {
		String title = activity.getString(2131624579);
		String name = fileName;
		String text;
		if (hasPublisher) {
			name = StringUtils.join(inOut, fileName);
			text = StringUtils.join(fileName, inOut);
		} else
			text = name;
		Uri uri = fileResult.saveXlsx(activity, excelWorkbook, FileHelper.buildFileName(name, title));
		DialogUtils.showDocumentNotification(activity, "import", 2131624579, R.drawable.com_ic_file_download_white_36dp, -4);
		FileHelper.completeExport(action, uri, activity, title, text, requestCode, R.drawable.com_ic_file_download_white_36dp, null, "import");
	}

	/**
	 * Any publisher id other than FIND_ID counts as having a publisher.
	 */
	public static void sendReadyToImport(FileHelper.ExportAction action, Activity activity, Workbook excelWorkbook, FileHelper.DocumentFile fileResult, int requestCode, 
			String fileName, String inOut, long idPublisher) {
		sendReadyToImport(action, activity, excelWorkbook, fileResult, requestCode, fileName, inOut, idPublisher != FIND_ID);
	}

	/**
	 * Clears reports_temp, collects the person's details into argumentsImportPub for a possible
	 * new publisher, then reads each service-year section into temporary report rows before
	 * showing the chooser. Rows are stored without idPublisher; importTempReports attaches them
	 * later.
	 */
	private static void importS21(final Activity activity, PdfFormFiller pdfFile, ReportExporter.FieldNames fieldNames) {
		PublisherDatabase db = new PublisherDatabase(activity, true);
		try {
			db.open();
			
			db.clearTempReports();
			
			int sexMF;
			// A single sex field is a radio group: the value matching appearance state 2 gives 1,
			// state 4 gives 0, anything else -1, and fewer than five states also gives -1. With
			// two checkboxes the first gives 1, the second gives 0 and wins if both are checked,
			// neither gives -1.
			if (StringUtils.isBlank(fieldNames.otherSexField())) {
				String[] states = pdfFile.getAppearanceStates(fieldNames.sexField());
				if (states != null && states.length > 4) {
					String value = pdfFile.getFieldValue(fieldNames.sexField());
					if (StringUtils.equalsText(value, states[2]))
						sexMF = 1;
					else if (StringUtils.equalsText(value, states[4]))
						sexMF = 0;
					else
						sexMF = -1;
				} else
					sexMF = -1;
			} else {
				sexMF = pdfFile.isChecked(fieldNames.sexField()) ? 1 : -1;
				if (pdfFile.isChecked(fieldNames.otherSexField()))
					sexMF = 0;
			}

			String fullName = pdfFile.getFieldValue(fieldNames.nameField());
			DateUtils.ServiceDate serviceDateBirth = new DateUtils.ServiceDate(pdfFile.getFieldValue(fieldNames.birthDateField()), activity);
			DateUtils.ServiceDate serviceDateBaptism = new DateUtils.ServiceDate(pdfFile.getFieldValue(fieldNames.baptismDateField()), activity);
			int anointed = pdfFile.isChecked(fieldNames.anointedField()) ? 1 : 0;
			int elder = pdfFile.isChecked(fieldNames.elderField()) ? 1 : 0;
			int servant = pdfFile.isChecked(fieldNames.servantField()) ? 1 : 0;
			// 2 marks a regular pioneer; the month loop then uses it in place of the hours-based
			// value.
			int pioneer = pdfFile.isChecked(fieldNames.regularPioneerField()) ? 2 : 0;
			
			String street = null;
			String city = "";
			String phoneCell = null;
			String phoneHome = null;
			
			final Bundle argumentsImportPub = new Bundle();
			DbAdapter.NameSplitter nameSplitter = new DbAdapter.NameSplitter(activity, fullName, Boolean.TRUE);
			argumentsImportPub.putString("FirstName", nameSplitter.firstName);
			argumentsImportPub.putString("MiddleName", nameSplitter.middleName);
			argumentsImportPub.putString("LastName", nameSplitter.lastName);
			argumentsImportPub.putInt("SexMF", sexMF);
			serviceDateBirth.putToBundle(argumentsImportPub, "Birth");
			serviceDateBaptism.putToBundle(argumentsImportPub, "Bapt");
			if (!StringUtils.isBlank(street))
			{
				EditTextPlace.ParsedAddress address = new EditTextPlace.ParsedAddress(street, city);
				argumentsImportPub.putString("Street", address.Street);
				argumentsImportPub.putString("City", address.City);
			}
			if (!StringUtils.isBlank(phoneCell))
				argumentsImportPub.putString("PhoneMobile", phoneCell);
			if (!StringUtils.isBlank(phoneHome))
				argumentsImportPub.putString("PhoneHome", phoneHome);
			argumentsImportPub.putInt("Anointed", anointed);
			argumentsImportPub.putInt("Elder", elder);
			argumentsImportPub.putInt("Servant", servant);
			argumentsImportPub.putInt("Pioneer", pioneer);
			
			
			String yearS;
			int yearNumber;
			int year;
			int yearRef;
			int month;
			int day;
			Calendar calendar;
			ContentValues values;
			// count is raised to 1 before the first section is read and once per section after
			// that, and the field-name methods are read after each raise.
			fieldNames.count = 0;
			do {
				++fieldNames.count;

				yearS = pdfFile.getFieldValue(fieldNames.serviceYearField());
				// A blank year field ends the import of sections even if hasNextSection would
				// allow more.
				if (StringUtils.isBlank(yearS))
					break;
				else if (!StringUtils.isNumeric(yearS)) {
					if (yearS.length() >= 4 && StringUtils.isNumeric(yearS.substring(0, 4))) {
						yearS = yearS.substring(0, 4);
						yearNumber = DialogUtils.parseIntSafe(yearS);
					} else {
						DateUtils.ServiceDate current = DateUtils.currentMonth();
						yearNumber = current.getYear() + 1;
					}
				} else
					yearNumber = DialogUtils.parseIntSafe(yearS);
				
				// For "24" yearNumber becomes 2024, yearRef and year become 2023, and reading
				// starts at month 8 of 2023 (September, 0-based).
				if (yearNumber < 100) // two-digit year
					yearNumber += 2000;
				
				// the service year starts in September of the previous year
				yearRef = year = yearNumber - 1;
				month = 8;
				day = 1;
				// One pass per month. The loop ends once the next month's service year, (month >=
				// 8 ? year : year - 1), leaves yearRef: from 2023/8 it runs through 2024/7, and
				// 2024/8 gives 2024, so exactly twelve months are read.
				do {
					String hoursText = pdfFile.getFieldValue(fieldNames.reportField(month, 2));
					boolean specified = !StringUtils.isBlank(hoursText);
					int hours = 0;
					int minutes = 0;
					if (specified) {
						// Commas and dots become "h", so "10h30", "10.30" and "10,30" all split
						// into 10 and 30. A single digit after a comma or dot is tenths: "10.5"
						// gives 5*6 = 30. The remap of 25, 50 and 75 to quarter hours runs for any
						// split, so "10.25", "10,75" and "2h25" give 15, 45 and 15 minutes.
						boolean decimal = hoursText.contains(",") || hoursText.contains(".");
						hoursText = hoursText.toLowerCase().replace(",", "h").replace(".", "h");
						String[] hoursSplit = hoursText.split("h");
						if (hoursSplit.length > 1) {
							hours = DialogUtils.parseIntSafe(hoursSplit[0]);
							minutes = DialogUtils.parseIntSafe(hoursSplit[1]);
							// A single digit after a comma or dot is tenths of an hour: "10.5" is 10h30.
							if (decimal && hoursSplit[1].trim().length() == 1)
								minutes *= 6;
							if (minutes == 25)
								minutes = 15;
							else if (minutes == 50)
								minutes = 30;
							else if (minutes == 75)
								minutes = 45;
						} else 
							hours = DialogUtils.parseIntSafe(hoursText);
					}
					
					String notes = pdfFile.getFieldValue(fieldNames.reportField(month, 5));
					// A month is stored only if it has hours text or notes; empty months insert
					// nothing.
					if (specified || !StringUtils.isBlank(notes)) {
						values = new ContentValues();
						values.put("Year", year);
						values.put("Month", month);
						// Pioneer value: 2 for a regular pioneer, else 1 at 50 or more hours, else
						// -1 when no time was given, else 0. For 55 hours that is 1; for a month
						// with only notes it is -1. loadArguments may still set 1 if the notes
						// hold a pioneer label.
						loadArguments(activity, values, pioneer == 2 ? 2 : hours >= 50 ? 1 : hours == 0 && minutes == 0 ? -1 : 0, notes);
						values.put("Placements", DialogUtils.parseIntSafe(pdfFile.getFieldValue(fieldNames.reportField(month, 0))));
						values.put("Video", DialogUtils.parseIntSafe(pdfFile.getFieldValue(fieldNames.reportField(month, 1))));
						values.put("Hours", hours);
						values.put("Minutes", minutes);
						values.put("ReturnVisits", DialogUtils.parseIntSafe(pdfFile.getFieldValue(fieldNames.reportField(month, 3))));
						values.put("BibleStudies", DialogUtils.parseIntSafe(pdfFile.getFieldValue(fieldNames.reportField(month, 4))));
						values.put("OtherCongregation", 0);

						db.insertRow("reports_temp", values);
					}
					
					// Day is held at 1, so adding one month never spills over from a short month;
					// month 11 plus one becomes month 0 of the next year.
					calendar = Calendar.getInstance();
					calendar.set(Calendar.YEAR, year);
					calendar.set(Calendar.MONTH, month);
					calendar.set(Calendar.DAY_OF_MONTH, day);
					calendar.set(Calendar.HOUR_OF_DAY, 0);
					calendar.set(Calendar.MINUTE, 0);
					calendar.set(Calendar.SECOND, 0);
					calendar.set(Calendar.MILLISECOND, 0);
					
					calendar.add(Calendar.MONTH, 1);
					year = calendar.get(Calendar.YEAR);
					month = calendar.get(Calendar.MONTH);
					day = calendar.get(Calendar.DAY_OF_MONTH);
				} while ((month >= 8 ? year : year - 1) == yearRef);
			} while (fieldNames.hasNextSection());
			
			// Search and add go out through activity results and come back via onActivityResult;
			// an existing publisher goes straight to importServiceS21, which asks for the service
			// year.
			choosePublisher(activity, fullName,
				new DialogInterface.OnClickListener() {
					@Override
        			public void onClick(DialogInterface dialog, int which) {
						int id = ((DrawerAdapter.ChartDataSet) ((AlertDialog) dialog)
								.getListView()
								.getItemAtPosition(
										which)).id;
						Intent intent;
						int requestCode;
						switch (id) {
						case FIND_ID:
							intent = new Intent(activity, PublisherListActivity.class);
							intent.putExtra("ForSelection", true);
							requestCode = RESULT_S21_PUBLISHER_FIND;
							break;
						case -1:
							intent = new Intent(activity, PublisherSaveActivity.class);
							intent.putExtras(argumentsImportPub);
							requestCode = RESULT_S21_PUBLISHER_NEW;
							break;
						default:
							importServiceS21(activity, id);
							return;
						}
						activity.startActivityForResult(intent, requestCode);
        			}
				});
		} catch (Exception e) {
        	ErrorReporter.reportError(e, activity);
		} finally {
			db.closeOpenHelper();
		}
	}

	/**
	 * Accepts only the S21 layout; a PDF without fields or of another kind gets the not-recognized
	 * dialog. If openSource returns false nothing is shown. release runs in finally, also after
	 * the early return.
	 */
	private static void importS21(final Activity activity, FileHelper.DocumentFile fileResult) {
		PdfFormFiller pdfFile = new PdfFormFiller(activity);
		try {
			if (pdfFile.openSource(fileResult)) {
				if (pdfFile.hasFields()) {
					ReportExporter.FieldNames fieldNames = new ReportExporter.FieldNames(activity, pdfFile);
					if (!fieldNames.isOtherKind()) {
						importS21(activity, pdfFile, fieldNames);
						return;
					}
				} 
				showPdfNotRecognized(activity);
			}
		} catch (Exception e) {
        	ErrorReporter.reportError(e, activity);
		} finally {
			pdfFile.release();
		}
	}

	/**
	 * Same checks as the S21 path but for the S4 layout, recognized by MeetingKind.
	 */
	private static void importS4(final Activity activity, FileHelper.DocumentFile fileResult) {
		PdfFormFiller pdfFile = new PdfFormFiller(activity);
		try {
			if (pdfFile.openSource(fileResult)) {
				if (pdfFile.hasFields()) {
					ReportExporter.MeetingKind meetingKind = new ReportExporter.MeetingKind(activity, pdfFile);
					if (!meetingKind.isUnknownKind()) {
						importS4(activity, pdfFile, meetingKind);
						return;
					}
				} 
				showPdfNotRecognized(activity);
			}
		} catch (Exception e) {
        	ErrorReporter.reportError(e, activity);
		} finally {
			pdfFile.release();
		}
	}

	/**
	 * Each value is read from a field whose name is a string resource chosen by cellTypeIndex of
	 * the kind (cases 1 to 3, or default), so adding a kind means extending every switch. The
	 * values are then passed to the public importS4 with idPublisher -1, pioneer 0, and zero LDC
	 * hours and miles.
	 */
	private static void importS4(Activity activity, PdfFormFiller pdfFile, ReportExporter.MeetingKind meetingKind) {
        try {
        	int fieldId;

			switch (CellTypes.cellTypeIndex(meetingKind.kind)) {
			case 2:
				fieldId = 2131624376;
				break;
			case 3:
				fieldId = 2131624384;
				break;
			default:
				fieldId = 2131624805;
				break;
			}
			// For the name field, kind 1 has no case of its own and uses the default resource.
			String fullName = pdfFile.getFieldValue(meetingKind.context.getString(fieldId));

			switch (CellTypes.cellTypeIndex(meetingKind.kind)) {
			case 1:
				fieldId = 2131624705;
				break;
			case 2:
				fieldId = 2131624377;
				break;
			case 3:
				fieldId = 2131624385;
				break;
			default:
				fieldId = 2131624806;
				break;
			}
			int placements = DialogUtils.parseIntSafe(pdfFile.getFieldValue(meetingKind.context.getString(fieldId)));

			switch (CellTypes.cellTypeIndex(meetingKind.kind)) {
			case 1:
				fieldId = 2131624707;
				break;
			case 2:
				fieldId = 2131624379;
				break;
			case 3:
				fieldId = 2131624387;
				break;
			default:
				fieldId = 2131624808;
				break;
			}
			int video = DialogUtils.parseIntSafe(pdfFile.getFieldValue(meetingKind.context.getString(fieldId)));

			switch (CellTypes.cellTypeIndex(meetingKind.kind)) {
			case 1:
				fieldId = 2131624706;
				break;
			case 2:
				fieldId = 2131624378;
				break;
			case 3:
				fieldId = 2131624386;
				break;
			default:
				fieldId = 2131624807;
				break;
			}
			int returnVisits = DialogUtils.parseIntSafe(pdfFile.getFieldValue(meetingKind.context.getString(fieldId)));

			switch (CellTypes.cellTypeIndex(meetingKind.kind)) {
			case 1:
				fieldId = 2131624702;
				break;
			case 2:
				fieldId = 2131624372;
				break;
			case 3:
				fieldId = 2131624380;
				break;
			default:
				fieldId = 2131624801;
				break;
			}
			int bibleStudies = DialogUtils.parseIntSafe(pdfFile.getFieldValue(meetingKind.context.getString(fieldId)));

			// defaults to the previous month
			DateUtils.ServiceDate serviceDate = DateUtils.currentMonth();
			serviceDate.addMonths(-1);
			int year = serviceDate.year;
			int month = serviceDate.month;

			switch (CellTypes.cellTypeIndex(meetingKind.kind)) {
			case 2:
				fieldId = 2131624375;
				break;
			case 3:
				fieldId = 2131624383;
				break;
			default:
				fieldId = 2131624804;
				break;
			}
			// Splits the date field on spaces: the first token is the month name and the last the
			// year. Text such as "<name> 2024", where <name> is the fourth entry of array_months,
			// gives month 3 and year 2024. A numeric first token is not used as a month, so the
			// month stays at the previous-month default; an unmatched name does the same.
			String[] dateSplit = pdfFile.getFieldValue(meetingKind.context.getString(fieldId)).split(" ");
			String monthName = dateSplit[0];
			String dateString = dateSplit[dateSplit.length - 1];
			if (StringUtils.isNumeric(dateString))
				year = DialogUtils.parseIntSafe(dateString);
			if (!StringUtils.isNumeric(monthName)) {
				String[] monthNames = activity.getResources().getStringArray(R.array.array_months);
				for (int i = 0; i < monthNames.length; i++) 
					if (StringUtils.equalsText(monthNames[i], monthName)) {
						month = i;
						break;
					}
			}

			switch (CellTypes.cellTypeIndex(meetingKind.kind)) {
			case 1:
				fieldId = 2131624704;
				break;
			case 2:
				fieldId = 2131624374;
				break;
			case 3:
				fieldId = 2131624382;
				break;
			default:
				fieldId = 2131624803;
				break;
			}
            dateString = pdfFile.getFieldValue(meetingKind.context.getString(fieldId));
			// The time field text is handed to Tally, whose hours and minutes fill the temporary
			// row.
			final DateUtils.Tally timeTally = new DateUtils.Tally(activity, dateString);

			switch (CellTypes.cellTypeIndex(meetingKind.kind)) {
			case 1:
				fieldId = 2131624703;
				break;
			case 2:
				fieldId = 2131624373;
				break;
			case 3:
				fieldId = 2131624381;
				break;
			default:
				fieldId = 2131624802;
				break;
			}
			// The last field read becomes the notes argument, where loadArguments may find a
			// pioneer label.
			importS4(activity, fullName, -1, year, month, 0, placements, video, timeTally, 
					returnVisits,
					bibleStudies, 0,
					0, 
					pdfFile.getFieldValue(meetingKind.context.getString(fieldId)));
        } catch (Exception e) {
        	ErrorReporter.reportError(e, activity);
		} 
	}

	/**
	 * Tries the S21 layout first and the S4 layout second; only when neither matches, or the PDF
	 * has no fields, does the not-recognized dialog appear.
	 */
	public static void importPdfFile(Activity activity, FileHelper.DocumentFile fileResult) {
		PdfFormFiller pdfFile = new PdfFormFiller(activity);
        try {
			if (pdfFile.openSource(fileResult)) {
				if (pdfFile.hasFields()) {
					ReportExporter.FieldNames fieldNames = new ReportExporter.FieldNames(activity, pdfFile);
					if (!fieldNames.isOtherKind()) {
						importS21(activity, pdfFile, fieldNames);
						return;
					}
					
					ReportExporter.MeetingKind meeting = new ReportExporter.MeetingKind(activity, pdfFile);
					if(!meeting.isUnknownKind()) {
						importS4(activity, pdfFile, meeting);
						return;
					}
				} 

                showPdfNotRecognized(activity);
			}
        } catch (Exception e) {
        	ErrorReporter.reportError(e, activity);
        } finally {
			pdfFile.release();
		}

	}

	/**
	 * The MIME type comes from the URI when there is one, otherwise from the file name's
	 * extension. Only a PDF is handled here; false lets the caller pass the file to the base class
	 * as a workbook.
	 */
	private boolean handlePdf() {
		FileHelper.DocumentFile fileResult = this.fileResult;
		String mimeType;
		if (fileResult.uri != null)
			mimeType = FileHelper.getMimeType(mActivity, fileResult.uri);
		else
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileHelper.getExtension(fileResult.fileName));
		if (StringUtils.equalsText(mimeType, "application/pdf")) {
			importPdfFile(mActivity, fileResult);
			return true;
		}
		return false;
	}

	/**
	 * Asks which service year the imported rows belong to: the positive button passes true, the
	 * negative false, straight into importTempReports.
	 */
	private static void importServiceS21(final Activity activity, final long idPublisher) {
		new AlertDialog.Builder(activity)
	        .setTitle(R.string.title_reports)
	        .setIcon(DialogUtils.getInfoIcon(activity))
	        .setMessage(R.string.message_service_year)
	        .setCancelable(false)
	        .setPositiveButton(R.string.label_this, new DialogInterface.OnClickListener() {
	           @Override
	           public void onClick(DialogInterface dialog, int whichButton) {
	        	   importServiceS21(activity, idPublisher, true);
	           }
	        })
	        .setNegativeButton(R.string.label_next, new DialogInterface.OnClickListener() {
	           @Override
	           public void onClick(DialogInterface dialog, int whichButton) {
	        	   importServiceS21(activity, idPublisher, false);
	           }
	        })
	    	.show();
	}
	
	/**
	 * The inner finally closes the database before the outer catch reports any error, and the
	 * review dialog is shown once the rows are attached to idPublisher.
	 */
	private static void importServiceS21(final Activity activity, long idPublisher, boolean year) {
		try {
			PublisherDatabase db = new PublisherDatabase(activity, false);
			try {
				db.open();
				
				db.importTempReports(idPublisher, year);
				
				importServiceS21Dialog(activity);
			} finally {
				db.closeOpenHelper();
			}
		} catch (Exception e) {
        	ErrorReporter.reportError(e, activity);
		}
	}

	/**
	 * Reads the publisher id from the returned intent; a missing extra gives 0.
	 */
	public static void importServiceS21(final Activity activity, Intent intent) {
		importServiceS21(activity, intent.getLongExtra("_id", 0));
	}

	public static void importServiceS4(final Activity activity, Intent intent) {
		importServiceS4(activity, intent.getLongExtra("_id", 0));
	}
	
	/**
	 * Reads the flag set by importServiceS21Dialog and cleared by its Save and Cancel buttons.
	 */
	public static boolean IsServiceS21DialogOpened(final Activity activity) {
		return activity.getIntent().getBooleanExtra(KEY_S21Dialog, false);
	}

	private static void ServiceS21DialogClosed(final Activity activity) {
		activity.getIntent().putExtra(KEY_S21Dialog, false);
	}
	
	/**
	 * The list order matches getHowToImport, so each item lines up with its help entry.
	 */
	public static List<ImportPreferenceBase.ImportItem> getItemsToImportBase() {
		List<ImportPreferenceBase.ImportItem> listItems = new ArrayList<>();
		listItems.add(new ImportPreferenceBase.ImportItem(ItemPublishers, R.string.title_publishers, IMPORT_PUBLISHERS, true));
		listItems.add(new ImportPreferenceBase.ImportItem(ItemReports, R.string.title_reports, IMPORT_REPORTS));
		listItems.add(new ImportPreferenceBase.ImportItem(ItemAttendance, R.string.ic3_title_mid_week_attendance, IMPORT_ATTENDANCE));
		listItems.add(new ImportPreferenceBase.ImportItem(ItemS21, R.string.ic3_service_record_s_21, IMPORT_S21));
		listItems.add(new ImportPreferenceBase.ImportItem(ItemS4, R.string.ic3_public_speaker_s_4, IMPORT_S4));
		return listItems;
	}
	
	@Override
	public List<ImportItem> getItemsToImport() {
		return getItemsToImportBase();
	}

	/**
	 * One appendColumn per sheet column in the order importPublishers reads them, 21 in all for
	 * columns 0 to 20; the service group is the fifth, matching column 4.
	 */
	private iStringBuilder GetHowToPublishers() {
		iStringBuilder iStringBuilder = new iStringBuilder(mContext)
			.appendTitle(R.string.title_publishers)
			.appendColumn(2131624240)
			.appendInfo(2131624417)
			.appendColumn(2131624269)
			.appendColumn(2131624273)
			.appendColumn(2131624270)
			.appendColumn(R.string.title_service_group)
			.appendColumn(2131624418)
			.appendInfoLong(2131624519)
			.appendColumn(2131624457)
			.appendYesNo()
			.appendColumn(2131624409)
			.appendYesNo()
			.appendColumn(2131624395)
			.appendYesNo()
			.appendColumn(2131624502)
			.appendYesNo()
			.appendColumn(2131624183)
			.appendYesNo()
			.appendColumn(2131624403)
			.appendColumn(2131624397)
			.appendColumn(2131624219)
			.appendManWoman()
			.appendColumn(2131624562)
			.appendInfo(2131624160)
			.appendColumn(2131624561)
			.appendInfo(2131624160)
			.appendColumn(2131624564)
			.appendInfo(2131624160)
			.appendColumn(2131624675)
			.appendInfo(2131624160)
			.appendColumn(2131624330)
			.appendColumn(2131624158)
			.appendColumn(R.string.menu_notes);
		return iStringBuilder;
	}

	/**
	 * Thirteen columns in the order importReports reads columns 0 to 12; the long info after the
	 * eleventh column comes from getReportInfo.
	 */
	private iStringBuilder GetHowToReports() {
		iStringBuilder iStringBuilder = new iStringBuilder(mContext)
			.appendTitle(R.string.title_reports)
			.appendColumn(2131624651)
			.appendInfo(2131624274)
			.appendColumn(2131624350)
			.appendColumn(2131624265)
			.appendInfoLong(2131624518)
			.appendColumn(2131624428)
			.appendColumn(2131624464)
			.appendColumn(2131624339)
			.appendColumn(2131624340)
			.appendColumn(2131624462)
			.appendInfo(2131624339)
			.appendColumn(2131624442)
			.appendColumn(2131624400)
			.appendColumn(2131624585)
			.appendInfoLong(getReportInfo())
			.appendColumn(2131624494)
			.appendInfoLong(2131624229)
			.appendColumn(R.string.menu_notes);
		return iStringBuilder;
	}
	
	/**
	 * Builds a legend with one line for each value -1, 0, 1, 2 and 3, each followed by an arrow
	 * and a string resource; the first four are appended with a line break and an indent for
	 * continuation lines.
	 */
	private String getReportInfo() {
		StringBuilder info = new StringBuilder();
		info.append("  ").append(-1).append(" ➝ ");
		ResourceTextUtil.appendResourceString(mContext, 2131624524, info, "\n", "      ");
		info.append(0).append(" ➝ ");
		ResourceTextUtil.appendResourceString(mContext, 2131624430, info, "\n", "      ");
		info.append(1).append(" ➝ ");
		ResourceTextUtil.appendResourceString(mContext, 2131624656, info, "\n", "      ");
		info.append(2).append(" ➝ ");
		ResourceTextUtil.appendResourceString(mContext, 2131624657, info, "\n", "      ");
		return info.append(3).append(" ➝ ").append(mContext.getString(2131624658)).toString();
	}

	/**
	 * Five columns in the order importAttendance reads columns 0 to 4.
	 */
	private iStringBuilder GetHowToAttendance() {
		return new iStringBuilder(mContext)
			.appendTitle(R.string.ic3_title_mid_week_attendance)
			.appendColumn(R.string.attendance_date)
			.appendColumn(R.string.title_service_group)
			.appendInfoLong(R.string.message_service_group_info)
			.appendColumn(R.string.label_public)
			.appendColumn(R.string.label_home_video)
			.appendInfo(2131624417)
			.appendColumn(R.string.menu_notes);
	}

	/**
	 * PDF imports have no columns, so only a title and the PDF flag are set.
	 */
	private iStringBuilder GetHowToS21() {
		return new iStringBuilder(mContext)
			.appendTitle(R.string.ic3_service_record_s_21)
			.setPdf(true);
	}
	
	private iStringBuilder GetHowToS4() {
		return new iStringBuilder(mContext)
			.appendTitle(R.string.ic3_public_speaker_s_4)
			.setPdf(true);
	}
	
	@Override
	public void LoadPreferences() {
		super.LoadPreferences();
		
		((PreferenceScreen) findPreference("prefImportReport")).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				CallingAppImport();
				return true;
			}
		});
		
		if (IsServiceS21DialogOpened(mActivity))
			importServiceS21Dialog(mActivity);
	}

	/**
	 * Shows a message if the other app's package is not installed; otherwise asks first and, on
	 * OK, calls callImport with that package name.
	 */
	private void CallingAppImport() {
		if (!DialogUtils.isAppInstalled(mContext, "com.service.reports")) {
			ErrorReporter.showMessage(mContext, R.string.message_application_isnot_installed);
		} else {
			View view = DialogUtils.createNewAppView(mContext, 4, DialogUtils.getAppLabel(mContext, "com.service.reports"), StringUtils.joinResources(mContext, R.string.message_import_or, R.string.message_another_app_import));
			new AlertDialog.Builder(mActivity)
				.setIcon(DialogUtils.getDownloadIcon(mContext))
				.setTitle(R.string.reports_tab)
				.setView(view)
				.setCancelable(false)
		        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int whichButton) {
		        	   callImport(mActivity, fPreference, "com.service.reports");
		           }
				})
		        .setNegativeButton(android.R.string.cancel, null)
		        .show();
		}
	}
	
	@Override
	public List<iStringBuilder> getHowToImport() {
		List<iStringBuilder> iStringBuilder = new ArrayList<>();
		iStringBuilder.add(GetHowToPublishers());
		iStringBuilder.add(GetHowToReports());
		iStringBuilder.add(GetHowToAttendance());
		iStringBuilder.add(GetHowToS21());
		iStringBuilder.add(GetHowToS4());
		return iStringBuilder;
	}
	
	@Override
	public OnClickImportListener GetImportListener() {
		return GetImportListenerBase(mActivity);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			switch (requestCode) {
			case RESULT_S21_REPORT:
				importServiceS21Dialog(mActivity);
				break;
				
			default:
				if (resultCode == Activity.RESULT_OK) {
					switch (requestCode) {
					case RESULT_S21_PUBLISHER_FIND:
					case RESULT_S21_PUBLISHER_NEW:
						importServiceS21(mActivity, data);
						break;
					case RESULT_GETFILE: // file chosen for import
						// fileResult is set before handlePdf, which reads it from the field; a
						// non-PDF file goes on to the base class.
						fileResult = FileHelper.fromIntent(data);
						if (!handlePdf())
							super.onActivityResult(requestCode, resultCode, data);
						break;
					case RESULT_S4_PUBLISHER_FIND:
					case RESULT_S4_PUBLISHER_NEW:
						importServiceS4(mActivity, data);
						break;
					}
				}
			}
		} catch (Exception e) {
        	ErrorReporter.reportError(e, mActivity);
		}
	}

	/**
	 * Informs the user only; its OK button just closes it.
	 */
	private static void showPdfNotRecognized(Context context) {
		new AlertDialog.Builder(context)
			.setIcon(DialogUtils.getInfoIcon(context))
			.setTitle(R.string.message_pdf_not_recognized_title)
			.setMessage(R.string.message_pdf_not_recognized)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}

}
