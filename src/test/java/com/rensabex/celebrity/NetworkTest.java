/*
 * Calls Network directly, with no screen involved. get posts parameters built by addParameter and
 * returns the reply body, and every failure becomes an empty string. The online checks follow the
 * active network Robolectric reports. GameServer's recorded requests show the method and the
 * decoded parameters the server received.
 */
package com.rensabex.celebrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import gameserver.GameServer;

import java.net.ServerSocket;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Rules of the app's HTTP class that every request to the server rests on. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    /**
     * One application context for all tests; it is also what Network.getOkHttpClient is called
     * with.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void server() {
        GameServer.reset();
    }

    private static JSONArray params(String... nameValues) throws Exception {
        JSONArray a = new JSONArray();
        // Reads the names and values two at a time, so an odd count would throw
        // ArrayIndexOutOfBoundsException on the last name. Null values are passed on to
        // addParameter unchanged.
        for (int i = 0; i < nameValues.length; i += 2) a.put(Network.addParameter(nameValues[i], nameValues[i + 1]));
        return a;
    }

    @Test
    public void postsUtf8FormAndLeavesOutNullValues() throws Exception {
        String uc = GameServer.call("user.jsp", "on", "1", "did", "x");
        // Mixes non-ASCII characters with &, = and +, which would split or alter a form body
        // unless percent-encoded. Reading back the same string shows the body used UTF-8 encoding.
        String name = "Zo\u00eb & Jo=\u00fc+\u4e2d";
        // cr is null and must be left out of the form entirely.
        String reply = Network.get(context, "http://203.0.113.10/android08/user.jsp", params("on", "5", "uc", uc, "na", name, "cr", null));
        assertNotEquals("", reply);
        GameServer.Request r = GameServer.requests("user.jsp").get(0);
        assertEquals("POST", r.method());
        assertEquals(name, r.get("na"));
        assertEquals(uc, r.get("uc"));
        assertFalse(r.params().containsKey("cr"));
    }

    @Test
    public void failedRequestsGiveEmptyText() throws Exception {
        // Two paths that fail at the server each give empty text instead of an exception.
        assertEquals("", Network.get(context, "http://203.0.113.10/images/pack/none.png", params("on", "1")));
        assertEquals("", Network.get(context, "http://203.0.113.10/android08/upoload.php", params("im", "a.png")));
        // The test relies on the client routing through the proxy named in http.proxyPort, so
        // pointing it at a closed port makes the connection fail.
        String port = System.getProperty("http.proxyPort");
        int closed;
        // Binding port 0 picks a free port, and closing the socket leaves that port with nothing
        // listening.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        // Connections kept in the pool to the old proxy port could be reused, so they are evicted
        // before the port changes.
        Network.getOkHttpClient(context).connectionPool().evictAll();
        System.setProperty("http.proxyPort", Integer.toString(closed));
        try {
            assertEquals("", Network.get(context, "http://203.0.113.10/android08/user.jsp", params("on", "1", "did", "y")));
        } finally {
            // Restored in finally, so later tests get the working proxy back even if the assertion
            // fails.
            System.setProperty("http.proxyPort", port);
        }
        // No user.jsp request was recorded, so the failed call never reached the server.
        assertTrue(GameServer.requests("user.jsp").isEmpty());
    }

    @Test
    public void onlineFollowsTheActiveNetwork() {
        // Robolectric's default active network already counts as online.
        assertTrue(Network.isOnline(context));
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(Network.isOnline(context));
        // A connected mobile network counts as online but not as wifi.
        assertFalse(Network.isOnlineAndWifi(context));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(Network.isOnlineAndWifi(context));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // A disconnected wifi network counts as neither, and so does having no active network at
        // all.
        assertFalse(Network.isOnline(context));
        assertFalse(Network.isOnlineAndWifi(context));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(Network.isOnline(context));
        assertFalse(Network.isOnlineAndWifi(context));
    }
}
