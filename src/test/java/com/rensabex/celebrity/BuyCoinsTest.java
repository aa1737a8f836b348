/*
 * Tests buying coins through CoinList with Robolectric. A purchase reaches the server and adds
 * coins only when IabHelper reports one. Reopening the list consumes the stored purchase again but
 * credits nothing twice. GameServer and the IabHelper test purchase are cleared both before and
 * after each test, so a pending purchase cannot leak into other tests.
 */
package com.rensabex.celebrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import com.rensabex.celebrity.util.IabHelper;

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
public class BuyCoinsTest {

    @Before
    @After
    public void reset() {
        GameServer.reset();
        IabHelper.setTestPurchase(null);
    }

    /** Registers a user, opens Drawer and the own profile (which stores the user row); returns Drawer. */
    private static Drawer ownProfile() throws Exception {
        Jobs.signIn("buyer");
        Drawer drawer = Robolectric.buildActivity(Drawer.class, new Intent().putExtra("in", "1")).setup().get();
        Jobs.settle();
        drawer.findViewById(R.id.bb_ho).performClick();
        Jobs.settle();
        return drawer;
    }

    private static long coins() throws Exception {
        // Reads the coins of user 100001 from the local database, where the own profile stored the
        // row.
        return new DBHelper(RuntimeEnvironment.getApplication()).getUser("100001").getLong("co");
    }

    private static CoinList open(Intent intent) throws Exception {
        CoinList list = Robolectric.buildActivity(CoinList.class, intent).setup().get();
        Jobs.settle();
        return list;
    }

    private static void tap(CoinList list, int position) throws Exception {
        GridView grid = list.findViewById(R.id.li);
        // The cell view is built directly from the adapter, so the click works even before the
        // grid has laid out its children.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        Jobs.settle();
    }

    @Test
    public void buysCoinsOnceAndOnlyWhenPaid() throws Exception {
        Drawer drawer = ownProfile();
        assertEquals(100, coins());
        drawer.findViewById(R.id.bb_bc).performClick();
        Intent intent = shadowOf(drawer).getNextStartedActivity();
        assertEquals(CoinList.class.getName(), intent.getComponent().getClassName());
        CoinList list = open(intent);
        // Opening the list first asks account.jsp with "on" "1".
        assertEquals("1", GameServer.requests("account.jsp").get(0).get("on"));
        assertEquals(6, ((GridView) list.findViewById(R.id.li)).getAdapter().getCount());

        tap(list, 0);
        // With no test purchase the tap fails: an error toast, unchanged coins and no "3" request
        // to account.jsp.
        assertEquals("unpaid", list.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertEquals(100, coins());
        assertEquals(0, GameServer.requests("account.jsp", "3").size());

        // From here every purchase succeeds with this order id.
        IabHelper.setTestPurchase("order-1");
        tap(list, 1);
        assertEquals("coin_2", GameServer.requests("account.jsp").get(2).get("sku"));
        // The second package, coin_2, raises 100 to 350; the list then finishes and returns to
        // Drawer.
        assertEquals(350, coins());
        assertTrue(list.isFinishing());
        assertEquals(Drawer.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        open(intent);
        // Reopening makes a second "3" request, yet the coin count stays 350, so the same order is
        // not credited twice.
        assertEquals("consumed again", 2, GameServer.requests("account.jsp", "3").size());
        assertEquals(350, coins());
    }
}
