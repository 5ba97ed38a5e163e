/*
 * Builds click listeners and summaries for PDF settings preferences, using the context and
 * activity inherited from PreferenceBase. Size preferences open a dialog that pairs a text field
 * with an autosize checkbox. There, an empty value or "0" means autosize and shows a localized
 * label as the summary. Text preferences open a typed input dialog. Each OK saves the input under
 * the preference key and refreshes the summary.
 */
package app.pdf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.service.common.DialogUtils;
import com.service.common.preferences.PreferenceBase;
import com.service.secretary.R;

import util.StringUtils;

public class PdfSettingsPreference extends PreferenceBase
{

	public PdfSettingsPreference(PreferenceActivity activity) {
	    super(activity);
    }

	public PdfSettingsPreference(PreferenceFragment fragment) {
	    super(fragment);
    }

	/**
	 * For example, "" and "0" are autosize, while "00" and "12" are not.
	 */
	private boolean isAutosize(String val) {
		return StringUtils.isEmpty(val) || val.equals("0");
	}
	
	private void setSummary(String stringVal, Preference pref) {
		pref.setSummary(stringVal);
	}

	private void setSummarySize(String sizeVal, Preference pref) {
		if(isAutosize(sizeVal)) {
			sizeVal = mContext.getString(2131624609);
		}
		pref.setSummary(sizeVal);
	}

	/**
	 * Returns false without a dialog once the boolean under askedPref is true. Otherwise it builds
	 * the message from string resources, shows it with a don't-show option tied to askedPref, and
	 * returns true.
	 */
	public static boolean showDialogRecommendedForm(Context context, int msgHeader, String askedPref, DialogInterface.OnClickListener dialogListener) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		if(settings.getBoolean(askedPref, false))
			return false;			
		
		String message = StringUtils.concat(StringUtils.getStrings(context, 2131624620, 2131624621), " ", context.getString(2131624622),
				context.getString(2131624623), context.getString(2131624624), context.getString(2131624625), " ", context.getString(2131624165)
		);
		DialogUtils.showDialogWithDontShow(context, msgHeader, message, askedPref, dialogListener);			
		return true;
	}

	
	public Preference.OnPreferenceClickListener getSizeClickListener() {
		return new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(final Preference preference) {
				// Falls back to the summary text. When that text is the autosize label, the field
				// opens empty.
				String val = PreferenceManager.getDefaultSharedPreferences(mContext).getString(
						preference.getKey(), preference.getSummary().toString());
				if(val.equals(mContext.getString(2131624609)))
					val = "";

				View dialogView = DialogUtils.inflateThemed(mActivity, R.layout.pdf_dialog_sizefont);
				final EditText txtInput = (EditText) dialogView.findViewById(R.id.txtInput);
				final AppCompatCheckBox chkAutoSize = (AppCompatCheckBox) dialogView.findViewById(R.id.chkAutosize);
				chkAutoSize.setChecked(isAutosize(val));							
				// Ticking the box clears the text and typing unticks it, so the dialog never holds
				// both a size and autosize.
				chkAutoSize.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(isChecked) 
							txtInput.getText().clear();					
					}});
				
				DialogUtils.OkCallback callback = new DialogUtils.OkCallback() {
	                    @Override
	                    public void onOkClicked(int actionType, String inputText) {
	        				// The raw input is saved, so an empty entry is stored as empty and
	        				// shown as the autosize label.
	        				saveSettings(preference.getKey(), inputText);									                
	        				setSummarySize(inputText, preference);
	                    }
	            };				
				DialogUtils.showTextInputDialog(dialogView, txtInput, val, mActivity.getString(2131624614), preference.getTitle().toString(), mActivity, 0, callback);			
				
				// Registered after showTextInputDialog has received val; from then on, any
				// non-empty text unticks the box.
				txtInput.addTextChangedListener(new TextWatcher() { 
					@Override public void afterTextChanged(Editable s) { }
					@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		            @Override 
		            public void onTextChanged(CharSequence s, int start, int before, int count)
		            {
		                if (s.length() > 0) {
		                	chkAutoSize.setChecked(false);
		                }
		            } });
		        
				
				return true;
			}
		};

	}	

	/**
	 * headerTipId names the string shown as the dialog tip. Input is plain text with each word
	 * capitalised.
	 */
	public Preference.OnPreferenceClickListener getStringClickListener(final int headerTipId) {
		return new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(final Preference preference) {

				final String val = PreferenceManager.getDefaultSharedPreferences(mContext).getString(
						preference.getKey(), "");							
				
				DialogUtils.OkCallback callback = new DialogUtils.OkCallback() {
	                    @Override
	                    public void onOkClicked(int actionType, String inputText) {
	        				saveSettings(preference.getKey(), inputText);									                
	        				setSummary(inputText, preference);
	                    }
	            };				
				DialogUtils.showTypedInputDialog(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, val, mActivity.getString(headerTipId), preference.getTitle().toString(), mActivity, 0, callback);			
    		
				return true;
			}
		};

	}
	
	
	/**
	 * Reads the stored size, using the text of stringId as the default, and sets the summary of
	 * the preference found by key.
	 */
	public void setSummarySize(SharedPreferences sharedPreferences, String key, final int stringId) {
		String sizeVal = sharedPreferences.getString(key, mContext.getString(stringId));
		Preference pref = findPreference(key);
		setSummarySize(sizeVal, pref);
	}
	

   
}
