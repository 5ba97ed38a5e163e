/*
 * Combines an auto-complete text field with an image button whose icon and behaviour depend on
 * whether the field is empty. With an empty field, the button shows a search icon and a tap goes
 * straight to the click listener. Once text is typed, the icon turns into a chevron and a tap
 * opens a menu that can clear the text, open through the long-click listener, or run the click
 * listener. Layout attributes can preset the input type, hint and enabled state.
 */
package app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.service.common.DialogUtils;
import com.service.secretary.R;

import app.core.PopupMenuHolder;
import app.core.StyleableIds;
import util.StringUtils;

public class SearchView2 extends RelativeLayout {
	
	public Context context = null;
	/**
	 * Starts true and changes only through setBtnIcon, which the text watcher drives after every
	 * edit.
	 */
	public boolean searchMode = true;
	public AutoCompleteTextView textField = null;
	public ImageButton button = null;
	
	public View.OnClickListener clickListener = null;
	public View.OnLongClickListener longClickListener = null;
	
	private int getImageResource() {
		return searchMode ? R.drawable.com_ic_search_grey : R.drawable.com_ic_chevron_down;
	}
	
	/**
	 * Touches the button image only when the mode actually changes, so typing inside non-empty
	 * text sets no new resource.
	 */
	private void setBtnIcon(boolean searchMode) {
		if(this.searchMode != searchMode) {
			this.searchMode = searchMode;
			button.setImageResource(getImageResource());
		}
	}

	public SearchView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
		
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.com_autocompletetextview_search, this, true);
		
		textField = (AutoCompleteTextView) findViewById(R.id.txtAutoComplete);
		button = (ImageButton) findViewById(R.id.BtnSearch);
		
		// Suggestions start filtering after a single typed character.
		textField.setThreshold(1);		
		textField.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Leaving the field runs performValidation, so any validator given through
				// setValidator can correct the text.
				if (!hasFocus) {
					((AutoCompleteTextView)v).performValidation();
				}
			}
			
		});
		
		if (attrs != null) {
			TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableIds.androidAttrs);
			
			// attribute indexes: 0 enabled, 1 hint, 2 inputType
			int inputType = typedArray.getInt(2, textField.getInputType());
			// Without the attribute, the field keeps its current input type, because that is the
			// default passed to getInt.
			textField.setInputType(inputType);
			
			String hint = typedArray.getString(1);
			textField.setHint(hint);
			
			// Only a false value calls setEnabled, so the colours are left untouched for enabled
			// fields.
			boolean enabled = typedArray.getBoolean(0, true);
			if (!enabled)
				setEnabled(false);
			
			// Returns the attribute array to the system; it must not be read after this.
			typedArray.recycle();
		}
		
		textField.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				updateIcon();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			
			// Empty text selects search mode, and any text selects the chevron.
			private void updateIcon() {
				boolean emptyText = StringUtils.isEmpty(textField.getText());
				setBtnIcon(emptyText);
			}

		});
		
	}

	public void setAdapter(SimpleCursorAdapter adapter) {
		textField.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	public void setValidator(AutoCompleteTextView.Validator validator) {
		textField.setValidator(validator);
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		textField.setOnItemClickListener(listener);
	}
	
	/**
	 * Stores the listener in a field that the button handler reads at tap time, so a later call
	 * swaps the action.
	 */
	public void setOnClickSearchListener(final OnClickListener listener) {
		clickListener = listener;
		
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				if (StringUtils.isEmpty(textField.getText())) {
					if (clickListener != null)
						clickListener.onClick(SearchView2.this.button);
				} else {
					PopupMenuHolder popupMenu = new PopupMenuHolder(context
								, SearchView2.this.button
								, R.menu.com_button_search
								, Gravity.END);
					
					// The open item is hidden unless a long-click listener is set; otherwise its
					// title is formatted with an empty argument.
					if(longClickListener == null)
						popupMenu.menu.findItem(R.id.com_menu_open).setVisible(false);
					else
						popupMenu.menu.findItem(R.id.com_menu_open).setTitle(context.getString(2131624252, ""));

					popupMenu.callback = new PopupMenuHolder.ItemSelectedCallback() {
						@Override
						public boolean onMenuItemSelected(MenuItem menuItem) {
							int id = menuItem.getItemId();
							// Open returns whatever the long-click listener returns, clear empties
							// the field, and any other item acts like a tap on an empty field.
							if (id == R.id.com_menu_open)
								return longClickListener.onLongClick(SearchView2.this.button);
							if (id == R.id.com_menu_clear)
								setText("");
							else if (clickListener != null)
								clickListener.onClick(SearchView2.this.button);
							return true;
						}
					};
					
					popupMenu.menuHelper.show();
				}
			}

		});
	}
	
	public void setOnLongClickSearchListener(final OnLongClickListener listener) {
		longClickListener = listener;
		// Also registers the listener for a real long press on the button, not only for the menu's
		// open item.
		button.setOnLongClickListener(listener);
	}
	
	public void setText(CharSequence text) {
		textField.setText(text);
		// Closes the suggestion list that changing the text may open.
		textField.dismissDropDown();
	}
	
	public CharSequence getHint() {
		return textField.getHint();
	}
	
	public CharSequence getText() {
		return textField.getText();
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		textField.setEnabled(enabled);
		
		int hintColorId = enabled
					? R.color.com_edittextbox_hint 
					: R.color.com_edittextbox_hint_disabled;
		
		int textColorId = enabled 
					? R.color.com_edittext_textcolor 
					: R.color.com_edittext_textcolor_disabled;
		
		textField.setHintTextColor(DialogUtils.getCompatColor(context, hintColorId));
		textField.setTextColor(DialogUtils.getCompatColor(context, textColorId));
		
		button.setEnabled(enabled);
		// Redraws the current mode's icon with an alpha that depends on the enabled state.
		button.setImageDrawable(DialogUtils.getDrawableWithAlpha(context, getImageResource(), enabled));
	}
	
	public void setError(CharSequence text) {
		textField.setError(text);
	}

	@Override
	public int getBaseline() {
		return textField.getBaseline();
	}
	
	public EditText getTextView() {
		return textField;
	}
}
