// Stand-in for the Facebook SDK's login manager. There is no Facebook here: a login is
// cancelled unless a test's own call to setTestAccount has named the user who logs in.
package com.facebook.login;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

public final class LoginManager {
    private static final long TOKEN_LIFETIME = 60L * 24 * 60 * 60 * 1000;
    private static final LoginManager instance = new LoginManager();

    // The user who logs in and that user's token (set only by setTestAccount).
    private static JSONObject testProfile;
    private static String testToken;

    private LoginManager() {
    }

    /**
     * TEST ONLY: never call this from the app. From now on a LoginButton click logs this user
     * in: the callback's onSuccess gets an access token with this token, expiring in 60 days,
     * and the /me request answers with id, email, first_name, last_name, gender and
     * picture.data.url (null values are left out). A null id removes the user again.
     */
    public static void setTestAccount(String id, String email, String firstName, String lastName,
            String gender, String pictureUrl, String token) {
        if (id == null) {
            testProfile = null;
            testToken = null;
            return;
        }
        try {
            JSONObject profile = new JSONObject();
            profile.put("id", id);
            profile.put("email", email);
            profile.put("first_name", firstName);
            profile.put("last_name", lastName);
            profile.put("gender", gender);
            if (pictureUrl != null) {
                profile.put("picture", new JSONObject().put("data", new JSONObject().put("url", pictureUrl)));
            }
            testProfile = profile;
            testToken = token;
        } catch (JSONException exception) {
            throw new IllegalArgumentException(exception);
        }
    }

    public static LoginManager getInstance() {
        return instance;
    }

    // Runs a login for the LoginButton, at once: the test account's user, or cancelled.
    public void logIn(FacebookCallback<LoginResult> callback) {
        // The SDK's logIn takes an activity and permissions and reports through a callback
        // registered on a CallbackManager; here the callback is passed in and called before logIn
        // returns.
        if (testProfile == null) {
            callback.onCancel();
            return;
        }
        Date expires = new Date(System.currentTimeMillis() + TOKEN_LIFETIME);
        callback.onSuccess(new LoginResult(new AccessToken(testToken, expires, testProfile)));
    }

    // The stand-in keeps no session, so there is nothing to end.
    public void logOut() {
    }
}
