package app.context;

import android.content.Context;

public class ContextHolderProvider
 {

	public static ContextHolderProvider INSTANCE = new ContextHolderProvider();;
	public ContextHolder holder = null;

	/**
	 * @return the shared holder, created on first call
	 */
	public static ContextHolder getHolder(Context context) {
		ContextHolderProvider provider = INSTANCE;
		ContextHolder result;
		// Locking on the provider ensures one holder is created. Later calls ignore their context
		// argument and return the first holder.
		synchronized(provider) {
			if(provider.holder == null) {
				// prefer the Application context when available
				if(context.getApplicationContext() != null) {
					context = context.getApplicationContext();
				}
				provider.holder = new ContextHolder(context);
			}
			result = provider.holder;
		}
		return result;
	}

}
