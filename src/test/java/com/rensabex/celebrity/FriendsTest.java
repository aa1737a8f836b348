/*
 * Robolectric tests of the friends tab that register users through GameServer.call, open the
 * Drawer signed in as me, and tap buttons on rows of the tab's pages. Each test then checks two
 * things: the text the tapped button shows, and the requests GameServer recorded from the app.
 * Every UI step is followed by Jobs.settle, so queued transactions and background loads finish
 * before any view is read. The me field is set again after each reset, so every test starts from
 * an empty server holding one user.
 */
package com.rensabex.celebrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import gameserver.GameServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
    /**
     * User code returned when device me registers; server() sets it before each test and friendTab
     * writes it to preferences.
     */
    private String me;

    @Before
    public void server() {
        // The reset has to come before registering, or codes and recorded requests from an earlier
        // test would remain.
        GameServer.reset();
        me = GameServer.call("user.jsp", "on", "1", "did", "me");
    }

    /** Opens the Drawer as the registered user me and taps its Friends button: the FriendListTab. */
    private Fragment friendTab() throws Exception {
        // Stored before the activity is built, so the Drawer created on the next line finds it.
        // commit, unlike apply, finishes the write before returning.
        RuntimeEnvironment.getApplication().getSharedPreferences("tocoopcelebrity", 0).edit().putString("uc", me).commit();
        Drawer drawer = Robolectric.buildActivity(Drawer.class).setup().get();
        // This first settle lets the Drawer's startup work finish before the Friends button is
        // tapped.
        Jobs.settle();
        drawer.findViewById(R.id.bb_fr).performClick();
        Jobs.settle();
        return drawer.getSupportFragmentManager().findFragmentById(R.id.fl);
    }

    /** The i-th row of the tab's page of the given class. */
    private static View row(Fragment tab, Class<?> page, int i) {
        // Looks only at child fragments already attached, so the page must have been created;
        // otherwise the AssertionError below is thrown. getChildAt returns null for an index past
        // the laid-out rows, and the first test relies on that.
        for (Fragment f : tab.getChildFragmentManager().getFragments())
            if (page.isInstance(f)) return ((GridView) f.getView().findViewById(R.id.li)).getChildAt(i);
        throw new AssertionError(page + " not shown");
    }

    private static Button click(View row, int id) throws Exception {
        // Returns the same button it tapped, so the caller reads the text the button shows after
        // the reply has been delivered.
        Button button = row.findViewById(id);
        button.performClick();
        Jobs.settle();
        return button;
    }

    /** The row's button once the grid binds the row again, as it does when it reuses it. */
    private static Button bindAgain(View row) {
        GridView grid = (GridView) row.getParent();
        // Passes the row as the convertView for its own position, so the button text comes from
        // the adapter's item and not from text set only on the view.
        return grid.getAdapter().getView(grid.indexOfChild(row), row, grid).findViewById(R.id.bu);
    }

    @Test
    public void findsAUserByNameAndSendsARequestFromTheRow() throws Exception {
        String other = GameServer.call("user.jsp", "on", "1", "did", "other");
        // third never gets a name, which gives the search a user it must leave out.
        GameServer.call("user.jsp", "on", "1", "did", "third");
        // user.jsp on 4 sets other's name fields, which the search for zed below must find.
        GameServer.call("user.jsp", "on", "4", "uc", other, "un", "zed_one", "fna", "Zed", "lna", "One");
        Fragment tab = friendTab();
        EditText name = tab.getView().findViewById(R.id.na);
        name.setText("zed");
        name.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Jobs.settle();
        // The last user.jsp request carries the typed text as na, so the IME search action is what
        // sent the query.
        assertEquals("zed", GameServer.requests("user.jsp").get(GameServer.requests("user.jsp").size() - 1).get("na"));
        // Row 1 is null, so the search listed exactly one user.
        assertNull(row(tab, FindFriendList.class, 1));
        View row = row(tab, FindFriendList.class, 0);
        assertEquals("Add as friend", ((Button) row.findViewById(R.id.bu)).getText().toString());
        assertEquals("Requested", click(row, R.id.bu).getText().toString());
        assertEquals("Requested", bindAgain(row).getText().toString());
        // The first friend.jsp request the app sent names other as uco.
        assertEquals(other, GameServer.requests("friend.jsp").get(0).get("uco"));
        // The on 3 list for other now holds me's code, so the request is stored on the server.
        assertTrue(GameServer.call("friend.jsp", "on", "3", "uc", other).contains("\"uc\":\"" + me + "\""));
    }

    @Test
    public void acceptsOneRequestAndRejectsAnother() throws Exception {
        String first = GameServer.call("user.jsp", "on", "1", "did", "first");
        String second = GameServer.call("user.jsp", "on", "1", "did", "second");
        // Both requests to me exist before the tab opens, and first's is sent before second's.
        GameServer.call("friend.jsp", "on", "1", "uc", first, "uco", me);
        GameServer.call("friend.jsp", "on", "1", "uc", second, "uco", me);
        Fragment tab = friendTab();
        ((TabLayout) tab.getView().findViewById(R.id.tl)).getTabAt(1).select();
        Jobs.settle();
        // newest request first
        assertEquals("Accepted", click(row(tab, FriendRequestList.class, 1), R.id.bu_ac).getText().toString());
        assertEquals("Rejected", click(row(tab, FriendRequestList.class, 0), R.id.bu_re).getText().toString());
        // Once answered, the row hides its accept button.
        assertEquals(View.GONE, row(tab, FriendRequestList.class, 0).findViewById(R.id.bu_ac).getVisibility());
        assertTrue(GameServer.call("friend.jsp", "on", "4", "uc", me).contains("\"uc\":\"" + first + "\""));
        // Splitting on the "uc" key counts the entries: one entry gives two parts, so 2 - 1 = 1,
        // and second was not added as a friend.
        assertEquals(1, GameServer.call("friend.jsp", "on", "4", "uc", me).split("\"uc\"").length - 1);
        // No pending requests to me remain after both answers.
        assertEquals("[]", GameServer.call("friend.jsp", "on", "3", "uc", me));
    }

    @Test
    public void unfriendsAfterTheConfirmation() throws Exception {
        String friend = GameServer.call("user.jsp", "on", "1", "did", "friend");
        GameServer.call("friend.jsp", "on", "1", "uc", friend, "uco", me);
        // Requests in both directions make the two users friends, so the first row of the find
        // page offers Unfriend.
        GameServer.call("friend.jsp", "on", "1", "uc", me, "uco", friend);
        View row = row(friendTab(), FindFriendList.class, 0);
        assertEquals("Unfriend", click(row, R.id.bu).getText().toString());
        // Nothing has been sent yet, because the tap only opened the confirmation. The two
        // GameServer.call requests above are not in this list either, so it records only what the
        // app sends.
        assertTrue(GameServer.requests("friend.jsp").isEmpty());
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.settle();
        // The row's own button reads Unfriended, while a rebind reads Add as friend: the adapter's
        // item no longer marks a friendship.
        assertEquals("Unfriended", ((Button) row.findViewById(R.id.bu)).getText().toString());
        assertEquals("Add as friend", bindAgain(row).getText().toString());
        // The one request the confirmation sent has on set to 2.
        assertEquals("2", GameServer.requests("friend.jsp").get(0).get("on"));
        assertEquals("[]", GameServer.call("friend.jsp", "on", "4", "uc", me));
    }
}
