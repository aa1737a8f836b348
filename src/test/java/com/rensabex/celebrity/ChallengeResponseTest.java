/*
 * Tests answering challenges with Robolectric. The cases are: rejecting one; accepting one and
 * leaving its match; accepting one whose items reach past the user's own pool; and the deadline
 * countdown across pages of the list. challenge puts a match straight on GameServer as the other
 * user, and challenges opens the challenges tab. acceptAndLeave walks through accepting, the stake
 * dialog, the match screen and its exit confirmation. Each test starts from a reset server and
 * PlayPackTest.start.
 */
package com.rensabex.celebrity;

import static com.rensabex.celebrity.PlayPackTest.shown;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import gameserver.GameServer;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ChallengeResponseTest {

    @Before
    public void server() {
        GameServer.reset();
    }

    /** other challenges uc to an easy match of items top down to top - 19 of pack 842073, in which other got 3 right. */
    private static void challenge(String other, String uc, String mid, int top) throws Exception {
        JSONArray pis = new JSONArray();
        // Example: a top of 20 gives codes 84207320 down to 84207301, and a top of 30 gives
        // 84207330 down to 84207311.
        for (int i = top; i > top - 20; i--) pis.put(String.format("842073%02d", i));
        JSONObject match = new JSONObject().put("mid", mid).put("ty", 2).put("pc", "842073").put("le", 1).put("uc", uc)
                .put("co", 20).put("op", 4).put("cov", 50).put("it", 8000).put("tt", 45000).put("pis", pis)
                .put("mu", new JSONObject().put("tco", 3).put("st", 2));
        // Stored on the server as an update sent by other.
        GameServer.call("update.jsp", "on", "3", "uc", other, "da", new JSONArray().put(match).toString());
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Opens the challenges tab: its list of open challenges. */
    private static GridView challenges(Drawer drawer) throws Exception {
        drawer.findViewById(R.id.bb_ch).performClick();
        Jobs.settle();
        // The list sits inside the pager of the fragment currently shown.
        return shown(drawer).getView().findViewById(R.id.vp).findViewById(R.id.li);
    }

    /** Accepts the challenge in row for a stake of 50, starts match mid and leaves it at once: the screen after. */
    private static Fragment acceptAndLeave(Drawer drawer, View row, String mid) throws Exception {
        row.findViewById(R.id.bu2).performClick();
        // The app is left and resumed while the accept is still loading, and the flow must still
        // reach the stake dialog.
        Jobs.leaveAndReturnWhileLoading(PlayPackTest.started);
        Fragment dialog = drawer.getSupportFragmentManager().findFragmentByTag("ChallengeResponseMatchDialogFragment");
        assertEquals("100", text(dialog.getView(), R.id.ma_pr));
        dialog.getView().findViewById(R.id.ma_sg).performClick();
        Jobs.settle();
        assertEquals(mid, shown(drawer).getArguments().getString("mc"));
        shown(drawer).getView().findViewById(R.id.ex).performClick();
        // Confirming the exit dialog ends the match without answers.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.settle();
        return shown(drawer);
    }

    @Test
    public void rejectsOneChallengeAndPlaysAnother() throws Exception {
        Drawer drawer = PlayPackTest.start();
        String uc = drawer.getSharedPreferences("tocoopcelebrity", 0).getString("uc", null);
        String other = GameServer.call("user.jsp", "on", "1", "did", "other");
        challenge(other, uc, "played", 20);
        challenge(other, uc, "refused", 20);

        GridView list = challenges(drawer);
        List<GameServer.Request> asked = GameServer.requests("challenge.jsp");
        // The list was loaded with "st" "0", the open-challenges page.
        assertEquals("0", asked.get(asked.size() - 1).get("st"));
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 is "refused", the later of the two challenges.
        View refused = list.getChildAt(0);
        refused.findViewById(R.id.bu1).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.settle();
        asked = GameServer.requests("challenge.jsp");
        assertEquals("refused", asked.get(asked.size() - 1).get("mid"));
        assertEquals("3", asked.get(asked.size() - 1).get("on"));
        // After the rejection the accept button of that row shows "-".
        assertEquals("-", text(refused, R.id.bu2));

        // The second row is accepted and its match left at once; bu1 on the following screen opens
        // the challenge detail.
        acceptAndLeave(drawer, list.getChildAt(1), "played").getView().findViewById(R.id.bu1).performClick();
        Jobs.settle();

        View detail = shown(drawer).getView();
        asked = GameServer.requests("challenge.jsp");
        assertEquals("5", asked.get(asked.size() - 1).get("on"));
        assertEquals(other, text(detail, R.id.una1));
        // The other user's 3 right against 0 for the user who left.
        assertEquals("3", text(detail, R.id.bu1));
        assertEquals("0", text(detail, R.id.bu2));
        JSONObject us2 = new JSONObject(GameServer.call("challenge.jsp", "on", "5", "mid", "played")).getJSONArray("us").getJSONObject(1);
        // The second participant's state stored on the server is 3.
        assertEquals(3, us2.getInt("st"));
    }

    @Test
    public void acceptsAChallengeFromAFriendWithALargerPool() throws Exception {
        Drawer drawer = PlayPackTest.start();
        String uc = drawer.getSharedPreferences("tocoopcelebrity", 0).getString("uc", null);
        String other = GameServer.call("user.jsp", "on", "1", "did", "other");
        GameServer.call("update.jsp", "on", "1", "uc", other, "da", "{\"le\":6}");
        challenge(other, uc, "wider", 30);

        Fragment result = acceptAndLeave(drawer, challenges(drawer).getChildAt(0), "wider");
        // Exactly one pack download fetches the items the user lacks.
        assertEquals(1, GameServer.requests("pack.jsp", "3").size());
        assertEquals(MatchResult.class, result.getClass());
        GridView items = result.getView().findViewById(R.id.res);
        assertEquals(20, items.getAdapter().getCount());
        // The result keeps the challenge's item order, starting at the top code 84207330.
        assertEquals("84207330", ((MatchResultListItem) items.getAdapter().getItem(0)).getItemCode());
    }

    /** Every listed challenge counts down, also after a second page has loaded. */
    @Test
    public void deadlinesOfEveryPageCountDown() throws Exception {
        Drawer drawer = PlayPackTest.start();
        String uc = drawer.getSharedPreferences("tocoopcelebrity", 0).getString("uc", null);
        String other = GameServer.call("user.jsp", "on", "1", "did", "other");
        // Eleven challenges, one more than the ten rows of the first page.
        for (int i = 0; i < 11; i++) challenge(other, uc, "c" + i, 20);

        InteractiveGridView list = (InteractiveGridView) challenges(drawer);
        assertEquals(10, list.getAdapter().getCount());
        // Selecting the last row and reporting an idle scroll makes the grid load the next page.
        list.setSelection(9);
        shadowOf(Looper.getMainLooper()).idle();
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        Jobs.settle();
        assertEquals(11, list.getAdapter().getCount());
        ChallengeListItem first = (ChallengeListItem) list.getAdapter().getItem(0);
        long deadline = first.getDeadline();
        // Three seconds of main-looper time take 3000 ms off a first-page item's deadline, so rows
        // loaded before the second page still count down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(deadline - 3000, first.getDeadline());
    }
}
