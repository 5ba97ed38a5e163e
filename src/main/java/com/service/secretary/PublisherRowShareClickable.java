/*
 * Checkable list row that hides its share button while checked and shows it while unchecked. The
 * button is looked up once, on the first setChecked call, and then cached in the field.
 */
package com.service.secretary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import app.widget.CheckableImageLayout;

public class PublisherRowShareClickable
  extends CheckableImageLayout
{
  public View shareButton = null;

  //=============================================================================================
  public PublisherRowShareClickable(Context context, AttributeSet attrs)
  { super(context, attrs);
  } // PublisherRowShareClickable

  //=============================================================================================
  @Override
  public void setChecked(boolean set)
  { super.setChecked(set);
    if (shareButton == null)
      shareButton = findViewById(R.id.BtnShare);
    // The share button uses GONE while checked, so it frees its space in the row.
    shareButton.setVisibility(set ? View.GONE : View.VISIBLE);
  } // setChecked

} // End "PublisherRowShareClickable" class definition
