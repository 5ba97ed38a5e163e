package app.widget;

public class ContactSuggestionListener implements y.d_2.a_2 {

	/**
	 * The view argument is not kept; this listener holds no state.
	 */
	public ContactSuggestionListener(EmailSearchView view) {
	
	}

}
