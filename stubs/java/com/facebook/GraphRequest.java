// Stand-in for the Facebook SDK's Graph API request, as far as the "/me" request goes: it
// answers at once, on the caller's thread, with the profile the access token carries
// (whatever fields were asked for).
package com.facebook;

import android.os.Bundle;

import org.json.JSONObject;

public final class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    /**
     * Parameters are dropped; the SDK sends them, such as fields, with the request.
     */
    public void setParameters(Bundle parameters) {
    }

    public void executeAsync() {
        callback.onCompleted(accessToken.getProfile(), new GraphResponse());
    }
}
