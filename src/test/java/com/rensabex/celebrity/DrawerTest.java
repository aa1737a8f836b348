/*
 * Checks drawer menu actions for a registered player: clearing the cache, sharing, the coin log
 * after the first-start match, and stopping challenge polling once the app is left. Players are
 * made by Jobs.signIn, or by running MainActivity as on a first start. Every UI step is followed
 * by Jobs.settle, so background loads and server calls finish before assertions read the database
 * or the views.
 */
package com.rensabex.celebrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import gameserver.GameServer;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Before
    public void server() {
        GameServer.reset();
    }

    private static Drawer drawer(Intent intent) throws Exception {
        Drawer drawer = Robolectric.buildActivity(Drawer.class, intent).setup().get();
        // Loads start as the drawer is created; settling lets them finish before tests touch its
        // views.
        Jobs.settle();
        return drawer;
    }

    private static Drawer registered() throws Exception {
        Jobs.signIn("me");
        // A null intent opens the drawer without the in extra.
        return drawer(null);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void clearCacheDropsTheLoadedPacksButTheBundledOnes() throws Exception {
        Drawer drawer = registered();
        DBHelper db = new DBHelper(drawer);
        for (String pc : new String[] {"713931", "305417"}) {
            db.addPacks(new JSONArray().put(new JSONObject(GameServer.call("pack.jsp", "on", "2", "pc", pc))));
            // Each pack is stored with 15 items (co "15" on pack.jsp on=3), which getPack then
            // reports as lco.
            db.addPackItems(pc, new JSONArray(GameServer.call("pack.jsp", "on", "3", "pc", pc, "co", "15")));
        }
        assertEquals(15, db.getPack("305417").getInt("lco"));
        drawer.findViewById(R.id.bb_cc).performClick();
        // bb_cc asks for confirmation first; clicking the positive button clears the cache.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.settle();
        assertEquals("The cache is cleared", ShadowToast.getTextOfLatestToast());
        // After clearing, 305417 has no row, so getPack returns an object without pc, while 713931
        // keeps its 15 loaded items.
        assertFalse(db.getPack("305417").has("pc"));
        assertEquals(15, db.getPack("713931").getInt("lco"));
    }

    @Test
    public void shareOffersTheStoreLink() throws Exception {
        Drawer drawer = registered();
        drawer.findViewById(R.id.bb_sa).performClick();
        Intent chooser = shadowOf(drawer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND intent whose text ends with the store address for the
        // app's package.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=com.rensabex.celebrity"));
    }

    @Test
    public void coinLogListsTheIntroStakeOnceSyncUploadedIt() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Jobs.settle();
        // MainActivity's first start registers the player and hands over the intent that opens the
        // drawer.
        Drawer drawer = drawer(shadowOf(main).getNextStartedActivity());
        drawer.findViewById(R.id.bu).performClick();
        // Three seconds of settled time let the match's log upload run; exactly one update.jsp
        // on=2 call must result.
        Jobs.settle(Duration.ofSeconds(3));
        assertEquals(1, GameServer.requests("update.jsp", "2").size());
        drawer.findViewById(R.id.bb_cl).performClick();
        Jobs.settle();
        // The coin log holds a single row: the intro stake of 20, typed Level.
        GridView logs = drawer.getSupportFragmentManager().findFragmentById(R.id.fl).getView().findViewById(R.id.li);
        assertEquals(1, logs.getAdapter().getCount());
        assertEquals("Level", text(logs.getChildAt(0), R.id.ty));
        assertEquals("20", text(logs.getChildAt(0), R.id.am));
    }

    /** Leaving the app stops the challenge badge polling it started. */
    @Test
    public void leavingTheAppStopsTheBadgePolling() throws Exception {
        Jobs.signIn("me");
        // The test relies on this ch_da value to make the drawer poll challenge.jsp.
        RuntimeEnvironment.getApplication().getSharedPreferences("tocoopcelebrity", 0).edit().putString("ch_da", "0").commit();
        ActivityController<Drawer> controller = Robolectric.buildActivity(Drawer.class).setup();
        Jobs.settle();
        controller.get().finish();
        controller.pause().stop().destroy();
        // Requests made before the drawer is destroyed are counted; settling further must add
        // none.
        int asked = GameServer.requests("challenge.jsp").size();
        Jobs.settle();
        assertEquals(asked, GameServer.requests("challenge.jsp").size());
    }
}
