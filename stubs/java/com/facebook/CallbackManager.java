// Stand-in for the Facebook SDK's callback manager, which passes the login screen's activity
// result on. The stand-in's login ends inside the LoginButton's click, so no result is its.
package com.facebook;

import android.content.Intent;

public final class CallbackManager {

    private CallbackManager() {
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Always false; the SDK returns true for handled results.
        return false;
    }

    public static final class Factory {

        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
