/*
 * A text view showing a captioned phone number or email address. setPhone and setEmail choose the
 * kind and pass to setContact, which stores the value and caption and shows or hides the view. A
 * click opens the dialer or an email composer for the stored value, and a long click copies the
 * value to the clipboard with the caption as label.
 */
package com.service.common.widgets;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import util.ErrorReporter;
import util.StringUtils;

//Visualizza un campo di testo 
@SuppressLint("AppCompatCustomView")
public class TextViewContact extends TextView {
	
	private String contactValue;
	private String caption;
	public boolean isEmail;
	
	public TextViewContact(Context context, AttributeSet attrs) {
		super(context, attrs);
		setListener(context);
	}
	
	private void setListener(final Context context) {
		this.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// Clicks before any value has been set do nothing.
					if(StringUtils.isEmpty(contactValue)) return;
					
					if(isEmail) {
						try {
							context.startActivity(new Intent(Intent.ACTION_SENDTO,
									Uri.fromParts("mailto", contactValue, null)));
						} catch(Exception e) {
							ErrorReporter.report(e, context);
						}
					} else {
						// ACTION_DIAL only fills in the dialer with the number; the user still
						// places the call.
						Intent call = new Intent(Intent.ACTION_DIAL);
						call.setData(Uri.parse("tel:" + contactValue));
						context.startActivity(call);
					}
				} catch(Exception e) {
					ErrorReporter.report(e, context);
				}
			}
		});
		
		this.setOnLongClickListener(new OnLongClickListener() {
			
			public boolean onLongClick(View v) {
				String label = caption;
				String value = contactValue;
				boolean copied = false;
				try {
					if(!StringUtils.isEmpty(value)) {
						ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
						if(clipboard != null) {
							clipboard.setPrimaryClip(ClipData.newPlainText(label, value));
							// A toast confirms the copy.
							ErrorReporter.showToast(context, context.getString(2131624166), 0);
							copied = true;
						}
					}
				} catch(Exception e) {
					ErrorReporter.report(e, context);
				}
				// The long press is consumed only when something was copied.
				return copied;
			}
		});
	}
	
	public boolean setPhone(String phone, int captionID) {
		isEmail = false;
		return setContact(phone, captionID);
	}
	
	public boolean setEmail(String email, int captionID) {
		isEmail = true;
		return setContact(email, captionID);
	}
	
	public boolean setContact(String value, int captionResource) {
		// An empty value hides the view and clears its text, but the previous value and caption
		// stay stored.
		if(StringUtils.isEmpty(value))
		{
			this.setVisibility(GONE);
			this.setText("");
			return false;
		}
		
		this.setVisibility(VISIBLE);
		
		final String caption = this.getContext().getString(captionResource);
		contactValue = value;
		this.caption = caption;
		
		// The shown text is built by formatting the caption together with the value.
		this.setText(StringUtils.format(this.getContext(), caption, value));
		return true;
	}
}
