/*
 * Turns the search field into an e-mail entry that suggests addresses from contacts and can launch
 * the system e-mail picker. With the contacts permission, typed text is matched through
 * ContactQueryProvider, and a chosen row fills in its address. Without the permission, the picker
 * button stays usable on Android 6 and later and is hidden on older versions.
 */
package app.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.service.common.DialogUtils;
import com.service.secretary.R;

import util.ErrorReporter;

public class EmailSearchView extends SearchView2 {

	/**
	 * Added to the base request code 30003 so several fields in one activity get distinct results;
	 * for example, offset 2 gives 30005.
	 */
	public int requestOffset = 0;
	
	public Activity activity;
	
	public static Intent getIntentPickEmail() {
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI);
		intent.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
		return intent;
	}
	
	public EmailSearchView(Activity activity, AttributeSet attrs) {
		super(activity, null);
		this.activity = activity;

		boolean pickEnabled = false;
		textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		
		if (DialogUtils.hasPermission(context, "android.permission.READ_CONTACTS")) {
			SimpleCursorAdapter adapter = new SimpleCursorAdapter(context
							, R.layout.com_simple_list_item_2, null
							, new String[] { "display_name", "data1" }
							, new int[] { android.R.id.text1, android.R.id.text2 }, 0);
			
			adapter.setFilterQueryProvider(new ContactQueryProvider(this));
			adapter.setCursorToStringConverter(new ContactSuggestionListener(this));
			setAdapter(adapter);
			
			pickEnabled = true;
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				pickEnabled = true;
			else
				button.setVisibility(View.GONE);
		}
		
		if (pickEnabled) {
			this.setOnClickSearchListener(new OnClickListener() {

				@Override
				public void onClick(View v) {		
					// Failures to start the picker, such as no activity handling the intent, go to
					// the error reporter instead of escaping the click.
					try {
						// request code of the e-mail picker, shifted by this view's offset
						EmailSearchView.this.activity.startActivityForResult(getIntentPickEmail(), 30003 + requestOffset);
					} catch (Exception e) {
						ErrorReporter.report(e, EmailSearchView.this.activity);
					}
				}

			});
		}
		
	}
	
}
