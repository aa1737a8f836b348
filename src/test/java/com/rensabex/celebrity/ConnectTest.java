/*
 * Checks that the signed-in player can be linked to a Facebook or Google account through the
 * Connect activity. Sign-in comes from test accounts set on LoginManager and GoogleSignInApi. A
 * user linked on the server beforehand decides which code connect.jsp returns. The test checks
 * that this code replaces uc in the shared preferences and that Connect hands over to Drawer.
 * Without test accounts, nothing is sent or stored.
 */
package com.rensabex.celebrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    /**
     * Read through the application context, so it sees the same preferences file the activities
     * write.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("tocoopcelebrity", 0);

    @Before
    @After
    public void reset() {
        GameServer.reset();
        LoginManager.setTestAccount(null, null, null, null, null, null, null);
        GoogleSignInApi.setTestAccount(null, null, null, null, null);
    }

    /** A second user already linked to the account id of on (1 Facebook, 2 Google). */
    private static String linked(String on, String id) {
        // A separate user with its own did, so the link made below belongs to someone other than
        // the signed-in player.
        String uc = GameServer.call("user.jsp", "on", "1", "did", "device-" + id);
        // The reply of connect.jsp is the code the server ties to id; the test expects the app to
        // store exactly this code.
        return GameServer.call("connect.jsp", "on", on, "uc", uc, "id", id);
    }

    /** Clicks Google's button and hands the sign-in screen's result back. */
    private static void google(Connect connect) throws Exception {
        connect.findViewById(R.id.lo_gp).performClick();
        // Google's button starts the sign-in screen for a result; that intent is handed back with
        // RESULT_OK and no data, so the test account decides the outcome.
        Intent signIn = shadowOf(connect).getNextStartedActivityForResult().intent;
        shadowOf(connect).receiveResult(signIn, Activity.RESULT_OK, null);
        Jobs.settle();
    }

    private static void assertDrawerOpened(Connect connect) {
        assertEquals(Drawer.class.getName(), shadowOf(connect).getNextStartedActivity().getComponent().getClassName());
        // Starting Drawer isn't enough: Connect itself must also be finishing.
        assertTrue(connect.isFinishing());
    }

    @Test
    public void facebookAndGoogleStoreTheReturnedUser() throws Exception {
        Jobs.signIn("mine");
        // The Drawer is opened with in set to 1; its home page must then show con, and clicking
        // con must start Connect.
        Drawer drawer = Robolectric.buildActivity(Drawer.class, new Intent().putExtra("in", "1")).setup().get();
        Jobs.settle();
        drawer.findViewById(R.id.bb_ho).performClick();
        Jobs.settle();
        View con = drawer.findViewById(R.id.con);
        assertEquals(View.VISIBLE, con.getVisibility());
        con.performClick();
        Intent intent = shadowOf(drawer).getNextStartedActivity();
        assertEquals(Connect.class.getName(), intent.getComponent().getClassName());

        String facebookUser = linked("1", "fb-7");
        LoginManager.setTestAccount("fb-7", "ann@example.org", "Ann", "Lee", "female", null, "token-7");
        // The same Connect intent is reused for both launches.
        Connect connect = Robolectric.buildActivity(Connect.class, intent).setup().get();
        connect.findViewById(R.id.lo_fb).performClick();
        Jobs.settle();
        // Index 1 below carries on "2", so requests() holds only the app's Facebook and Google
        // link requests, not the calls made by linked().
        assertEquals("fb-7", GameServer.requests("connect.jsp").get(0).get("id"));
        assertEquals(facebookUser, prefs.getString("uc", null));
        assertDrawerOpened(connect);

        String googleUser = linked("2", "gp-9");
        GoogleSignInApi.setTestAccount("gp-9", "bo@example.org", "Bo", "Kim", null);
        connect = Robolectric.buildActivity(Connect.class, intent).setup().get();
        google(connect);
        assertEquals("2", GameServer.requests("connect.jsp").get(1).get("on"));
        assertEquals(googleUser, prefs.getString("uc", null));
        assertDrawerOpened(connect);
    }

    @Test
    public void withoutAnAccountNothingIsStored() throws Exception {
        Jobs.signIn("mine");
        // Built without an intent and with no test account set, so both sign-ins fail.
        Connect connect = Robolectric.buildActivity(Connect.class).setup().get();
        connect.findViewById(R.id.lo_fb).performClick();
        Jobs.settle();
        google(connect);
        assertEquals(connect.getString(R.string.unSuccess), ShadowToast.getTextOfLatestToast());
        assertEquals(0, GameServer.requests("connect.jsp").size());
        // uc keeps the value that signIn stored, and Connect stays open.
        assertEquals("100001", prefs.getString("uc", null));
        assertFalse(connect.isFinishing());
    }
}
