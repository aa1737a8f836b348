/*
 * Plays one match from the screen Drawer opens on, ends it early, and checks what the app then
 * sends to update.jsp: a request each for on 1, 2, 3 and 4, with the user data, the logs and the
 * finished match in the first three. It then checks that DBHelper holds no logs or matches for the
 * user before a cutoff one second ahead, and reads the user's on 5 data back from the server.
 */
package com.rensabex.celebrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import gameserver.GameServer;

import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @Before
    public void server() {
        GameServer.reset();
    }

    @Test
    public void uploadsTheUserItsLogsAndTheFinishedMatch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String uc = Jobs.signIn("sync");
        // Drawer starts with the extra in set to 1; the fragment it shows has bu, whose tap opens
        // the match screen read below.
        Drawer drawer = Robolectric.buildActivity(Drawer.class, new Intent().putExtra("in", "1")).setup().get();
        Jobs.settle();
        drawer.getSupportFragmentManager().findFragmentById(R.id.fl).getView().findViewById(R.id.bu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment match = drawer.getSupportFragmentManager().findFragmentById(R.id.fl);
        // mid is the match code from the fragment's arguments; the uploaded log's de and the
        // uploaded match's mid must both equal it.
        String mid = match.getArguments().getString("mc");
        match.getView().findViewById(R.id.ex).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.settle();

        assertEquals(MatchResult.class, drawer.getSupportFragmentManager().findFragmentById(R.id.fl).getClass());
        List<GameServer.Request> sent = GameServer.requests("update.jsp");
        // One second past the current time, so the two local lists below take in every row stored
        // during the test; both must come back empty after the upload.
        String now = Long.toString(System.currentTimeMillis() + 1000);
        assertTrue(find(sent, "1").get("da").contains("\"co\":80"));
        JSONArray logs = new JSONArray(find(sent, "2").get("da"));
        assertEquals(mid, logs.getJSONObject(0).getString("de"));
        JSONArray matches = new JSONArray(find(sent, "3").get("da"));
        assertEquals(mid, matches.getJSONObject(0).getString("mid"));
        assertEquals("713931", matches.getJSONObject(0).getString("pc"));
        find(sent, "4");
        assertEquals(0, new DBHelper(app).listAccountLogs(uc, now).length());
        assertEquals(0, new DBHelper(app).listMatches(uc, now).length());
        // Read back from the server, the user's on 5 data is exactly one row: le 1, co 1, sc 0.
        assertEquals("[{\"le\":1,\"co\":1,\"sc\":0}]", GameServer.call("update.jsp", "on", "5", "uc", uc));
    }

    private static GameServer.Request find(List<GameServer.Request> sent, String on) {
        // Takes the first request with that on value; orElseThrow() with no argument throws
        // NoSuchElementException, so the bare call for on 4 above already checks that such a
        // request was sent.
        return sent.stream().filter(r -> r.get("on").equals(on)).findFirst().orElseThrow();
    }
}
