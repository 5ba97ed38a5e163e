/*
 * Supplies the cursor of matching e-mail contacts each time the suggestion list filters the typed
 * text.
 */
package app.widget;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.widget.FilterQueryProvider;

public class ContactQueryProvider implements FilterQueryProvider {
	public final EmailSearchView view;
	
	public ContactQueryProvider(EmailSearchView view) {
		this.view = view;
	}
	
	@Override
	public Cursor runQuery(CharSequence constraint) {
		// Both sides are upper-cased because GLOB matches case-sensitively; typing "ann" gives
		// "ANN*" for addresses starting with it and "*ANN*" for names containing it.
		String val = constraint.toString().toUpperCase();
		String conditionStarts = val + "*";
		String conditionContains = "*" + val + "*";
		String[] conditionArgs = new String[] {
				conditionStarts,
				conditionContains
			};
		
		String[] projection = new String[] {
			"_id",
		    "display_name",
		    "data1"
		};

		return view.context.getContentResolver().query(
			ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
			projection, 
			"UPPER(data1) GLOB ? OR UPPER(display_name) GLOB ?", 
			conditionArgs, 
			null
		);


	}
	
}
