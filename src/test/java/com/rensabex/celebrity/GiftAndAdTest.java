/*
 * Checks that the own profile's gift button and ad-reward button each add coins once and then
 * leave the balance unchanged while they cool down. The balance is read from the app's local
 * database, not from the screen.
 */
package com.rensabex.celebrity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import gameserver.GameServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GiftAndAdTest {

    @Before
    public void server() {
        GameServer.reset();
    }

    /** Registers a user, opens Drawer and the own profile (which stores the user row); returns the profile's view. */
    private static View ownProfile() throws Exception {
        Jobs.signIn("viewer");
        Drawer drawer = Robolectric.buildActivity(Drawer.class, new Intent().putExtra("in", "1")).setup().get();
        Jobs.settle();
        drawer.findViewById(R.id.bb_ho).performClick();
        Jobs.settle();
        return drawer.getSupportFragmentManager().findFragmentById(R.id.fl).getView();
    }

    private static long coins() throws Exception {
        // Reads co from the locally stored user row, so a reward counts only once the app has
        // written the reply to the database.
        return new DBHelper(RuntimeEnvironment.getApplication()).getUser("100001").getLong("co");
    }

    @Test
    public void giftAndAdCreditOncePerCooldown() throws Exception {
        View profile = ownProfile();
        // Worked numbers: the balance starts at 100. The gift shows +50, giving 150, and a second
        // tap during the cooldown leaves 150. The ad shows +20, giving 170, and a repeat leaves
        // 170.
        assertEquals(100, coins());
        assertEquals("+50", ((TextView) profile.findViewById(R.id.gi)).getText().toString());
        profile.findViewById(R.id.gip).performClick();
        Jobs.settle();
        assertEquals("gift", 150, coins());
        profile.findViewById(R.id.gip).performClick();
        Jobs.settle();
        assertEquals("gift in cooldown", 150, coins());

        // The ad row has to be visible before its tap counts as a user action.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.wap).getVisibility());
        assertEquals("+20", ((TextView) profile.findViewById(R.id.wa)).getText().toString());
        profile.findViewById(R.id.wap).performClick();
        Jobs.settle();
        assertEquals("ad reward", 170, coins());
        profile.findViewById(R.id.wap).performClick();
        Jobs.settle();
        assertEquals("ad in cooldown", 170, coins());
    }
}
