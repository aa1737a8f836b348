/*
 * Follows a level from the server's history to a running match. The user signs in, a won level 3
 * is posted to the server, and a second Drawer must read that history, fetch the pack the level
 * needs and start a Match on it. The assertions cover the level statuses, the order of pack.jsp
 * requests, and what lands in the local database and preferences.
 */
package com.rensabex.celebrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import gameserver.GameServer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LevelsTest {

    @Before
    public void server() {
        GameServer.reset();
    }

    @Test
    public void opensALevelWhosePackIsFetchedAndStartsItsMatch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String uc = Jobs.signIn("levels");
        // The first Drawer only lets the startup work finish before the server history changes;
        // this activity is not used again.
        Robolectric.buildActivity(Drawer.class, new Intent().putExtra("in", "1")).setup();
        Jobs.settle();
        // level 3 won on another device: the server's level history opens level 4 (pack pcs[3], not bundled)
        GameServer.call("update.jsp", "on", "3", "uc", uc, "da",
                "[{mid:'m3',ty:3,pc:'542892',le:3,co:10,mu:{tco:9,st:2}}]");

        // This Drawer starts after the history exists, so its startup is the one that must read
        // it.
        Drawer drawer = Robolectric.buildActivity(Drawer.class).setup().get();
        Jobs.settle();
        Fragment tab = drawer.getSupportFragmentManager().findFragmentById(R.id.fl);
        assertEquals(LevelListTab.class, tab.getClass());
        // The new Drawer's startup sent at least one update.jsp request with on 5.
        assertFalse(GameServer.requests("update.jsp", "5").isEmpty());
        ViewPager pager = tab.getView().findViewById(R.id.vp);
        // instantiateItem returns the page fragment for the pager's current position.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        GridView grid = page.getView().findViewById(R.id.li);
        assertEquals(20, grid.getCount());
        // Positions are zero-based: index 3 is level 4, which the posted level opens with status
        // 1, and index 4, level 5, stays at status 0.
        assertEquals("1", ((LevelListItem) grid.getItemAtPosition(3)).getStatus());
        assertEquals("0", ((LevelListItem) grid.getItemAtPosition(4)).getStatus());

        // A null convertView builds a fresh row for position 3, so the tap does not depend on the
        // grid having laid that row out.
        grid.getAdapter().getView(3, null, grid).findViewById(R.id.rl).performClick();
        Jobs.settle();
        DialogFragment dialog = (DialogFragment) drawer.getSupportFragmentManager().findFragmentByTag("LevelMatchDialogFragment");
        List<GameServer.Request> pack = GameServer.requests("pack.jsp");
        // The pack requests come in a fixed order: on 13, then on 2 for pack 305417, then on 3
        // asking co 15. That 15 is also stored as the pack's lco.
        assertEquals("13", pack.get(0).get("on"));
        assertEquals("2", pack.get(1).get("on"));
        assertEquals("305417", pack.get(1).get("pc"));
        assertEquals("3", pack.get(2).get("on"));
        assertEquals("15", pack.get(2).get("co"));
        assertEquals(15, new DBHelper(app).getPack("305417").getInt("lco"));
        View start = dialog.getView().findViewById(R.id.ma_sg);
        assertEquals(true, start.isEnabled());

        start.performClick();
        Jobs.settle();
        Fragment match = drawer.getSupportFragmentManager().findFragmentById(R.id.fl);
        assertEquals(Match.class, match.getClass());
        // The match's mc argument keys a stored result whose pack is 305417.
        assertEquals("305417", new DBHelper(app).getResult(uc, match.getArguments().getString("mc")).getString("pc"));
        assertNotNull(app.getSharedPreferences("tocoopcelebrity", 0).getString("pcs", null));
    }
}
