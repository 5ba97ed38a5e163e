/*
 * Fills the AcroForm fields of a PDF read from a content uri or a file, and writes the result
 * either straight to a target file or into memory. fillAndSave or fillInMemory opens the source
 * through fillForm, which sets up the reader, a stamper writing to the chosen stream, and the
 * field set that the setters and isChecked work on. Output is complete only after the stamper
 * closes. saveTo and mergeDocuments close it before copying the in-memory bytes, and release
 * closes whatever is still open. openSource instead opens a reader alone, so fields can be read
 * without writing.
 */
package app.pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSmartCopy;
import com.itextpdf.text.pdf.PdfStamper;
import com.service.common.DialogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Set;

import file.export.FileHelper;
import util.ErrorReporter;
import util.StringUtils;

public class PdfFormFiller
 {
	public Activity activity;
	public FileHelper.DocumentFile source;
	public FileHelper.DocumentFile target;
	public OutputStream outputStream = null;
	/**
	 * Receives the stamper's output after fillInMemory. Its bytes are complete only once the
	 * stamper is closed.
	 */
	public ByteArrayOutputStream byteStream = null;
	public PdfReader reader = null;
	public PdfStamper stamper = null;
	public AcroFields fields;
	
	
	public PdfFormFiller(Activity activity) {
		this.activity = activity;
	}
	
	/**
	 * Closes the stamper first so its output is complete before the streams under it close. An
	 * error is reported, not thrown, and skips the steps after it.
	 */
	public void release() {
		try {
	        closeStamper();
	        
	        if (reader != null) {
	        	reader.close();
	        	reader = null;
	        }
            if (outputStream != null) {
            	FileHelper.closeQuietly(outputStream); 
            	outputStream = null;
            	// Only a target stream opened by fillAndSave or saveTo reaches this point, and the
            	// temp file is scanned once that stream is closed.
            	target.scanTempFile(activity);
            }
            if (byteStream != null) {
            	FileHelper.closeQuietly(byteStream);
            	byteStream = null;
            }
		} catch(Exception ex) {
			ErrorReporter.report(ex, activity);
		}        
	}	
	
	/**
	 * If close throws, the error is reported and stamper stays non-null. Callers test for that to
	 * learn the output is not finished.
	 */
	public final void closeStamper() {
		try {
			if (stamper != null) {
				stamper.close();
				stamper = null;
			}
		} catch(Exception ex) {
			ErrorReporter.report(ex, activity);
		}
	}
	
	public boolean hasField(Object fieldKey) {
		return fields.getFields().containsKey(fieldKey);
	}
	
	/**
	 * A zero value leaves the field as it was.
	 */
	public void setIntFieldIfNonZero(String fieldName, int valueToSet, float fontSize) throws DocumentException, IOException {
		if(valueToSet != 0) {
			setIntField(fieldName, valueToSet, fontSize);
		}
	}

	/**
	 * Checking picks the on-state from the field's appearance states: [Off, Yes] sets Yes, [On,
	 * Off] sets On, and a single state is used as is. Returns false only when asked to check a
	 * field with no appearance states. Unchecking always writes an empty value.
	 */
	public boolean setCheckbox(String fieldName, boolean isChecked)
			throws DocumentException, IOException {
		boolean doSet = false;
		if(isChecked) {
			String[] appearanceStates = fields.getAppearanceStates(fieldName);
			if(appearanceStates != null && appearanceStates.length > 0) {
				String newStateVal;
				if(appearanceStates.length == 1) {
					newStateVal = appearanceStates[0];
				} else {
					if(StringUtils.equals(appearanceStates[0], "Off")) {
						newStateVal = appearanceStates[1];
					} else {
						newStateVal = appearanceStates[0];
					}
				}		
				fields.setField(fieldName, newStateVal);
				doSet = true;
			}
		} else {
			fields.setField(fieldName, "");
			doSet = true;
		}
		return doSet;
	}
	
	public boolean setCheckboxFromCursor(String fieldName, Cursor cursor, String columnName) throws DocumentException, IOException {
		// Only the column value 1 counts as checked; 0, 2 or any other value unchecks.
		int isChecked = cursor.getInt(cursor.getColumnIndex(columnName));
		return setCheckbox(fieldName, isChecked == 1);
	}
	
	/**
	 * A null fontSize keeps the field's own text size, and an empty field name sets nothing.
	 */
	public void setIntField(String fieldName, int valueToSet, Float fontSize) throws DocumentException, IOException
    {	
		if(!StringUtils.isEmpty(fieldName)) {
			if(fontSize != null) {
				fields.setFieldProperty(fieldName, "textsize", fontSize, null);
			}	         
	        fields.setField(fieldName, String.valueOf(valueToSet));
		}
    }
	
	public void setFormattedNumber(String fieldName, float value, int decimalDigits, Float fontSize) throws DocumentException, IOException
    {	
		if(!StringUtils.isEmpty(fieldName)) {
			if(fontSize != null) {
				fields.setFieldProperty(fieldName, "textsize", fontSize, null);
			}	         
	        // Writes the value as text, rounded by DialogUtils.roundFloat to decimalDigits digits.
	        fields.setField(fieldName, String.valueOf(DialogUtils.roundFloat(value, decimalDigits)));
		}
    }
	
	public String getFieldValue(String fieldName) {
		return fields.getField(fieldName);
	}
	
	public String[] getAppearanceStates(String fieldName) {		
		return fields.getAppearanceStates(fieldName);
	}
	
	public void setTextField(String fieldName, String valueToSet, Float fontSize) throws DocumentException, IOException
    {
		// An empty value leaves the field untouched rather than clearing it.
		if(!StringUtils.isEmpty(valueToSet) && !StringUtils.isEmpty(fieldName)) {
			if(fontSize != null) {
				fields.setFieldProperty(fieldName, "textsize", fontSize, null);
			}	         
	        fields.setField(fieldName, valueToSet);
		}
    }

	
	public boolean hasFields() {
		return fields.getFields().size() > 0;
	}
	
	/**
	 * Makes the same on-state choice as setCheckbox and compares the field's value with it. A
	 * field with no appearance states counts as checked when its value is non-empty.
	 */
	public boolean isChecked(String fieldName) {
		String[] states = fields.getAppearanceStates(fieldName);
		if(states != null && states.length > 0) {
			String onValue;
			if(states.length == 1) {
				onValue = states[0];
			} else {
				if(StringUtils.equals(states[0], "Off")) {
					onValue = states[1];
				} else {
					onValue = states[0];
				}
			}		
			return StringUtils.equals(fields.getField(fieldName), onValue);
		} else {						
			return !StringUtils.isEmpty(fields.getField(fieldName));
		}
		
	}	
	
	
	/**
	 * Joins the in-memory output of each filler, in list order, into one PDF named by toPdfName.
	 * Each filler must have been filled with fillInMemory, because its byteStream is read. Each
	 * one is flattened, closed, copied and released in turn. Returns false when a stamper will not
	 * close or any step throws.
	 */
	public static boolean mergeDocuments(Activity activity, FileHelper.DocumentFile targetTempFile, 
			String targetName, ArrayList<PdfFormFiller> exportFiles) {
		boolean res = false;				
		OutputStream targetStream = null;
		
		try {
			Document document = new Document();
			PdfCopy copy = new PdfSmartCopy(document, targetStream = targetTempFile.openOutputStream(activity, toPdfName(targetName)));
			document.open();
			for(PdfFormFiller formFiller : exportFiles) {

				// Close the stamper before reading its output
				formFiller.stamper.setFormFlattening(true);
				formFiller.closeStamper();
				if (formFiller.stamper != null) {
					return false;
				}
				
				// The bytes are read only now, because the stamper writes its last bytes into
				// byteStream when it closes.
				PdfReader partialTemplateReader = new PdfReader(formFiller.byteStream.toByteArray());

			    copy.addDocument(partialTemplateReader);
			    
			    partialTemplateReader.close();		    		  	
			    formFiller.release();
			}
		    
			copy.close();
		    document.close();
		    
		  	targetTempFile.scanTempFile(activity);
		    
		    res = true;
		} catch (Exception ex) {
			ErrorReporter.report(ex, activity);
			res = false;
		} finally {
			// This also runs on the early return, so the target stream is closed on every path.
			FileHelper.closeQuietly(targetStream);
		}

		return res;
		
	}
	
	/**
	 * An empty source shows a long toast and fails; otherwise the result of checkAccessible
	 * decides.
	 */
	public static boolean canUseSource(Context context, FileHelper.DocumentFile fileOpened) {
		if(fileOpened.isEmpty()) {
			ErrorReporter.showToast(context, context.getString(2131624611), Toast.LENGTH_LONG);
			return false;
		}
		if(!fileOpened.checkAccessible(context, true))
			return false;
		return true;
	}

	/**
	 * Copies the in-memory output of fillInMemory to a new target file. The finally block drops
	 * byteStream whatever happens, so each fill can be saved only once. outputStream stays open
	 * until release closes it and scans the target.
	 */
	public boolean saveTo(FileHelper.DocumentFile targetTempFile, String targetName)  {
		try {
			closeStamper();   
			if (stamper != null) {
				return false;
			}

			this.target = targetTempFile;				
			this.outputStream = targetTempFile.openOutputStream(activity, toPdfName(targetName));
			byteStream.writeTo(this.outputStream);
			return true;
		} catch (FileNotFoundException ex) {
			ErrorReporter.report(ex, activity);
			return false;
		} catch (IOException ex) {
			ErrorReporter.report(ex, activity);
			return false;
		} finally {
			FileHelper.closeQuietly(byteStream);
			byteStream = null;
		}
	}

	public static String toPdfName(String name) { return FileHelper.sanitizeFileName(name).concat(".pdf"); }

	public boolean fillInMemory(FileHelper.DocumentFile src, boolean isSerbian) {
		if (!canUseSource(activity, src))
			return false;
		this.source = src;
		// byteStream is set before fillForm so the stamper writes into the same buffer that saveTo
		// and mergeDocuments read later.
		return fillForm(src, isSerbian, byteStream = new ByteArrayOutputStream());
	}

	/**
	 * The stamper writes straight into the target stream, which release closes later.
	 */
	public boolean fillAndSave(FileHelper.DocumentFile src, boolean isSerbian,
			FileHelper.DocumentFile targetTempFile, String targetName) {
		try {
			if (!canUseSource(activity, src))
				return false;
			this.source = src;             
			this.target = targetTempFile;                      
			this.outputStream = this.target.openOutputStream(activity, toPdfName(targetName));
			if(outputStream == null) {              	
				return false;
			}       					
			
			return fillForm(src, isSerbian, outputStream);
		} catch (Exception ex) {
			ErrorReporter.report(ex, activity);			
			return false;
		}
	}
	
	/**
	 * Opens the source and sets up reader, stamper and fields. Returns true only when the form has
	 * fields; errors are reported and give false. The source stream is closed before returning,
	 * whatever the outcome.
	 */
	public final boolean fillForm(final FileHelper.DocumentFile src, boolean isSerbian, OutputStream outputStream)  {

		InputStream inputStream = null;
		try {
			if (src.uri != null) {
				inputStream  = activity.getContentResolver().openInputStream(src.uri);
			} else {
				File file = src.getFile();
				inputStream = new FileInputStream(file);  
			}			
																					
			reader = new PdfReader(inputStream);
			
			boolean complicatedPDF = false;
			// When the reader finds no fields but the catalog has an AcroForm, every page's
			// annotation references are added to its Fields array, so the stamper's field set can
			// see them.
			AcroFields readerFields = reader.getAcroFields();
			
		    // See if there are fields that were not identified
		  	if (readerFields.getFields().size() == 0)
		  	{
		  		PdfDictionary catalog = reader.getCatalog();	
		  		PdfDictionary acroForm = catalog.getAsDict(PdfName.ACROFORM);
		
		  		if (acroForm != null) {
		  			PdfArray fieldArray = acroForm.getAsArray(PdfName.FIELDS);
		  			complicatedPDF = true;
		
		  			for (int i = 1; i <= reader.getNumberOfPages(); i++) {		   		   
		  				PdfDictionary page = reader.getPageN(i);		   	    	 
		  				PdfArray annots    = page.getAsArray(PdfName.ANNOTS);		
		  				if (annots == null)
		  					continue;
		  				
		  				for (int j=0; j < annots.size(); j++) 
		  					fieldArray.add(annots.getAsIndirectObject(j));
		  			}        	    	
		  		}	    	 
		  	}			  			  	
		  				  	
		  	stamper = new PdfStamper(reader, outputStream); 
		  	fields = stamper.getAcroFields();

		  	// Appearances are generated for such forms so that values set later are drawn.
		  	if(complicatedPDF) 			fields.setGenerateAppearances(true);
			
			if (!hasFields()) {
				// The dialog is posted to the UI thread, whichever thread runs fillForm.
				activity.runOnUiThread(new PdfResultNotifier(PdfFormFiller.this, src)); 

				return false;
			}
			
			if (isSerbian) {	
				setUnicodeSupport();
			}
			return true;
		} catch (FileNotFoundException fileEx) {
			// A missing source shows a message instead of an error report.
			ErrorReporter.showMessage(activity, 2131624047);
		} catch (Exception ex) {
			ErrorReporter.report(ex, activity);
		} finally {
			FileHelper.closeQuietly(inputStream);
		}
		return false;
	}

    /**
     * Loads an embedded font from the assets with Identity-H encoding. It is registered as the
     * substitution font, used when a field's own font lacks a glyph.
     */
    private void setUnicodeSupport() throws DocumentException, IOException
    {
        BaseFont bf = BaseFont.createFont("assets/Kelvinch-Roman.otf", BaseFont.IDENTITY_H, true);
        fields.addSubstitutionFont(bf);
    }
    
    /**
     * Opens a reader and the field set without a stamper, for reading only. Any failure returns
     * false without a report, and the stream and descriptor are closed in finally.
     */
    public boolean openSource(FileHelper.DocumentFile fileOpened) {
		boolean openSuccess = false;

		if(fileOpened.uri != null) {
			FileInputStream inputStream = null;
			ParcelFileDescriptor pdfFile = null;
			try {
				pdfFile =
						activity.getContentResolver().openFileDescriptor(fileOpened.uri, "r");

				inputStream = new FileInputStream(pdfFile.getFileDescriptor());
				reader = new PdfReader(inputStream);
				fields = reader.getAcroFields();
				openSuccess = true;
			} catch (Throwable ex) {
				openSuccess = false;
			} finally {
				FileHelper.closeQuietly(inputStream);								
				FileHelper.closeQuietly(pdfFile);
			}				
		} else {
			String path = fileOpened.getFile().getAbsolutePath();

			try {
				reader = new PdfReader(path);
				fields = reader.getAcroFields();
				openSuccess = true;
			} catch (Throwable ex) {
				openSuccess = false;				
			}
		}			
		return openSuccess;
	}

	/**
	 * Does nothing unless fillForm left a stamper. Each text field is filled with its own name.
	 * The result is saved under a NotRecognized_ name when no target is set yet, everything is
	 * released, and then a dialog offers to send a report with the target's attachment.
	 */
	public void finishAndNotify() {
		if (stamper == null)
			return;

		try {
			Set<String> fieldKeys = fields.getFields().keySet();
			for (String fieldName : fieldKeys) {
				System.out.println(fieldName);
				int fieldType = fields.getFieldType(fieldName);

				switch (fieldType) {
				 case AcroFields.FIELD_TYPE_CHECKBOX:
				 case AcroFields.FIELD_TYPE_COMBO:
					 fields.getField(fieldName);
					 break;
				 case AcroFields.FIELD_TYPE_NONE:
					 break;
				 case AcroFields.FIELD_TYPE_TEXT:
					fields.setField(fieldName, fieldName);                                                      
					break;
				 case AcroFields.FIELD_TYPE_LIST:
					break;
				 case AcroFields.FIELD_TYPE_PUSHBUTTON:
					 break;
				 case AcroFields.FIELD_TYPE_RADIOBUTTON:
					break;
				 case AcroFields.FIELD_TYPE_SIGNATURE:
					break;
				 default:
					break;
				}
			}
		} catch (Exception ex) {
			ErrorReporter.report(ex, activity);
		}

		// Only a fill made in memory has no target. For example, a source named tax.pdf gives
		// NotRecognized_tax.pdf, which toPdfName then sanitises and extends.
		if(target == null) {
			saveTo(FileHelper.getExportXlsTarget(activity), "NotRecognized_".concat(source.uri != null? FileHelper.queryDisplayName(activity, source.uri): source.getFile().getName()));
		}

		release();					

    	activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity)
				.setTitle(2131624613)
				.setMessage(StringUtils.getString(activity, 2131624612, 2131624022))
				.setCancelable(false)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							ErrorReporter.sendReport(activity, 2131624613,
									activity.getString(2131624613).concat(" (").concat(ErrorReporter.getAppVersion(activity)).concat(")"),
									activity.getString(2131624612), target.attachment, "support@forms.example");
						} catch (Exception ex) {
							ErrorReporter.report(ex, activity);
						}							
					}
				})
				.setNegativeButton(android.R.string.no, null)
				.show();
			}
    	});    		    		    	
	}
}
