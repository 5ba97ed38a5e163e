/*
 * Handles taps on a contact button. With no contact chosen it opens the picker at once; otherwise
 * it offers a three-item dialog.
 */
package app.widget;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.service.common.widgets.ButtonContact;

public class ContactButtonClickListener implements View.OnClickListener {
	public final ButtonContact contactButton;
	
	public ContactButtonClickListener(ButtonContact contactButton) {
		this.contactButton = contactButton;
	}

	@Override
	public void onClick(View v) {
		if (contactButton.contactUri == null) {
			ButtonContact.startContactPicker(contactButton);
		} else {
			// The three labels are read from the button's context each time the dialog opens.
			CharSequence[] items = {
				contactButton.context.getString(2131624161),
				contactButton.context.getString(2131624162),
				contactButton.context.getString(2131624163),
			};
			
			new AlertDialog.Builder(contactButton.context)
				.setTitle(2131624160)
				.setItems(items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Choice 0 reopens the picker, 1 clears the chosen contact, and any other
						// index, here the third item, calls resolveContactId on the button.
						switch(which) {
						case 0:
							ButtonContact.startContactPicker(contactButton);
							break;
						case 1:
							ButtonContact.clearContact(contactButton);
							break;
						default:
							contactButton.resolveContactId();
							break;
						}					
					}
					
				})
				.show();
		}
	}
	
}
