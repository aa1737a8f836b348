// Stand-in for Google Play services' failed-connection result. The stand-in's client never
// fails, so none is made.
package com.google.android.gms.common;

public final class ConnectionResult {

    private ConnectionResult() {
    }
}
