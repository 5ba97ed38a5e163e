/*
 * A numeric text box whose changed listener fires at most once per round of edits: the watcher
 * only sets `textChanged`, and losing focus or an editor action calls notifyChanged, which clears
 * the flag and then calls the listener. getDouble and getFloat fall back to 0 for empty or
 * unparseable text, and setValue writes the number as text, which counts as an edit.
 */
package com.service.common.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.service.common.DialogUtils;
import com.service.common.DialogUtils.EmptyCallback;

import util.StringUtils;

public class EditTextNumber extends EditText {
	
	public static final int unset = 0;
	
	private EmptyCallback changedListener = null;
	private boolean textChanged;
	
	public EditTextNumber(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Decimal input stays only when the XML asks for exactly number plus decimal; any other
		// type, signed included, becomes plain integer input.
		if(this.getInputType() != (EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_FLAG_DECIMAL)) {
			this.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
		}
		
		this.addTextChangedListener(new TextWatcher() {
			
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
		
		this.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				if(!hasFocus) {
					notifyChanged(EditTextNumber.this);
				}
				else
				{
					if(EditTextNumber.this.getText().length() != 0)
					{
						// Selecting the existing text on focus lets typing replace it outright.
						EditTextNumber.this.selectAll();
					}
				}
				
			}
		});
		
		this.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				notifyChanged(EditTextNumber.this);
				// Returning false lets the default editor action run after notifying.
				return false;
			}
			
		});
		
		// Any text from the layout is discarded, and the flag is cleared after it, so the clear
		// itself does not count as a change.
		this.getText().clear();
		this.textChanged = false;
	}
	
	/**
	 * Always returns true; neither caller uses the result.
	 */
	private static boolean notifyChanged(EditTextNumber e) {
		if(e.textChanged) {
			e.textChanged = false;
			
			if(e.changedListener != null)
				e.changedListener.onChanged(e);
		}
		
		return true;
	}
	
	public double getDouble() { 
		double result = 0;
		String s = this.getText().toString();
		if(!StringUtils.isEmpty(s)) {
			try {
				// Example: "2.5" gives 2.5, while "abc" throws and falls back to 0.
				result = Double.valueOf(s);
			}
			catch(Exception e) {
				result = 0;
			}
		}
		return result;
	}
	
	public float getFloat() {
		return (float) this.getDouble();
	}
	
	public int getInt() {
		return DialogUtils.parseIntSafe(this.getText().toString());
	}
	
	public void setValue(float value) {
		// String.valueOf keeps a decimal part for float and double, so 3f shows as "3.0"; setText
		// marks the text changed, so the listener fires at the next focus loss or editor action.
		this.setText(String.valueOf(value));
	}

	public void setValue(double value) {
		this.setText(String.valueOf(value));
	}
	
	public void setValue(int value) {
		this.setText(String.valueOf(value));
	}

	public void setOnChangedListener(EmptyCallback callback) {
		changedListener  = callback;
	}
}
