/*
 * Exercises DBHelper directly against the SQLite database that Robolectric creates for the
 * application context. Each test starts from a server-made user stored with addEditUser, plus the
 * bundled packs from initPacks and the items of pack 713931 from a raw resource, so the player
 * holds 100 in co. Helpers read co, the account logs and single log types back. The tests cover
 * stake charging, level tables, answer scoring, upgrade from schema version 2, log sync, match
 * deletion with refunds and once-only challenge payouts. Most DBHelper calls answer "1" on success
 * and "0" or another code on refusal.
 */
package com.rensabex.celebrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import gameserver.GameServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules of the local store that coins, matches, sync and packs rest on (real SQLite under Robolectric). */
@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Built on the application context, the same context in which the upgrade test deletes and
     * rebuilds the database file.
     */
    private final DBHelper db = new DBHelper(context);
    private String uc;

    /** A user row made as the app makes it (the stand-in's user.jsp on=2 reply), with the bundled pack loaded as Init does. */
    @Before
    public void user() throws Exception {
        GameServer.reset();
        // Only the reply, the new user's code, is kept here; the store receives the user through
        // me().
        uc = GameServer.call("user.jsp", "on", "1", "did", "x");
        assertEquals("1", db.addEditUser(me()));
        assertEquals("1", db.initPacks(context));
        assertEquals("1", db.addPackItems("713931", new JSONArray(Util.readFromRaw(context, R.raw.data_713931))));
    }

    private JSONObject me() throws Exception {
        // user.jsp on=2 with an empty un returns the user as JSON; tests edit this object before
        // passing it to addEditUser.
        return new JSONObject(GameServer.call("user.jsp", "on", "2", "uc", uc, "un", ""));
    }

    private long coins() {
        // optLong with -1 makes a missing co field fail the coin checks instead of reading as 0.
        return db.getUser(uc).optLong("co", -1);
    }

    private JSONArray logs() {
        // Long.MAX_VALUE goes in as a decimal string; the tests treat the result as every log of
        // uc.
        return db.listAccountLogs(uc, Long.toString(Long.MAX_VALUE));
    }

    private JSONObject log(int type) throws Exception {
        // Returns the first log whose ty equals type, or null; logs() runs a fresh query on each
        // call.
        for (int i = 0; i < logs().length(); i++) if (logs().getJSONObject(i).getInt("ty") == type) return logs().getJSONObject(i);
        return null;
    }

    private static JSONObject o(Object... nameValues) throws Exception {
        JSONObject o = new JSONObject();
        // Names sit at even indexes with their values after them; an odd-length array throws
        // ArrayIndexOutOfBoundsException and a non-String name throws ClassCastException.
        for (int i = 0; i < nameValues.length; i += 2) o.put((String) nameValues[i], nameValues[i + 1]);
        return o;
    }

    private String levelMatch() {
        // addMatch with "3", pack 713931, "1", no opponent and a stake of 10; tests use it
        // wherever a charged match is needed.
        return db.addMatch(uc, "3", "713931", "1", "", "10");
    }

    private static String nameOf(String itemCode) {
        // Drops the first six characters of the item code; the bundled pack's names are expected
        // to follow this pattern.
        return "Celebrity " + itemCode.substring(6);
    }

    @Test
    public void userRowKeepsLocalProgressUnlessMeIsZero() throws Exception {
        JSONObject user = me();
        assertEquals(100, coins());
        // gt and wt arrive as text in the pattern MMMM dd, yyyy HH:mm:ss and are stored as epoch
        // milliseconds.
        assertEquals(Util.parseDate(user.getString("gt"), "MMMM dd, yyyy HH:mm:ss").getTime(), db.getUser(uc).getLong("gt"));
        assertEquals(Util.parseDate(user.getString("wt"), "MMMM dd, yyyy HH:mm:ss").getTime(), db.getUser(uc).getLong("wt"));
        // Without me, addEditUser refuses the row and returns "0".
        user.remove("me");
        assertEquals("0", db.addEditUser(user));
        user.put("me", "1").put("le", 7).put("fna", "Ann").put("co", 5);
        // With me "1", the row takes fna but keeps its local le of 1 and co of 100, ignoring the
        // incoming le 7 and co 5.
        assertEquals("1", db.addEditUser(user));
        assertEquals(1, db.getUser(uc).getInt("le"));
        assertEquals("Ann", db.getUser(uc).getString("fna"));
        assertEquals(100, coins());
        user.put("me", "0");
        // With me "0", the incoming le of 7 replaces the local one.
        assertEquals("1", db.addEditUser(user));
        assertEquals(7, db.getUser(uc).getInt("le"));
    }

    @Test
    public void matchChargesTheStakeOrRefusesShortCoins() throws Exception {
        // A stake of 101 against 100 coins returns "3" and charges nothing; the "2" call, with the
        // player's own code as the fifth argument, returns "0".
        assertEquals("3", db.addMatch(uc, "3", "713931", "1", "", "101"));
        assertEquals("0", db.addMatch(uc, "2", "713931", "1", uc, "10"));
        assertEquals(100, coins());
        assertEquals(0, logs().length());
        // A match that goes through charges 10, so co drops from 100 to 90; one log of ty 11
        // records am 10, the balance 90 as cam and the 32-character match code as de.
        String mid = levelMatch();
        assertEquals(32, mid.length());
        assertEquals(90, coins());
        JSONObject log = logs().getJSONObject(0);
        assertEquals(11, log.getInt("ty"));
        assertEquals(10, log.getLong("am"));
        assertEquals(90, log.getLong("cam"));
        assertEquals(mid, log.getString("de"));
    }

    private static String info(JSONObject j) throws Exception {
        // Joins co, cora, op and tt with slashes, so one string compares the whole row.
        return j.getInt("co") + "/" + j.getInt("cora") + "/" + j.getInt("op") + "/" + j.getInt("tt");
    }

    @Test
    public void levelInfoFollowsTheTableAndUserLevelBands() throws Exception {
        // Under first argument "3", levels 1 and 20 share a row and level 21 has the next one; 501
        // falls back to the level-1 row.
        String[][] level = {{"1", "10/15/2/30000"}, {"20", "10/15/2/30000"}, {"21", "15/20/2/45000"}, {"501", "10/15/2/30000"}};
        for (String[] c : level) assertEquals(c[0], c[1], info(db.getLevelInfo("3", c[0], "")));
        assertEquals("20/20/4/45000", info(db.getLevelInfo("1", "1", "1")));
        assertEquals("40/40/6/90000", info(db.getLevelInfo("2", "2", "1")));
        // For arguments "1" and "2", cora follows user-level bands: 3 gives 20 and 40, 4 to 8 give
        // 30 and 50, 9 to 15 give 40 and 60, and 16 gives 0 for both.
        String[] userLevels = {"3", "4", "8", "9", "15", "16"};
        int[] easy = {20, 30, 30, 40, 40, 0}, hard = {40, 50, 50, 60, 60, 0};
        for (int i = 0; i < userLevels.length; i++) {
            assertEquals(easy[i], db.getLevelInfo("1", "1", userLevels[i]).getInt("cora"));
            assertEquals(hard[i], db.getLevelInfo("2", "2", userLevels[i]).getInt("cora"));
        }
        // Level 3 under first argument "1" has no row, so getLevelInfo returns null.
        assertNull(db.getLevelInfo("1", "3", "1"));
    }

    @Test
    public void answersCountAsRightOrWrongForTheCurrentItemOnly() throws Exception {
        String mid = levelMatch();
        JSONObject m = db.getMatch(uc, mid);
        assertEquals(1, m.getInt("co"));
        String right = nameOf(m.getJSONObject("pi").getString("ic"));
        // The current item offers two names, one of which is its own.
        assertTrue(m.getJSONObject("pi").getJSONArray("nas").toString().contains(right));
        assertEquals(2, m.getJSONObject("pi").getJSONArray("nas").length());
        // An action for item "2" while co is 1 returns "0"; an action for item "1" returns the
        // item's name, here for an upper-cased answer.
        assertEquals("0", db.setAction(uc, mid, "2", right));
        assertEquals(right, db.setAction(uc, mid, "1", right.toUpperCase()));
        // Item 1 has been answered, so repeating it returns "0", and co has moved on to 2.
        assertEquals("0", db.setAction(uc, mid, "1", right));
        m = db.getMatch(uc, mid);
        assertEquals(2, m.getInt("co"));
        String right2 = nameOf(m.getJSONObject("pi").getString("ic"));
        // A wrong name still returns the current item's name.
        assertEquals(right2, db.setAction(uc, mid, "2", "Nobody"));
        JSONObject result = db.getResult(uc, mid);
        // The upper-cased answer is stored as re "1" and the wrong one as re "2", and tco counts
        // one.
        assertEquals("1", result.getJSONArray("re").getJSONObject(0).getString("re"));
        assertEquals("2", result.getJSONArray("re").getJSONObject(1).getString("re"));
        assertEquals(1, result.getInt("tco"));
    }

    @Test
    public void upgradeFromVersionTwoKeepsItsRows() throws Exception {
        // Deletes the file so that a version-2 database with only these columns can be built in
        // its place before DBHelper opens it.
        context.deleteDatabase("tocoopcelebrity");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("tocoopcelebrity"), null);
        old.execSQL("CREATE TABLE user (code VARCHAR NOT NULL PRIMARY KEY, created INTEGER NOT NULL)");
        old.execSQL("CREATE TABLE pack (code VARCHAR NOT NULL PRIMARY KEY)");
        old.execSQL("INSERT INTO user VALUES ('u', 1000)");
        old.execSQL("INSERT INTO pack VALUES ('p')");
        old.setVersion(2);
        old.close();
        SQLiteDatabase upgraded = new DBHelper(context).getReadableDatabase();
        // Upgrading fills watchadvertisetime from created, so 1000 becomes 901000 (created plus
        // 900000); loadedcount is added as 0.
        assertEquals(901000, DatabaseUtils.longForQuery(upgraded, "SELECT watchadvertisetime FROM user", null));
        assertEquals(0, DatabaseUtils.longForQuery(upgraded, "SELECT loadedcount FROM pack", null));
        upgraded.close();
    }

    @Test
    public void syncMarksOnlyTheLogsTheServerTookAsActive() throws Exception {
        levelMatch();
        String alid = logs().getJSONObject(0).getString("alid");
        // An alid the store knows returns "1" even with st "2", yet that log is still listed.
        assertEquals("1", db.syncAccountLogs(new JSONArray().put(o("alid", alid, "st", "2"))));
        assertEquals(1, logs().length());
        // An unknown alid returns "0" and changes nothing.
        assertEquals("0", db.syncAccountLogs(new JSONArray().put(o("alid", "unknown", "st", "1"))));
        assertEquals(1, logs().length());
        // Feeding back the server's reply to uploading the logs makes them drop out of logs().
        String reply = GameServer.call("update.jsp", "on", "2", "uc", uc, "da", logs().toString());
        assertEquals("1", db.syncAccountLogs(new JSONArray(reply)));
        assertEquals(0, logs().length());
    }

    @Test
    public void deleteMatchesDropsFinishedAndRefundsBurnt() throws Exception {
        String finished = levelMatch(), burnt = levelMatch();
        // Two matches at 10 each take co from 100 to 80.
        assertEquals(80, coins());
        assertEquals("0", db.deleteMatches(uc, new JSONArray().put(o("mid", "unknown", "st", "1"))));
        // An unknown mid makes the call return "0". For known matches, st 1 drops the match, while
        // st 2 drops it and refunds the stake, so co goes from 80 to 90.
        assertEquals("1", db.deleteMatches(uc, new JSONArray().put(o("mid", finished, "st", "1")).put(o("mid", burnt, "st", "2"))));
        assertEquals(90, coins());
        assertFalse(db.getMatchUserForChallenge(finished).has("muid"));
        assertFalse(db.getMatchUserForChallenge(burnt).has("muid"));
        // The refund is logged as ty 8, with the burnt match as de and am 10.
        assertEquals(burnt, log(8).getString("de"));
        assertEquals(10, log(8).getLong("am"));
    }

    @Test
    public void challengePayoutsCreditOncePerLogId() throws Exception {
        long total = db.getUser(uc).getLong("tco");
        // Each payout is sent twice with the same alid; every call returns "1", but only the first
        // one credits.
        for (int i = 0; i < 2; i++) {
            assertEquals("1", db.addWinChallengeCoin(uc, o("alid", "s4-a", "am", 20)));
            assertEquals("1", db.addRejectChallengeCoin(uc, o("alid", "s6-b", "am", 5)));
            assertEquals("1", db.addBurntChallengeCoin(uc, o("alid", "s7-c", "am", 7)));
        }
        // 100 + 20 + 5 + 7 = 132 in three logs, while tco grows only by the win's 20.
        assertEquals(132, coins());
        assertEquals(total + 20, db.getUser(uc).getLong("tco"));
        assertEquals(3, logs().length());
        // The ty 6 log shows cam 125: the balance after the win's 20 plus its own 5.
        assertEquals(125, log(6).getLong("cam"));
    }
}
