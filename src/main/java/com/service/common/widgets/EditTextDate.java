/*
 * A date entry field built from a text box and a calendar button, holding the parsed date in
 * `date` while `textChanged` marks typed text not yet parsed. Typing only sets the flag. Losing
 * focus, an editor action, a button click, getDate and isInvalid parse through commitInput, and
 * several of them reset to an empty date when non-empty text fails to parse. refresh writes the
 * date back as display text, clears the flag and error, and calls the changed listener. The button
 * opens a dialog picker seeded with the current date or today, and confirming it replaces the date
 * and refreshes.
 */
package com.service.common.widgets;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.service.common.DateUtils;
import com.service.common.DateUtils.ServiceDate;
import com.service.common.DialogUtils;
import com.service.common.DialogUtils.EmptyCallback;
import com.service.common.preferences.LanguagePreference;
import com.service.secretary.R;

import app.core.DatePickerClickListener;
import app.core.ResourcesWrapperContext;
import app.core.StyleableIds;
import util.ErrorReporter;
import util.StringUtils;

public class EditTextDate extends RelativeLayout {
	
	public static final int unset = 0;
	
	private EditText dateEdit;
	private ImageButton dateButton;
	private ServiceDate date;
	/**
	 * True after any edit since the last refresh; while false, commitInput skips parsing and keeps
	 * the current date.
	 */
	private boolean textChanged;
	public Context context;
	private EmptyCallback changedListener = null;
	
	public EditTextDate(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.com_edit_date, this, true);
		
		dateEdit = (EditText) findViewById(R.id.txtData);
		dateButton = (ImageButton) findViewById(R.id.BtnData);
		
		// Without the expected text box the constructor stops here, leaving no listeners and a
		// null context; getBaseline copes with this case.
		if(dateEdit==null) return;
		
		if(attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.androidAttrs);
			// Index 1 of the shared attribute array supplies the hint text.
			dateEdit.setHint(a.getString(1));
			a.recycle();
		}
		
		dateEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				textChanged = true;
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		dateEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Leaving the field parses pending text and clears text that fails to parse;
				// entering it with a date selects the day part so it can be typed over.
				if(!hasFocus) {
					if(!commitInput())
						reset();
				} else if(!isDateEmpty())
					selectDateField();
			}
		});

		dateEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning true consumes the action while the text fails to parse, so default
				// handling of the action only runs for valid input.
				return !commitInput();
			}
		});
		
		// context is set before reset because refresh needs it to format the date; no changed
		// listener exists yet, so this first reset notifies no one.
		this.context = context;
		getId();
		reset();
		
		dateButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Pending text is parsed first, so the picker opens on what was typed rather than
				// on the previous date.
				if(!commitInput())
					reset();
				
				DatePickerDialog.OnDateSetListener callback = new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int month, int day) {
						// Year, month and day are stored exactly as the picker reports them, and
						// the same fields are fed back to init below, so stored months follow the
						// picker's numbering.
						date = new ServiceDate(year, month, day);
						refresh();
					}
				};
				
				ServiceDate d = date;
				if(isDateEmpty())
					d = DateUtils.getToday();
				
				Context dialogContext = EditTextDate.this.context;
				int sdk = Build.VERSION.SDK_INT;
				// Samsung devices on Android 5.0/5.1 get a wrapped context for the picker
				if(sdk >= 21 && sdk <= 22 && Build.MANUFACTURER.equalsIgnoreCase("samsung"))
					dialogContext = new ResourcesWrapperContext(dialogContext);
				
				View calendarView = ((LayoutInflater) dialogContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.com_calendar, null);
				DatePicker picker = (DatePicker) calendarView.findViewById(R.id.datePicker);
				picker.init(d.year, d.month, d.day, null);
				if(LanguagePreference.FirstDayOfWeekAvailable())
					picker.setFirstDayOfWeek(LanguagePreference.getFirstDayOfWeek(dialogContext));
				
				AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext).setView(calendarView).setTitle(null)
						.setPositiveButton(android.R.string.ok, new DatePickerClickListener(callback, picker))
						.setNegativeButton(android.R.string.cancel, null);
				
				boolean isLandscape = dialogContext.getResources().getBoolean(R.bool.com_isLandscape);
				boolean isLarge = dialogContext.getResources().getBoolean(R.bool.com_isLarge);
				// A title is only added before API 21, and then only in portrait or on large
				// screens.
				if(sdk < 21 && (!isLandscape || isLarge))
					builder.setTitle(DateUtils.getDatePickerTitle(dialogContext));
				
				// In landscape the layout params are set after show, once the view sits inside the
				// dialog, so it wraps its content; otherwise a style is applied to the builder's
				// theme before the dialog is shown.
				if(isLandscape) {
					builder.create().show();
					calendarView.setLayoutParams(new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
				} else {
					builder.getContext().getTheme().applyStyle(R.style.com_Theme_Window_NoMinWidth, true);
					builder.show();
				}
			}
		});

		dateButton.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Long press clears the date and moves focus to the text box; returning true keeps
				// a normal click from also firing.
				reset();
				dateEdit.requestFocus();
				return true;
			}
		});
	}
	
	public void reset() {
		date = new ServiceDate();
		refresh();
	}
	
	/**
	 * Pending text is parsed on read, and text that fails to parse empties the date, so callers
	 * never get the date from before the edit.
	 */
	public ServiceDate getDate() {
		if(!commitInput()) reset();
		return date;
	}
	
	public boolean isDateEmpty() {
		return date == null || date.isEmpty();
	}

	/** True when the text box holds any text, parsed or not. */
	public boolean hasValue() {
		return !StringUtils.isTextEmpty(dateEdit);
	}

	/** True when the typed text gives no date; the text stays as typed. */
	public boolean isInvalid() {
		// Unlike getDate this does not reset, so text that fails to parse stays visible for
		// correction; an empty field also counts as invalid.
		return !commitInput() || isDateEmpty();
	}
	
	/**
	 * Returns false only for non-empty text that parses to no date; no pending change, a
	 * successful parse or an empty field give true. Whenever parsing runs, `date` is replaced by
	 * its result.
	 */
	private boolean commitInput() {
		if(!textChanged) return true;
		
		date = new ServiceDate(dateEdit.getText().toString(), context);
		// A parse that gives no date passes only for an empty field. Either way
		// the text stays as typed and no listener fires.
		if(date.isEmpty())
			return StringUtils.isTextEmpty(dateEdit);
		
		// A successful parse rewrites the text in display form and notifies the listener.
		refresh();
		return true;
	}
	
	public void refresh() {
		dateEdit.setText(date.toDisplayString(context));
		// setText above triggers the watcher, which sets the flag; clearing it afterwards keeps
		// the text just written from being parsed again.
		textChanged = false;
		setError(null);

		// The listener fires on every refresh, so also on reset and on each setDate except the
		// String one, which fires only when its text parses.
		if(changedListener != null)
			changedListener.onChanged(this);
	}
	
	@Override
	public int getBaseline() {
		// When the inner text box is missing, the bottom edge stands in as baseline.
		if(dateEdit == null) return getTop() + getHeight();
		return dateEdit.getBaseline();
	}
	
	public void setDate(String date) {
		dateEdit.setText(date);
		// The result is dropped: text that fails to parse stays shown while the date becomes
		// empty.
		commitInput();
	}
	
	public void setDate(Long date) {
		this.date = new ServiceDate(date);
		refresh();
	}
	
	public void setDate(ServiceDate date) {
		this.date = date;
		refresh();
	}
	
	public void setDate(Bundle b) {
		loadDate(b, "");
	}
	
	public void loadDate(Bundle b, String prefix) {
		date = new ServiceDate(b, prefix);
		refresh();
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		// Only the two children change state, and the button icon is swapped for its
		// alpha-adjusted version.
		dateEdit.setEnabled(enabled);
		dateButton.setEnabled(enabled);
		dateButton.setImageDrawable(DialogUtils.getDrawableWithAlpha(context, R.drawable.com_ic_search_grey, enabled));
	}
	
	@Override
	public String toString() {
		// Returns the raw text, which may be typed and not yet parsed.
		return dateEdit.getText().toString();
	}

	public void setOnChangedListener(EmptyCallback callback) {
		changedListener = callback;
	}

	public void setError(CharSequence error) {
		dateEdit.setError(error);
	}

	public void selectDateField()
	{
		try {
			char[] format = LanguagePreference.getDateFormatOrder(context);
			if(format.length != 3) return;
			
			String[] fields = dateEdit.getText().toString().split("/");
			if(fields.length != 3) return;
			
			// The order from the language preference is walked until 'd', adding each earlier
			// field's length plus one for its slash. With order m, d, y and fields of lengths 2, 2
			// and 4, start becomes 3 and characters 3 to 5 are selected. If there is no 'd',
			// nothing is selected.
			int start = 0, field = 0;
			while(field < 3)
			{
				if(format[field] == 'd')
					break;
				
				start += fields[field].length() + 1;
				++field;
			}
			
			if(field < 3)
				dateEdit.setSelection(start, start + fields[field].length());
		}
		catch(Exception ex) {
			// Any failure is reported so focus handling carries on.
			ErrorReporter.report(ex, context);
		}
	}
}
