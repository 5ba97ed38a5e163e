/*
 * Wraps a zabe, answering isConnected by asking it, while getMetaData always returns null.
 */
package signin;

import android.os.Bundle;

import com.google.android.gms.common.api.internal.zabe;
import com.google.android.gms.common.internal.zaj;

public final class SignInCallbackAdapter implements zaj {
  public final zabe delegate;

  public SignInCallbackAdapter(zabe signInCallbacks) {
    this.delegate = signInCallbacks;
  }

  @Override
  public final boolean isConnected() {
    return delegate.isConnected();
  }

  public final Bundle getMetaData() {
    return null;
  }
}
