package app.update;

import com.google.android.play.core.appupdate.internal.zzf;

/**
 * Server-side base for the app update service.
 */
public abstract class AppUpdateServiceStub extends InterfaceBinderStub implements zzf
{

	/**
	 * Zero lies below FIRST_CALL_TRANSACTION, which is 1.
	 */
	public static final int TRANSACTION_NONE;

	static
	{
		TRANSACTION_NONE = 0;
	}

	protected AppUpdateServiceStub()
	{
		// The descriptor that AppUpdateServiceProxy writes as its interface token.
		super("com.google.android.play.core.appupdate.protocol.IAppUpdateService");
	}
}
