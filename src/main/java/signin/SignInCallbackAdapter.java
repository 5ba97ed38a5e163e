package signin;

import android.os.Bundle;

import internal.ClientEventManager;

/**
 * Exposes only the wrapped client's connection state.
 */
public final class SignInCallbackAdapter implements ClientEventManager.State {
  public final ApiClientImpl delegate;

  public SignInCallbackAdapter(ApiClientImpl signInCallbacks) {
    this.delegate = signInCallbacks;
  }

  @Override
  public final boolean isConnected() {
    return delegate.isConnected();
  }

  @Override
  public final Bundle getMetaData() {
    // Always null, so callers must accept a missing bundle.
    return null;
  }
}
