/*
 * Follows one user through a finished match to every screen that ranks it: the pack's own rank
 * tabs, the global ranks tab and the medal packs reached from the profile. Each step clicks and
 * settles, then reads last(), the newest pack.jsp request, so the assertions check the on, ty and
 * le values the screen asked for, along with the rows its grid shows.
 */
package com.rensabex.celebrity;

import static com.rensabex.celebrity.PlayPackTest.shown;
import static com.rensabex.celebrity.PlayPackTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import gameserver.GameServer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RanksTest {

    @Before
    public void server() {
        GameServer.reset();
    }

    /**
     * Newest recorded pack.jsp request; if none was recorded, get(-1) throws and the test fails.
     */
    private static GameServer.Request last() {
        List<GameServer.Request> l = GameServer.requests("pack.jsp");
        return l.get(l.size() - 1);
    }

    /**
     * Counts the rows in the grid's adapter, not the children that have been laid out.
     */
    private static int rows(View page, int id) {
        return ((GridView) page.findViewById(id)).getAdapter().getCount();
    }

    @Test
    public void showsTotalAndPackRanksAndTheMedalPacks() throws Exception {
        Drawer drawer = PlayPackTest.start();
        String uc = drawer.getSharedPreferences("tocoopcelebrity", 0).getString("uc", null);
        // A second user exists from here on; below, the ranks tab expects 2 rows and the pack's
        // rank list only 1, the player's own.
        GameServer.call("user.jsp", "on", "1", "did", "stranger");
        // Plays the pack in order: bu_ea, then ma_sg in MatchDialogFragment, then ex, the alert's
        // positive button and bu1, settling between steps so each target exists when it is looked
        // up.
        PlayPackTest.openPack(drawer, "Screen Stars").getView().findViewById(R.id.bu_ea).performClick();
        Jobs.settle();
        drawer.getSupportFragmentManager().findFragmentByTag("MatchDialogFragment").getView().findViewById(R.id.ma_sg).performClick();
        Jobs.settle();
        shown(drawer).getView().findViewById(R.id.ex).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.settle();
        shown(drawer).getView().findViewById(R.id.bu1).performClick();
        Jobs.settle();

        View pack = shown(drawer).getView();
        // Landing on the pack asks pack.jsp for on 8, ty 1, le 1, and its rank list holds one row
        // bearing the player's own code.
        assertEquals("8 1 1", last().get("on") + " " + last().get("ty") + " " + last().get("le"));
        assertEquals(1, rows(pack, R.id.ra_li));
        assertEquals(uc, ((TextView) ((GridView) pack.findViewById(R.id.ra_li)).getChildAt(0).findViewById(R.id.una)).getText().toString());
        // bu_fo switches ty to 2 with le still at 1; selecting the second tab then moves le to 2,
        // so the two controls change different parameters.
        pack.findViewById(R.id.bu_fo).performClick();
        Jobs.settle();
        assertEquals("8 2 1", last().get("on") + " " + last().get("ty") + " " + last().get("le"));
        ((TabLayout) pack.findViewById(R.id.tl)).getTabAt(1).select();
        Jobs.settle();
        assertEquals("8 2 2", last().get("on") + " " + last().get("ty") + " " + last().get("le"));

        // The ranks tab requests on 9 with ty 1, and selecting its second tab requests again with
        // ty 2.
        drawer.findViewById(R.id.bb_ra).performClick();
        Jobs.settle();
        View tab = shown(drawer).getView();
        assertEquals("9 1", last().get("on") + " " + last().get("ty"));
        assertEquals(2, rows(tab, R.id.li));
        ((TabLayout) tab.findViewById(R.id.tl)).getTabAt(1).select();
        Jobs.settle();
        assertEquals("9 2", last().get("on") + " " + last().get("ty"));

        drawer.findViewById(R.id.bb_ho).performClick();
        Jobs.settle();
        View user = shown(drawer).getView();
        assertEquals("1", ((TextView) user.findViewById(R.id.go)).getText().toString());
        // gop opens UserPackListDialogFragment, which requests on 7 for the own code with le 1 and
        // ra 1; choosing Screen Stars there shows the Pack and closes the dialog, as the null
        // lookup checks.
        user.findViewById(R.id.gop).performClick();
        Jobs.settle();
        Fragment medals = drawer.getSupportFragmentManager().findFragmentByTag("UserPackListDialogFragment");
        assertEquals("7 " + uc + " 1 1", last().get("on") + " " + last().get("uco") + " " + last().get("le") + " " + last().get("ra"));
        withText(medals.getView(), "Screen Stars").performClick();
        Jobs.settle();
        assertEquals(Pack.class, shown(drawer).getClass());
        assertNull(drawer.getSupportFragmentManager().findFragmentByTag("UserPackListDialogFragment"));
    }
}
