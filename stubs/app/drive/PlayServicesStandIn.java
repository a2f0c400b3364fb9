package app.drive;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Google Play services app, which is absent here: Google sign-in (a signed-in
 * account, as the sign-in screen returns it to onActivityResult), and, as Robolectric shadows to
 * name in @Config(shadows = ...), the services' availability check and Google's token service
 * (GoogleAuthUtil.getToken, asked by GoogleAccountCredential for the bearer token it sends).
 */
public class PlayServicesStandIn {

	/**
	 * The result of the sign-in screen (GoogleSignInClient.getSignInIntent) for the account; the
	 * sign-in library also keeps it as the last signed-in account, as after a real sign-in.
	 */
	public static Intent signInResult(Context context, String email) {
		GoogleSignInAccount account = GoogleSignInAccount.fromAccount(new Account(email, "com.google"));
		Storage.getInstance(context).saveDefaultGoogleSignInAccount(account, GoogleSignInOptions.DEFAULT_SIGN_IN);
		return new Intent().putExtra("googleSignInAccount", account);
	}

	/**
	 * Also answers the one-argument check, which asks this one.
	 */
	@Implements(value = GoogleApiAvailability.class, isInAndroidSdk = false)
	public static class Availability {
		@Implementation
		protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
			return ConnectionResult.SUCCESS;
		}
	}

	/**
	 * Grants every account a token for every scope.
	 */
	@Implements(value = GoogleAuthUtil.class, isInAndroidSdk = false)
	public static class TokenService {
		@Implementation
		protected static String getToken(Context context, String accountName, String scope) {
			return "standin-" + accountName + "-" + scope;
		}
	}
}
