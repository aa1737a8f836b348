/*
 * End-to-end play of a pack on a fixed-size screen. start registers through MainActivity, sets the
 * user's level on the server, and builds the Drawer from the intent MainActivity started. openPack
 * reaches a Pack screen through the packs-tab search, and the tests then drive the match dialog, a
 * Match, its result screen and an item report. The static started field lets Jobs pause and resume
 * the last Drawer while a load is running. rightName reads the local database to learn which name
 * the current item expects.
 */
package com.rensabex.celebrity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import gameserver.GameServer;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A fixed screen size, so layout and the laid-out grid children are the same on every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class PlayPackTest {

    @Before
    public void server() {
        GameServer.reset();
    }

    /** First start: registers, then the Drawer shows Init, which stores the user and the bundled packs. */
    static Drawer start() throws Exception {
        return start(1);
    }

    /** The Drawer the last start made, to leave and return to. */
    static ActivityController<Drawer> started;

    /** The same for a user whose level on the server is le. */
    private static Drawer start(int le) throws Exception {
        // MainActivity registers the device and starts the next activity; that intent is reused
        // below, so the Drawer gets the same extras.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Jobs.settle();
        String uc = main.getSharedPreferences("tocoopcelebrity", 0).getString("uc", null);
        // Sets the level on the server before the Drawer starts, so its startup reads le.
        GameServer.call("update.jsp", "on", "1", "uc", uc, "da", "{\"le\":" + le + "}");
        started = Robolectric.buildActivity(Drawer.class, shadowOf(main).getNextStartedActivity()).setup();
        Jobs.settle();
        return started.get();
    }

    /** The first view under root showing text, depth first. */
    static View withText(View root, String text) {
        // contentEquals compares characters with any CharSequence, so styled text still matches a
        // plain String.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        // Returns the first match in depth-first order, and null if no descendant shows the text.
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = withText(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        return null;
    }

    static Fragment shown(Drawer drawer) {
        return drawer.getSupportFragmentManager().findFragmentById(R.id.fl);
    }

    /** Packs tab, search for the name, "all packs" page, tap the row: the Pack screen. */
    static Fragment openPack(Drawer drawer, String name) throws Exception {
        drawer.findViewById(R.id.bb_pa).performClick();
        Jobs.settle();
        EditText search = shown(drawer).getView().findViewById(R.id.na);
        search.setText(name);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ((TabLayout) shown(drawer).getView().findViewById(R.id.tl)).getTabAt(1).select();
        Jobs.settle();
        // Throws NullPointerException if no view in the pager shows the name.
        withText(shown(drawer).getView().findViewById(R.id.vp), name).performClick();
        Jobs.settle();
        return shown(drawer);
    }

    static int resId(Drawable d) {
        return shadowOf(d).getCreatedFromResId();
    }

    @Test
    public void playsAPackFromThePacksTabAndReportsAnItem() throws Exception {
        Drawer drawer = start();
        Fragment pack = openPack(drawer, "Screen Stars");
        assertEquals(Pack.class, pack.getClass());
        assertEquals(View.VISIBLE, pack.getView().findViewById(R.id.bu_ha).getVisibility());
        pack.getView().findViewById(R.id.bu_ha).performClick();
        // The load started by the tap is still running through the pause and resume, yet only one
        // pack.jsp on 3 request results.
        Jobs.leaveAndReturnWhileLoading(started);
        assertEquals(1, GameServer.requests("pack.jsp", "3").size());
        MatchDialogFragment dialog = (MatchDialogFragment) drawer.getSupportFragmentManager().findFragmentByTag("MatchDialogFragment");
        // Hard asks for co 40, and the easy button below asks for 20.
        assertEquals("40", ((TextView) dialog.getView().findViewById(R.id.ma_co)).getText().toString());
        assertEquals("40", GameServer.requests("pack.jsp", "3").get(0).get("co"));
        dialog.getView().findViewById(R.id.ma_ca).performClick();
        pack.getView().findViewById(R.id.bu_ea).performClick();
        Jobs.settle();
        dialog = (MatchDialogFragment) drawer.getSupportFragmentManager().findFragmentByTag("MatchDialogFragment");
        assertEquals("20", ((TextView) dialog.getView().findViewById(R.id.ma_co)).getText().toString());
        dialog.getView().findViewById(R.id.ma_sg).performClick();
        // Steps of 50 ms move the clock only 1.5 seconds over thirty rounds, against 18 seconds
        // for the default settle.
        Jobs.settle(Duration.ofMillis(50));

        Match match = (Match) shown(drawer);
        String mid = match.getArguments().getString("mc"), uc = drawer.getSharedPreferences("tocoopcelebrity", 0).getString("uc", null);
        GridView names = match.getView().findViewById(R.id.nas);
        String right = rightName(drawer, uc, mid);
        View chosen = withText(names, right);
        names.performItemClick(chosen, names.indexOfChild(chosen), 0);
        // The chosen right answer gets the round_5 background, and tco becomes 1.
        assertEquals(R.drawable.round_5, resId(chosen.getBackground()));
        assertEquals("1", ((TextView) match.getView().findViewById(R.id.tco)).getText().toString());
        Jobs.settle(Duration.ofMillis(50));

        // Computed again because the match has moved to its next item.
        right = rightName(drawer, uc, mid);
        // Child 0 unless it holds the right name, then child 1: either way, a wrong answer.
        int wrong = withText(names, right) == names.getChildAt(0) ? 1 : 0;
        names.performItemClick(names.getChildAt(wrong), wrong, 0);
        assertEquals(R.drawable.round_6, resId(names.getChildAt(wrong).getBackground()));
        // A wrong answer gets round_6 while the right name is marked with round_5.
        assertEquals(R.drawable.round_5, resId(withText(names, right).getBackground()));
        Jobs.settle(Duration.ofMillis(50));
        match.getView().findViewById(R.id.ex).performClick();
        // ex asks to leave the match; confirming ends it and shows the result screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.settle();

        Fragment result = shown(drawer);
        assertEquals(MatchResult.class, result.getClass());
        assertEquals("1", ((TextView) result.getView().findViewById(R.id.tco)).getText().toString());
        GridView res = result.getView().findViewById(R.id.res);
        assertEquals(20, res.getAdapter().getCount());
        // Twenty result rows: row 0 was answered right, row 1 wrong, and row 2 was never answered.
        assertEquals(R.drawable.checkbox_checked_v1, resId(((ImageView) res.getChildAt(0).findViewById(R.id.re)).getDrawable()));
        assertEquals(R.drawable.checkbox_notchecked_v1, resId(((ImageView) res.getChildAt(1).findViewById(R.id.re)).getDrawable()));
        assertEquals(R.drawable.checkbox_empty_v1, resId(((ImageView) res.getChildAt(2).findViewById(R.id.re)).getDrawable()));
        // Tapping the wrong item opens its dialog; rep asks for confirmation, then sends pack.jsp
        // on 12 carrying that item's ic.
        res.performItemClick(res.getChildAt(1), 1, 0);
        Jobs.settle();
        MatchResultDialogFragment item = (MatchResultDialogFragment) drawer.getSupportFragmentManager().findFragmentByTag("MatchResultDialogFragment");
        item.getView().findViewById(R.id.rep).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.settle();
        assertEquals(drawer.getString(R.string.successReportItem), ShadowToast.getTextOfLatestToast());
        GameServer.Request report = GameServer.requests("pack.jsp", "12").get(0);
        assertEquals(item.getArguments().getString("ic"), report.get("ic"));
    }

    /** Above level 15 a match draws from the whole pack (getLevelInfo's cora "0"), so the whole pack is loaded first. */
    @Test
    public void aUserAboveLevelFifteenLoadsTheWholePack() throws Exception {
        Drawer drawer = start(16);
        // Same easy button as in the first test, but this user asks co 0 instead of 20.
        openPack(drawer, "Sport Stars").getView().findViewById(R.id.bu_ea).performClick();
        Jobs.settle();
        assertEquals("0", GameServer.requests("pack.jsp", "3").get(0).get("co"));
        drawer.getSupportFragmentManager().findFragmentByTag("MatchDialogFragment").getView().findViewById(R.id.ma_sg).performClick();
        Jobs.settle(Duration.ofMillis(50));
        assertEquals(Match.class, shown(drawer).getClass());
    }

    /** A match whose state the store cannot give shows an error and stays open to be left. */
    @Test
    public void aMatchThatCannotBeLoadedShowsAnError() throws Exception {
        Drawer drawer = start();
        Bundle arguments = new Bundle();
        // No stored match has the code gone.
        arguments.putString("mc", "gone");
        Match match = new Match();
        match.setArguments(arguments);
        // Placed straight into fl, bypassing the packs tab.
        drawer.getSupportFragmentManager().beginTransaction().replace(R.id.fl, match).commit();
        Jobs.settle();
        assertEquals(drawer.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        // The fragment stays shown after the error toast; it is not popped.
        assertEquals(match, shown(drawer));
    }

    /** The name DBHelper.setAction takes as right: that of the item getMatch shows. */
    private static String rightName(Drawer drawer, String uc, String mid) throws Exception {
        // Takes the code ic of the match's pi item from the stored match and looks up its name in
        // the item table. stringForQuery throws if no row has that code.
        String ic = new DBHelper(drawer).getMatch(uc, mid).getJSONObject("pi").getString("ic");
        SQLiteDatabase db = new DBHelper(drawer).getReadableDatabase();
        String name = DatabaseUtils.stringForQuery(db, "SELECT name FROM item WHERE code=?", new String[] {ic});
        db.close();
        return name;
    }
}
