/*
 * Keeps the game's local SQLite store: users with their coin balance, a coin ledger, packs and
 * items with the links between them, matches with one player row each, and per-user level scores.
 * Public methods mostly open the helper's writable database, hand it to private helpers that work
 * on that handle, and close it before returning. The coin, match and batch-insert paths wrap their
 * steps in one transaction that is committed only when each step reports success. Data travels as
 * JSON objects with short keys, and results as status strings: "0" failure, "1" success, "2"
 * missing user code, "3" not enough coin, and "-1" from update helpers.
 */
package com.rensabex.celebrity;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The status and type codes below are written into integer columns. The String-valued ones are
 * parsed with Integer.parseInt before binding or compared as text with echoed JSON, so their text
 * must stay numeric.
 */
public class DBHelper extends SQLiteOpenHelper
{
    // Match
    public static final int matchStatusReview = 0;
    public static final int matchStatusFinish = 1;
    /**
     * deleteMatches compares an entry's "st" text with this value, so "2" sends that match down
     * the stake-refund path instead of the delete path.
     */
    public static final int matchStatusBurnt = 2;

    /**
     * match.type holds one of these. getExperience and getLevelInfo handle matchTypeLevel on its
     * own, and addMatch maps each type to its own ledger type.
     */
    public static final int matchTypeNormal = 1;
    public static final int matchTypeChallenge = 2;
    public static final int matchTypeLevel = 3;

    /**
     * For normal and challenge matches, match.level holds one of these. getLevelInfo returns null
     * and getExperience "0" for any other value, and getPackCode uses matchLevelEasy to choose the
     * smaller pack-size range.
     */
    public static final int matchLevelEasy = 1;
    public static final int matchLevelHard = 2;

    /**
     * Life cycle of matchuser.status: addMatchUser writes NotStarted, getMatch moves it to Playing
     * on first read, and editMatchUserForEnd sets End or EndWithMiss. That last step requires the
     * row to be Playing.
     */
    public static final int matchUserStatusNotStarted = 0;
    public static final int matchUserStatusPlaying = 1;
    public static final int matchUserStatusEnd = 2;
    public static final int matchUserStatusEndWithMiss = 3;
    public static final int matchUserStatusReject = 4;

    // User Pack
    public static final String userPackTypeGlobal = "1";
    public static final String userPackTypeFriend = "2";

    // Account Log
    private static final String accountLogTypeAddCoin = "2";
    /**
     * Written to accountlog.type through Integer.parseInt. Each addAccountLog wrapper fixes one of
     * these, and addMatch picks the Normal, Challenge or Level type from the match type.
     */
    private static final String accountLogTypeAddNormalCoin = "3";
    public static final String accountLogTypeWinChallengeCoin = "4";
    private static final String accountLogTypeAddGiftCoin = "5";
    public static final String accountLogTypeRejectChallengeCoin = "6";
    public static final String accountLogTypeBurntChallengeCoin = "7";
    private static final String accountLogTypeFailedBurntChallengeCoin = "8";
    private static final String accountLogTypeAddChallengeCoin = "9";
    private static final String accountLogTypeAddWatchAdvertiseCoin = "10";
    private static final String accountLogTypeAddLevelCoin = "11";

    /**
     * Every ledger row written here carries this status. syncAccountLogs marks only entries whose
     * echoed "st" equals it, and deleteMatches reuses the same "1" text to choose matches to
     * delete.
     */
    public static final String accountLogStatusActive = "1";

    // Log
    public static final String logTypeMedalLoseGold = "1";
    public static final String logTypeMedalLoseSilver = "2";
    public static final String logTypeMedalLoseBronze = "3";
    public static final String logTypeChallengeInvite = "4";
    public static final String logTypeChallengeAccept = "5";
    public static final String logTypeChallengeReject = "6";
    public static final String logTypeChallengeBurnt = "7";
    public static final String logTypeFriendRequest = "8";

    // Friend
    public static final String friendStatusReview = "0";
    public static final String friendStatusActive = "1";

    /**
     * Fixes the database file name and schema version 5. On an existing install holding a lower
     * version, SQLiteOpenHelper calls onUpgrade with that stored version.
     */
    public DBHelper(Context context) {
        super(context, "tocoopcelebrity", null, 5);
    }

    /**
     * Runs only on a fresh install and creates every table in its latest shape, including the
     * columns and the userlevel table that onUpgrade adds to older files. A new column therefore
     * has to be added both here and as a new upgrade step.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createUser(db);
        createAccountLog(db);
        createPack(db);
        createItem(db);
        createPackItem(db);
        createMatch(db);
        createMatchUser(db);
        createUserPack(db);
        createUserLevel(db);
    }

    /**
     * Each block is one schema step, and the blocks are cumulative: a file at version 2 runs the
     * version 3, 4 and 5 steps in order, while a file at version 4 runs only the last. The ALTER
     * statements have no existence guard, so a step must never meet a table that already has its
     * column. New steps go at the end with the next version number.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE user ADD COLUMN friendcount INTEGER NOT NULL DEFAULT '0';");
        }

        if (oldVersion < 3) {
            // SQLite cannot change a column afterwards, so NOT NULL comes with the column and its default.
            db.execSQL("ALTER TABLE user ADD COLUMN watchadvertisetime INTEGER NOT NULL DEFAULT '0';");
            db.execSQL("UPDATE user SET watchadvertisetime=created+900000;");
        }

        if (oldVersion < 4) {
            // IF NOT EXISTS leaves an already present userlevel table untouched.
            createUserLevel(db);
        }

        // Existing packs start with loadedcount 0, so they drop out of listPacks' loadedcount >=
        // 30 filter until addPackItems stores their items again.
        if (oldVersion < 5) {
            db.execSQL("ALTER TABLE pack ADD COLUMN loadedcount INTEGER NOT NULL DEFAULT '0';");
            db.execSQL("UPDATE pack SET loadedcount=0;");
        }
    }

    /**
     * code is the primary key, and other tables refer to it through their usercode columns. coin
     * is the spendable balance. totalcoin is raised with coin by the reward paths but left alone
     * when a stake is taken or a challenge refund is paid. gifttime and watchadvertisetime are
     * epoch-millisecond gates for the timed rewards, and online is the flag deleteUser checks.
     */
    private void createUser(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS user (" +
                "code VARCHAR NOT NULL PRIMARY KEY, " +
                "type INTEGER NOT NULL, " +
                "username VARCHAR NOT NULL, " +
                "firstname VARCHAR, " +
                "lastname VARCHAR, " +
                "birthday INTEGER, " +
                "photo VARCHAR, " +
                "coin INTEGER NOT NULL, " +
                "totalcoin INTEGER NOT NULL, " +
                "friendcount INTEGER NOT NULL DEFAULT '0', " +
                "followercount INTEGER NOT NULL DEFAULT '0', " +
                "followingcount INTEGER NOT NULL DEFAULT '0', " +
                "`lock` INTEGER NOT NULL DEFAULT '0', " +
                "matchcount INTEGER NOT NULL DEFAULT '0', " +
                "level INTEGER NOT NULL DEFAULT '1', " +
                "experience INTEGER NOT NULL DEFAULT '0', " +
                "gold INTEGER NOT NULL DEFAULT '0', " +
                "silver INTEGER NOT NULL DEFAULT '0', " +
                "bronze INTEGER NOT NULL DEFAULT '0', " +
                "medal INTEGER NOT NULL DEFAULT '0', " +
                "gifttime INTEGER NOT NULL, " +
                "watchadvertisetime INTEGER NOT NULL, " +
                "online INTEGER NOT NULL DEFAULT '0'" +
                ");");
    }

    /**
     * One row per coin movement. amount is always the positive size of the change; lastamount and
     * currentamount are the balance before and after. sync starts at 0, syncAccountLogs sets it to
     * 1, and deleteAccountLogs later removes synced rows.
     */
    private void createAccountLog(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS accountlog (" +
                "accountlogid VARCHAR NOT NULL PRIMARY KEY, " +
                "usercode VARCHAR NOT NULL, " +
                "type INTEGER NOT NULL, " +
                "amount INTEGER NOT NULL, " +
                "currency VARCHAR, " +
                "lastamount INTEGER, " +
                "currentamount INTEGER, " +
                "description TEXT, " +
                "status INTEGER NOT NULL, " +
                "created INTEGER NOT NULL, " +
                "modified INTEGER NOT NULL, " +
                "sync INTEGER NOT NULL DEFAULT '0'" +
                ");");
    }

    /**
     * count is the pack's item total as sent in pack data. loadedcount is how many items
     * addPackItems has stored locally. The pack listings and getPackCode filter on these two
     * columns.
     */
    private void createPack(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS pack (" +
                "code VARCHAR NOT NULL PRIMARY KEY, " +
                "name TEXT NOT NULL, " +
                "description TEXT, " +
                "image VARCHAR NOT NULL, " +
                "count INTEGER NOT NULL, " +
                "loadedcount INTEGER NOT NULL DEFAULT '0', " +
                "created INTEGER NOT NULL" +
                ");");
    }

    /**
     * Items are shared: packitem can link one item to any number of packs, which clearCache takes
     * into account before deleting images.
     */
    private void createItem(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS item (" +
                "code VARCHAR NOT NULL PRIMARY KEY, " +
                "name VARCHAR NOT NULL, " +
                "description TEXT, " +
                "image VARCHAR NOT NULL" +
                ");");
    }

    /**
     * The UNIQUE pair keeps a link from being stored twice, and addPackItems checks for one before
     * inserting. created orders the links for the oldest-first pool in listPackItems.
     */
    private void createPackItem(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS packitem (" +
                "packcode VARCHAR NOT NULL, " +
                "itemcode VARCHAR NOT NULL, " +
                "created INTEGER NOT NULL, " +
                "UNIQUE (packcode, itemcode)" +
                ");");
    }

    /**
     * The table name is backquoted because MATCH is an SQL keyword in SQLite. packitems holds a
     * JSON array of item codes in play order and count its length. itemtime and totaltime here are
     * durations in milliseconds, and option is the number of answer choices. level holds the
     * difficulty, or the level number for level matches.
     */
    private void createMatch(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `match` (" +
                "matchid VARCHAR NOT NULL PRIMARY KEY, " +
                "type INTEGER NOT NULL, " +
                "packcode VARCHAR NOT NULL, " +
                "level INTEGER NOT NULL, " +
                "usercode VARCHAR, " +
                "coin INTEGER NOT NULL, " +
                "packitems TEXT NOT NULL, " +
                "count INTEGER NOT NULL, " +
                "itemtime INTEGER NOT NULL, " +
                "totaltime INTEGER NOT NULL, " +
                "`option` INTEGER NOT NULL, " +
                "created INTEGER NOT NULL, " +
                "modified INTEGER NOT NULL" +
                ");");
    }

    /**
     * results is a JSON array with one text slot per item: "0" unanswered, "1" right, "2" wrong.
     * count is the 1-based number of the item being shown. Unlike in match, itemtime and totaltime
     * here are absolute deadlines in epoch milliseconds, and starttime and totaltime stay NULL
     * until the match starts.
     */
    private void createMatchUser(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS matchuser (" +
                "matchuserid VARCHAR NOT NULL PRIMARY KEY, " +
                "matchid VARCHAR NOT NULL, " +
                "usercode VARCHAR NOT NULL, " +
                "results TEXT NOT NULL, " +
                "count INTEGER NOT NULL DEFAULT '0', " +
                "truecount INTEGER NOT NULL DEFAULT '0', " +
                "falsecount INTEGER NOT NULL DEFAULT '0', " +
                "starttime INTEGER, " +
                "itemtime INTEGER, " +
                "endtime INTEGER, " +
                "totaltime INTEGER, " +
                "status INTEGER NOT NULL, " +
                "created INTEGER NOT NULL, " +
                "modified INTEGER NOT NULL" +
                ");");
    }

    /**
     * One row per user, pack and level. count counts plays, and truecount keeps the best
     * right-answer count together with the matchuserid that set it.
     */
    private void createUserPack(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS userpack (" +
                "userpackid VARCHAR NOT NULL PRIMARY KEY, " +
                "usercode VARCHAR NOT NULL, " +
                "packcode VARCHAR NOT NULL, " +
                "level INTEGER NOT NULL, " +
                "count INTEGER NOT NULL DEFAULT '1', " +
                "matchuserid VARCHAR, " +
                "truecount INTEGER NOT NULL DEFAULT '0', " +
                "created INTEGER NOT NULL, " +
                "modified INTEGER NOT NULL, " +
                "UNIQUE (usercode, packcode, level)" +
                ");");
    }

    /**
     * One row per user and level number. count counts attempts, and score keeps the best star
     * score from getScore, 0 to 3.
     */
    private void createUserLevel(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS userlevel (" +
                "userlevelid VARCHAR NOT NULL PRIMARY KEY, " +
                "usercode VARCHAR NOT NULL, " +
                "level INTEGER NOT NULL, " +
                "count INTEGER NOT NULL DEFAULT '1', " +
                "score INTEGER NOT NULL DEFAULT '0', " +
                "created INTEGER NOT NULL, " +
                "modified INTEGER NOT NULL, " +
                "UNIQUE (usercode, level)" +
                ");");
    }

    // User
    public String addEditUser(JSONObject userJson) {
        // Upserts a user from server JSON. editUser runs first and returns the number of rows it
        // changed; "0" means no row has that code, so addUser inserts one. Any other result, such
        // as "-1" from a failed update, is reported as "0". The method returns "1" when a row was
        // updated or inserted.
        if (userJson == null || !userJson.has("uc"))
            return "0";

        SQLiteDatabase db = this.getWritableDatabase();

        try {
            String result = editUser(db, userJson);
            if (!result.equals("0") && !result.equals("1")) {
                db.close();
                return "0";
            }

            if (result.equals("0")) {
                result = addUser(db, userJson);
            }

            db.close();

            return result;
        } catch (Exception ex) {
            db.close();
            return "0";
        }
    }

    /**
     * Binds all 22 listed columns in the order of the column list. coin and totalcoin fall back to
     * 0 when their keys are missing or empty. Every other key read with getString or getLong must
     * be present, or the JSON exception is caught and "0" returned. online is not bound, so a new
     * row gets its default 0.
     */
    private String addUser(SQLiteDatabase db, JSONObject userJson) {
        if (userJson == null || !userJson.has("uc"))
            return "0";

        try {
            SQLiteStatement statement = db.compileStatement("INSERT INTO user (code, " +
                    "type," +
                    " username," +
                    " firstname," +
                    " lastname," +
                    " birthday," +
                    " photo," +
                    " coin," +
                    " totalcoin," +
                    " friendcount," +
                    " followercount," +
                    " followingcount," +
                    " `lock`," +
                    " matchcount," +
                    " level," +
                    " experience," +
                    " gold," +
                    " silver," +
                    " bronze," +
                    " medal," +
                    " gifttime," +
                    " watchadvertisetime) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

            statement.bindString(1, userJson.getString("uc"));
            statement.bindLong(2, userJson.getInt("ty"));
            statement.bindString(3, userJson.getString("un"));
            statement.bindString(4, userJson.getString("fna"));
            statement.bindString(5, userJson.getString("lna"));

            // Birthday arrives as yyyy-MM-dd text and is stored as epoch milliseconds via
            // Util.parseDate. A missing or empty key stores NULL.
            if (userJson.has("bi") && !Util.isNull(userJson.getString("bi"))) {
                statement.bindLong(6, Util.parseDate(userJson.getString("bi"), "yyyy-MM-dd").getTime());
            } else {
                statement.bindNull(6);
            }

            // Unlike bi, the ph key must be present. Only its value may be empty, in which case
            // NULL is stored.
            if (!Util.isNull(userJson.getString("ph"))) {
                statement.bindString(7, userJson.getString("ph"));
            } else {
                statement.bindNull(7);
            }

            statement.bindLong(8, userJson.has("co") && !Util.isNull(userJson.getString("co")) ? userJson.getLong("co") : 0);
            statement.bindLong(9, userJson.has("tco") && !Util.isNull(userJson.getString("tco")) ? userJson.getLong("tco") : 0);
            statement.bindLong(10, userJson.getLong("frc"));
            statement.bindLong(11, userJson.getLong("forc"));
            statement.bindLong(12, userJson.getLong("fogc"));
            statement.bindLong(13, userJson.getInt("lo"));
            statement.bindLong(14, userJson.getLong("mc"));
            statement.bindLong(15, userJson.getInt("le"));
            statement.bindLong(16, userJson.getLong("ex"));
            statement.bindLong(17, userJson.getLong("go"));
            statement.bindLong(18, userJson.getLong("si"));
            statement.bindLong(19, userJson.getLong("br"));
            statement.bindLong(20, userJson.getLong("med"));
            // gt and wt arrive as formatted date-time text and are stored as epoch milliseconds.
            // editGiftCoin and editWatchAdvertiseCoin compare against values in that unit.
            statement.bindLong(21, Util.parseDate(userJson.getString("gt"), "MMMM dd, yyyy HH:mm:ss").getTime());
            statement.bindLong(22, Util.parseDate(userJson.getString("wt"), "MMMM dd, yyyy HH:mm:ss").getTime());

            // executeInsert returns the new row id, or -1 when no row was inserted; -1 falls
            // through to "0".
            if (statement.executeInsert() != -1)
                return "1";
        } catch (Exception e) {
            return "0";
        }

        return "0";
    }

    /**
     * Returns the changed row count as text, or "-1" on missing input or any exception, so
     * addEditUser can tell "not stored yet" apart from "failed". code is the primary key, so the
     * count is "0" or "1". coin, totalcoin, gifttime, watchadvertisetime and online are never
     * written here, so those locally kept values survive a refresh from the server.
     */
    private String editUser(SQLiteDatabase db, JSONObject userJson) {
        if (userJson == null || !userJson.has("uc"))
            return "-1";

        try {
            String sql = "UPDATE user SET type=?," +
                    " username=?," +
                    " firstname=?," +
                    " lastname=?," +
                    " birthday=?," +
                    " photo=?," +
                    " friendcount=?," +
                    " followercount=?," +
                    " followingcount=?," +
                    " `lock`=?, ";

            // When "me" is "0", the row also takes matchcount, level and experience from the JSON.
            // When "me" is "1", those three keep their local values. getUser(userCode, userName)
            // writes the same key as "1" for the caller's own row.
            if (userJson.getString("me").equals("0")) {
                sql += " matchcount=?," +
                        " level=?," +
                        " experience=?, ";
            }
            
            sql += " gold=?," +
                    " silver=?," +
                    " bronze=?," +
                    " medal=? WHERE code=?";

            SQLiteStatement statement = db.compileStatement(sql);

            // The placeholders depend on the "me" branch, so values bind through a moving index.
            // With "me" "0" the WHERE code value lands at position 18; otherwise it lands at 15.
            int index = 1;

            statement.bindLong(index++, userJson.getInt("ty"));
            statement.bindString(index++, userJson.getString("un"));
            statement.bindString(index++, userJson.getString("fna"));
            statement.bindString(index++, userJson.getString("lna"));

            if (userJson.has("bi") && !Util.isNull(userJson.getString("bi"))) {
                statement.bindLong(index++, Util.parseDate(userJson.getString("bi"), "yyyy-MM-dd").getTime());
            } else {
                statement.bindNull(index++);
            }

            if (!Util.isNull(userJson.getString("ph"))) {
                statement.bindString(index++, userJson.getString("ph"));
            } else {
                statement.bindNull(index++);
            }

            statement.bindLong(index++, userJson.getLong("frc"));
            statement.bindLong(index++, userJson.getLong("forc"));
            statement.bindLong(index++, userJson.getLong("fogc"));
            statement.bindLong(index++, userJson.getInt("lo"));

            // Must test the same condition as the SQL builder above, or the bound values shift
            // against their placeholders.
            if (userJson.getString("me").equals("0")) {
                statement.bindLong(index++, userJson.getLong("mc"));
                statement.bindLong(index++, userJson.getInt("le"));
                statement.bindLong(index++, userJson.getLong("ex"));
            }

            statement.bindLong(index++, userJson.getLong("go"));
            statement.bindLong(index++, userJson.getLong("si"));
            statement.bindLong(index++, userJson.getLong("br"));
            statement.bindLong(index++, userJson.getLong("med"));
            statement.bindString(index++, userJson.getString("uc"));

            return Integer.toString(statement.executeUpdateDelete());
        } catch (Exception e) {
            return "-1";
        }
    }

    /**
     * Deletes the row only while its online flag is 0. The coin, reward and match paths set the
     * flag to 1, after which this call matches nothing. Returns the deleted row count as text, or
     * "0" on error.
     */
    public String deleteUser(String userCode) {
        if (Util.isNull(userCode))
            return "0";

        SQLiteDatabase db = this.getWritableDatabase();
        String result = "0";

        try {
            SQLiteStatement statement = db.compileStatement("DELETE FROM user WHERE code=? AND online=?");
            statement.bindString(1, userCode);
            statement.bindLong(2, 0);

            result = Integer.toString(statement.executeUpdateDelete());
        } catch (Exception ex) {

        }

        db.close();

        return result;
    }

    /**
     * Wrapper that opens and closes its own handle around the private overload. The transactional
     * paths call that overload directly with their open db.
     */
    public String editOnline(String userCode, String online) {
        if (Util.isNull(userCode) || Util.isNull(online))
            return "0";

        SQLiteDatabase db = this.getWritableDatabase();

        String result = editOnline(db, userCode, online);

        db.close();

        return result;
    }

    /**
     * online is parsed as an integer, so a non-numeric value ends in the caught exception and "0".
     * Returns the updated row count as text; callers treat anything but "1" as failure and abort
     * their transaction.
     */
    private String editOnline(SQLiteDatabase db, String userCode, String online) {
        if (Util.isNull(userCode) || Util.isNull(online))
            return "0";

        String result = "0";

        try {
            SQLiteStatement statement = db.compileStatement("UPDATE user SET online=? WHERE code=?");
            statement.bindLong(1, Integer.parseInt(online));
            statement.bindString(2, userCode);

            result = Integer.toString(statement.executeUpdateDelete());
        } catch (Exception ex) {

        }

        return result;
    }

    /**
     * Passes through the private lookup: an empty object when no row has the code, null when the
     * query fails.
     */
    public JSONObject getUser(String userCode) {
        if (Util.isNull(userCode))
            return null;

        SQLiteDatabase db = this.getWritableDatabase();

        JSONObject json = getUser(db, userCode);

        db.close();

        return json;
    }

    /**
     * Reads one user row into JSON using the short keys addUser reads. A missing user gives an
     * empty object rather than null, so callers test has("uc"); null means the query itself
     * failed.
     */
    private JSONObject getUser(SQLiteDatabase db, String userCode) {
        if (Util.isNull(userCode))
            return null;

        JSONObject json = new JSONObject();

        String query;
        Cursor cursor;

        try {
            query = "SELECT code," +
                    " type," +
                    " username," +
                    " firstname," +
                    " lastname," +
                    " birthday," +
                    " photo," +
                    " coin," +
                    " totalcoin," +
                    " friendcount," +
                    " followercount," +
                    " followingcount," +
                    " `lock`," +
                    " matchcount," +
                    " level," +
                    " experience," +
                    " gifttime," +
                    " watchadvertisetime" +
                    " FROM user WHERE code=?";
            cursor = db.rawQuery(query, new String[] { userCode });
            if(cursor.moveToFirst()) {
                json.put("uc", cursor.getString(cursor.getColumnIndex("code")));
                json.put("ty", cursor.getInt(cursor.getColumnIndex("type")));
                json.put("un", cursor.getString(cursor.getColumnIndex("username")));
                // una joins first and last name with a space only when both are set; otherwise it
                // is the empty string.
                json.put("una", !Util.isNull(cursor.getString(cursor.getColumnIndex("firstname"))) && !Util.isNull(cursor.getString(cursor.getColumnIndex("lastname"))) ? cursor.getString(cursor.getColumnIndex("firstname")) + " " + cursor.getString(cursor.getColumnIndex("lastname")) : "");
                json.put("fna", !Util.isNull(cursor.getString(cursor.getColumnIndex("firstname"))) ? cursor.getString(cursor.getColumnIndex("firstname")) : "");
                json.put("lna", !Util.isNull(cursor.getString(cursor.getColumnIndex("lastname"))) ? cursor.getString(cursor.getColumnIndex("lastname")) : "");
                // The birthday column is tested through getString so that NULL gives an empty
                // string. Otherwise the stored milliseconds are formatted back to yyyy-MM-dd, the
                // pattern addUser parses.
                json.put("bi", !Util.isNull(cursor.getString(cursor.getColumnIndex("birthday"))) ? Util.getDate(new Date(cursor.getLong(cursor.getColumnIndex("birthday"))), "yyyy-MM-dd") : "");
                json.put("ph", !Util.isNull(cursor.getString(cursor.getColumnIndex("photo"))) ? cursor.getString(cursor.getColumnIndex("photo")) : "");
                json.put("co", cursor.getLong(cursor.getColumnIndex("coin")));
                json.put("tco", cursor.getLong(cursor.getColumnIndex("totalcoin")));
                json.put("frc", cursor.getLong(cursor.getColumnIndex("friendcount")));
                json.put("forc", cursor.getLong(cursor.getColumnIndex("followercount")));
                json.put("fogc", cursor.getLong(cursor.getColumnIndex("followingcount")));
                json.put("lo", cursor.getInt(cursor.getColumnIndex("lock")));
                json.put("mc", cursor.getLong(cursor.getColumnIndex("matchcount")));
                json.put("le", cursor.getInt(cursor.getColumnIndex("level")));
                json.put("ex", cursor.getLong(cursor.getColumnIndex("experience")));
                // gt and wt are returned as raw epoch milliseconds, not in the formatted text
                // addUser accepts.
                json.put("gt", cursor.getLong(cursor.getColumnIndex("gifttime")));
                json.put("wt", cursor.getLong(cursor.getColumnIndex("watchadvertisetime")));
            }
            cursor.close();

            return json;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Profile lookup for the caller or another user. With a userName it matches username
     * case-insensitively through LIKE; otherwise it matches by code. "me" is "1" only when the row
     * found is userCode's own. "n" carries the device time, and "nlex" the experience needed to
     * leave the current level.
     */
    public JSONObject getUser(String userCode, String userName) {
        if (Util.isNull(userCode))
            return null;

        JSONObject json = new JSONObject();

        String query;
        Cursor cursor;
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            query = "SELECT code," +
                    " type," +
                    " username," +
                    " firstname," +
                    " lastname," +
                    " photo," +
                    " coin," +
                    " friendcount," +
                    " followercount," +
                    " followingcount," +
                    " `lock`," +
                    " matchcount," +
                    " level," +
                    " experience," +
                    " gold," +
                    " silver," +
                    " bronze," +
                    " medal," +
                    " gifttime," +
                    " watchadvertisetime," +
                    " online" +
                    " FROM user WHERE " + (!Util.isNull(userName) ? "UPPER(username) LIKE UPPER(?)" : "code=?");
            // One parameter fills whichever WHERE form was chosen. Because LIKE is used, % and _
            // inside userName act as wildcards, and only the first matching row is read.
            cursor = db.rawQuery(query, new String[] { !Util.isNull(userName) ? userName : userCode });
            if(cursor.moveToFirst()) {
                json.put("uc", cursor.getString(cursor.getColumnIndex("code")));
                json.put("ty", cursor.getInt(cursor.getColumnIndex("type")));
                json.put("un", cursor.getString(cursor.getColumnIndex("username")));
                json.put("una", !Util.isNull(cursor.getString(cursor.getColumnIndex("firstname"))) && !Util.isNull(cursor.getString(cursor.getColumnIndex("lastname"))) ? cursor.getString(cursor.getColumnIndex("firstname")) + " " + cursor.getString(cursor.getColumnIndex("lastname")) : "");
                json.put("ph", !Util.isNull(cursor.getString(cursor.getColumnIndex("photo"))) ? cursor.getString(cursor.getColumnIndex("photo")) : "");
                json.put("co", cursor.getLong(cursor.getColumnIndex("coin")));
                json.put("frc", cursor.getLong(cursor.getColumnIndex("friendcount")));
                json.put("forc", cursor.getLong(cursor.getColumnIndex("followercount")));
                json.put("fogc", cursor.getLong(cursor.getColumnIndex("followingcount")));
                json.put("lo", cursor.getInt(cursor.getColumnIndex("lock")));
                json.put("mc", cursor.getLong(cursor.getColumnIndex("matchcount")));
                json.put("le", cursor.getInt(cursor.getColumnIndex("level")));
                json.put("ex", cursor.getLong(cursor.getColumnIndex("experience")));
                json.put("nlex", getNextLevelExperience(cursor.getInt(cursor.getColumnIndex("level"))));
                json.put("go", cursor.getLong(cursor.getColumnIndex("gold")));
                json.put("si", cursor.getLong(cursor.getColumnIndex("silver")));
                json.put("br", cursor.getLong(cursor.getColumnIndex("bronze")));
                json.put("med", cursor.getLong(cursor.getColumnIndex("medal")));
                json.put("gt", cursor.getLong(cursor.getColumnIndex("gifttime")));
                json.put("wt", cursor.getLong(cursor.getColumnIndex("watchadvertisetime")));
                json.put("on", cursor.getLong(cursor.getColumnIndex("online")));
                json.put("n", new Date().getTime());
                json.put("me", userCode.equals(cursor.getString(cursor.getColumnIndex("code"))) ? "1" : "0");
            }
            cursor.close();
        } catch (Exception e) {
            db.close();
            return null;
        }

        db.close();

        return json;
    }

    /**
     * Experience needed to move from a level to the next: 50 per level, plus 450 per level above
     * 199. Level 1 needs 50 and level 10 needs 500; level 200 needs 10000 + 450 = 10450.
     * editUserMatch subtracts this amount for each level gained.
     */
    private long getNextLevelExperience(int level) {
        return level * 50 + Math.max(0, (level - 199) * 450);
    }

    /**
     * Credits coin to a user in one transaction: an AddCoin ledger row, then coin and totalcoin
     * raised together, then online set. A zero or negative coin is refused by addAccountLog's
     * amount check, and the transaction rolls back. The currency argument goes through
     * addAccountLogAddCoin's description parameter, so it lands in the description column.
     */
    public String editCoin(String userCode, String coin, String currency) {
        if (Util.isNull(coin) || Util.isNull(currency))
            return "0";

        if (Util.isNull(userCode))
            return "2";

        SQLiteDatabase db = this.getWritableDatabase();

        try {
            JSONObject userJson = getUser(db, userCode);
            if (userJson == null || !userJson.has("uc")) {
                db.close();
                return "0";
            }

            // The balance was read before the transaction began. editCoin's WHERE coin = old value
            // makes the update miss if the balance has changed since, and the rollback then also
            // removes the ledger row.
            db.beginTransaction();

            long freeCoin = Long.parseLong(coin);
            // Example: co 100, tco 500 and coin "25" give newCoin 125 and newTotalCoin 525. The
            // ledger row records 25, with last 100 and current 125.
            long newCoin = userJson.getLong("co") + freeCoin;
            long newTotalCoin = userJson.getLong("tco") + freeCoin;

            if (addAccountLogAddCoin(db, userCode, Long.toString(freeCoin), userJson.getString("co"), Long.toString(newCoin), currency)
                    .equals("0")) {
                // Ending the transaction without setTransactionSuccessful rolls back everything
                // written since beginTransaction. Every failure branch below relies on this.
                db.endTransaction();
                db.close();
                return "0";
            }

            if (!editCoin(db, userJson.getString("uc"), userJson.getString("co"), Long.toString(newCoin), Long.toString(newTotalCoin)).equals("1")) {
                db.endTransaction();
                db.close();
                return "0";
            }

            // After any balance change online becomes 1, which stops deleteUser from removing the
            // row.
            if (!editOnline(db, userCode, "1").equals("1")) {
                db.endTransaction();
                db.close();
                return "0";
            }

            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();

            return "1";
        } catch (Exception e) {
            db.close();
            return "0";
        }
    }

    /**
     * Compare-and-set on the balance: the row changes only if coin still equals currentCoin, so
     * two writers starting from the same old value cannot both succeed. A null totalCoin leaves
     * totalcoin out of the SET clause, which the stake and refund paths use. Returns the updated
     * row count; callers require exactly "1".
     */
    private String editCoin(SQLiteDatabase db, String userCode, String currentCoin, String coin, String totalCoin) {
        if (Util.isNull(userCode) || Util.isNull(currentCoin) || Util.isNull(coin))
            return "0";

        String result = "0";

        try {
            String sql = "UPDATE user SET coin=? ";

            if (!Util.isNull(totalCoin)) {
                sql += ", totalcoin=? ";
            }

            sql += "WHERE code=? AND coin=?";

            SQLiteStatement statement = db.compileStatement(sql);

            int index = 1;

            statement.bindLong(index++, Long.parseLong(coin));

            if (!Util.isNull(totalCoin)) {
                statement.bindLong(index++, Long.parseLong(totalCoin));
            }

            statement.bindString(index++, userCode);
            statement.bindLong(index++, Long.parseLong(currentCoin));

            result = Integer.toString(statement.executeUpdateDelete());
        } catch (Exception ex) {

        }

        return result;
    }

    /**
     * Adds match experience and rolls levels over: while the total reaches the next level's
     * threshold, the level rises and the threshold is subtracted. Example: level 1 with 40 plus 10
     * gives 50 >= 50, so level 2 with 0 left and 100 needed next. Level 2 with 95 plus 10 gives
     * 105, so level 3 with 5 left. The same UPDATE also bumps matchcount and sets online.
     */
    private String editUserMatch(SQLiteDatabase db, String userCode, String level, String experience, String newExperience) {
        if (Util.isNull(userCode) || Util.isNull(level) || Util.isNull(experience) || Util.isNull(newExperience))
            return "0";

        String result = "0";

        try {
            long newLevel = Integer.parseInt(level);
            long newUserExperience = Long.parseLong(experience) + Long.parseLong(newExperience);

            long nextLevelExperience = getNextLevelExperience((int) newLevel);

            // The loop ends because the level rises each round, and from level 1 on every
            // threshold is at least 50, so the remainder keeps shrinking.
            while (newUserExperience >= nextLevelExperience) {
                newLevel++;

                newUserExperience -= nextLevelExperience;

                nextLevelExperience = getNextLevelExperience((int) newLevel);
            }

            String sql = "UPDATE user SET matchcount=matchcount+1, level=?, experience=?, online=? WHERE code=?";

            SQLiteStatement statement = db.compileStatement(sql);

            int index = 1;

            statement.bindLong(index++, newLevel);
            statement.bindLong(index++, newUserExperience);
            statement.bindLong(index++, 1);
            statement.bindString(index++, userCode);

            result = Integer.toString(statement.executeUpdateDelete());
        } catch (Exception ex) {

        }

        return result;
    }

    public String addGiftCoin(String userCode, String coin, String time) {
        // Pays a timed gift; coin and time must both be positive, where time is the wait in
        // milliseconds before the next gift. These checks run before the try block, so a
        // non-numeric coin or time throws NumberFormatException to the caller. The ledger row and
        // the balance update share one transaction.
        if (Util.isNull(coin) || Long.parseLong(coin) <= 0 || Util.isNull(time) || Long.parseLong(time) <= 0)
            return "0";

        if (Util.isNull(userCode))
            return "2";

        SQLiteDatabase db = this.getWritableDatabase();

        try {
            JSONObject userJson = getUser(db, userCode);
            if (userJson == null || !userJson.has("uc")) {
                db.close();
                return "0";
            }

            db.beginTransaction();

            long newCoin = userJson.getLong("co") + Long.parseLong(coin);
            long newTotalCoin = userJson.getLong("tco") + Long.parseLong(coin);

            if (addAccountLogAddGiftCoin(db, userCode, coin, userJson.getString("co"), Long.toString(newCoin)).equals("0")) {
                db.endTransaction();
                db.close();
                return "0";
            }

            // editGiftCoin succeeds only once the previous gift time has passed. An early second
            // claim therefore returns "0" here and rolls back its ledger row too.
            if (!editGiftCoin(db, userJson.getString("uc"), userJson.getString("co"), Long.toString(newCoin), Long.toString(newTotalCoin), time).equals("1")) {
                db.endTransaction();
                db.close();
                return "0";
            }

            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();

            return "1";
        } catch (Exception e) {
            db.close();
            return "0";
        }
    }

    /**
     * One UPDATE both pays and re-arms the gift. It matches only when coin still equals
     * currentCoin and gifttime is earlier than now, and then sets gifttime to now + time. Example:
     * time 5000 at now T stores T + 5000, and a claim before then matches no row and returns "0".
     */
    private String editGiftCoin(SQLiteDatabase db, String userCode, String currentCoin, String coin, String totalCoin, String time) {
        if (Util.isNull(userCode) || Util.isNull(currentCoin) || Util.isNull(coin) || Util.isNull(time) || Long.parseLong(time) <= 0)
            return "0";

        String result = "0";

        try {
            Date now = new Date();

            String sql = "UPDATE user SET coin=?, ";

            if (!Util.isNull(totalCoin)) {
                sql += "totalcoin=?, ";
            }

            sql += "gifttime=?, online=? WHERE code=? AND coin=? AND gifttime<?";

            SQLiteStatement statement = db.compileStatement(sql);

            int index = 1;

            statement.bindLong(index++, Long.parseLong(coin));

            if (!Util.isNull(totalCoin)) {
                statement.bindLong(index++, Long.parseLong(totalCoin));
            }

            // now is taken once, so the new deadline and the gifttime < now test use the same
            // instant.
            statement.bindLong(index++, now.getTime() + Long.parseLong(time));
            statement.bindLong(index++, 1);
            statement.bindString(index++, userCode);
            statement.bindLong(index++, Long.parseLong(currentCoin));
            statement.bindLong(index, now.getTime());

            result = Integer.toString(statement.executeUpdateDelete());
        } catch (Exception ex) {

        }

        return result;
    }

    /**
     * Credits challenge winnings under a ledger id supplied in logJson "alid". If a ledger row
     * with that id already exists, the call returns "1" without paying again, so a repeated entry
     * changes nothing. Otherwise one transaction writes the ledger row under that id, raises coin
     * and totalcoin by "am", and sets online.
     */
    public String addWinChallengeCoin(String userCode, JSONObject logJson) {
        if (Util.isNull(userCode) || logJson == null || !logJson.has("alid"))
            return "0";

        SQLiteDatabase db = this.getWritableDatabase();

        try {
            JSONObject accountLogJson = getAccountLog(db, logJson.getString("alid"));
            if (accountLogJson == null) {
                db.close();
                return "0";
            }

            // getAccountLog returns an empty object for an unknown id and null only on a query
            // error, so has("alid") means this entry was already applied.
            if (accountLogJson.has("alid")) {
                db.close();
                return "1";
            }

            JSONObject userJson = getUser(db, userCode);
            if (userJson == null || !userJson.has("uc")) {
                db.close();
                return "0";
            }

            db.beginTransaction();

            // Example: co 50, tco 200 and am 30 give coin 80 and totalcoin 230.
            long newCoin = userJson.getLong("co") + logJson.getLong("am");
            long newTotalCoin = userJson.getLong("tco") + logJson.getLong("am");

            if (addAccountLogWinChallengeCoin(db, logJson.getString("alid"), userJson.getString("uc"), logJson.getString("am"), userJson.getString("co"), Long.toString(newCoin))
                    .equals("0")) {
                db.endTransaction();
                db.close();
                return "0";
            }

            if (!editCoin(db, userJson.getString("uc"), userJson.getString("co"), Long.toString(newCoin), Long.toString(newTotalCoin)).equals("1")) {
                db.endTransaction();
                db.close();
                return "0";
            }

            if (!editOnline(db, userCode, "1").equals("1")) {
                db.endTransaction();
                db.close();
                return "0";
            }

            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();

            return "1";
        } catch (Exception e) {
            db.close();
            return "0";
        }
    }

    /**
     * Same once-only flow as addWinChallengeCoin but with the Reject ledger type. The null
     * totalCoin passed to editCoin leaves totalcoin unchanged, so only the spendable balance gets
     * "am" back.
     */
    public String addRejectChallengeCoin(String userCode, JSONObject logJson) {
        if (Util.isNull(userCode) || logJson == null || !logJson.has("alid"))
            return "0";

        SQLiteDatabase db = this.getWritableDatabase();

        try {
            JSONObject accountLogJson = getAccountLog(db, logJson.getString("alid"));
            if (accountLogJson == null) {
                db.close();
                return "0";
            }

            if (accountLogJson.has("alid")) {
                db.close();
                return "1";
            }

            JSONObject userJson = getUser(db, userCode);
            if (userJson == null || !userJson.has("uc")) {
                db.close();
                return "0";
            }

            db.beginTransaction();

            // Example: co 50 and am 30 give coin 80, with totalcoin unchanged.
            long newCoin = userJson.getLong("co") + logJson.getLong("am");

            if (addAccountLogRejectChallengeCoin(db, logJson.getString("alid"), userJson.getString("uc")
                    , logJson.getString("am"), userJson.getString("co"), Long.toString(newCoin))
                    .equals("0")) {
                db.endTransaction();
                db.close();
                return "0";
            }

            if (!editCoin(db, userJson.getString("uc"), userJson.getString("co"), Long.toString(newCoin), null).equals("1")) {
                db.endTransaction();
                db.close();
                return "0";
            }

            if (!editOnline(db, userCode, "1").equals("1")) {
                db.endTransaction();
                db.close();
                return "0";
            }

            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();

            return "1";
        } catch (Exception e) {
            db.close();
            return "0";
        }
    }

    /**
     * Same as addRejectChallengeCoin but with the Burnt ledger type: keyed by the supplied "alid",
     * applied at most once, and raising coin without touching totalcoin.
     */
    public String addBurntChallengeCoin(String userCode, JSONObject logJson) {
        if (Util.isNull(userCode) || logJson == null || !logJson.has("alid"))
            return "0";

        SQLiteDatabase db = this.getWritableDatabase();

        try {
            JSONObject accountLogJson = getAccountLog(db, logJson.getString("alid"));
            if (accountLogJson == null) {
                db.close();
                return "0";
            }

            if (accountLogJson.has("alid")) {
                db.close();
                return "1";
            }

            JSONObject userJson = getUser(db, userCode);
            if (userJson == null || !userJson.has("uc")) {
                db.close();
                return "0";
            }

            db.beginTransaction();

            long newCoin = userJson.getLong("co") + logJson.getLong("am");

            if (addAccountLogBurntChallengeCoin(db, logJson.getString("alid"), userJson.getString("uc")
                    , logJson.getString("am"), userJson.getString("co"), Long.toString(newCoin))
                    .equals("0")) {
                db.endTransaction();
                db.close();
                return "0";
            }

            if (!editCoin(db, userJson.getString("uc"), userJson.getString("co"), Long.toString(newCoin), null).equals("1")) {
                db.endTransaction();
                db.close();
                return "0";
            }

            if (!editOnline(db, userCode, "1").equals("1")) {
                db.endTransaction();
                db.close();
                return "0";
            }

            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();

            return "1";
        } catch (Exception e) {
            db.close();
            return "0";
        }
    }

    /**
     * Refunds a match's stake, taken from the local match row ("cov"), and removes the match. In
     * one transaction it writes a ledger row with the match id as description, raises coin without
     * totalcoin, deletes the match and its matchuser row, and sets online. It opens and closes its
     * own handle, which is why deleteMatches calls it before opening one.
     */
    private String addFailedBurntChallengeCoin(String userCode, String matchId) {
        if (Util.isNull(userCode) || Util.isNull(matchId))
            return "0";

        SQLiteDatabase db = this.getWritableDatabase();

        try {
            JSONObject matchJson = getMatch(db, matchId);
            if (matchJson == null || !matchJson.has("mid")) {
                db.close();
                return "0";
            }

            JSONObject userJson = getUser(db, userCode);
            if (userJson == null || !userJson.has("uc")) {
                db.close();
                return "0";
            }

            db.beginTransaction();

            // cov is the stake stored on the match when it was created, so the refund equals what
            // addMatch or addMatchChallengeResponse took.
            long newCoin = userJson.getLong("co") + matchJson.getLong("cov");

            if (addAccountLogFailedBurntChallengeCoin(db, userJson.getString("uc"), matchJson.getString("cov"), userJson.getString("co"), Long.toString(newCoin), matchId)
                    .equals("0")) {
                db.endTransaction();
                db.close();
                return "0";
            }

            if (!editCoin(db, userJson.getString("uc"), userJson.getString("co"), Long.toString(newCoin), null).equals("1")) {
                db.endTransaction();
                db.close();
                return "0";
            }

            // deleteMatch requires exactly one match row and one matchuser row to go. A match
            // already removed fails here, and the refund rolls back with it.
            if (!deleteMatch(db, matchId).equals("1")) {
                db.endTransaction();
                db.close();
                return "0";
            }

            if (!editOnline(db, userCode, "1").equals("1")) {
                db.endTransaction();
                db.close();
                return "0";
            }

            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();

            return "1";
        } catch (Exception e) {
            db.close();
            return "0";
        }
    }

    // User - Watch Advertise
    public String addWatchAdvertiseCoin(String userCode, String coin, String time) {
        // Same flow as addGiftCoin, gated by watchadvertisetime instead of gifttime and logged
        // with the watch-advertise ledger type. online needs no separate call because the UPDATE
        // in editWatchAdvertiseCoin sets it.
        if (Util.isNull(coin) || Long.parseLong(coin) <= 0 || Util.isNull(time) || Long.parseLong(time) <= 0)
            return "0";

        if (Util.isNull(userCode))
            return "2";

        SQLiteDatabase db = this.getWritableDatabase();

        try {
            JSONObject userJson = getUser(db, userCode);
            if (userJson == null || !userJson.has("uc")) {
                db.close();
                return "0";
            }

            db.beginTransaction();

            long newCoin = userJson.getLong("co") + Long.parseLong(coin);
            long newTotalCoin = userJson.getLong("tco") + Long.parseLong(coin);

            if (addAccountLogAddWatchAdvertiseCoin(db, userCode, coin, userJson.getString("co"), Long.toString(newCoin)).equals("0")) {
                db.endTransaction();
                db.close();
                return "0";
            }

            if (!editWatchAdvertiseCoin(db, userJson.getString("uc"), userJson.getString("co"), Long.toString(newCoin), Long.toString(newTotalCoin), time).equals("1")) {
                db.endTransaction();
                db.close();
                return "0";
            }

            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();

            return "1";
        } catch (Exception e) {
            db.close();
            return "0";
        }
    }

    /**
     * Mirror of editGiftCoin on watchadvertisetime: it pays only if coin still equals currentCoin
     * and the stored time is already past, then moves the time to now + time.
     */
    private String editWatchAdvertiseCoin(SQLiteDatabase db, String userCode, String currentCoin, String coin, String totalCoin, String time) {
        if (Util.isNull(userCode) || Util.isNull(currentCoin) || Util.isNull(coin) || Util.isNull(time) || Long.parseLong(time) <= 0)
            return "0";

        String result = "0";

        try {
            Date now = new Date();

            String sql = "UPDATE user SET coin=?, ";

            if (!Util.isNull(totalCoin)) {
                sql += "totalcoin=?, ";
            }

            sql += "watchadvertisetime=?, online=? WHERE code=? AND coin=? AND watchadvertisetime<?";

            SQLiteStatement statement = db.compileStatement(sql);

            int index = 1;

            statement.bindLong(index++, Long.parseLong(coin));

            if (!Util.isNull(totalCoin)) {
                statement.bindLong(index++, Long.parseLong(totalCoin));
            }

            statement.bindLong(index++, now.getTime() + Long.parseLong(time));
            statement.bindLong(index++, 1);
            statement.bindString(index++, userCode);
            statement.bindLong(index++, Long.parseLong(currentCoin));
            statement.bindLong(index, now.getTime());

            result = Integer.toString(statement.executeUpdateDelete());
        } catch (Exception ex) {

        }

        return result;
    }

    // Account Log
    private String addAccountLog(SQLiteDatabase db, String userCode, String type, String amount, String currency, String lastAmount, String currentAmount, String description, String status) {
        // Ledger ids made here are random UUIDs with the dashes removed. Ids issued elsewhere go
        // through the other overload instead.
        String accountLogId = UUID.randomUUID().toString().replaceAll("-", "");

        return addAccountLog(db, accountLogId, userCode, type, amount, currency, lastAmount, currentAmount, description, status);
    }

    /**
     * Inserts a ledger row whose column list is built to match the values given. lastamount and
     * currentamount are added only when both are set, description only when set, and the
     * placeholder string follows the same choices. amount must parse above zero, so a spend is
     * logged as a positive amount with a falling balance. created and modified get the same
     * instant.
     */
    private String addAccountLog(SQLiteDatabase db, String accountLogId, String userCode, String type, String amount, String currency, String lastAmount, String currentAmount, String description, String status) {
        // amount is tested with Double.parseDouble but bound with Long.parseLong. A value such as
        // "2.5" passes this check, then fails to parse below and returns "0".
        if (Util.isNull(accountLogId) || Util.isNull(type) || Util.isNull(userCode) || Util.isNull(amount) || Double.parseDouble(amount) <= 0 || Util.isNull(status))
            return "0";

        try {
            Date now = new Date();

            String sql = "INSERT INTO accountlog(accountlogid, usercode, type, amount, currency, ";

            if (!Util.isNull(lastAmount) && !Util.isNull(currentAmount)) {
                sql += "lastamount, currentamount, ";
            }

            if (!Util.isNull(description)) {
                sql += "description, ";
            }

            // Example: with both amounts and a description there are 5 + 2 + 1 + 3 = 11 columns
            // and 11 placeholders; with neither there are 8.
            sql += "status, created, modified) VALUES(" +
                    "?,?,?,?,?," + (!Util.isNull(lastAmount) && !Util.isNull(currentAmount) ? "?,?," : "") + (!Util.isNull(description) ? "?," : "") + "?,?,?)";

            SQLiteStatement statement = db.compileStatement(sql);

            int index = 1;

            statement.bindString(index++, accountLogId);
            statement.bindString(index++, userCode);
            statement.bindLong(index++, Integer.parseInt(type));
            statement.bindLong(index++, Long.parseLong(amount));

            // currency keeps its placeholder even when empty and is bound as NULL, so the later
            // positions stay fixed.
            if (!Util.isNull(currency)) {
                statement.bindString(index++, currency);
            } else {
                statement.bindNull(index++);
            }

            if (!Util.isNull(lastAmount) && !Util.isNull(currentAmount)) {
                statement.bindLong(index++, Long.parseLong(lastAmount));
                statement.bindLong(index++, Long.parseLong(currentAmount));
            }

            if (!Util.isNull(description)) {
                statement.bindString(index++, description);
            }

            statement.bindLong(index++, Integer.parseInt(status));
            statement.bindLong(index++, now.getTime());
            statement.bindLong(index, now.getTime());

            if (statement.executeInsert() != -1) return "1";
        } catch (Exception e) {
            return "0";
        }

        return "0";
    }

    /**
     * The last parameter is passed on as the description; editCoin hands the currency in through
     * it.
     */
    private String addAccountLogAddCoin(SQLiteDatabase db, String userCode, String amount, String lastAmount, String currentAmount, String description) {
        return addAccountLog(db, userCode, accountLogTypeAddCoin, amount, null, lastAmount, currentAmount, description, accountLogStatusActive);
    }

    /**
     * When called from the match paths, description carries the match id.
     */
    private String addAccountLogAddMatchCoin(SQLiteDatabase db, String userCode, String type, String amount, String lastAmount, String currentAmount, String description) {
        return addAccountLog(db, userCode, type, amount, null, lastAmount, currentAmount, description, accountLogStatusActive);
    }

    /**
     * Stores the supplied account log id, so getAccountLog can find it later and a second credit
     * for the same entry is skipped.
     */
    private String addAccountLogWinChallengeCoin(SQLiteDatabase db, String accountLogId, String userCode, String amount, String lastAmount, String currentAmount) {
        return addAccountLog(db, accountLogId, userCode, accountLogTypeWinChallengeCoin, amount, null, lastAmount, currentAmount, null, accountLogStatusActive);
    }

    private String addAccountLogAddGiftCoin(SQLiteDatabase db, String userCode, String amount, String lastAmount, String currentAmount) {
        return addAccountLog(db, userCode, accountLogTypeAddGiftCoin, amount, null, lastAmount, currentAmount, null, accountLogStatusActive);
    }

    private String addAccountLogRejectChallengeCoin(SQLiteDatabase db, String accountLogId, String userCode, String amount, String lastAmount, String currentAmount) {
        return addAccountLog(db, accountLogId, userCode, accountLogTypeRejectChallengeCoin, amount, null, lastAmount, currentAmount, null, accountLogStatusActive);
    }

    private String addAccountLogBurntChallengeCoin(SQLiteDatabase db, String accountLogId, String userCode, String amount, String lastAmount, String currentAmount) {
        return addAccountLog(db, accountLogId, userCode, accountLogTypeBurntChallengeCoin, amount, null, lastAmount, currentAmount, null, accountLogStatusActive);
    }

    /**
     * The match id goes into description.
     */
    private String addAccountLogFailedBurntChallengeCoin(SQLiteDatabase db, String userCode, String amount, String lastAmount, String currentAmount, String matchId) {
        return addAccountLog(db, userCode, accountLogTypeFailedBurntChallengeCoin, amount, null, lastAmount, currentAmount, matchId, accountLogStatusActive);
    }

    private String addAccountLogAddWatchAdvertiseCoin(SQLiteDatabase db, String userCode, String amount, String lastAmount, String currentAmount) {
        return addAccountLog(db, userCode, accountLogTypeAddWatchAdvertiseCoin, amount, null, lastAmount, currentAmount, null, accountLogStatusActive);
    }

    /**
     * Existence check by id: an object with "alid" when found, an empty object when not, and null
     * on a query error.
     */
    private JSONObject getAccountLog(SQLiteDatabase db, String accountLogId) {
        if (Util.isNull(accountLogId))
            return null;

        JSONObject json = new JSONObject();

        String query;
        Cursor cursor;

        try {
            query = "SELECT accountlogid FROM accountlog WHERE accountlogid=?";
            cursor = db.rawQuery(query, new String[] { accountLogId });
            if(cursor.moveToFirst()) {
                json.put("alid", cursor.getString(cursor.getColumnIndex("accountlogid")));
            }
            cursor.close();

            return json;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns up to 10 unsynced ledger rows of one user created before time, oldest first. cu,
     * lam, cam and de become empty strings when the column is NULL, so lam and cam may be either a
     * number or a string.
     */
    public JSONArray listAccountLogs(String userCode, String time) {
        if (Util.isNull(userCode) || Util.isNull(time))
            return null;

        JSONArray data = new JSONArray();

        String query;
        Cursor cursor;
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            query = "SELECT * FROM accountlog WHERE usercode=? AND created<? AND sync=? ORDER BY created ASC LIMIT 10";
            cursor = db.rawQuery(query, new String[] { userCode, time, "0" });
            if(cursor.moveToFirst()) {
                int i = 0;
                do {
                    JSONObject json = new JSONObject();

                    json.put("alid", cursor.getString(cursor.getColumnIndex("accountlogid")));
                    json.put("uc", cursor.getString(cursor.getColumnIndex("usercode")));
                    json.put("ty", cursor.getInt(cursor.getColumnIndex("type")));
                    json.put("am", cursor.getLong(cursor.getColumnIndex("amount")));
                    json.put("cu", !Util.isNull(cursor.getString(cursor.getColumnIndex("currency"))) ? cursor.getString(cursor.getColumnIndex("currency")) : "");
                    // The NULL test goes through getString, which returns null for a NULL column.
                    // A set value is then read again as a long.
                    json.put("lam", !Util.isNull(cursor.getString(cursor.getColumnIndex("lastamount"))) ? cursor.getLong(cursor.getColumnIndex("lastamount")) : "");
                    json.put("cam", !Util.isNull(cursor.getString(cursor.getColumnIndex("currentamount"))) ? cursor.getLong(cursor.getColumnIndex("currentamount")) : "");
                    json.put("de", !Util.isNull(cursor.getString(cursor.getColumnIndex("description"))) ? cursor.getString(cursor.getColumnIndex("description")) : "");
                    json.put("st", cursor.getInt(cursor.getColumnIndex("status")));
                    json.put("cr", cursor.getLong(cursor.getColumnIndex("created")));
                    json.put("mo", cursor.getLong(cursor.getColumnIndex("modified")));

                    data.put(i++, json);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            db.close();
            return null;
        }

        db.close();

        return data;
    }

    /**
     * Marks as synced the ledger ids of entries whose "st" is "1"; other entries stay unsynced.
     * With nothing to mark it returns "1" without opening the database. Returns the updated count
     * as text, or "0" when an entry lacks a key, data is null, or the update fails.
     */
    public String syncAccountLogs(JSONArray data) {
        String result = "0";
        SQLiteDatabase db = null;

        try {
            JSONArray syncJson = new JSONArray();

            for (int i = 0; i < data.length(); i++) {
                JSONObject json = data.getJSONObject(i);

                // getString also accepts a numeric "st" and returns its text, so 1 and "1" both
                // match.
                if (json.getString("st").equals(accountLogStatusActive)) {
                    syncJson.put(syncJson.length(), json.getString("alid"));
                }
            }

            if (syncJson.length() == 0) {
                return "1";
            }

            db = this.getWritableDatabase();

            // buildPlaceholders gives one ? per id. sync takes index 1, so the ids bind from index
            // 2.
            String sql = "UPDATE accountlog SET sync=? WHERE accountlogid IN(" + buildPlaceholders(syncJson.length()) + ")";

            SQLiteStatement statement = db.compileStatement(sql);

            int index = 1;

            statement.bindLong(index++, 1);

            for (int i = 0; i < syncJson.length(); i++) {
                statement.bindString(index++, syncJson.getString(i));
            }

            result = Integer.toString(statement.executeUpdateDelete());
        } catch (Exception ex) {

        }

        if (db != null) {
            db.close();
        }

        return result;
    }

    /**
     * Removes only rows that are both synced and older than a week, so unsent ledger rows are kept
     * however old they get.
     */
    public String deleteAccountLogs() {
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            String sql = "DELETE FROM accountlog WHERE created<? AND sync=?";

            SQLiteStatement statement = db.compileStatement(sql);

            int index = 1;

            // The product 604800000 is computed in int arithmetic and fits below
            // Integer.MAX_VALUE.
            statement.bindLong(index++, new Date().getTime() - (1000 * 60 * 60 * 24 * 7)); // 1 Week Ago
            statement.bindLong(index, 1);

            statement.executeUpdateDelete();
        } catch (Exception ex) {
            db.close();
            return "0";
        }

        db.close();

        return "1";
    }

    // Pack
    public String initPacks(Context context) {
        // Seeds the pack table from the bundled raw resource, a JSON array in the shape addPack
        // reads. An empty result or "0" from Util.readFromRaw stops here with "0".
        try {
            String text = Util.readFromRaw(context, R.raw.data_packs);
            if (Util.isNull(text) || text.equals("0"))
                return "0";

            JSONArray data = new JSONArray(text);

            return addPacks(data);
        } catch (Exception e) {
            return "0";
        }
    }

    /**
     * Inserts all packs in one transaction, so one bad entry rolls back the whole batch. Packs
     * already present stay as they are because addPack uses INSERT OR IGNORE.
     */
    public String addPacks(JSONArray data) {
        if (data == null)
            return "0";

        SQLiteDatabase db = this.getWritableDatabase();

        try {
            db.beginTransaction();

            for (int i = 0; i < data.length(); i++) {
                if (!addPack(db, data.getJSONObject(i)).equals("1")) {
                    db.endTransaction();
                    db.close();
                    return "0";
                }
            }

            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            db.close();
            return "0";
        }

        db.close();

        return "1";
    }

    private String addPack(SQLiteDatabase db, JSONObject packJson) {
        if (packJson == null || !packJson.has("pc"))
            return "0";

        try {
            // description and loadedcount are not in the column list, so they get NULL and the
            // default 0.
            SQLiteStatement statement = db.compileStatement("INSERT OR IGNORE INTO pack (code, name, image, count, created) VALUES(?,?,?,?,?)");

            statement.bindString(1, packJson.getString("pc"));
            statement.bindString(2, packJson.getString("na"));
            statement.bindString(3, packJson.getString("im"));
            statement.bindLong(4, packJson.getInt("co"));
            statement.bindLong(5, packJson.getLong("cr"));

            // INSERT OR IGNORE skips a duplicate code, so this reports "1" whether or not a row
            // was added.
            statement.executeInsert();

            return "1";
        } catch (Exception e) {
            return "0";
        }
    }

    /**
     * Updates packs that already exist locally and saves the image of each one changed; unknown
     * codes are skipped, not inserted. There is no transaction, so rows updated before a failure
     * stay updated. Returns the last entry's "mo" as text, or "0" on failure or empty input.
     */
    public String editPacks(Context context, JSONArray data) {
        if (data == null || data.length() == 0)
            return "0";

        SQLiteDatabase db = this.getWritableDatabase();

        try {
            String date = "0";

            for (int i = 0; i < data.length(); i++) {
                JSONObject packJson = data.getJSONObject(i);

                String result = editPack(db, packJson);
                if (!result.equals("0") && !result.equals("1")) {
                    db.close();
                    return "0";
                }

                if (result.equals("1")) {
                    // Any result but "1" from Util.saveImage aborts the loop, leaving earlier
                    // updates in place.
                    if (!Util.saveImage(context, "pc", packJson.getString("pc"), packJson.getString("im"), "1").equals("1")) {
                        db.close();
                        return "0";
                    }
                }

                if (i == data.length() - 1) {
                    date = packJson.getString("mo");
                }
            }

            db.close();

            return date;
        } catch (Exception e) {
            db.close();
            return "0";
        }
    }

    /**
     * Returns the changed row count or "-1", as editUser does. description and loadedcount are not
     * touched.
     */
    private String editPack(SQLiteDatabase db, JSONObject packJson) {
        if (packJson == null || !packJson.has("pc"))
            return "-1";

        try {
            SQLiteStatement statement = db.compileStatement("UPDATE pack SET name=?, image=?, count=? WHERE code=?");

            statement.bindString(1, packJson.getString("na"));
            statement.bindString(2, packJson.getString("im"));
            statement.bindLong(3, packJson.getInt("co"));
            statement.bindString(4, packJson.getString("pc"));

            return Integer.toString(statement.executeUpdateDelete());
        } catch (Exception e) {
            return "-1";
        }
    }

    /**
     * Passes through the private lookup: an empty object for an unknown code, null on error.
     */
    public JSONObject getPack(String packCode) {
        if (Util.isNull(packCode))
            return null;

        SQLiteDatabase db = this.getWritableDatabase();

        JSONObject json = getPack(db, packCode);

        db.close();

        return json;
    }

    /**
     * Reads one pack row; lco carries loadedcount.
     */
    private JSONObject getPack(SQLiteDatabase db, String packCode) {
        if (Util.isNull(packCode))
            return null;

        JSONObject json = new JSONObject();

        String query;
        Cursor cursor;

        try {
            query = "SELECT code, name, image, count, loadedcount FROM pack WHERE code=?";
            cursor = db.rawQuery(query, new String[] { packCode });
            if(cursor.moveToFirst()) {
                json.put("pc", cursor.getString(cursor.getColumnIndex("code")));
                json.put("na", cursor.getString(cursor.getColumnIndex("name")));
                json.put("im", cursor.getString(cursor.getColumnIndex("image")));
                json.put("co", cursor.getInt(cursor.getColumnIndex("count")));
                json.put("lco", cursor.getInt(cursor.getColumnIndex("loadedcount")));
            }
            cursor.close();

            return json;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Picks a random pack sized for the difficulty: matchLevelEasy takes packs with 30 <= count <
     * 50, any other type takes count >= 50. Returns the code, "1" when no pack qualifies, and "0"
     * on empty input or error.
     */
    public String getPackCode(String type) {
        if (Util.isNull(type))
            return "0";

        SQLiteDatabase db = this.getWritableDatabase();
        String packCode = "0";

        try {
            String query = "SELECT code FROM pack WHERE ";

            // Example: type "1" selects packs with 30 to 49 items, and "2" selects 50 or more. A
            // non-integer type ends in the catch with "0".
            query += Integer.parseInt(type) == matchLevelEasy ? "count >= ? AND count < ? " : "count >= ? ";

            query += "ORDER BY RANDOM() LIMIT 1";

            Cursor cursor = db.rawQuery(query, Integer.parseInt(type) == matchLevelEasy ? new String[] { "30", "50" } : new String[] { "50" });
            if(cursor.moveToFirst()) {
                packCode = cursor.getString(cursor.getColumnIndex("code"));

                cursor.close();
                return packCode;
            }

            cursor.close();

            return "1";
        } catch (Exception e) {
            return "0";
        } finally {
            // finally closes the handle after the return value has been evaluated, on every path
            // through the try.
            db.close();
        }
    }

    /**
     * One page of packs with at least 30 items in total and at least 30 loaded, newest first,
     * created strictly before time. time "0" stands for the first page and becomes now plus one
     * second. Each row's "mo" is its created value, which is the same kind of value the created <
     * ? filter takes.
     */
    public JSONArray listPacks(String searchString, String limit, String time) {
        if (Util.isNull(limit) || Util.isNull(time))
            return null;

        JSONArray data = new JSONArray();

        String query;
        String[] params;
        Cursor cursor;
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            query = "SELECT code, name, image, count, created FROM pack WHERE ";

            query += !Util.isNull(searchString) ? "UPPER(name) LIKE UPPER(?) AND " : "";

            query += "count >= ? AND loadedcount >= ? AND created<? ORDER BY created DESC LIMIT ?";

            if (!Util.isNull(searchString)) {
                // The search text is wrapped in % for a substring match, and any % or _ inside it
                // also act as wildcards. The parameter order follows the placeholders: search,
                // count, loadedcount, time, limit.
                params = new String[] { "%" + searchString + "%", "30", "30", time.equals("0") ? Long.toString(new Date().getTime() + 1000) : time, limit };
            } else {
                params = new String[] { "30", "30", time.equals("0") ? Long.toString(new Date().getTime() + 1000) : time, limit };
            }

            cursor = db.rawQuery(query, params);
            if(cursor.moveToFirst()) {
                int i = 0;
                do {
                    JSONObject json = new JSONObject();

                    json.put("pc", cursor.getString(cursor.getColumnIndex("code")));
                    json.put("na", cursor.getString(cursor.getColumnIndex("name")));
                    json.put("im", cursor.getString(cursor.getColumnIndex("image")));
                    json.put("co", cursor.getInt(cursor.getColumnIndex("count")));
                    json.put("mo", cursor.getLong(cursor.getColumnIndex("created")));

                    data.put(i++, json);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            db.close();
            return null;
        }

        db.close();

        return data;
    }

    /**
     * Random selection of packs with count >= 30. Unlike the other overload it has no loadedcount
     * or time filter and returns no "mo".
     */
    public JSONArray listPacks(String searchString, String limit) {
        if (Util.isNull(limit))
            return null;

        JSONArray data = new JSONArray();

        String query;
        String[] params;
        Cursor cursor;
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            query = "SELECT code, name, image, count FROM pack WHERE ";

            query += !Util.isNull(searchString) ? "UPPER(name) LIKE UPPER(?) AND " : "";

            query += "count >= ? ORDER BY RANDOM() LIMIT ?";

            if (!Util.isNull(searchString)) {
                params = new String[] { "%" + searchString + "%", "30", limit };
            } else {
                params = new String[] { "30", limit };
            }

            cursor = db.rawQuery(query, params);
            if(cursor.moveToFirst()) {
                int i = 0;
                do {
                    JSONObject json = new JSONObject();

                    json.put("pc", cursor.getString(cursor.getColumnIndex("code")));
                    json.put("na", cursor.getString(cursor.getColumnIndex("name")));
                    json.put("im", cursor.getString(cursor.getColumnIndex("image")));
                    json.put("co", cursor.getInt(cursor.getColumnIndex("count")));

                    data.put(i++, json);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            db.close();
            return null;
        }

        db.close();

        return data;
    }

    /**
     * A count of "0" resets loadedcount unconditionally; any other count can only raise it.
     * Example: loadedcount 40 and count "30" match no row and keep 40, while loadedcount 20
     * becomes 30. Reports "1" even when no row changed.
     */
    private String editPackLoadedCount(SQLiteDatabase db, String packCode, String count) {
        if (Util.isNull(packCode) || Util.isNull(count))
            return "0";

        try {
            String query = "UPDATE pack SET loadedcount=? WHERE code=?";

            query += !count.equals("0") ? " AND loadedcount<?" : "";

            SQLiteStatement statement = db.compileStatement(query);

            int index = 1;

            statement.bindLong(index++, Integer.parseInt(count));
            statement.bindString(index++, packCode);

            if (!count.equals("0")) {
                statement.bindLong(index, Integer.parseInt(count));
            }

            statement.executeUpdateDelete();

            return "1";
        } catch (Exception e) {
            return "0";
        }
    }

    /**
     * Returns the deleted row count as text; clearCache requires "1".
     */
    private String deletePack(SQLiteDatabase db, String packCode) {
        if (Util.isNull(packCode))
            return "0";

        String result = "0";

        try {
            SQLiteStatement statement = db.compileStatement("DELETE FROM pack WHERE code=?");
            statement.bindString(1, packCode);

            result = Integer.toString(statement.executeUpdateDelete());
        } catch (Exception ex) {

        }

        return result;
    }

    // Item
    private String addEditItem(SQLiteDatabase db, JSONObject itemJson) {
        // Update-then-insert on the item code, the same pattern as addEditUser: a "0" row count
        // leads to addItem, and "-1" becomes "0".
        if (itemJson == null || !itemJson.has("ic"))
            return "0";

        String result = editItem(db, itemJson);
        if (!result.equals("0") && !result.equals("1"))
            return "0";

        if (result.equals("0")) {
            result = addItem(db, itemJson);
        }

        return result;
    }

    /**
     * Every key read with getString must be present, including de; a missing one ends in the
     * caught exception and "0".
     */
    private String addItem(SQLiteDatabase db, JSONObject itemJson) {
        if (itemJson == null || !itemJson.has("ic"))
            return "0";

        try {
            SQLiteStatement statement = db.compileStatement("INSERT INTO item (code, name, description, image) VALUES(?,?,?,?)");

            statement.bindString(1, itemJson.getString("ic"));
            statement.bindString(2, itemJson.getString("na"));
            statement.bindString(3, itemJson.getString("de"));
            statement.bindString(4, itemJson.getString("im"));

            if (statement.executeInsert() != -1)
                return "1";
        } catch (Exception e) {
            return "0";
        }

        return "0";
    }

    /**
     * Returns the changed row count or "-1".
     */
    private String editItem(SQLiteDatabase db, JSONObject itemJson) {
        if (itemJson == null || !itemJson.has("ic"))
            return "-1";

        try {
            SQLiteStatement statement = db.compileStatement("UPDATE item SET name=?, description=?, image=? WHERE code=?");

            statement.bindString(1, itemJson.getString("na"));
            statement.bindString(2, itemJson.getString("de"));
            statement.bindString(3, itemJson.getString("im"));
            statement.bindString(4, itemJson.getString("ic"));

            return Integer.toString(statement.executeUpdateDelete());
        } catch (Exception e) {
            return "-1";
        }
    }

    /**
     * Counterpart of editPacks for items: it updates only known codes, saves the image of each
     * updated item, uses no transaction, and returns the last entry's "mo".
     */
    public String editItems(Context context, JSONArray data) {
        if (data == null || data.length() == 0)
            return "0";

        SQLiteDatabase db = this.getWritableDatabase();

        try {
            String date = "0";

            for (int i = 0; i < data.length(); i++) {
                JSONObject itemJson = data.getJSONObject(i);

                String result = editItem(db, itemJson);
                if (!result.equals("0") && !result.equals("1")) {
                    db.close();
                    return "0";
                }

                if (result.equals("1")) {
                    if (!Util.saveImage(context, "ic", itemJson.getString("ic"), itemJson.getString("im"), "1").equals("1")) {
                        db.close();
                        return "0";
                    }
                }

                if (i == data.length() - 1) {
                    date = itemJson.getString("mo");
                }
            }

            db.close();

            return date;
        } catch (Exception e) {
            db.close();
            return "0";
        }
    }

    /**
     * Full item row including its name. setAction compares answers with "na", and getResult shows
     * it. Returns an empty object when not found.
     */
    private JSONObject getItem(SQLiteDatabase db, String itemCode) {
        if (Util.isNull(itemCode))
            return null;

        JSONObject json = new JSONObject();

        String query;
        Cursor cursor;

        try {
            query = "SELECT code, name, description, image FROM item WHERE code=?";
            cursor = db.rawQuery(query, new String[] { itemCode });
            if(cursor.moveToFirst()) {
                json.put("ic", cursor.getString(cursor.getColumnIndex("code")));
                json.put("na", cursor.getString(cursor.getColumnIndex("name")));
                json.put("de", !Util.isNull(cursor.getString(cursor.getColumnIndex("description"))) ? cursor.getString(cursor.getColumnIndex("description")) : "");
                json.put("im", cursor.getString(cursor.getColumnIndex("image")));
            }
            cursor.close();

            return json;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds the question for one item: code and image only, with the item's name placed among the
     * answer choices under "nas" when option is set. Returns null if choices were requested but
     * none could be built, which getMatch treats as failure.
     */
    private JSONObject getItem(SQLiteDatabase db, String packCode, String itemCode, String option) {
        if (Util.isNull(packCode) || Util.isNull(itemCode))
            return null;

        JSONObject json = new JSONObject();

        String query;
        Cursor cursor;

        try {
            query = "SELECT code, name, image FROM item WHERE code=?";
            cursor = db.rawQuery(query, new String[] { itemCode });
            if(cursor.moveToFirst()) {
                json.put("ic", cursor.getString(cursor.getColumnIndex("code")));
                json.put("im", cursor.getString(cursor.getColumnIndex("image")));

                if (!Util.isNull(option)) {
                    JSONArray names = listNames(db,
                            packCode,
                            cursor.getString(cursor.getColumnIndex("code")),
                            cursor.getString(cursor.getColumnIndex("name")),
                            option);
                    if (names == null || names.length() == 0) {
                        cursor.close();
                        return null;
                    }

                    json.put("nas", names);
                }
            }
            cursor.close();

            return json;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Draws option - 1 random names from other items of the same pack, adds the right name, then
     * reorders all of them with the index list from Util.getRandoms. Example: option "4" asks for
     * 3 other names and gives 4 choices, while a pack with only 2 other items gives 3. Names are
     * not deduplicated, so two items sharing a name show it twice.
     */
    private JSONArray listNames(SQLiteDatabase db, String packCode, String itemCode, String name, String option) {
        if (Util.isNull(packCode) || Util.isNull(itemCode) || Util.isNull(name) || Util.isNull(option))
            return null;

        try {
            String query = "SELECT name FROM item WHERE " +
                    "code IN(SELECT itemcode FROM packitem WHERE packcode=? AND itemcode != ?) " +
                    "ORDER BY RANDOM() LIMIT ?";
            String[] params = new String[] { packCode, itemCode, Integer.toString(Integer.parseInt(option) - 1) };

            Cursor cursor = db.rawQuery(query, params);

            JSONArray data = new JSONArray();

            // The right name goes in first; without the reorder below it would always sit at index
            // 0.
            data.put(data.length(), name);

            if (cursor.moveToFirst()) {
                do {
                    data.put(data.length(), cursor.getString(cursor.getColumnIndex("name")));
                } while (cursor.moveToNext());
            }

            cursor.close();

            String[] randoms = Util.getRandoms(0, data.length());

            JSONArray dataJson = new JSONArray();

            for (int i = 0; i < data.length(); i++) {
                // Each output slot takes the element at the index Util.getRandoms gave for that
                // slot.
                dataJson.put(dataJson.length(), data.getString(Integer.parseInt(randoms[i])));
            }

            return dataJson;
        } catch (Exception e) {
            return null;
        }
    }

    // Pack Item
    public String addPackItems(String packCode, JSONArray data) {
        // Stores a downloaded batch of a pack's items in one transaction. Each item is upserted
        // and linked to the pack unless already linked, then loadedcount is raised to the batch
        // size. Any failing step rolls back the whole batch.
        if (Util.isNull(packCode) || data == null)
            return "0";

        SQLiteDatabase db = this.getWritableDatabase();

        try {
            db.beginTransaction();

            for (int i = 0; i < data.length(); i++) {
                JSONObject json = data.getJSONObject(i);

                if (!addEditItem(db, json).equals("1")) {
                    db.endTransaction();
                    db.close();
                    return "0";
                }

                // checkPackItem returns "1" for an existing link, "2" for none and "0" on error.
                // Only "2" inserts, which keeps the UNIQUE pair from being hit.
                String result = checkPackItem(db, packCode, json.getString("ic"));
                if (result.equals("0")) {
                    db.endTransaction();
                    db.close();
                    return "0";
                }
                if (result.equals("2")) {
                    if (!addPackItem(db, packCode, json).equals("1")) {
                        db.endTransaction();
                        db.close();
                        return "0";
                    }
                }
            }

            // loadedcount takes the size of this batch, not a running total, and
            // editPackLoadedCount only lets it move upward.
            if (!editPackLoadedCount(db, packCode, Integer.toString(data.length())).equals("1")) {
                db.endTransaction();
                db.close();
                return "0";
            }

            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            db.close();
            return "0";
        }

        db.close();

        return "1";
    }

    /**
     * COUNT(*) always returns one row, so the answer comes from that row's value.
     */
    private String checkPackItem(SQLiteDatabase db, String packCode, String itemCode) {
        if (Util.isNull(packCode) || Util.isNull(itemCode))
            return "0";

        try {
            String query = "SELECT COUNT(*) AS count FROM packitem WHERE packcode=? AND itemcode=?";

            Cursor cursor = db.rawQuery(query, new String[] { packCode, itemCode });
            if (cursor.moveToFirst()) {
                String count = cursor.getString(cursor.getColumnIndex("count"));

                cursor.close();

                return !Util.isNull(count) && !count.equals("0") ? "1" : "2";
            }

            cursor.close();

            return "2";
        } catch (Exception e) {
            return "0";
        }
    }

    private String addPackItem(SQLiteDatabase db, String packCode, JSONObject itemJson) {
        if (Util.isNull(packCode) || itemJson == null || !itemJson.has("ic"))
            return "0";

        try {
            SQLiteStatement statement = db.compileStatement("INSERT INTO packitem (packcode, itemcode, created) VALUES(?,?,?)");

            statement.bindString(1, packCode);
            statement.bindString(2, itemJson.getString("ic"));
            statement.bindLong(3, itemJson.getLong("cr"));

            if (statement.executeInsert() != -1)
                return "1";
        } catch (Exception e) {
            return "0";
        }

        return "0";
    }

    /**
     * Chooses the item codes for a match. With random other than "0", it takes the random oldest
     * links by created, shuffles that pool and keeps limit of them; with "0" it samples the whole
     * pack. Example: random "15" and limit "10" pick 10 of the pack's 15 oldest items.
     */
    private JSONArray listPackItems(SQLiteDatabase db, String packCode, String random, String limit) {
        if (Util.isNull(packCode) || Util.isNull(random) || Util.isNull(limit))
            return null;

        try {
            String query = !random.equals("0") ? "SELECT * FROM (SELECT itemcode FROM packitem WHERE packcode=? ORDER BY created ASC LIMIT ?) AS t ORDER BY RANDOM() LIMIT ?"
                    : "SELECT itemcode FROM packitem WHERE packcode=? ORDER BY RANDOM() LIMIT ?";
            String[] params = !random.equals("0") ? new String[]{packCode, random, limit}
                    : new String[]{packCode, limit};

            Cursor cursor = db.rawQuery(query, params);

            JSONArray data = new JSONArray();

            if (cursor.moveToFirst()) {
                int i = 0;
                do {
                    data.put(i++, cursor.getString(cursor.getColumnIndex("itemcode")));
                } while (cursor.moveToNext());
            }

            cursor.close();

            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the number of links removed. clearCache treats "0" as failure, so a pack with no
     * links cannot be cleared.
     */
    private String deletePackItem(SQLiteDatabase db, String packCode) {
        if (Util.isNull(packCode))
            return "0";

        String result = "0";

        try {
            SQLiteStatement statement = db.compileStatement("DELETE FROM packitem WHERE packcode=?");
            statement.bindString(1, packCode);

            result = Integer.toString(statement.executeUpdateDelete());
        } catch (Exception ex) {

        }

        return result;
    }

    // Clear Cache
    public String clearCache(Context context) {
        // Frees local storage for each pack with loaded items, except the three codes excluded in
        // listPacksForClearCache. For each pack it removes the exclusive item images, the pack
        // image, its links and its row. It stops at the first pack that fails, and packs already
        // cleared stay cleared since there is no transaction.
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            JSONArray packsJson = listPacksForClearCache(db);
            if (packsJson == null) {
                db.close();
                return "0";
            }

            for (int i = 0; i < packsJson.length(); i++) {
                if (!clearCache(context, db, packsJson.getString(i)).equals("1")) {
                    db.close();
                    return "0";
                }
            }
        } catch (Exception e) {
            db.close();
            return "0";
        }

        db.close();

        return "1";
    }

    /**
     * Packs with loadedcount above zero, minus the three codes named in the query.
     */
    private JSONArray listPacksForClearCache(SQLiteDatabase db) {
        JSONArray data = new JSONArray();

        String query;
        Cursor cursor;

        try {
            query = "SELECT code FROM pack WHERE loadedcount > ? AND code NOT IN('842073', '713931', '542892')";
            cursor = db.rawQuery(query, new String[] { "0" });
            if(cursor.moveToFirst()) {
                int i = 0;
                do {
                    data.put(i++, cursor.getString(cursor.getColumnIndex("code")));
                } while (cursor.moveToNext());
            }
            cursor.close();

            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Clears one pack by code through the same steps, using its own handle.
     */
    public String clearCache(Context context, String packCode) {
        if (Util.isNull(packCode))
            return "0";

        SQLiteDatabase db = this.getWritableDatabase();

        String result = clearCache(context, db, packCode);

        db.close();

        return result;
    }

    /**
     * Order matters: the exclusive items are listed while the pack's packitem rows still exist,
     * because that query reads them; links and the pack row go last. loadedcount is reset first.
     * Item rows stay in the item table, and only their images are deleted.
     */
    private String clearCache(Context context, SQLiteDatabase db, String packCode) {
        if (Util.isNull(packCode))
            return "0";

        try {
            JSONObject packJson = getPack(db, packCode);
            if (packJson == null || !packJson.has("pc"))
                return "0";

            if (!editPackLoadedCount(db, packCode, "0").equals("1")) {
                return "0";
            }

            JSONArray itemsJson = listPackItemsForClearCache(db, packCode);
            if (itemsJson == null)
                return "0";

            for (int i = 0; i < itemsJson.length(); i++) {
                JSONObject json = itemsJson.getJSONObject(i);
                if (!Util.deleteImage(context, "ic", json.getString("ic"), json.getString("im")).equals("1"))
                    return "0";
            }

            if (!Util.deleteImage(context, "pc", packCode, packJson.getString("im")).equals("1"))
                return "0";

            if (deletePackItem(db, packCode).equals("0"))
                return "0";

            if (!deletePack(db, packCode).equals("1"))
                return "0";

            return "1";
        } catch (Exception e) {
            return "0";
        }
    }

    /**
     * Anti-join: t1 keeps this pack's item codes that no other pack links to (the LEFT JOIN leaves
     * t2 NULL for those), then joins item for code and image. Items shared with another pack are
     * left out, so their images stay for that pack.
     */
    private JSONArray listPackItemsForClearCache(SQLiteDatabase db, String packCode) {
        if (Util.isNull(packCode))
            return null;

        JSONArray data = new JSONArray();

        String query;
        Cursor cursor;

        try {
            query = "SELECT t2.* FROM " +
                    "(SELECT t1.* FROM " +
                    "(SELECT itemcode FROM packitem WHERE packcode=?) AS t1 " +
                    "LEFT JOIN " +
                    "(SELECT itemcode FROM packitem WHERE packcode != ?) AS t2 " +
                    "ON t1.itemcode = t2.itemcode WHERE t2.itemcode IS NULL) AS t1 " +
                    "LEFT JOIN " +
                    "(SELECT code, image FROM item) AS t2 " +
                    "ON t1.itemcode = t2.code";

            // Both placeholders take the same pack code: the first selects this pack's links, the
            // second excludes it from the other-pack side.
            cursor = db.rawQuery(query, new String[] { packCode, packCode });
            if(cursor.moveToFirst()) {
                int i = 0;
                do {
                    JSONObject json = new JSONObject();

                    json.put("ic", cursor.getString(cursor.getColumnIndex("code")));
                    json.put("im", cursor.getString(cursor.getColumnIndex("image")));

                    data.put(i++, json);
                } while (cursor.moveToNext());
            }
            cursor.close();

            return data;
        } catch (Exception e) {
            return null;
        }
    }

    // Match
    private String getExperience(String type, String option) {
        // Experience for finishing a match: 5 for any level match, otherwise 5 for easy and 10 for
        // hard, by the stored difficulty. "0" for anything else makes editMatchForEnd abort.
        if (Util.isNull(type) || Util.isNull(option))
            return "0";

        if (Integer.parseInt(type) == matchTypeLevel)
            return "5";

        switch (Integer.parseInt(option)) {
            case matchLevelEasy:
                return "5";
            case matchLevelHard:
                return "10";
        }

        return "0";
    }

    /**
     * Match settings as JSON: co is the item count, and cora the size of the pool the items are
     * drawn from, where 0 means the whole pack. it is the per-item time and tt the total time,
     * both in milliseconds, and op the number of answer choices. Returns null for an unknown
     * difficulty or on a parse error.
     */
    public JSONObject getLevelInfo(String type, String level, String userLevel) {
        if (Util.isNull(type) || Util.isNull(level))
            return null;

        try {
            JSONObject json = null;

            if (Integer.parseInt(type) == matchTypeLevel) {
                json = new JSONObject();

                // Each row is {answer choices, item count}. Level matches move through the rows
                // every 20 levels.
                int[][] table = new int[][] {
                        new int[] { 2, 10 },
                        new int[] { 2, 15 },
                        new int[] { 3, 10 },
                        new int[] { 3, 15 },
                        new int[] { 2, 20 },
                        new int[] { 3, 20 },
                        new int[] { 4, 10 },
                        new int[] { 4, 15 },
                        new int[] { 2, 25 },
                        new int[] { 3, 25 },
                        new int[] { 4, 20 },
                        new int[] { 5, 10 },
                        new int[] { 5, 15 },
                        new int[] { 2, 30 },
                        new int[] { 3, 30 },
                        new int[] { 4, 25 },
                        new int[] { 5, 20 },
                        new int[] { 6, 10 },
                        new int[] { 6, 15 },
                        new int[] { 4, 30 },
                        new int[] { 5, 25 },
                        new int[] { 6, 20 },
                        new int[] { 5, 30 },
                        new int[] { 6, 25 },
                        new int[] { 6, 30 }
                };

                // Example: levels 1 to 20 give index 0: 10 items from the oldest 15, 2 choices,
                // and 10 * 3000 = 30000 ms in total. Level 41 gives index 2, {3, 10}. Level 501
                // gives (500 / 20) % 25 = 0 and starts the table over.
                int index = (Integer.parseInt(level) - 1) / 20 % table.length;

                json.put("cora", table[index][1] + 5);
                json.put("co", table[index][1]);
                json.put("it", 8000);
                json.put("tt", json.getInt("co") * 3000);
                json.put("op", table[index][0]);
                
                return json;
            }

            switch (Integer.parseInt(level)) {
                case matchLevelEasy:
                    json = new JSONObject();
                    // Easy pool by player level: up to level 3 the items are drawn from the oldest
                    // 20, for levels 4 to 8 from 30, and for 9 to 15 from 40. Above 15, cora is 0
                    // and listPackItems samples the whole pack. userLevel must parse, or the catch
                    // returns null.
                    json.put("cora", Integer.parseInt(userLevel) <= 3 ? 20 : (Integer.parseInt(userLevel) > 3 && Integer.parseInt(userLevel) <= 8 ? 30 : (Integer.parseInt(userLevel) > 8 && Integer.parseInt(userLevel) <= 15 ? 40 : 0)));
                    json.put("co", 20);
                    json.put("it", 8000);
                    json.put("tt", 45000);
                    json.put("op", 4);
                    break;
                case matchLevelHard:
                    json = new JSONObject();
                    // Hard uses the same steps with pools of 40, 50 and 60 for 40 items. Because
                    // addMatch requires exactly co codes, a pack needs at least 40 linked items
                    // for any hard match.
                    json.put("cora", Integer.parseInt(userLevel) <= 3 ? 40 : (Integer.parseInt(userLevel) > 3 && Integer.parseInt(userLevel) <= 8 ? 50 : (Integer.parseInt(userLevel) > 8 && Integer.parseInt(userLevel) <= 15 ? 60 : 0)));
                    json.put("co", 40);
                    json.put("it", 8000);
                    json.put("tt", 90000);
                    json.put("op", 6);
                    break;
            }

            return json;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stars from the right-answer ratio: at least 80 percent gives 3, at least 70 gives 2, at
     * least 50 gives 1, otherwise 0. Example: 7 of 10 is 70 percent, so "2". Division is in
     * double, so a count of 0 does not throw: 0/0 is NaN and scores "0", while a positive
     * trueCount over 0 is Infinity and scores "3".
     */
    private String getScore(String count, String trueCount) {
        if (Util.isNull(count) || Util.isNull(trueCount))
            return "-1";

        try {
            double trueCountPercent = (Double.parseDouble(trueCount) / Double.parseDouble(count)) * 100;

            return trueCountPercent >= 80 ? "3" : (trueCountPercent >= 70 ? "2" : (trueCountPercent >= 50 ? "1" : "0"));
        } catch (Exception e) {
            return "-1";
        }
    }

    /**
     * Starts a match for userCode after checking the balance. One transaction logs and takes the
     * stake, counts a level attempt for level matches, draws the items, inserts the match and its
     * single matchuser row, and sets online. Returns the new match id, "3" when the balance is
     * below coin, "2" without a user, and "0" otherwise. A friendCode equal to userCode is
     * refused.
     */
    public String addMatch(String userCode, String type, String packCode, String option, String friendCode, String coin) {
        if (Util.isNull(type) || Util.isNull(packCode) || Util.isNull(option) || Util.isNull(coin) || Long.parseLong(coin) <= 0)
            return "0";

        if (Util.isNull(userCode))
            return "2";

        if (!Util.isNull(friendCode) && friendCode.equals(userCode))
            return "0";

        SQLiteDatabase db = this.getWritableDatabase();
        String matchId;

        try {
            JSONObject userJson = getUser(db, userCode);
            if (userJson == null || !userJson.has("uc")) {
                db.close();
                return "0";
            }

            // Checked before the transaction; editCoin's coin = old value test still guards
            // against a change in between.
            if (userJson.getLong("co") < Long.parseLong(coin)) {
                db.close();
                return "3";
            }

            db.beginTransaction();

            matchId =  UUID.randomUUID().toString().replaceAll("-", "");

            // Example: co 100 and coin "30" give newCoin 70. The ledger row records 30, with last
            // 100 and current 70.
            long newCoin = userJson.getLong("co") - Long.parseLong(coin);
            String accountLogType = null;

            // For any other type, accountLogType stays null and reaches addAccountLog's
            // Util.isNull check.
            switch (Integer.parseInt(type)) {
                case matchTypeNormal:
                    accountLogType = accountLogTypeAddNormalCoin;
                    break;
                case matchTypeChallenge:
                    accountLogType = accountLogTypeAddChallengeCoin;
                    break;
                case matchTypeLevel:
                    accountLogType = accountLogTypeAddLevelCoin;
                    break;
            }

            if (addAccountLogAddMatchCoin(db, userJson.getString("uc"), accountLogType, coin, userJson.getString("co"), Long.toString(newCoin), matchId).equals("0")) {
                db.endTransaction();
                db.close();
                return "0";
            }

            // The null totalCoin means a stake lowers coin but leaves totalcoin as it is.
            if (!editCoin(db, userJson.getString("uc"), userJson.getString("co"), Long.toString(newCoin), null).equals("1")) {
                db.endTransaction();
                db.close();
                return "0";
            }

            // The attempt is counted before the match row is inserted, so a later failure rolls it
            // back too.
            if (Integer.parseInt(type) == matchTypeLevel) {
                if (!addEditUserLevel(db, userJson.getString("uc"), option).equals("1")) {
                    db.endTransaction();
                    db.close();
                    return "0";
                }
            }

            // option is the difficulty for normal and challenge matches and the level number for
            // level matches. userJson "le" is the player's level, read before this match adds any
            // experience.
            JSONObject levelInfoJson = getLevelInfo(type, option, userJson.getString("le"));
            if (levelInfoJson == null) {
                db.endTransaction();
                db.close();
                return "0";
            }

            if (addMatch(db, matchId, type, packCode, option, friendCode, coin, levelInfoJson).equals("0")) {
                db.endTransaction();
                db.close();
                return "0";
            }

            // The results array gets one slot per drawn item, using the item count from the level
            // info.
            if (addMatchUser(db, matchId, userCode, levelInfoJson.getString("co")).equals("0")) {
                db.endTransaction();
                db.close();
                return "0";
            }

            if (!editOnline(db, userCode, "1").equals("1")) {
                db.endTransaction();
                db.close();
                return "0";
            }

            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            db.close();
            return "0";
        }

        db.close();

        return matchId;
    }

    /**
     * Joins a challenge whose settings come from the caller: the match id, item list, count and
     * times are stored as given instead of drawn through listPackItems. Stake handling, the
     * matchuser row and the return codes follow addMatch.
     */
    public String addMatchChallengeResponse(String userCode, String matchId, String packCode, String level, String coin, String packItems, String count, String itemTime, String totalTime, String option) {
        if (Util.isNull(matchId) || Util.isNull(packCode) || Util.isNull(level) || Util.isNull(coin) || Long.parseLong(coin) <= 0 || Util.isNull(packItems) || Util.isNull(count) || Util.isNull(itemTime) || Util.isNull(totalTime) || Util.isNull(option))
            return "0";

        if (Util.isNull(userCode))
            return "2";

        SQLiteDatabase db = this.getWritableDatabase();

        try {
            JSONObject userJson = getUser(db, userCode);
            if (userJson == null || !userJson.has("uc")) {
                db.close();
                return "0";
            }

            if (userJson.getLong("co") < Long.parseLong(coin)) {
                db.close();
                return "3";
            }

            db.beginTransaction();

            long newCoin = userJson.getLong("co") - Long.parseLong(coin);

            if (addAccountLogAddMatchCoin(db, userJson.getString("uc"), accountLogTypeAddChallengeCoin, coin, userJson.getString("co"), Long.toString(newCoin), matchId).equals("0")) {
                db.endTransaction();
                db.close();
                return "0";
            }

            if (!editCoin(db, userJson.getString("uc"), userJson.getString("co"), Long.toString(newCoin), null).equals("1")) {
                db.endTransaction();
                db.close();
                return "0";
            }

            // This overload always stores type matchTypeChallenge and leaves usercode NULL.
            if (addMatch(db, matchId, packCode, level, coin, packItems, count, itemTime, totalTime, option).equals("0")) {
                db.endTransaction();
                db.close();
                return "0";
            }

            if (addMatchUser(db, matchId, userCode, count).equals("0")) {
                db.endTransaction();
                db.close();
                return "0";
            }

            if (!editOnline(db, userCode, "1").equals("1")) {
                db.endTransaction();
                db.close();
                return "0";
            }

            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            db.close();
            return "0";
        }

        db.close();

        return matchId;
    }

    /**
     * Draws the items with the level info's pool and count, and refuses the match unless exactly
     * co codes come back, meaning the pack has enough linked items. packitems is stored as the
     * JSON text of the code array, which getMatch parses back.
     */
    private String addMatch(SQLiteDatabase db, String matchId, String type, String packCode, String option, String friendCode, String coin, JSONObject levelInfoJson) {
        if (Util.isNull(matchId) || Util.isNull(type) || Util.isNull(packCode) || Util.isNull(option) || Util.isNull(coin) || Long.parseLong(coin) <= 0 || levelInfoJson == null)
            return "0";

        try {
            JSONArray itemsJson = listPackItems(db, packCode, levelInfoJson.getString("cora"), levelInfoJson.getString("co"));
            // listPackItems returns at most co codes, so a short pack makes the lengths differ and
            // the match is refused.
            if (itemsJson == null || itemsJson.length() != levelInfoJson.getInt("co"))
                return "0";

            Date now = new Date();

            SQLiteStatement statement = db.compileStatement("INSERT INTO `match` " +
                    "(matchid, " +
                    "type, " +
                    "packcode, " +
                    "level, " +
                    "usercode, " +
                    "coin, " +
                    "packitems, " +
                    "count, " +
                    "itemtime, " +
                    "totaltime, " +
                    "`option`, " +
                    "created, " +
                    "modified) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)");

            statement.bindString(1, matchId);
            statement.bindLong(2, Integer.parseInt(type));
            statement.bindString(3, packCode);
            statement.bindLong(4, Integer.parseInt(option));
            statement.bindString(5, friendCode);
            statement.bindLong(6, Long.parseLong(coin));
            statement.bindString(7, itemsJson.toString());
            statement.bindLong(8, levelInfoJson.getInt("co"));
            statement.bindLong(9, levelInfoJson.getLong("it"));
            statement.bindLong(10, levelInfoJson.getLong("tt"));
            statement.bindLong(11, levelInfoJson.getInt("op"));
            statement.bindLong(12, now.getTime());
            statement.bindLong(13, now.getTime());

            if (statement.executeInsert() != -1)
                return "1";
        } catch (Exception e) {
            return "0";
        }

        return "0";
    }

    /**
     * Insert for a challenge received with its settings. packItems must already be JSON array
     * text, because getMatch parses it with new JSONArray.
     */
    private String addMatch(SQLiteDatabase db, String matchId, String packCode, String level, String coin, String packItems, String count, String itemTime, String totalTime, String option) {
        if (Util.isNull(matchId) || Util.isNull(packCode) || Util.isNull(level) || Util.isNull(coin) || Long.parseLong(coin) <= 0 || Util.isNull(packItems) || Util.isNull(count) || Util.isNull(itemTime) || Util.isNull(totalTime) || Util.isNull(option))
            return "0";

        try {
            Date now = new Date();

            SQLiteStatement statement = db.compileStatement("INSERT INTO `match` " +
                    "(matchid, " +
                    "type, " +
                    "packcode, " +
                    "level, " +
                    "coin, " +
                    "packitems, " +
                    "count, " +
                    "itemtime, " +
                    "totaltime, " +
                    "`option`, " +
                    "created, " +
                    "modified) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)");

            statement.bindString(1, matchId);
            statement.bindLong(2, matchTypeChallenge);
            statement.bindString(3, packCode);
            statement.bindLong(4, Integer.parseInt(level));
            statement.bindLong(5, Long.parseLong(coin));
            statement.bindString(6, packItems);
            statement.bindLong(7, Integer.parseInt(count));
            statement.bindLong(8, Long.parseLong(itemTime));
            statement.bindLong(9, Long.parseLong(totalTime));
            statement.bindLong(10, Integer.parseInt(option));
            statement.bindLong(11, now.getTime());
            statement.bindLong(12, now.getTime());

            if (statement.executeInsert() != -1)
                return "1";
        } catch (Exception e) {
            return "0";
        }

        return "0";
    }

    /**
     * Match settings as JSON: cov is the stake, pis the parsed item list, co the item count, and
     * it and tt durations. Returns an empty object when not found and null on error, including
     * unparsable packitems text.
     */
    private JSONObject getMatch(SQLiteDatabase db, String matchId) {
        if (Util.isNull(matchId))
            return null;

        JSONObject json = new JSONObject();

        String query;
        Cursor cursor;

        try {
            query = "SELECT matchid, type, packcode, level, coin, packitems, count, itemtime, totaltime, `option`" +
                    " FROM `match` WHERE matchid=?";
            cursor = db.rawQuery(query, new String[] { matchId });
            if(cursor.moveToFirst()) {
                json.put("mid", cursor.getString(cursor.getColumnIndex("matchid")));
                json.put("ty", cursor.getInt(cursor.getColumnIndex("type")));
                json.put("pc", cursor.getString(cursor.getColumnIndex("packcode")));
                json.put("le", cursor.getInt(cursor.getColumnIndex("level")));
                json.put("cov", cursor.getLong(cursor.getColumnIndex("coin")));
                json.put("pis", new JSONArray(cursor.getString(cursor.getColumnIndex("packitems"))));
                json.put("co", cursor.getInt(cursor.getColumnIndex("count")));
                json.put("it", cursor.getLong(cursor.getColumnIndex("itemtime")));
                json.put("tt", cursor.getLong(cursor.getColumnIndex("totaltime")));
                json.put("op", cursor.getInt(cursor.getColumnIndex("option")));
            }
            cursor.close();

            return json;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Advances the match through the private getMatch and returns its state as JSON. "0" and "2"
     * from the private call become null.
     */
    public JSONObject getMatch(String userCode, String matchId) {
        if (Util.isNull(userCode) || Util.isNull(matchId))
            return null;

        SQLiteDatabase db = this.getWritableDatabase();

        try {
            String result = getMatch(db, userCode, matchId);
            if (result.equals("0") || result.equals("2")) {
                db.close();
                return null;
            }

            db.close();

            return new JSONObject(result);
        } catch (Exception e) {
            db.close();
            return null;
        }
    }

    /**
     * State step run on every read of a match. It starts the match on first read, moves to the
     * next item once the current one is answered or its time is up, ends it when items or total
     * time run out, then attaches the item to show. Returns the matchuser JSON text with its, ite
     * and tte times, "cotco" progress text and "nt" the current time, or "0" or "2" on failure.
     */
    private String getMatch(SQLiteDatabase db, String userCode, String matchId) {
        if (Util.isNull(matchId))
            return "0";

        if (Util.isNull(userCode))
            return "2";

        try {
            JSONObject matchJson = getMatch(db, matchId);
            if (matchJson == null || !matchJson.has("mid"))
                return "0";

            // Passing the item duration makes getMatchUser add its, ite and tte. it and tt in the
            // result are the stored absolute deadlines.
            JSONObject matchUserJson = getMatchUser(db, matchJson.getString("mid"), matchJson.getString("it"));
            if (matchUserJson == null || !matchUserJson.has("mid"))
                return "0";

            Date now = new Date();

            switch (matchUserJson.getInt("st")) {
                // First read: count 0 becomes 1. Given the total time, editMatchUser sets
                // starttime, the item deadline now + it and the total deadline now + tt. Example:
                // it 8000 and tt 45000 at now T give deadlines T + 8000 and T + 45000.
                case matchUserStatusNotStarted:
                    matchUserJson.put("co", matchUserJson.getInt("co") + 1);
                    if (!editMatchUser(db, matchUserJson.getString("mid"), matchUserJson.getString("co"), matchJson.getString("it"), matchJson.getString("tt"), Integer.toString(matchUserStatusPlaying), now).equals("1"))
                        return "0";

                    matchUserJson.put("st", matchUserStatusPlaying);

                    matchUserJson.put("its", now.getTime());
                    matchUserJson.put("ite", now.getTime() + matchJson.getLong("it"));
                    matchUserJson.put("tte", now.getTime() + matchJson.getLong("tt"));
                    break;
                case matchUserStatusPlaying:
                    // Three cases on the stored deadlines follow: both still ahead, item passed
                    // but total ahead, and total passed.
                    if (now.getTime() < matchUserJson.getLong("it") && now.getTime() < matchUserJson.getLong("tt")) {
                        // Current item not answered yet
                        if (matchUserJson.getJSONArray("re").getString(matchUserJson.getInt("co") - 1).equals("0"))
                            break;

                        // An answered item moves on while items remain; after the last item the
                        // match ends instead. Passing a null total time keeps starttime and
                        // totaltime as they are.
                        if (matchUserJson.getInt("co") + 1 <= matchJson.getInt("co")) {
                            matchUserJson.put("co", matchUserJson.getInt("co") + 1);
                            if (!editMatchUser(db, matchUserJson.getString("mid"), matchUserJson.getString("co"), matchJson.getString("it"), null, Integer.toString(matchUserStatusPlaying), now).equals("1"))
                                return "0";

                            matchUserJson.put("its", now.getTime());
                            matchUserJson.put("ite", now.getTime() + matchJson.getLong("it"));
                        } else {
                            if (!editMatchForEnd(db,
                                    userCode,
                                    matchJson.getString("ty"),
                                    matchJson.getString("pc"),
                                    matchJson.getString("le"),
                                    matchJson.getString("co"),
                                    matchUserJson.getString("muid"),
                                    matchUserJson.getString("tco"),
                                    matchUserJson.getString("tt"),
                                    now).equals("1"))
                                return "0";

                            matchUserJson.put("st", matchUserStatusEnd);
                        }
                    } else if (now.getTime() >= matchUserJson.getLong("it") && now.getTime() < matchUserJson.getLong("tt")) {
                        if (matchUserJson.getInt("co") + 1 <= matchJson.getInt("co")) {
                            matchUserJson.put("co", matchUserJson.getInt("co") + 1);
                            if (!editMatchUser(db, matchUserJson.getString("mid"), matchUserJson.getString("co"), matchJson.getString("it"), null, Integer.toString(matchUserStatusPlaying), now).equals("1"))
                                return "0";

                            matchUserJson.put("its", now.getTime());
                            matchUserJson.put("ite", now.getTime() + matchJson.getLong("it"));
                        } else {
                            if (!editMatchForEnd(db,
                                    userCode,
                                    matchJson.getString("ty"),
                                    matchJson.getString("pc"),
                                    matchJson.getString("le"),
                                    matchJson.getString("co"),
                                    matchUserJson.getString("muid"),
                                    matchUserJson.getString("tco"),
                                    matchUserJson.getString("tt"),
                                    now).equals("1"))
                                return "0";

                            matchUserJson.put("st", matchUserStatusEnd);
                        }
                    } else if (now.getTime() >= matchUserJson.getLong("tt")) {
                        if (!editMatchForEnd(db,
                                userCode,
                                matchJson.getString("ty"),
                                matchJson.getString("pc"),
                                matchJson.getString("le"),
                                matchJson.getString("co"),
                                matchUserJson.getString("muid"),
                                matchUserJson.getString("tco"),
                                matchUserJson.getString("tt"),
                                now).equals("1"))
                            return "0";

                        matchUserJson.put("st", matchUserStatusEnd);
                    }
                    break;
            }

            // count is 1-based, so the item shown is pis[count - 1]. After the match ends, count
            // still points at the last item, which is attached again.
            if (matchUserJson.getInt("co") <= matchJson.getInt("co")) {
                JSONObject itemJson = getItem(db,
                        matchJson.getString("pc"),
                        matchJson.getJSONArray("pis").getString(matchUserJson.getInt("co") - 1),
                        matchJson.getString("op"));
                if (itemJson == null || !itemJson.has("ic"))
                    return "0";

                matchUserJson.put("pi", itemJson);
            } else {
                matchUserJson.put("pi", "");
            }

            // Example: item 3 of 10 gives "3 / 10".
            matchUserJson.put("cotco", matchUserJson.getInt("co") + " / " + matchJson.getInt("co"));
            matchUserJson.put("nt", now.getTime());
            // The raw deadlines are dropped from the reply; the client receives them as ite and
            // tte.
            matchUserJson.remove("it");
            matchUserJson.remove("tt");

            return matchUserJson.toString();
        } catch (Exception ex) {

        }

        // Any exception ends here with "0", and steps already written stay written.
        return "0";
    }

    /**
     * Closes a match in its own transaction. It adds the experience for type and level to the
     * user, records the score for level matches when it beats the stored one, and sets the
     * matchuser row to End with endtime capped at the total deadline. The final update needs
     * status Playing, so ending a match twice fails and the experience is rolled back as well.
     */
    private String editMatchForEnd(SQLiteDatabase db, String userCode, String type, String packCode, String level, String count, String matchUserId, String trueCount, String totalTime, Date endTime) {
        if (Util.isNull(userCode) || Util.isNull(type) || Util.isNull(packCode) || Util.isNull(level) || Util.isNull(count) || Util.isNull(matchUserId) || Util.isNull(trueCount) || Util.isNull(totalTime))
            return "0";

        try {
            db.beginTransaction();

            JSONObject userJson = getUser(db, userCode);
            if (userJson == null || !userJson.has("uc")) {
                db.endTransaction();
                return "0";
            }

            // level here is the match's level column: the difficulty for normal and challenge
            // matches, the level number for level matches.
            String newExperience = getExperience(type, level);
            if (newExperience.equals("0")) {
                db.endTransaction();
                return "0";
            }

            if (!editUserMatch(db, userJson.getString("uc"), userJson.getString("le"), userJson.getString("ex"), newExperience).equals("1")) {
                db.endTransaction();
                return "0";
            }

            if (Integer.parseInt(type) == matchTypeLevel) {
                // The score uses the match's item count, so unanswered items count as misses.
                String score = getScore(count, trueCount);
                if (score.equals("-1")) {
                    db.endTransaction();
                    return "0";
                }

                if (editUserLevelScore(db, userJson.getString("uc"), level, score).equals("0")) {
                    db.endTransaction();
                    return "0";
                }
            }

            if (!editMatchUserForEnd(db, matchUserId, Integer.toString(matchUserStatusEnd), totalTime, endTime).equals("1")) {
                db.endTransaction();
                return "0";
            }

            db.setTransactionSuccessful();
            db.endTransaction();

            return "1";
        } catch (Exception e) {
            return "0";
        }
    }

    /**
     * Records one answer. The item number must be the current one and still unanswered, the answer
     * is compared with the item's name ignoring case, and the results slot and the right or wrong
     * counter are written together. Returns the right name, or "0" on refusal or error.
     */
    public String setAction(String userCode, String matchId, String count, String answer) {
        if (Util.isNull(matchId) || Util.isNull(count) || Util.isNull(answer))
            return "0";

        if (Util.isNull(userCode))
            return "2";

        SQLiteDatabase db = this.getWritableDatabase();

        try {
            JSONObject matchJson = getMatch(db, matchId);
            if (matchJson == null || !matchJson.has("mid")) {
                db.close();
                return "0";
            }

            // Without an item duration, getMatchUser skips its, ite and tte, since only the stored
            // row is needed. A match not yet started has count 0, so the slot read at count - 1
            // throws and the answer is refused.
            JSONObject matchUserJson = getMatchUser(db, matchJson.getString("mid"), null);
            if (matchUserJson == null || !matchUserJson.has("mid")) {
                db.close();
                return "0";
            }

            // The caller's item number must equal the stored count, so an answer for an item that
            // has already moved on is refused, and so is a second answer for the same item.
            if (!matchUserJson.getString("co").equals(count) || !matchUserJson.getJSONArray("re").getString(matchUserJson.getInt("co") - 1).equals("0")) {
                db.close();
                return "0";
            }

            JSONObject itemJson = getItem(db, matchJson.getJSONArray("pis").getString(matchUserJson.getInt("co") - 1));
            if (itemJson == null || !itemJson.has("ic")) {
                db.close();
                return "0";
            }

            // "1" = right answer, "2" = wrong answer ("0" stays for unanswered)
            String actionResult = itemJson.getString("na").equalsIgnoreCase(answer) ? "1" : "2";

            JSONArray resultsJson = matchUserJson.getJSONArray("re");
            // The slot for the current item is written in place. The array keeps the length
            // given by addMatchUser.
            resultsJson.put(matchUserJson.getInt("co") - 1, actionResult);

            // editMatchUserForAction adds its own checks: both deadlines must still be at or after
            // now and the status must be Playing. A late answer changes nothing and returns "0".
            if (!editMatchUserForAction(db, matchUserJson.getString("mid"), resultsJson.toString(), actionResult).equals("1")) {
                db.close();
                return "0";
            }

            db.close();

            return itemJson.getString("na");
        } catch (Exception ex) {
            db.close();
            return "0";
        }
    }

    /**
     * Abandons a match: in one transaction its matchuser row goes to EndWithMiss with endtime
     * capped at the total deadline, and online is set. No experience or score is given. Only a
     * Playing row can be ended, so exiting a match not yet started or already ended returns "0".
     */
    public String exitMatch(String userCode, String matchId) {
        if (Util.isNull(matchId))
            return "0";

        if (Util.isNull(userCode))
            return "2";

        SQLiteDatabase db = this.getWritableDatabase();

        try {
            JSONObject matchJson = getMatch(db, matchId);
            if (matchJson == null || !matchJson.has("mid")) {
                db.close();
                return "0";
            }

            JSONObject matchUserJson = getMatchUser(db, matchJson.getString("mid"), null);
            if (matchUserJson == null || !matchUserJson.has("mid")) {
                db.close();
                return "0";
            }

            db.beginTransaction();

            if (!editMatchUserForEnd(db, matchUserJson.getString("muid"), Integer.toString(matchUserStatusEndWithMiss), matchUserJson.getString("tt"), new Date()).equals("1")) {
                db.endTransaction();
                db.close();
                return "0";
            }

            if (!editOnline(db, userCode, "1").equals("1")) {
                db.endTransaction();
                db.close();
                return "0";
            }

            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            db.close();
            return "0";
        }

        db.close();

        return "1";
    }

    /**
     * Summary for a match: the pack name, each item the player reached with its full data and its
     * "re" result, empty objects for items never shown, the right-answer count, and the score from
     * getScore over the match's item count.
     */
    public JSONObject getResult(String userCode, String matchId) {
        if (Util.isNull(userCode) || Util.isNull(matchId))
            return null;

        SQLiteDatabase db = this.getWritableDatabase();

        try {
            JSONObject matchJson = getMatchWithPack(db, matchId);
            if (matchJson == null || !matchJson.has("mid")) {
                db.close();
                return null;
            }

            JSONObject matchUserJson = getMatchUser(db, matchJson.getString("mid"), null);
            if (matchUserJson == null || !matchUserJson.has("mid")) {
                db.close();
                return null;
            }

            JSONArray itemsJson = new JSONArray();
            JSONArray itemsSource = matchJson.getJSONArray("pis");
            JSONArray resultsJson = matchUserJson.getJSONArray("re");

            for (int i = 0; i < itemsSource.length(); i++) {
                // count is the 1-based current item, so indexes below count are the items already
                // shown.
                if (i < matchUserJson.getInt("co")) {
                    JSONObject itemJson = getItem(db, itemsSource.getString(i));
                    if (itemJson == null || !itemJson.has("ic")) {
                        db.close();
                        return null;
                    }

                    itemJson.put("re", resultsJson.getString(i));

                    itemsJson.put(i, itemJson);
                } else {
                    itemsJson.put(i, new JSONObject());
                }
            }

            matchJson.put("tco", matchUserJson.getInt("tco"));
            matchJson.put("re", itemsJson);

            String score = getScore(matchJson.getString("co"), matchUserJson.getString("tco"));
            if (score.equals("-1")) {
                db.close();
                return null;
            }

            matchJson.put("sc", score);

            matchJson.remove("pis");

            db.close();

            return matchJson;
        } catch (Exception ex) {
            db.close();
            return null;
        }
    }

    /**
     * Reads columns by position: 0 to 5 are t1's columns in the order of the inner SELECT, and 6
     * is the pack name, which is NULL when the pack row is gone. Changing either SELECT list
     * shifts these indexes.
     */
    private JSONObject getMatchWithPack(SQLiteDatabase db, String matchId) {
        if (Util.isNull(matchId))
            return null;

        JSONObject json = new JSONObject();

        String query;
        Cursor cursor;

        try {
            query = "SELECT t1.*, t2.name FROM " +
                    "(SELECT matchid, type, packcode, level, packitems, count FROM `match` WHERE matchid=?) AS t1 LEFT " +
                    "JOIN " +
                    "(SELECT code, name FROM pack) AS t2 " +
                    "ON t1.packcode = t2.code";
            cursor = db.rawQuery(query, new String[] { matchId });
            if(cursor.moveToFirst()) {
                json.put("mid", cursor.getString(0));
                json.put("ty", cursor.getInt(1));
                json.put("pc", cursor.getString(2));
                json.put("le", cursor.getInt(3));
                json.put("pis", new JSONArray(cursor.getString(4)));
                json.put("co", cursor.getInt(5));
                json.put("na", cursor.getString(6));
            }
            cursor.close();

            return json;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Ends this user's matches whose total deadline has passed by running the same state step as a
     * read. Rows not yet started have a NULL totaltime, and NULL < now is not true in SQL, so only
     * Playing rows are picked. The return of each step is not used; "1" is returned once the loop
     * completes.
     */
    public String checkMatches(String userCode) {
        if (Util.isNull(userCode))
            return "0";

        SQLiteDatabase db = this.getWritableDatabase();

        String query;
        Cursor cursor;

        try {
            // The status values are concatenated into the SQL as integers; only the user code and
            // the time are bound.
            query = "SELECT matchid FROM matchuser WHERE usercode=? AND status IN(" + matchUserStatusNotStarted + "," + matchUserStatusPlaying + ")" +
                    " AND totaltime<?";

            cursor = db.rawQuery(query, new String[] {
                    userCode,
                    Long.toString(new Date().getTime())
            });
            if (cursor.moveToFirst()) {
                do {
                    getMatch(db, userCode, cursor.getString(cursor.getColumnIndex("matchid")));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception ex) {
            db.close();
            return "0";
        }

        db.close();

        return "1";
    }

    /**
     * Up to 10 finished matches (End or EndWithMiss) of the user whose matchuser row was created
     * before time, oldest match first, each with its full matchuser row under "mu". Inside the
     * subquery, created refers to matchuser.created; the outer ORDER BY uses match.created.
     */
    public JSONArray listMatches(String userCode, String time) {
        if (Util.isNull(userCode) || Util.isNull(time))
            return null;

        JSONArray data = new JSONArray();

        String query;
        Cursor cursor;
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            query = "SELECT * FROM `match` WHERE matchid IN" +
                    "(SELECT matchid FROM matchuser WHERE usercode=? AND status IN(" + matchUserStatusEnd + "," + matchUserStatusEndWithMiss + ") AND created<?) ORDER BY created ASC LIMIT 10";
            cursor = db.rawQuery(query, new String[] { userCode, time });
            if(cursor.moveToFirst()) {
                int i = 0;
                do {
                    JSONObject json = new JSONObject();

                    json.put("mid", cursor.getString(cursor.getColumnIndex("matchid")));
                    json.put("ty", cursor.getInt(cursor.getColumnIndex("type")));
                    json.put("pc", cursor.getString(cursor.getColumnIndex("packcode")));
                    json.put("le", cursor.getInt(cursor.getColumnIndex("level")));
                    json.put("uc", !Util.isNull(cursor.getString(cursor.getColumnIndex("usercode"))) ? cursor.getString(cursor.getColumnIndex("usercode")) : "");
                    json.put("cov", cursor.getLong(cursor.getColumnIndex("coin")));
                    json.put("pis", new JSONArray(cursor.getString(cursor.getColumnIndex("packitems"))));
                    json.put("co", cursor.getInt(cursor.getColumnIndex("count")));
                    json.put("it", cursor.getLong(cursor.getColumnIndex("itemtime")));
                    json.put("tt", cursor.getLong(cursor.getColumnIndex("totaltime")));
                    json.put("op", cursor.getInt(cursor.getColumnIndex("option")));
                    json.put("cr", cursor.getLong(cursor.getColumnIndex("created")));
                    json.put("mo", cursor.getLong(cursor.getColumnIndex("modified")));

                    // A missing matchuser row for any listed match aborts the whole list with
                    // null.
                    JSONObject matchUserJson = getMatchUser(db, cursor.getString(cursor.getColumnIndex("matchid")));
                    if (matchUserJson == null || !matchUserJson.has("mid")) {
                        db.close();
                        return null;
                    }

                    json.put("mu", matchUserJson);

                    data.put(i++, json);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            db.close();
            return null;
        }

        db.close();

        return data;
    }

    /**
     * Handles server replies about matches. "st" "1" means delete the match and its matchuser row,
     * "2" means refund the stake through addFailedBurntChallengeCoin, and other values are left
     * alone. The deletes share one transaction and fail if either removes no row.
     */
    public String deleteMatches(String userCode, JSONArray data) {
        if (Util.isNull(userCode))
            return "0";

        SQLiteDatabase db = null;

        try {
            JSONArray deleteMatchJson = new JSONArray();

            for (int i = 0; i < data.length(); i++) {
                JSONObject json = data.getJSONObject(i);

                if (json.getString("st").equals(accountLogStatusActive)) {
                    deleteMatchJson.put(deleteMatchJson.length(), json.getString("mid"));
                } else if (json.getString("st").equals(Integer.toString(matchStatusBurnt))) {
                    // Runs with its own handle before this method opens one, so the two uses of
                    // the database do not overlap.
                    addFailedBurntChallengeCoin(userCode, json.getString("mid"));
                }
            }

            // With nothing to delete, "1" is returned without opening the database; db is still
            // null here.
            if (deleteMatchJson.length() == 0) {
                return "1";
            }

            db = this.getWritableDatabase();
            db.beginTransaction();

            // The same placeholder list serves both deletes, and the ids bind from index 1.
            String sql = "DELETE FROM `match` WHERE matchid IN(" + buildPlaceholders(deleteMatchJson.length()) + ")";
            SQLiteStatement statement = db.compileStatement(sql);

            for (int i = 0; i < deleteMatchJson.length(); i++) {
                statement.bindString(i + 1, deleteMatchJson.getString(i));
            }

            // Both deletes must remove at least one row; otherwise the transaction rolls back and
            // "0" is returned.
            String result = Integer.toString(statement.executeUpdateDelete());
            if (result.equals("0")) {
                db.endTransaction();
                db.close();
                return "0";
            }

            sql = "DELETE FROM matchuser WHERE matchid IN(" + buildPlaceholders(deleteMatchJson.length()) + ")";
            statement = db.compileStatement(sql);

            for (int i = 0; i < deleteMatchJson.length(); i++) {
                statement.bindString(i + 1, deleteMatchJson.getString(i));
            }

            result = Integer.toString(statement.executeUpdateDelete());
            if (result.equals("0")) {
                db.endTransaction();
                db.close();
                return "0";
            }

            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception ex) {
            if (db != null) {
                db.close();
            }

            return "0";
        }

        db.close();

        return "1";
    }

    /**
     * Comma-separated question marks for an IN list: 3 gives "?,?,?". 0 gives an empty string,
     * which the callers avoid by returning early.
     */
    private static String buildPlaceholders(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(i == 0 ? "?" : ",?");
        }
        return builder.toString();
    }

    /**
     * Requires exactly one row removed from match and one from matchuser. There is no transaction
     * here, so the caller's transaction covers both deletes.
     */
    private String deleteMatch(SQLiteDatabase db, String matchId) {
        if (Util.isNull(matchId))
            return "0";

        try {
            SQLiteStatement statement = db.compileStatement("DELETE FROM `match` WHERE matchid=?");

            statement.bindString(1, matchId);

            String result = Integer.toString(statement.executeUpdateDelete());
            if (!result.equals("1")) {
                return "0";
            }

            statement = db.compileStatement("DELETE FROM matchuser WHERE matchid=?");

            statement.bindString(1, matchId);

            result = Integer.toString(statement.executeUpdateDelete());
            if (!result.equals("1")) {
                return "0";
            }
        } catch (Exception e) {
            return "0";
        }

        return "1";
    }

    // Match User
    private String addMatchUser(SQLiteDatabase db, String matchId, String userCode, String count) {
        // Creates the single player row for a match: results is a JSON array of count "0" slots,
        // status is NotStarted, the counters keep their 0 defaults, and the time columns stay NULL
        // until getMatch starts it. Example: count "3" stores ["0","0","0"].
        if (Util.isNull(matchId) || Util.isNull(userCode) || Util.isNull(count))
            return "0";

        try {
            JSONArray resultsJson = new JSONArray();
            for (int i = 0; i < Integer.parseInt(count); i++) {
                resultsJson.put(i, "0");
            }

            Date now = new Date();

            SQLiteStatement statement = db.compileStatement("INSERT INTO matchuser (matchuserid, matchid, usercode, results, status, created, modified) VALUES(?,?,?,?,?,?,?)");

            statement.bindString(1, UUID.randomUUID().toString().replaceAll("-", ""));
            statement.bindString(2, matchId);
            statement.bindString(3, userCode);
            statement.bindString(4, resultsJson.toString());
            statement.bindLong(5, matchUserStatusNotStarted);
            statement.bindLong(6, now.getTime());
            statement.bindLong(7, now.getTime());

            if (statement.executeInsert() != -1)
                return "1";
        } catch (Exception e) {
            return "0";
        }

        return "0";
    }

    /**
     * Sets the current item number and its deadline, date + itemTime. With totalTime it also sets
     * starttime to date and the total deadline to date + totalTime, which only the first item
     * does. The WHERE uses the match id, relying on one matchuser row per match.
     */
    private String editMatchUser(SQLiteDatabase db, String matchId, String count, String itemTime, String totalTime, String status, Date date) {
        if (Util.isNull(matchId) || Util.isNull(count) || Util.isNull(itemTime) || Util.isNull(status))
            return "0";

        String result = "0";

        try {
            String query = "UPDATE matchuser SET count=?, ";

            query += !Util.isNull(totalTime) ? "starttime=?, " : "";

            query += "itemtime=?, ";

            query += !Util.isNull(totalTime) ? "totaltime=?, " : "";

            query += "status=?, modified=? WHERE matchid=?";

            SQLiteStatement statement = db.compileStatement(query);

            int index = 1;

            statement.bindLong(index++, Integer.parseInt(count));

            // Tests the same condition as the SQL fragments above, keeping placeholders and binds
            // aligned: 5 values without totalTime, 7 with it.
            if (!Util.isNull(totalTime)) {
                statement.bindLong(index++, date.getTime());
            }

            statement.bindLong(index++, date.getTime() + Long.parseLong(itemTime));

            if (!Util.isNull(totalTime)) {
                statement.bindLong(index++, date.getTime() + Long.parseLong(totalTime));
            }

            statement.bindLong(index++, Integer.parseInt(status));
            statement.bindLong(index++, date.getTime());
            statement.bindString(index, matchId);

            result = Integer.toString(statement.executeUpdateDelete());
        } catch (Exception ex) {

        }

        return result;
    }

    /**
     * Stores the new results and bumps truecount for "1" or falsecount otherwise, but only while
     * both deadlines are at or after now and the status is Playing.
     */
    private String editMatchUserForAction(SQLiteDatabase db, String matchId, String results, String actionResult) {
        if (Util.isNull(matchId) || Util.isNull(results) || Util.isNull(actionResult))
            return "0";

        String result = "0";

        try {
            Date date = new Date();

            String sql = "UPDATE matchuser SET results=?, " +
                    (actionResult.equals("1") ? "truecount=truecount+1, " : "falsecount=falsecount+1, ") +
                    "modified=? WHERE matchid=? AND itemtime >= ? AND totaltime >= ? AND status=?";

            SQLiteStatement statement = db.compileStatement(sql);

            int index = 1;

            statement.bindString(index++, results);
            statement.bindLong(index++, date.getTime());
            statement.bindString(index++, matchId);
            statement.bindLong(index++, date.getTime());
            statement.bindLong(index++, date.getTime());
            statement.bindLong(index, matchUserStatusPlaying);

            result = Integer.toString(statement.executeUpdateDelete());
        } catch (Exception ex) {

        }

        return result;
    }

    /**
     * Ends a Playing row with the given status; endtime is the earlier of now and the total
     * deadline. Example: a deadline of T + 45000 checked at T + 60000 stores T + 45000.
     */
    private String editMatchUserForEnd(SQLiteDatabase db, String matchUserId, String status, String totalTime, Date date) {
        if (Util.isNull(matchUserId) || Util.isNull(status) || Util.isNull(totalTime))
            return "0";

        String result = "0";

        try {
            SQLiteStatement statement = db.compileStatement("UPDATE matchuser SET endtime=?, status=?, modified=? WHERE matchuserid=? AND status=?");

            statement.bindLong(1, date.getTime() < Long.parseLong(totalTime) ? date.getTime() : Long.parseLong(totalTime));
            statement.bindLong(2, Integer.parseInt(status));
            statement.bindLong(3, date.getTime());
            statement.bindString(4, matchUserId);
            statement.bindLong(5, matchUserStatusPlaying);

            result = Integer.toString(statement.executeUpdateDelete());
        } catch (Exception ex) {

        }

        return result;
    }

    /**
     * Current state of the match's player row; it and tt are the absolute deadlines, or empty
     * strings while NULL. With itemTime it also adds its = item deadline - itemTime (the item's
     * start), ite and tte. Example: itemtime T + 8000 with itemTime 8000 gives its T.
     */
    private JSONObject getMatchUser(SQLiteDatabase db, String matchId, String itemTime) {
        if (Util.isNull(matchId))
            return null;

        JSONObject json = new JSONObject();

        String query;
        Cursor cursor;

        try {
            query = "SELECT matchuserid, matchid, results, count, truecount, itemtime, totaltime, status FROM matchuser" +
                    " WHERE matchid=?";
            cursor = db.rawQuery(query, new String[]{matchId});
            if (cursor.moveToFirst()) {
                json.put("muid", cursor.getString(cursor.getColumnIndex("matchuserid")));
                json.put("mid", cursor.getString(cursor.getColumnIndex("matchid")));
                json.put("re", new JSONArray(cursor.getString(cursor.getColumnIndex("results"))));
                json.put("co", cursor.getInt(cursor.getColumnIndex("count")));
                json.put("tco", cursor.getInt(cursor.getColumnIndex("truecount")));
                json.put("it", !Util.isNull(cursor.getString(cursor.getColumnIndex("itemtime"))) ? cursor.getLong(cursor.getColumnIndex("itemtime")) : "");
                json.put("tt", !Util.isNull(cursor.getString(cursor.getColumnIndex("totaltime"))) ? cursor.getLong(cursor.getColumnIndex("totaltime")) : "");
                json.put("st", cursor.getInt(cursor.getColumnIndex("status")));

                if (!Util.isNull(itemTime)) {
                    json.put("its", !Util.isNull(cursor.getString(cursor.getColumnIndex("itemtime"))) ? cursor.getLong(cursor.getColumnIndex("itemtime")) - Long.parseLong(itemTime) : "");
                    json.put("ite", !Util.isNull(cursor.getString(cursor.getColumnIndex("itemtime"))) ? cursor.getLong(cursor.getColumnIndex("itemtime")) : "");
                    json.put("tte", !Util.isNull(cursor.getString(cursor.getColumnIndex("totaltime"))) ? cursor.getLong(cursor.getColumnIndex("totaltime")) : "");
                }
            }
            cursor.close();

            return json;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Full matchuser row for listMatches; results stays JSON text here instead of a parsed array.
     */
    private JSONObject getMatchUser(SQLiteDatabase db, String matchId) {
        if (Util.isNull(matchId))
            return null;

        JSONObject json = new JSONObject();

        String query;
        Cursor cursor;

        try {
            query = "SELECT * FROM matchuser WHERE matchid=?";
            cursor = db.rawQuery(query, new String[]{ matchId });
            if (cursor.moveToFirst()) {
                json.put("muid", cursor.getString(cursor.getColumnIndex("matchuserid")));
                json.put("mid", cursor.getString(cursor.getColumnIndex("matchid")));
                json.put("uc", cursor.getString(cursor.getColumnIndex("usercode")));
                json.put("re", cursor.getString(cursor.getColumnIndex("results")));
                json.put("co", cursor.getInt(cursor.getColumnIndex("count")));
                json.put("tco", cursor.getInt(cursor.getColumnIndex("truecount")));
                json.put("fco", cursor.getInt(cursor.getColumnIndex("falsecount")));
                json.put("sti", cursor.getLong(cursor.getColumnIndex("starttime")));
                json.put("iti", cursor.getLong(cursor.getColumnIndex("itemtime")));
                json.put("eti", cursor.getLong(cursor.getColumnIndex("endtime")));
                json.put("tti", cursor.getLong(cursor.getColumnIndex("totaltime")));
                json.put("st", cursor.getInt(cursor.getColumnIndex("status")));
                json.put("cr", cursor.getLong(cursor.getColumnIndex("created")));
                json.put("mo", cursor.getLong(cursor.getColumnIndex("modified")));
            }
            cursor.close();

            return json;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only the row id, right-answer count and status of a match's player row, with its own handle.
     */
    public JSONObject getMatchUserForChallenge(String matchId) {
        if (Util.isNull(matchId))
            return null;

        JSONObject json = new JSONObject();

        String query;
        Cursor cursor;
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            query = "SELECT matchuserid, truecount, status FROM matchuser WHERE matchid=?";
            cursor = db.rawQuery(query, new String[]{matchId});
            if (cursor.moveToFirst()) {
                json.put("muid", cursor.getString(cursor.getColumnIndex("matchuserid")));
                json.put("tco", cursor.getInt(cursor.getColumnIndex("truecount")));
                json.put("st", cursor.getInt(cursor.getColumnIndex("status")));
            }
            cursor.close();
        } catch (Exception e) {
            db.close();
            return null;
        }

        db.close();

        return json;
    }

    // User Pack
    private String addEditUserPack(SQLiteDatabase db, String userCode, String packCode, String type) {
        // Upsert on user, pack and level: editUserPack bumps count, and a "0" result inserts a new
        // row with count 1. "-1" is reported as "0".
        String result = editUserPack(db, userCode, packCode, type);
        if (!result.equals("0") && !result.equals("1"))
            return "0";

        if (result.equals("0")) {
            result = addUserPack(db, userCode, packCode, type);
        }

        return result;
    }

    /**
     * The UNIQUE (usercode, packcode, level) constraint makes a second insert for the same triple
     * fail.
     */
    private String addUserPack(SQLiteDatabase db, String userCode, String packCode, String type) {
        if (Util.isNull(userCode) || Util.isNull(packCode) || Util.isNull(type))
            return "0";

        try {
            Date now = new Date();

            SQLiteStatement statement = db.compileStatement("INSERT INTO userpack (userpackid, usercode, packcode, level, created, modified) VALUES(?,?,?,?,?,?)");

            statement.bindString(1, UUID.randomUUID().toString().replaceAll("-", ""));
            statement.bindString(2, userCode);
            statement.bindString(3, packCode);
            statement.bindLong(4, Integer.parseInt(type));
            statement.bindLong(5, now.getTime());
            statement.bindLong(6, now.getTime());

            if (statement.executeInsert() != -1)
                return "1";
        } catch (Exception e) {
            return "0";
        }

        return "0";
    }

    private String editUserPack(SQLiteDatabase db, String userCode, String packCode, String type) {
        if (Util.isNull(userCode) || Util.isNull(packCode) || Util.isNull(type))
            return "-1";

        try {
            SQLiteStatement statement = db.compileStatement("UPDATE userpack SET count=count+1, modified=? WHERE usercode=? AND packcode=? AND level=?");

            statement.bindLong(1, new Date().getTime());
            statement.bindString(2, userCode);
            statement.bindString(3, packCode);
            statement.bindLong(4, Integer.parseInt(type));

            return Integer.toString(statement.executeUpdateDelete());
        } catch (Exception e) {
            return "-1";
        }
    }

    /**
     * Keeps the best result: the row changes only when the stored truecount is lower, and then
     * records the matchuserid that achieved it. Returns "1" even when nothing changed.
     */
    private String editUserPackTrueCount(SQLiteDatabase db, String userCode, String packCode, String type, String matchUserId, String trueCount) {
        if (Util.isNull(userCode) || Util.isNull(packCode) || Util.isNull(type) || Util.isNull(matchUserId) || Util.isNull(trueCount))
            return "0";

        try {
            SQLiteStatement statement = db.compileStatement("UPDATE userpack SET matchuserid=?, truecount=?, modified=? WHERE usercode=? AND packcode=? AND level=? AND truecount<?");

            statement.bindString(1, matchUserId);
            statement.bindLong(2, Integer.parseInt(trueCount));
            statement.bindLong(3, new Date().getTime());
            statement.bindString(4, userCode);
            statement.bindString(5, packCode);
            statement.bindLong(6, Integer.parseInt(type));
            statement.bindLong(7, Integer.parseInt(trueCount));

            statement.executeUpdateDelete();

            return "1";
        } catch (Exception e) {
            return "0";
        }
    }

    // User Level
    public String addUserLevels(String userCode, JSONArray data) {
        // Loads a user's level records from server data in one transaction. One failing insert,
        // such as a level already stored for the user under the UNIQUE pair, rolls back the whole
        // batch.
        if (Util.isNull(userCode) || data == null)
            return "0";

        SQLiteDatabase db = this.getWritableDatabase();

        try {
            db.beginTransaction();

            for (int i = 0; i < data.length(); i++) {
                if (!addUserLevel(db, userCode, data.getJSONObject(i)).equals("1")) {
                    db.endTransaction();
                    db.close();
                    return "0";
                }
            }

            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            db.close();
            return "0";
        }

        db.close();

        return "1";
    }

    /**
     * Takes le, co and sc from the server entry, with the score bound as a double.
     */
    private String addUserLevel(SQLiteDatabase db, String userCode, JSONObject levelJson) {
        if (Util.isNull(userCode) || levelJson == null || !levelJson.has("le"))
            return "0";

        try {
            Date now = new Date();

            SQLiteStatement statement = db.compileStatement("INSERT INTO userlevel " +
                    "(userlevelid, " +
                    "usercode, " +
                    "level, " +
                    "count, " +
                    "score, " +
                    "created, " +
                    "modified) VALUES(" +
                    "?," +
                    "?," +
                    "?," +
                    "?," +
                    "?," +
                    "?," +
                    "?)");

            statement.bindString(1, UUID.randomUUID().toString().replaceAll("-", ""));
            statement.bindString(2, userCode);
            statement.bindLong(3, levelJson.getLong("le"));
            statement.bindLong(4, levelJson.getLong("co"));
            statement.bindDouble(5, levelJson.getDouble("sc"));
            statement.bindLong(6, now.getTime());
            statement.bindLong(7, now.getTime());

            if (statement.executeInsert() != -1)
                return "1";
        } catch (Exception e) {
            return "0";
        }

        return "0";
    }

    /**
     * Counts an attempt at a level: it increments count on the existing row, or inserts one with
     * count 1 and score 0.
     */
    private String addEditUserLevel(SQLiteDatabase db, String userCode, String level) {
        String result = editUserLevel(db, userCode, level);
        if (!result.equals("0") && !result.equals("1"))
            return "0";

        if (result.equals("0")) {
            result = addUserLevel(db, userCode, level);
        }

        return result;
    }

    /**
     * Relies on the column defaults count 1 and score 0.
     */
    private String addUserLevel(SQLiteDatabase db, String userCode, String level) {
        if (Util.isNull(userCode) || Util.isNull(level))
            return "0";

        try {
            Date now = new Date();

            SQLiteStatement statement = db.compileStatement("INSERT INTO userlevel " +
                    "(userlevelid, " +
                    "usercode, " +
                    "level, " +
                    "created, " +
                    "modified) VALUES(" +
                    "?," +
                    "?," +
                    "?," +
                    "?," +
                    "?)");

            statement.bindString(1, UUID.randomUUID().toString().replaceAll("-", ""));
            statement.bindString(2, userCode);
            statement.bindLong(3, Long.parseLong(level));
            statement.bindLong(4, now.getTime());
            statement.bindLong(5, now.getTime());

            if (statement.executeInsert() != -1)
                return "1";
        } catch (Exception e) {
            return "0";
        }

        return "0";
    }

    /**
     * Returns the changed row count or "-1", as the other update-then-insert helpers do.
     */
    private String editUserLevel(SQLiteDatabase db, String userCode, String level) {
        if (Util.isNull(userCode) || Util.isNull(level))
            return "-1";

        try {
            SQLiteStatement statement = db.compileStatement("UPDATE userlevel SET count=count+1, modified=? WHERE usercode=? AND level=?");

            statement.bindLong(1, new Date().getTime());
            statement.bindString(2, userCode);
            statement.bindLong(3, Long.parseLong(level));

            return Integer.toString(statement.executeUpdateDelete());
        } catch (Exception e) {
            return "-1";
        }
    }

    /**
     * Only raises the stored score; a lower or equal score matches no row, and "1" is returned
     * either way. Example: stored 2 and new 3 stores 3, while stored 3 and new 1 keeps 3.
     */
    private String editUserLevelScore(SQLiteDatabase db, String userCode, String level, String score) {
        if (Util.isNull(userCode) || Util.isNull(level) || Util.isNull(score))
            return "0";

        try {
            SQLiteStatement statement = db.compileStatement("UPDATE userlevel SET score=?, modified=? WHERE usercode=? AND level=? AND score<?");

            statement.bindDouble(1, Double.parseDouble(score));
            statement.bindLong(2, new Date().getTime());
            statement.bindString(3, userCode);
            statement.bindLong(4, Long.parseLong(level));
            statement.bindDouble(5, Double.parseDouble(score));

            statement.executeUpdateDelete();

            return "1";
        } catch (Exception e) {
            return "0";
        }
    }

    public String getLastLevel(String userCode) {
        if (Util.isNull(userCode))
            return "0";

        SQLiteDatabase db = this.getWritableDatabase();

        String level = getLastLevel(db, userCode);

        db.close();

        return level;
    }

    /**
     * Highest level the user may play: the highest stored level, plus one when its score is above
     * 0. Example: a top row at level 4 with score 2 gives "5", and with score 0 gives "4". No rows
     * give "1".
     */
    private String getLastLevel(SQLiteDatabase db, String userCode) {
        if (Util.isNull(userCode))
            return "0";

        try {
            Cursor cursor = db.rawQuery("SELECT level, score FROM userlevel WHERE usercode=? ORDER BY level DESC LIMIT 1",
                    new String[] { userCode });

            String level = cursor.moveToFirst() ?
                    Long.toString(cursor.getLong(cursor.getColumnIndex("level")) + (cursor.getDouble(cursor.getColumnIndex("score")) > 0 ? 1 : 0))
                    : "1";

            cursor.close();

            return level;
        } catch (Exception e) {
            return "0";
        }
    }

    /**
     * One page of level numbers with the user's score for each, and "st" "1" for levels up to
     * getLastLevel. Returns null when the page starts above that level, or on error.
     */
    public JSONArray listLevels(String userCode, String count, String page) {
        if (Util.isNull(userCode) || Util.isNull(count) || Util.isNull(page))
            return null;

        SQLiteDatabase db = this.getWritableDatabase();

        try {
            String maxLevel = getLastLevel(db, userCode);
            if (maxLevel.equals("0")) {
                db.close();
                return null;
            }

            String query;
            String[] params;
            Cursor cursor;

            // Example: page "2" and count "10" give levels 11 to 20. With getLastLevel at 14,
            // levels 11 to 14 get st "1" and 15 to 20 get "0".
            long start = ((Integer.parseInt(page) - 1) * Integer.parseInt(count)) + 1;
            long end = start + Integer.parseInt(count) - 1;

            if (Long.parseLong(maxLevel) < start) {
                db.close();
                return null;
            }

            query = "SELECT t1.*, t2.score FROM (";

            // The page's level numbers are built as literal SELECTs joined by UNION, and the LEFT
            // JOIN keeps levels that have no userlevel row. A count of 0 leaves the subquery
            // empty, the SQL fails, and the catch returns null.
            for (long i = start; i <= end; i++) {
                query += "SELECT " + i + " AS level" + (i != end ? " UNION " : "");
            }

            query += ") AS t1 " +
                    "LEFT JOIN (SELECT level, score FROM userlevel WHERE usercode=?) AS t2 " +
                    "ON t1.level = t2.level " +
                    "ORDER BY level ASC";

            params = new String[] { userCode };

            cursor = db.rawQuery(query, params);

            JSONArray data = new JSONArray();

            if(cursor.moveToFirst()) {
                int i = 0;
                do {
                    JSONObject json = new JSONObject();

                    json.put("le", cursor.getLong(cursor.getColumnIndex("level")));
                    json.put("sc", cursor.getDouble(cursor.getColumnIndex("score")));
                    json.put("st", Long.parseLong(maxLevel) >= json.getLong("le") ? "1" : "0");

                    data.put(i++, json);
                } while (cursor.moveToNext());
            }
            cursor.close();

            db.close();

            return data;
        } catch (Exception e) {
            db.close();
            return null;
        }
    }
}
