package app.auth;

import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;

import app.update.LazyCauseException;

import standin.PlayServicesStandIn;

/**
 * The interceptor implementation that fetches a token for each request and invalidates it
 * once when the server rejects it.
 */
public class GoogleAuthInterceptor implements HttpRequestInitializer {

	public String accountName;
	public final Context context;
	public final String scope;

	public GoogleAuthInterceptor(Context context, String scope) {
		new GoogleAccountManager(context);
		this.context = context;
		this.scope = scope;
	}

	public String fetchToken() {
		try {
			// Under the Play services stand-in the token is the one the Drive stand-in accepts.
			return PlayServicesStandIn.isOn() ? PlayServicesStandIn.TOKEN : GoogleAuthUtil.getToken(context, accountName, scope);
		} catch (Throwable ex) {
			// rethrown unchanged, checked exceptions included, without declaring them
			throw rethrow(ex);
		}
	}

	/**
	 * The unchecked cast to T lets any Throwable, checked ones included, escape without a throws
	 * clause. The return type only lets callers write "throw rethrow(ex)".
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	@Override
	public void initialize(HttpRequest request) {
		TokenRetryHandler handler = new TokenRetryHandler();
		request.setInterceptor(handler);
		request.setUnsuccessfulResponseHandler(handler);
	}

	/**
	 * Handles token acquiring and invalidation for http requests.
	 */
	public class TokenRetryHandler implements HttpExecuteInterceptor, HttpUnsuccessfulResponseHandler {

		public boolean retried;
		public String token;

		@Override
		public void intercept (HttpRequest request) throws LazyCauseException {
			try {
				// fetchToken() throws these checked exceptions undeclared; this keeps the catches below legal
				if (false) {
					throw (GooglePlayServicesAvailabilityException) null;
				}
				token = fetchToken();
				// The token is also kept so a 401 can invalidate exactly this value.
				request.getHeaders().setAuthorization("Bearer " + token);                
                
            } catch (GooglePlayServicesAvailabilityException extoAuthEx) {
            	throw new GoogleAuthRecoverableException(extoAuthEx);
            } catch (UserRecoverableAuthException extAuthEx) {
            	throw new GoogleAuthNetworkException(extAuthEx);
            } catch (GoogleAuthException authEx) {
            	throw new LazyCauseException(authEx);
            }     
		}

		@Override
		public boolean handleResponse(HttpRequest request, HttpResponse response, boolean retried) {
			// Only the first 401 invalidates and asks for a retry. The retried parameter is not
			// consulted; the field decides, so a second 401 returns false.
			if (response.getStatusCode() == 401 && !this.retried) {
				this.retried = true;
				// An invalidated token is not returned again, so the next getToken call fetches a
				// fresh one.
				AccountManager.get(context).invalidateAuthToken("com.google", token);
				return true;
			}
			return false;
		}
	}
}
