/*
 * Covers a first launch. MainActivity registers the device through user.jsp, stores the returned
 * code as uc and starts Drawer with in set to 1. Drawer then loads the user and packs into
 * DBHelper and shows Init before the intro match. Also checks the retry button after a failed
 * registration. Finally, a player whose level is past the intro must land on LevelListTab even
 * when Drawer is started with in set to 1.
 */
package com.rensabex.celebrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import gameserver.GameServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    @Before
    public void server() {
        GameServer.reset();
    }

    @Test
    public void registersAndStartsTheIntroMatch() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Jobs.settle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The handover intent carries in "1", and the test reuses it to open Drawer.
        assertEquals("1", intent.getStringExtra("in"));
        Context app = RuntimeEnvironment.getApplication();
        assertEquals("100001", app.getSharedPreferences("tocoopcelebrity", 0).getString("uc", null));
        Drawer drawer = Robolectric.buildActivity(Drawer.class, intent).setup().get();
        Jobs.settle();
        // Registration is the first user.jsp call with on=1; loading the player is the second call
        // with on=2.
        assertEquals("1", GameServer.requests("user.jsp").get(0).get("on"));
        assertEquals("2", GameServer.requests("user.jsp").get(1).get("on"));
        assertEquals("100001", new DBHelper(app).getUser("100001").getString("uc"));
        assertEquals("Stage Stars", new DBHelper(app).getPack("542892").getString("na"));
        // Pack 713931 has 15 items loaded, read back as lco.
        assertEquals(15, new DBHelper(app).getPack("713931").getInt("lco"));
        Fragment shown = drawer.getSupportFragmentManager().findFragmentById(R.id.fl);
        assertEquals(Init.class, shown.getClass());
        // rl is visible on Init before the match starts.
        assertEquals(View.VISIBLE, shown.getView().findViewById(R.id.rl).getVisibility());

        shown.getView().findViewById(R.id.bu).performClick();
        Jobs.settle();
        Fragment match = drawer.getSupportFragmentManager().findFragmentById(R.id.fl);
        assertEquals(Match.class, match.getClass());
        assertEquals(View.VISIBLE, match.getView().findViewById(R.id.pi).getVisibility());
        // The match's mc argument names a result row in the store, on pack 713931.
        assertEquals("713931", new DBHelper(app).getResult("100001", match.getArguments().getString("mc")).getString("pc"));
    }

    @Test
    public void showsRetryWhenRegistrationFailsAndRetries() throws Exception {
        // Only the next user.jsp call fails, so the retry can succeed.
        GameServer.failNext("user.jsp");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Jobs.settle();
        Button retry = main.findViewById(R.id.re);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(main.getString(R.string.retry), retry.getText().toString());
        // No activity starts while registration has failed.
        assertNull(shadowOf(main).getNextStartedActivity());

        retry.performClick();
        Jobs.settle();
        assertNotNull(shadowOf(main).getNextStartedActivity());
        // The failed request counts too, so two user.jsp requests are recorded.
        assertEquals(2, GameServer.requests("user.jsp").size());
        assertEquals("100001", main.getSharedPreferences("tocoopcelebrity", 0).getString("uc", null));
    }

    /** A user past the intro who comes back to it is taken on to the levels again. */
    @Test
    public void aUserPastTheIntroIsTakenOnToTheLevels() throws Exception {
        String uc = Jobs.signIn("later");
        // Sets le to 2 on the server for this user before Drawer loads it.
        GameServer.call("update.jsp", "on", "1", "uc", uc, "da", "{le:2}");
        Drawer drawer = Robolectric.buildActivity(Drawer.class, new Intent().putExtra("in", "1")).setup().get();
        Jobs.settle();
        assertEquals(LevelListTab.class, drawer.getSupportFragmentManager().findFragmentById(R.id.fl).getClass());
        // Back must leave LevelListTab in view instead of showing another fragment.
        drawer.onBackPressed();
        Jobs.settle();
        assertEquals(LevelListTab.class, drawer.getSupportFragmentManager().findFragmentById(R.id.fl).getClass());
    }
}
