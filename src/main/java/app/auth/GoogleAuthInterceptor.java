package app.auth;

import app.network.BatchCallback;
import app.network.HttpResponse;
import app.network.RequestInitializer;
import app.network.RequestInterceptor;
import app.network.ResponseHandler;

import android.accounts.AccountManager;
import android.content.Context;

import app.clock.Clock;

import app.googleauth.GoogleAuthException;
import app.googleauth.GoogleAuthIOException;
import app.googleauth.GoogleAuthUtil;
import app.googleauth.UserRecoverableAuthException;

import app.update.LazyCauseException;

/**
 * The interceptor implementation that fetches a token for each request and invalidates it
 * once when the server rejects it.
 */
public class GoogleAuthInterceptor implements BatchCallback {

	public String token;
	public final Context context;
	public final String accountName;

	public GoogleAuthInterceptor(Context context, String accountName) {
		new Clock(context, 10);
		this.context = context;
		this.accountName = accountName;
	}

	public String fetchToken() {
		try {
			return GoogleAuthUtil.getToken(context, token, accountName);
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

	public void attachRetryHandler(RequestInitializer requestInitializer) {
		TokenRetryHandler handler = new TokenRetryHandler();
		requestInitializer.interceptor = handler;
		requestInitializer.responseHandler = handler;
	}

	/**
	 * Handles token acquiring and invalidation for http requests.
	 */
	public class TokenRetryHandler implements RequestInterceptor, ResponseHandler {

		public boolean retried;
		public String token;

		@Override
		public void authorize (RequestInitializer request) throws LazyCauseException {
			try {
				// fetchToken() throws these checked exceptions undeclared; this keeps the catches below legal
				if (false) {
					throw (UserRecoverableAuthException) null;
				}
				token = fetchToken();
				// The token is also kept so a 401 can invalidate exactly this value.
				request.headers.addHeader("Bearer " + token);                
                
            } catch (UserRecoverableAuthException extoAuthEx) {
            	throw new GoogleAuthRecoverableException(extoAuthEx);
            } catch (GoogleAuthIOException extAuthEx) {
            	throw new GoogleAuthNetworkException(extAuthEx);
            } catch (GoogleAuthException authEx) {
            	throw new LazyCauseException(authEx);
            }     
		}

		@Override
		public boolean invalidateAndRetry(RequestInitializer request, HttpResponse response, boolean retried) {
			// Only the first 401 invalidates and asks for a retry. The retried parameter is not
			// consulted; the field decides, so a second 401 returns false.
			if (response.statusCode == 401 && !this.retried) {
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
