/*
 * Walks the packs tab through its four pages, each loaded from its own source. Page 1 lists the
 * user's played packs, pages 2 and 3 take the search text, and page 4 lists packs cached on the
 * device, whose cache can be cleared. The test reuses PlayPackTest's start, shown and withText,
 * and matches pages by their ty argument. Requests are checked through the most recent pack.jsp
 * request for a given on.
 */
package com.rensabex.celebrity;

import static com.rensabex.celebrity.PlayPackTest.shown;
import static com.rensabex.celebrity.PlayPackTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import gameserver.GameServer;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PacksTabTest {

    @Before
    public void server() {
        GameServer.reset();
    }

    /** The grid of the tab's page of type ty, after selecting its tab. */
    private static GridView page(Drawer drawer, int ty) throws Exception {
        Fragment tab = shown(drawer);
        ((TabLayout) tab.getView().findViewById(R.id.tl)).getTabAt(ty - 1).select();
        Jobs.settle();
        for (Fragment f : tab.getChildFragmentManager().getFragments())
            if (f.getArguments().getString("ty").equals(Integer.toString(ty))) return f.getView().findViewById(R.id.pa_li);
        // Gives null when no attached page has this ty.
        return null;
    }

    private static GameServer.Request last(String on) {
        List<GameServer.Request> l = GameServer.requests("pack.jsp", on);
        // The most recent request with this on; an empty list makes get throw.
        return l.get(l.size() - 1);
    }

    @Test
    public void listsEachPageFromItsSourceSearchesAndClearsAPackCache() throws Exception {
        Drawer drawer = PlayPackTest.start();
        String uc = drawer.getSharedPreferences("tocoopcelebrity", 0).getString("uc", null);
        // A level-1 match on pack 305417 with tco 12, posted so the own page lists that pack.
        JSONObject match = new JSONObject().put("mid", "m1").put("ty", 1).put("pc", "305417").put("le", 1).put("co", 20)
                .put("mu", new JSONObject().put("tco", 12).put("st", 2));
        GameServer.call("update.jsp", "on", "3", "uc", uc, "da", new JSONArray().put(match).toString());
        drawer.findViewById(R.id.bb_pa).performClick();
        Jobs.settle();

        GridView own = page(drawer, 1);
        // Page 1 asked on 6 with uco set to the user's own code.
        assertEquals(uc, last("6").get("uco"));
        assertEquals(1, own.getAdapter().getCount());
        assertEquals("Sport Stars", ((TextView) own.getChildAt(0).findViewById(R.id.na)).getText().toString());
        // The easy column shows the easy label followed by 1.
        assertEquals(drawer.getString(R.string.easy) + " 1", ((TextView) own.getChildAt(0).findViewById(R.id.ra_ea)).getText().toString());
        // Page 2 lists 8 packs before any search.
        assertEquals(8, page(drawer, 2).getAdapter().getCount());

        EditText search = shown(drawer).getView().findViewById(R.id.na);
        search.setText("sport");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        GridView all = page(drawer, 2);
        // Selecting page 2 again sent on 4 with the typed text, and only one pack matches it.
        assertEquals("sport", last("4").get("na"));
        assertEquals(1, all.getAdapter().getCount());
        GridView suggested = page(drawer, 3);
        // Page 3 sends the same text with on 5.
        assertEquals("sport", last("5").get("na"));
        // Remembers the request count, so the request the pa_bu button sends can be picked out by
        // index.
        int asked = GameServer.requests("pack.jsp").size();
        ((View) suggested.getParent()).findViewById(R.id.pa_bu).performClick();
        Jobs.settle();
        assertEquals("5", GameServer.requests("pack.jsp").get(asked).get("on"));

        // Opens Sport Stars and loads it with bu_ha, then cancels the match dialog. The pack is
        // now cached on the device, so page 4 lists it.
        withText(page(drawer, 2), "Sport Stars").performClick();
        Jobs.settle();
        shown(drawer).getView().findViewById(R.id.bu_ha).performClick();
        Jobs.settle();
        drawer.getSupportFragmentManager().findFragmentByTag("MatchDialogFragment").getView().findViewById(R.id.ma_ca).performClick();
        drawer.findViewById(R.id.bb_pa).performClick();
        Jobs.settle();
        GridView device = page(drawer, 4);
        assertEquals(1, device.getAdapter().getCount());
        View row = device.getChildAt(0);
        assertEquals("Sport Stars", ((TextView) row.findViewById(R.id.na)).getText().toString());
        row.findViewById(R.id.cc).performClick();
        // cc opens a confirmation, and its positive button clears the cache.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.settle();
        assertEquals(drawer.getString(R.string.successClearCache), ShadowToast.getTextOfLatestToast());
        // The hidden rl is set only on this view: the rebind below shows it again.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.rl).getVisibility());
        // the grid binds the row again, as it does when it reuses it
        assertEquals(View.VISIBLE, device.getAdapter().getView(0, row, device).findViewById(R.id.rl).getVisibility());
        // The stored pack no longer has pc, so clearing reached the database.
        assertFalse(new DBHelper(drawer).getPack("305417").has("pc"));
    }
}
