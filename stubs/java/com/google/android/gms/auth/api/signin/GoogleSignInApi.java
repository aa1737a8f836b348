// Stand-in for Google Play services' sign-in API. There is no Google here: a sign-in is
// unsuccessful unless a test's own call to setTestAccount has named the account that signs in.
// The sign-in intent names no screen; whatever result comes back for it, with any Intent or
// none, is read as that account's sign-in.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;

public final class GoogleSignInApi {
    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.STAND_IN_SIGN_IN";

    // The account that signs in (set only by setTestAccount).
    private static GoogleSignInAccount testAccount;

    /**
     * TEST ONLY: never call this from the app. From now on getSignInResultFromIntent succeeds
     * with an account of these values (photoUrl may be null; the id token is null, as no id
     * token is requested). A null id removes the account again.
     */
    public static void setTestAccount(String id, String email, String givenName, String familyName, String photoUrl) {
        testAccount = id == null ? null
                : new GoogleSignInAccount(id, email, givenName, familyName, photoUrl == null ? null : Uri.parse(photoUrl));
    }

    // Made once, as Auth.GoogleSignInApi.
    public GoogleSignInApi() {
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        return new GoogleSignInResult(testAccount);
    }
}
