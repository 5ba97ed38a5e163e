// Stand-in for Google Play services (Google sign-in, OAuth access tokens and the availability
// check), which do not exist on this host: the app runs under Robolectric, where no Google-signed
// Play services package is installed. It is on while the system property playservices.standin is
// set. Then Play services count as available, every token is TOKEN (the one the Drive stand-in
// accepts) and signInResult gives the data Google sign-in hands back for an account.
package standin;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

public final class PlayServicesStandIn {

    public static final String TOKEN = "standin-access-token";

    private PlayServicesStandIn() {
    }

    public static boolean isOn() {
        return System.getProperty("playservices.standin") != null;
    }

    /**
     * The result data of a sign-in of email that granted scope. Like Google sign-in, it also keeps
     * the account as the last signed-in one.
     */
    public static Intent signInResult(Context context, String email, String scope) {
        GoogleSignInAccount account = GoogleSignInAccount.fromAccount(new Account(email, "com.google"))
                .requestExtraScopes(new Scope(scope));
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope(scope)).requestEmail().build();
        Storage.getInstance(context).saveDefaultGoogleSignInAccount(account, options);
        return new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }
}
