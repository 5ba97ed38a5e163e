/*
 * Checkable list row that hides its favorite image and its baptism and birthday texts while
 * checked. When the row is unchecked, the favorite image shows again, and each text shows only if
 * it is non-empty. The child views are looked up once, on the first setChecked call, and then
 * cached in the fields.
 */
package com.service.secretary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.widget.CheckableImageLayout;
import util.StringUtils;

public class PublisherRowClickable
  extends CheckableImageLayout
{
  public ImageView favoriteImage = null;
  public TextView baptismText = null;
  public TextView birthdayText = null;

  //=============================================================================================
  private void setTextVisibility(TextView textView)
  { int visibility = !checked && !StringUtils.isEmpty(textView.getText()) ? View.VISIBLE : View.GONE;
    textView.setVisibility(visibility);
  } // setTextVisibility

  //=============================================================================================
  public PublisherRowClickable(Context context, AttributeSet attrs)
  { super(context, attrs);
  } // PublisherRowClickable

  //=============================================================================================
  @Override
  public void setChecked(boolean set)
  { super.setChecked(set);

    // Views are looked up on first use
    if (favoriteImage == null)
      favoriteImage = findViewById(R.id.ImageFavorite);
    // Shown only while unchecked.
    favoriteImage.setVisibility(set ? View.GONE : View.VISIBLE);

    if (baptismText == null)
      baptismText = findViewById(R.id.txtBaptism);
    setTextVisibility(baptismText);

    if (birthdayText == null)
      birthdayText = findViewById(R.id.txtBirthday);
    setTextVisibility(birthdayText);

  } // setChecked

} // End "PublisherRowClickable" class definition
