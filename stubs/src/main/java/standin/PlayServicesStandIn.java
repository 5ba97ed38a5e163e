// Stand-in for Google Play services (Google sign-in, OAuth access tokens and the availability
// check), which do not exist on this host: the app runs under Robolectric, where no Google-signed
// Play services package is installed. It is on while the system property playservices.standin is
// set. Then Play services count as available, every token is TOKEN (the one the Drive stand-in
// accepts) and signInResult gives the data Google sign-in hands back for an account.
package standin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import java.util.Collections;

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
        // the library's factory of signed-in accounts (zaa), as fromAccount uses it, with scope granted
        GoogleSignInAccount account = GoogleSignInAccount.zaa(null, null, email, null, null, null, null, 0L, email,
                Collections.singleton(new Scope(scope)));
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope(scope)).requestEmail().build();
        // what the library's sign-in activity does with the account (zbn: its sign-in store)
        zbn.zbc(context).zbe(options, account);
        return new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }
}
