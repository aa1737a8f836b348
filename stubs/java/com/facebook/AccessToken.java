// Stand-in for the Facebook SDK's access token of a logged-in user. Besides the token and its
// expiry it carries the user's profile, which the stand-in's /me request answers with.
package com.facebook;

import org.json.JSONObject;

import java.util.Date;

public final class AccessToken {
    private final String token;
    private final Date expires;
    private final JSONObject profile;

    // Made by the stand-in's LoginManager on login.
    public AccessToken(String token, Date expires, JSONObject profile) {
        this.token = token;
        this.expires = expires;
        this.profile = profile;
    }

    public String getToken() {
        return token;
    }

    public Date getExpires() {
        return expires;
    }

    /**
     * The SDK's AccessToken has no such method; it does not carry a profile.
     */
    JSONObject getProfile() {
        return profile;
    }
}
