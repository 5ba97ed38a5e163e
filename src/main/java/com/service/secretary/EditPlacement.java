/*
 * A counter widget built from an editable number field, a read-only copy of that number, a plus
 * button that also carries a caption, and a minus image button. A plus click adds one and a long
 * press on plus adds ten. A minus click subtracts one and a long press on minus clears the field.
 * Every new value goes through setValue, which blanks the field instead of showing zero unless
 * allowZero is set, and which drops the sign unless absoluteValues is set. Button actions notify
 * buttonListener. changeListener is attached to text edits on first registration. A previous value
 * can be shown as a grey second line on the plus button and saved to or restored from a Bundle.
 */
package com.service.secretary;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core.StyleableIds;
import com.service.common.DialogUtils;

public class EditPlacement
  extends RelativeLayout
{
  /**
   * Mirrors valueText and is shown in its place when the field is read-only; every write to
   * valueText in this class is copied here.
   */
  public TextView valueView;
  public EditText valueText;
  public Button buttonPlus;
  public ImageButton buttonMinus;
  /**
   * Plain first line of the plus button text; resetPreviousValue and setPreviousValue rebuild the
   * button text from it, so it must be set before either is called.
   */
  public String caption;

  public boolean textReadonly = false;
  public boolean allowZero = false;
  /**
   * When true, values keep their sign and minus may step below zero; when false, setValue stores
   * Math.abs of the value and minus stops at zero.
   */
  public boolean absoluteValues = false;

  public interface ButtonClickListener
  {
    void onButtonClicked(View buttonView);
  }
  /**
   * Null means no previous value is shown on the plus button or written by saveState.
   */
  public Integer previousValue = null;
  public ButtonClickListener buttonListener = null;
  public Context context;

  public interface ChangeListener
  {
    void onChanged(EditPlacement source);
  }
  public ChangeListener changeListener = null;
  /**
   * Ensures only one TextWatcher is ever attached to valueText, however often setOnChangeListener
   * is called.
   */
  private boolean changeWatcherAdded = false;

  //=============================================================================================
  public EditPlacement(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    // Inflated with attachToRoot true, so the child views below are found through this layout's
    // own findViewById.
    LayoutInflater.from(context).inflate(R.layout.service_placement_edit, this, true);
    this.context = context;

    valueText = findViewById(R.id.TxtValue);
    valueView = findViewById(R.id.ViewValue);

    buttonPlus = findViewById(R.id.BtnPlus);
    buttonMinus = findViewById(R.id.BtnMinus);

    // Routes plus clicks through performClick, so a programmatic performClick steps the value
    // exactly like a tap.
    buttonPlus.setOnClickListener(new View.OnClickListener()
      { @Override
        public void onClick(View view)
        { performClick();
        }
      });

    buttonMinus.setOnClickListener(new View.OnClickListener()
      { @Override
        public void onClick(View view)
        { boolean stepped = false;
          int value = getValue();
          // Steps only from a positive value, or from any value when negatives are allowed.
          // Example: at 1 with allowZero false the value becomes 0 and the field is cleared; with
          // allowZero it shows 0. At 0 with absoluteValues false nothing changes and no listener
          // is called.
          if (value > 0 || absoluteValues)
          { value--;
            if (value != 0 || allowZero)
              setValue(value);
            else
              clearValue();
            stepped = true;
          }
          if (stepped)
              fireButtonClick(EditPlacement.this);
        }
      });

    buttonPlus.setOnLongClickListener(new View.OnLongClickListener()
      { @Override
        public boolean onLongClick(View v)
        { int value = getValue();
          // Long press jumps by ten, for example 7 becomes 17, then notifies the listener.
          value += 10;
          setValue(value);
          fireButtonClick(EditPlacement.this);
          return true;
        }
      });

    buttonMinus.setOnLongClickListener(new View.OnLongClickListener()
      { @Override
        public boolean onLongClick(View view)
        { clearValue();
          fireButtonClick(EditPlacement.this);
          return true;
        }
      });

    // The indexes below are positions in StyleableIds.tripleAttrs, so reordering that array
    // changes which attribute each read returns.
    TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableIds.tripleAttrs);

    // Index 0 is read as absoluteValues, 1 as the caption and 2 as the read-only flag.
    caption = typedArray.getString(1);
    boolean textReadonly = typedArray.getBoolean(2, false);
    absoluteValues = typedArray.getBoolean(0, false);

    typedArray.recycle();

    // Only a true flag is applied; otherwise the field keeps the editable state from the layout.
    // The local flag reaches the field through setTextReadonly.
    if (textReadonly)
      setTextReadonly(true);

    // The caption may be null if the attribute is absent, leaving the plus button without text.
    buttonPlus.setText(caption);

  } // EditPlacement

  //=============================================================================================
  public static void fireButtonClick(EditPlacement placement)
  { if (placement.buttonListener != null)
      placement.buttonListener.onButtonClicked(placement);
  } // FireButtonClick

  //=============================================================================================
  @Override
  public boolean performClick()
  { int value = getValue();
    // Adds one through setValue, so for example 0 becomes 1 and the text view mirror is updated
    // too.
    setValue(value+1);
    if (buttonListener != null)
      buttonListener.onButtonClicked(this);
    return true;
  } // PerformClick

  //=============================================================================================
  public void clearValue()
  { valueText.getText().clear();
    // Both views are cleared so the read-only copy never shows a stale number.
    valueView.setText(null);
  } // ClearValue

  //=============================================================================================
  public void resetPreviousValue()
  { previousValue = null;
    // Drops the grey previous-value line by showing the plain caption again.
    buttonPlus.setText(caption);
  } // ResetPreviousValue

  //=============================================================================================
  public void saveState(Bundle outState, String prefix)
  { if (previousValue != null)
      outState.putInt(prefix + "Prev", previousValue);
  } // SaveState

  //=============================================================================================
  public void restoreState(Bundle savedInstanceState, String prefix)
  { String key = prefix + "Prev";
    // Only restores when saveState wrote the key; setPreviousValue then rebuilds the plus button
    // text from the current caption.
    if (savedInstanceState.containsKey(key))
      setPreviousValue(savedInstanceState.getInt(key));
  } // RestoreState

  //=============================================================================================
  public Button getButtonPlus()
  { return buttonPlus;
  } // getButtonPlus

  //=============================================================================================
  public int getValue()
  { return DialogUtils.getEditTextInt(valueText);
  } // GetValue

  //=============================================================================================
  @Override
  public void setEnabled(boolean enabled)
  { buttonPlus.setEnabled(enabled);
    buttonMinus.setEnabled(enabled);
    valueView.setEnabled(enabled);
    // The edit field is left alone while read-only, so disabling and re-enabling the widget cannot
    // make a read-only field editable.
    if (!textReadonly)
    { valueText.setEnabled(enabled);
      if (enabled)
        valueText.setFocusableInTouchMode(enabled);
      else
        valueText.setFocusable(enabled);
    }
    // The drawables are loaded again on each call and dimmed only when disabled, so enabling again
    // shows them at full alpha.
    Drawable drawPlus = context.getResources().getDrawable(R.drawable.com_ic_plus_grey_36dp);
    Drawable drawMinus = context.getResources().getDrawable(R.drawable.ic_minus_grey_36dp);
    int colorId = R.color.com_ButtonCaption_grey;
    if (!enabled)
    { colorId = R.color.com_ButtonPressed_grey;
      DialogUtils.applyAlpha(drawPlus, false);
      DialogUtils.applyAlpha(drawMinus, false);
    }
    buttonPlus.setTextColor(context.getResources().getColor(colorId));
    buttonPlus.setCompoundDrawablesWithIntrinsicBounds(drawPlus, null, null, null);
    buttonMinus.setImageDrawable(drawMinus);
  } // setEnabled

  //=============================================================================================
  public void setCaption(int stringId)
  { caption = context.getString(stringId);
    // Replaces the whole plus button text, hiding any shown previous value while previousValue
    // stays set.
    buttonPlus.setText(stringId);
  } // SetCaption

  //=============================================================================================
  public void setCaption(String text)
  { caption = text;
    buttonPlus.setText(text);
  } // SetCaption

  //=============================================================================================
  public void setError(CharSequence text)
  { buttonPlus.setError(text);
  } // SetErro(CharSequence text)

  //=============================================================================================
  public void setOnBtnMinusClickListener(OnClickListener listener)
  { buttonMinus.setOnClickListener(listener);
  } // SetOnBtnMinusClickListener

  //=============================================================================================
  public void setOnBtnMinusLongClickListener(OnLongClickListener listener)
  { buttonMinus.setOnLongClickListener(listener);
  } // SetOnBtnMinusLongClickListener

  //=============================================================================================
  public void setOnBtnPlusClickListener(OnClickListener listener)
  { buttonPlus.setOnClickListener(listener);
  } // SetOnBtnPlusClickListener

  //=============================================================================================
  public void setOnBtnPlusLongClickListener(OnLongClickListener listener)
  { buttonPlus.setOnLongClickListener(listener);
  } // setOnBtnPlusLongClickListener


  //=============================================================================================
  public void setOnButtonClickListener(ButtonClickListener listener)
  { buttonListener = listener;
  } // SetOnButtonClickListener

  //=============================================================================================
  public void setOnChangeListener(ChangeListener listener)
  { changeListener = listener;
    // Later calls only swap changeListener, which the single watcher reads on every edit.
    if (changeWatcherAdded)
      return;
    changeWatcherAdded = true;
    valueText.addTextChangedListener(new TextWatcher()
      { @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        } // beforeTextChanged

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        } // onTextChanged

        @Override
        public void afterTextChanged(Editable s)
        { if (changeListener != null)
            changeListener.onChanged(EditPlacement.this);
          // Any text change clears the error on the plus button, including changes made by
          // setValue or clearValue.
          setError(null);
        } // afterTextChanged
      }); // addTextChangedListener
  } // SetOnChangeListener

  //=============================================================================================
  public void setPreviousValue(int value)
  { previousValue = value;
    StringBuilder sb = new StringBuilder();
    // Builds two HTML lines: the caption, then a grey line holding a formatted string resource
    // filled with previousValue.
    sb.append(caption).append("<br></br>").append("<font color=\"#A9A9A9\">").append( context.getString(2131624595, previousValue) ).append("</font>");
    buttonPlus.setText( Html.fromHtml(sb.toString()) );
  } // SetPreviousValue

  //=============================================================================================
  public void setTextReadonly(boolean readonly)
  { textReadonly = readonly;
    // Read-only disables and unfocuses the field; editable restores focus on touch.
    valueText.setEnabled(!readonly);
    if (!readonly)
      valueText.setFocusableInTouchMode(!readonly);
    else
      valueText.setFocusable(!readonly);
    if (readonly)
    { valueView.setText(valueText.getText());
      valueText.setVisibility(INVISIBLE);
      valueView.setVisibility(VISIBLE);
    } // if
    else
    { valueText.setVisibility(VISIBLE);
      valueView.setVisibility(GONE);
    } // esle
  } // SetTextReadonly

  //=============================================================================================
  public void setValue(Integer value)
  { if (value != null && (value != 0 || allowZero))
    { Integer newValue = absoluteValues ? value : Math.abs(value);
      valueText.setText(String.valueOf(newValue));
      valueView.setText(valueText.getText());
    } // if
    else
      clearValue();
  } // SetValue

} // End "EditPlacement" class definition
