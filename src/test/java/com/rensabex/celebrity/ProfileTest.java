/*
 * Robolectric tests of the profile screen, run against GameServer. Each test builds server state
 * with GameServer.call, stores a user code in the app's preferences, starts Drawer, taps a
 * bottom-bar button and reads the fragment that lands in R.id.fl. The helpers keep one order:
 * click, then Jobs.settle, then read the container, so every assertion sees the screen the click
 * produced. GameServer.requests then shows which parameters the app sent.
 */
package com.rensabex.celebrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import gameserver.GameServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Runs before every test, so each test starts from a reset GameServer; the get(0) lookups on
     * recorded requests below rest on that.
     */
    @Before
    public void server() {
        GameServer.reset();
    }

    /** A registered user whose code the app keeps, and the Drawer it opens on. */
    private static Drawer drawer(String uc) throws Exception {
        // The code has to be stored before Drawer is built on the next line, because the activity
        // reads it when it starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("tocoopcelebrity", 0).edit().putString("uc", uc).commit();
        Drawer drawer = Robolectric.buildActivity(Drawer.class).setup().get();
        Jobs.settle();
        return drawer;
    }

    /**
     * Returns whichever fragment sits in R.id.fl after the click has settled, so the caller gets
     * the screen the tap opened rather than the one it tapped on.
     */
    private static Fragment click(Drawer drawer, View view) throws Exception {
        view.performClick();
        Jobs.settle();
        return drawer.getSupportFragmentManager().findFragmentById(R.id.fl);
    }

    /**
     * The view with that id has to be a TextView; otherwise the cast throws and the test fails.
     */
    private static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void ownProfileShowsTheAccountAndOpensItsFriendList() throws Exception {
        // Two users are made, and each is sent once as uc and once as uco; after both friend.jsp
        // calls the profile counts 1 Friends.
        String me = GameServer.call("user.jsp", "on", "1", "did", "me");
        String friend = GameServer.call("user.jsp", "on", "1", "did", "friend");
        GameServer.call("friend.jsp", "on", "1", "uc", friend, "uco", me);
        GameServer.call("friend.jsp", "on", "1", "uc", me, "uco", friend);
        // Stores one match for me through update.jsp on 3 before Drawer starts, so it is already
        // on the server when the profile first loads.
        GameServer.call("update.jsp", "on", "3", "uc", me, "da", "[{mid:'m1',ty:1,pc:'713931',le:1,co:15,mu:{tco:12,st:2}}]");
        Drawer drawer = drawer(me);
        Fragment user = click(drawer, drawer.findViewById(R.id.bb_ho));
        assertEquals("100", text(user, R.id.co));
        assertEquals("Level: 1", text(user, R.id.le));
        assertEquals("1", text(user, R.id.go));
        assertEquals("1 Friends", text(user, R.id.frc));
        // Tapping the friend count replaces the profile with FriendList, whose grid holds the
        // single friend, identified by user code.
        Fragment list = click(drawer, user.getView().findViewById(R.id.frc));
        assertEquals(FriendList.class, list.getClass());
        assertEquals(me, GameServer.requests("friend.jsp").get(0).get("uco"));
        GridView rows = list.getView().findViewById(R.id.li);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals(friend, ((UserListItem) rows.getAdapter().getItem(0)).getUserCode());
    }

    /** Experience past 100 fills the bar to its share of the next level's mark. */
    @Test
    public void experienceBarCountsPastOneHundred() throws Exception {
        String me = GameServer.call("user.jsp", "on", "1", "did", "me");
        // Sets level 3 and 120 experience directly on the server before the app starts, so the
        // profile reads them at first load.
        GameServer.call("update.jsp", "on", "1", "uc", me, "da", "{le:3,ex:120}");
        Drawer drawer = drawer(me);
        Fragment user = click(drawer, drawer.findViewById(R.id.bb_ho));
        assertEquals("120 / 150", text(user, R.id.ext));
        // The progress is the raw 120, not a percentage such as 80, while the label pairs it with
        // the mark 150.
        assertEquals(120, ((ProgressBar) user.getView().findViewById(R.id.ex)).getProgress());
    }

    @Test
    public void anotherUsersProfileSendsAFriendRequest() throws Exception {
        String me = GameServer.call("user.jsp", "on", "1", "did", "me");
        String other = GameServer.call("user.jsp", "on", "1", "did", "other");
        // Gives other the username zed_one and a first and last name; the search for zed below
        // returns this user as the grid's first row.
        GameServer.call("user.jsp", "on", "4", "uc", other, "un", "zed_one", "fna", "Zed", "lna", "One");
        Drawer drawer = drawer(me);
        Fragment tab = click(drawer, drawer.findViewById(R.id.bb_fr));
        EditText name = tab.getView().findViewById(R.id.na);
        name.setText("zed");
        // Firing IME_ACTION_SEARCH on the field starts the search as the keyboard's search key
        // would; settling lets the result fill the grid before getChildAt(0) reads it.
        name.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Jobs.settle();
        View row = ((GridView) tab.getView().findViewById(R.id.li)).getChildAt(0);
        // Tapping the name in the first row opens that user's profile as a User fragment.
        Fragment user = click(drawer, row.findViewById(R.id.una));
        assertEquals(User.class, user.getClass());
        assertEquals("Zed One", text(user, R.id.una));
        assertEquals("Add as friend", text(user, R.id.fr));
        // Before the tap the button offers a request; after it the button reads Requested, and the
        // first friend.jsp request names other as uco.
        click(drawer, user.getView().findViewById(R.id.fr));
        assertEquals("Requested", text(user, R.id.fr));
        assertEquals(other, GameServer.requests("friend.jsp").get(0).get("uco"));
        // The request can be seen from other's side: friend.jsp on 3 for other returns JSON that
        // contains me's code as "uc".
        assertTrue(GameServer.call("friend.jsp", "on", "3", "uc", other).contains("\"uc\":\"" + me + "\""));
    }
}
