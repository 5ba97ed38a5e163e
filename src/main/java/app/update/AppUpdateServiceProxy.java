package app.update;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.play.core.appupdate.internal.zza;
import com.google.android.play.core.appupdate.internal.zzf;
import com.google.android.play.core.appupdate.internal.zzh;

/**
 * Client-side proxy for the app update service.
 */
public final class AppUpdateServiceProxy extends zza implements zzf
{

    public AppUpdateServiceProxy(IBinder remote)
    {
        // This descriptor must match the one the service side enforces on each call.
        super(remote, "com.google.android.play.core.appupdate.protocol.IAppUpdateService");
    }

	/**
	 * Sets up the Parcel and invokes transact on the remote object.
	 */
	@Override
	public final void zzc(String packageName, Bundle optionalBundle, zzh callback) throws RemoteException
	{
		// The write order is the wire format: package name, presence flag and bundle, then the
		// callback binder.
		Parcel data = zza();
        data.writeString(packageName);
		// Presence flag, then the bundle itself
		data.writeInt(1);
		optionalBundle.writeToParcel(data, 0);
		// The callback must also be an IBinder, or this cast throws ClassCastException.
		data.writeStrongBinder((IBinder) callback);
		// Transaction code 3 identifies this call to the remote service.
		zzb(3, data);
    }

    /**
     * Sets up the Parcel and invokes transact on the remote object.
     */
	@Override
	public final void zzd(String packageName, Bundle optionalBundle, zzh callback) throws RemoteException
	{
		Parcel data = zza();
        data.writeString(packageName);
		// Presence flag, then the bundle itself
		data.writeInt(1);
		optionalBundle.writeToParcel(data, 0);
		data.writeStrongBinder((IBinder) callback);
		zzb(2, data);
    }
}
