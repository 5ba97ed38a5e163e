package app.update;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import binder.BinderProxy;

/**
 * Client-side proxy for the app update service.
 */
public final class AppUpdateServiceProxy extends BinderProxy implements AppUpdateService
{

    public AppUpdateServiceProxy(IBinder remote)
    {
        // This descriptor must match the one the service side enforces on each call.
        super(remote, "com.google.android.play.core.appupdate.protocol.IAppUpdateService", 2);
    }

	/**
	 * Sets up the Parcel and invokes transact on the remote object.
	 */
	@Override
	public final void requestInfo(String packageName, Bundle optionalBundle, UpdateServiceCallback callback)
	{
		// The write order is the wire format: package name, presence flag and bundle, then the
		// callback binder.
		Parcel data = obtainParcel();
        data.writeString(packageName);
		int marker = ParcelHelper.marker;
		// Presence flag, then the bundle itself
		data.writeInt(1);
		optionalBundle.writeToParcel(data, 0);
		// The callback must also be an IBinder, or this cast throws ClassCastException.
		data.writeStrongBinder((IBinder) callback);
		// Transaction code 3 identifies this call to the remote service.
		sendTransaction(3, data);
    }

    /**
     * Sets up the Parcel and invokes transact on the remote object.
     */
	@Override
	public final void requestUpdate(String packageName, Bundle optionalBundle, UpdateServiceCallback callback)
	{
		Parcel data = obtainParcel();
        data.writeString(packageName);
		int marker = ParcelHelper.marker;
		// Presence flag, then the bundle itself
		data.writeInt(1);
		optionalBundle.writeToParcel(data, 0);
		data.writeStrongBinder((IBinder) callback);
		sendTransaction(2, data);
    }
}
