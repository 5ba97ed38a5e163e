/*
 * Bridges a sign-in API client and the callbacks registered for it: connection events become a
 * signIn request, a disconnect, or a failure report. The reply arrives through onSignInResponse
 * and is posted to the handler as a DispatchTask, which handles it on the handler's thread and
 * then disconnects signInApiClient. signInApiClient and callbacks are not set by the constructor
 * and must be assigned before these methods run.
 */
package signin;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.common.api.Scope;

import api.ApiClient;
import api.ApiDescriptor;
import checks.Checks;
import common.ConnectionOutcome;
import internal.ClientConfig;
import signinapi.SignInApiClient;
import signinapi.SignInDefaults;
import signinapi.SignInOptions;
import signincallback.SignInCallbacksStub;
import signincallback.SignInReply;

import java.util.Set;

/**
 * Drives the sign-in client of a connection and forwards its results to the registered
 * {@link SignInResultCallbacks}.
 */
public final class SignInClient extends SignInCallbacksStub implements ApiClient.ConnectionCallbacks, ApiClient.ConnectionFailureListener {
  public final Context context;
  public final Handler handler;
  public Set<Scope> scopes;

  public final ApiDescriptor.ClientBuilder<? extends SignInApiClient, SignInOptions> signInBuilder;
  public SignInResultCallbacks callbacks;

  public static ApiDescriptor.ClientBuilder<? extends SignInApiClient, SignInOptions> defaultSignInBuilder = SignInDefaults.clientBuilder;
  public ClientConfig clientSettings;
  public SignInApiClient signInApiClient;

  public SignInClient(Context context, Handler handler, ClientConfig mClientSettings, ApiDescriptor.ClientBuilder<? extends SignInApiClient, SignInOptions> signInSettings) {
    this.context = context;
    this.handler = handler;
    // Checked before use because the scopes are read from these settings on the next line.
    Checks.checkNotNull(mClientSettings, "ClientSettings must not be null");
    this.clientSettings = mClientSettings;
    this.scopes = mClientSettings.scopes;
    this.signInBuilder = signInSettings;
  }

    @Override
    public final void onSignInResponse(SignInReply signInResponse) {
        // Posting moves handling of the reply onto the handler's thread instead of the caller's.
        handler.post(new DispatchTask(this, signInResponse));
    }

    @Override
  public final void onConnectionSuspended(int cause) {
    this.signInApiClient.disconnect();
  }

  @Override
  public final void onConnected(Bundle connectionHint) {
    // The remote service is connected
    this.signInApiClient.signIn(this);
  }

  @Override
  public final void onConnectionFailed(ConnectionOutcome result) {
      // The outcome is passed on unchanged; callbacks is cast to
      // SignInCoordinator.SignInConnectionListener, so any other implementation fails the cast.
      SignInResultCallbacks callbacks = this.callbacks;
      ((SignInCoordinator.SignInConnectionListener) callbacks).handleFailure(result);
  }
}
