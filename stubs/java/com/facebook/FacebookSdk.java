// Stand-in for the Facebook SDK's entry point. The stand-in SDK needs no setup.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    /**
     * Does nothing, unlike the SDK's initializer.
     */
    public static void sdkInitialize(Context context) {
    }
}
