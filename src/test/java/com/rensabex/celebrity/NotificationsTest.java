/*
 * Builds three events for the signed-in user: a friend request, a challenge, and a score from
 * another user that beats theirs in a pack. The tests check where each log entry leads, how the
 * bottom-bar badges count new events, and that leaving mid-paging sends nothing more. The
 * controller is kept so a test can end the activity's lifecycle. All screens are reached by
 * tapping bottom-bar buttons and reading the fragment left in fl.
 */
package com.rensabex.celebrity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import gameserver.GameServer;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Kept so a test can pause, stop and destroy the activity.
     */
    private ActivityController<Drawer> controller;
    private Drawer drawer;

    /** The user opens the Drawer and the own profile (which seeds lo_da and ch_da); then another user asks
     *  to be friends (log ty 8), challenges them (log ty 4) and beats their gold medal in a pack (log ty 1). */
    @Before
    public void events() throws Exception {
        GameServer.reset();
        String me = Jobs.signIn("me");
        String other = GameServer.call("user.jsp", "on", "1", "did", "other");
        controller = Robolectric.buildActivity(Drawer.class).setup();
        drawer = controller.get();
        Jobs.settle();
        // The events are posted only after this, so they come later than what the profile stored.
        show(R.id.bb_ho);
        GameServer.call("friend.jsp", "on", "1", "uc", other, "uco", me);
        GameServer.call("update.jsp", "on", "3", "uc", other, "da", "[{mid:'c1',ty:2,uc:'" + me + "',pc:'713931',pis:[1,2,3],"
                + "le:1,co:3,op:4,cov:50,it:10000,tt:30000,mu:{tco:2,st:2}}]");
        // Both users play the same pack at level 1; other's tco of 9 tops me's 5.
        for (String[] player : new String[][] {{me, "m1", "5"}, {other, "m2", "9"}})
            GameServer.call("update.jsp", "on", "3", "uc", player[0], "da", "[{mid:'" + player[1] + "',ty:1,uc:'',pc:'842073',le:1,co:20,mu:{tco:" + player[2] + ",st:2}}]");
    }

    private Fragment show(int button) throws Exception {
        drawer.findViewById(button).performClick();
        Jobs.settle();
        return drawer.getSupportFragmentManager().findFragmentById(R.id.fl);
    }

    /**
     * Reopens the log screen on every call, so i counts from a freshly shown list; the tap goes to
     * the row's rl view.
     */
    private Fragment tapLog(int i) throws Exception {
        GridView logs = show(R.id.bb_no).getView().findViewById(R.id.li);
        logs.getChildAt(i).findViewById(R.id.rl).performClick();
        Jobs.settle();
        return drawer.getSupportFragmentManager().findFragmentById(R.id.fl);
    }

    private String badge(int button) {
        // The badge is the second child of the button's parent; a hidden badge reads as an empty
        // string.
        TextView badge = (TextView) ((ViewGroup) drawer.findViewById(button).getParent()).getChildAt(1);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    @Test
    public void logsOpenThePackTheFriendRequestsAndTheChallenge() throws Exception {
        // newest first: the lost medal, the challenge, then the friend request
        Fragment pack = tapLog(0);
        assertEquals(Pack.class, pack.getClass());
        assertEquals("Screen Stars", ((TextView) pack.getView().findViewById(R.id.na)).getText().toString());
        // Index 2, the friend request, opens the friends tab.
        assertEquals(FriendListTab.class, tapLog(2).getClass());
        Fragment challenge = tapLog(1);
        assertEquals(Challenge.class, challenge.getClass());
        // Opening the challenge asked challenge.jsp on 5 for mid c1, the challenge posted in
        // setup.
        assertEquals("c1", GameServer.requests("challenge.jsp", "5").get(0).get("mid"));
        assertEquals("Starter Stars", ((TextView) challenge.getView().findViewById(R.id.pna)).getText().toString());
    }

    @Test
    public void badgesCountTheNewEventsUntilTheLogIsSeen() throws Exception {
        // The badge is empty until a settle with one-second steps has passed, so the count waits
        // on delayed work and not on the events alone.
        assertEquals("", badge(R.id.bb_no));
        Jobs.settle(Duration.ofSeconds(1));
        // Three new events on the notifications badge, and the one challenge on the challenges
        // badge.
        assertEquals("3", badge(R.id.bb_no));
        assertEquals("1", badge(R.id.bb_ch));
        show(R.id.bb_no);
        Jobs.settle(Duration.ofSeconds(1));
        // After the log screen has been shown and time has passed, the badge is cleared.
        assertEquals("", badge(R.id.bb_no));
    }

    /** Leaving the app just as the log list asks for its next page ends quietly, with no request after. */
    @Test
    public void leavingAsTheNextLogPageIsAskedForEndsQuietly() throws Exception {
        InteractiveGridView logs = show(R.id.bb_no).getView().findViewById(R.id.li);
        // Counts the requests so far; moving the grid to the idle scroll state is what asks for
        // the next page.
        int asked = GameServer.requests("log.jsp", "1").size();
        logs.onScrollStateChanged(logs, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Destroyed before any settle, so the queued page load meets a destroyed activity; the
        // count must stay the same and nothing may throw.
        controller.pause().stop().destroy();
        Jobs.settle();
        assertEquals(asked, GameServer.requests("log.jsp", "1").size());
    }
}
