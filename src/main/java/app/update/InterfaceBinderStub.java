package app.update;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder that serves as its own IInterface.
 */
public class InterfaceBinderStub extends Binder implements IInterface
{

	public InterfaceBinderStub(String descriptor)
	{
		// Registers this object as its own local interface, so queryLocalInterface with this
		// descriptor returns it directly.
		attachInterface(this, descriptor);
	}

	/** Handles a transaction; subclasses override this. */
	public boolean dispatchTransaction(int code, Parcel input, Parcel output, int flags)
	{
		throw new NullPointerException();
	}

	@Override
	public final boolean onTransact(int code, Parcel input, Parcel output, int flags) throws RemoteException
	{
		// Codes up to LAST_CALL_TRANSACTION must carry the interface token. Higher codes that Binder does not
		// handle still reach dispatchTransaction.
		if (code > IBinder.LAST_CALL_TRANSACTION)
		{
			// Codes past the user range are offered to Binder first.
			if (super.onTransact(code, input, output, flags))
				return true;
		}
		else
			input.enforceInterface(getInterfaceDescriptor());
		return dispatchTransaction(code, input, output, flags);
	}

	@Override
	public final IBinder asBinder()
	{
		return this;
	}
}
