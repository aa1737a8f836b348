/*
 * Drives the challenge flow through the Drawer UI under Robolectric, against a GameServer that
 * each test resets. The player from PlayPackTest.start befriends users made by direct server
 * calls. It then picks a pack by search, picks a friend and plays the pack through the match
 * dialog. Finally it checks what the friend's challenge.jsp query returns. Every click is followed
 * by Jobs.settle or another Jobs helper, so the app's background work has run before views are
 * read; the second test instead leaves loads pending, to check that searches aren't replaced by
 * them.
 */
package com.rensabex.celebrity;

import static com.rensabex.celebrity.PlayPackTest.shown;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.View;
import android.widget.GridView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import gameserver.GameServer;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ChallengeTest {

    @Before
    public void server() {
        // Each test starts from an empty server, so user codes and recorded requests don't carry
        // over between tests.
        GameServer.reset();
    }

    /** A new user who is uc's friend, asked and accepted. */
    private static String befriend(String uc, String device) {
        // The reply of user.jsp on=1 is the new user's code; each call here is given its own
        // device value as did.
        String friend = GameServer.call("user.jsp", "on", "1", "did", device);
        GameServer.call("friend.jsp", "on", "1", "uc", uc, "uco", friend);
        GameServer.call("friend.jsp", "on", "1", "uc", friend, "uco", uc);
        return friend;
    }

    @Test
    public void challengesAFriendWhoThenFindsTheChallengeListed() throws Exception {
        Drawer drawer = PlayPackTest.start();
        // The code the app stored in the tocoopcelebrity preferences when PlayPackTest.start
        // registered the player.
        String uc = drawer.getSharedPreferences("tocoopcelebrity", 0).getString("uc", null);
        String friend = befriend(uc, "friend");

        drawer.findViewById(R.id.bb_ch).performClick();
        Jobs.settle();
        // shown(drawer) is read again after each settle because each click here puts a new
        // fragment in view.
        shown(drawer).getView().findViewById(R.id.bu).performClick();
        Jobs.settle();
        View packs = shown(drawer).getView();
        ((SearchView) packs.findViewById(R.id.sv)).setQuery("Screen", true);
        Jobs.settle();
        ((GridView) packs.findViewById(R.id.ch_li)).getChildAt(0).findViewById(R.id.bu_ea).performClick();
        Jobs.settle();

        Fragment users = shown(drawer);
        assertEquals(ChallengeUserList.class, users.getClass());
        List<GameServer.Request> asked = GameServer.requests("friend.jsp");
        // The latest friend.jsp request is the one the app made when the list opened, and it sends
        // the player's code as uco.
        assertEquals(uc, asked.get(asked.size() - 1).get("uco"));
        View row = ((GridView) users.getView().findViewById(R.id.ch_li)).getChildAt(0);
        // The row shows the friend's code in una, since befriend gave that user nothing else to
        // show.
        assertEquals(friend, ((TextView) row.findViewById(R.id.una)).getText().toString());
        row.findViewById(R.id.bu).performClick();
        // Leaving and coming back while the pack is still loading must not fetch it a second time:
        // only one pack.jsp on=3 request may be recorded.
        Jobs.leaveAndReturnWhileLoading(PlayPackTest.started);
        assertEquals(1, GameServer.requests("pack.jsp", "3").size());

        View dialog = ((Fragment) drawer.getSupportFragmentManager().findFragmentByTag("ChallengeMatchDialogFragment")).getView();
        ((Spinner) dialog.findViewById(R.id.ma_co)).setSelection(1);
        Jobs.settle();
        assertEquals("200", ((TextView) dialog.findViewById(R.id.ma_pr)).getText().toString());
        dialog.findViewById(R.id.ma_sg).performClick();
        Jobs.settle();
        shown(drawer).getView().findViewById(R.id.ex).performClick();
        // ex leaves the match, and the positive button of the confirm dialog accepts, after which
        // MatchResult is in view.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.settle();

        assertEquals(MatchResult.class, shown(drawer).getClass());
        // mc holds the code of the match just played, which the friend's challenge must carry as
        // mid.
        String mid = shown(drawer).getArguments().getString("mc");
        // The friend lists challenges with st and cr both 0; the first entry must be this match,
        // on the pack picked above, with cov 100 and the player as the first entry of us.
        JSONArray open = new JSONArray(GameServer.call("challenge.jsp", "on", "1", "uc", friend, "st", "0", "cr", "0"));
        JSONObject challenge = open.getJSONObject(0);
        assertEquals(mid, challenge.getString("mid"));
        assertEquals("842073", challenge.getString("pc"));
        assertEquals(100, challenge.getInt("cov"));
        assertEquals(uc, challenge.getJSONArray("us").getJSONObject(0).getString("uc"));
    }

    /** A search made while a page still loads lists what it searched for, not that page. */
    @Test
    public void searchesMadeWhileAPageLoadsListTheirOwnResults() throws Exception {
        Drawer drawer = PlayPackTest.start();
        String uc = drawer.getSharedPreferences("tocoopcelebrity", 0).getString("uc", null);
        befriend(uc, "friend");
        String other = befriend(uc, "other");

        drawer.findViewById(R.id.bb_ch).performClick();
        Jobs.settle();
        shown(drawer).getView().findViewById(R.id.bu).performClick();
        // loadInProgress leaves the pack page's load pending, so the search below races it; a page
        // arriving late must not replace the search's single result.
        Jobs.loadInProgress();
        View packs = shown(drawer).getView();
        ((SearchView) packs.findViewById(R.id.sv)).setQuery("Screen", true);
        Jobs.settle();
        GridView packList = packs.findViewById(R.id.ch_li);
        assertEquals(1, packList.getAdapter().getCount());

        packList.getChildAt(0).findViewById(R.id.bu_ea).performClick();
        // The same race on the friend list: of the two friends, only other's row may remain after
        // searching its code.
        Jobs.loadInProgress();
        View users = shown(drawer).getView();
        ((SearchView) users.findViewById(R.id.sv)).setQuery(other, true);
        Jobs.settle();
        GridView userList = users.findViewById(R.id.ch_li);
        assertEquals(1, userList.getAdapter().getCount());
        assertEquals(other, ((TextView) userList.getChildAt(0).findViewById(R.id.una)).getText().toString());
    }
}
