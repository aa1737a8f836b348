// Stands in for the game's server (see GameServer): one handler per .jsp file, a switch on "on".
// Replies are computed from State and Seed; "0" means failure, "2" an unknown caller where the app handles it.
package gameserver;

import static gameserver.State.o;

import gameserver.State.Challenge;
import gameserver.State.Match;
import gameserver.State.User;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers one request of the game's protocol. A new Api is built per request over the shared State
 * and the query map: the constructor fixes now, calls sweep with it and looks up the caller by uc,
 * then run picks a handler by file name and each handler picks a case by the on parameter.
 * Handlers read and change State in place and reply with a short status code or JSON text. Every
 * parameter goes through p, and lists are paged either by a time cursor (page) or by a page number
 * (pn), PAGE elements at a time.
 */
final class Api {
    /**
     * Page size for both page and pn.
     */
    static final int PAGE = 10;
    /**
     * Gift and video amounts and intervals in milliseconds (GIFT_TIME 86,400,000 is a day, AD_TIME
     * 3,600,000 an hour); in this class they are only sent out, with the caller's own profile in
     * user on=2, and never credited.
     */
    static final long GIFT_COIN = 50, GIFT_TIME = 24 * 3600 * 1000L, AD_COIN = 20, AD_TIME = 3600 * 1000L;
    /**
     * Parallel to SKU_PRICES by index: index i is sku coin_(i+1), so coin_1 is 100 coins at 0.99
     * USD. account on=2 accepts only coin_1 to coin_6, so a seventh entry also needs that pattern
     * changed.
     */
    static final long[] SKU_COINS = {100, 250, 600, 1500, 4000, 10000};
    static final String[] SKU_PRICES = {"0.99", "1.99", "3.99", "8.99", "19.99", "44.99"};
    /**
     * Log type to the title log on=2 sends; a type not listed gives a null title.
     */
    static final Map<Integer, String> TITLES = Map.of(1, "Gold medal lost", 2, "Silver medal lost", 3, "Bronze medal lost", 4, "Challenge", 5, "Challenge played", 6, "Challenge rejected",
            7, "Challenge expired", 8, "Friend request");
    /**
     * Coin entry type to its title in account on=4, where a type not listed shows as Coins.
     */
    static final Map<Integer, String> COIN_TITLES = Map.ofEntries(Map.entry(2, "Coin purchase"), Map.entry(3, "Match"),
            Map.entry(4, "Challenge won"), Map.entry(5, "Gift"), Map.entry(6, "Challenge rejected"),
            Map.entry(7, "Challenge expired"), Map.entry(8, "Challenge refused"), Map.entry(9, "Challenge"),
            Map.entry(10, "Video reward"), Map.entry(11, "Level"));

    private final State s;
    private final Map<String, String> q;
    /**
     * Fixed once in the constructor and used for sweep, new records and deadline arithmetic in
     * this request.
     */
    private final long now;
    /**
     * The caller found by the uc parameter; null when uc is missing or unknown, which most
     * handlers answer with "0" and some with "2".
     */
    private final User me;

    /**
     * The sweep runs before the caller is looked up and before any handler, so every handler sees
     * State as swept at this request's now.
     */
    Api(State s, Map<String, String> q) {
        this.s = s;
        this.q = q;
        this.now = s.now();
        s.sweep(now);
        this.me = s.users.get(p("uc"));
    }

    /** A parameter; missing, "" and "null" all give "". */
    private String p(String name) {
        // Nothing is trimmed here; handlers that need trimmed values trim them themselves.
        String v = q.get(name);
        return v == null || v.equals("null") ? "" : v;
    }

    /**
     * Lenient parse: surrounding blanks are trimmed, and anything unparseable, out of long range
     * or null gives 0 (the NullPointerException is caught as a RuntimeException). So " 42 " is 42
     * and "abc" or "" is 0, which page and pn treat as no cursor and page one.
     */
    static long num(String v) {
        try {
            return Long.parseLong(v.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * Case-insensitive substring test in the root locale; an empty part matches every text, so an
     * empty search keeps everything.
     */
    private static boolean has(String text, String part) {
        return text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    /** Whether u's username or name holds the searched text na. */
    private boolean named(User u) {
        return has(u.un, p("na")) || has(u.una(), p("na"));
    }

    /** Newest first by key, then PAGE elements older than the cursor ("0"/missing: from the start). */
    private static String page(List<JSONObject> l, String key, String cursor) throws JSONException {
        // Sorts the given list in place, newest first; an element missing the key sorts as 0.
        l.sort(Comparator.comparingLong((JSONObject x) -> x.optLong(key)).reversed());
        long c = num(cursor);
        JSONArray a = new JSONArray();
        // The cursor is exclusive: with values 50, 40, 30 and cursor 40 only 30 is returned, so an
        // element equal to the cursor is not sent again. A cursor of 0 or less starts from the
        // newest. getLong throws JSONException if an element lacks the key.
        for (JSONObject x : l) if (a.length() < PAGE && (c <= 0 || x.getLong(key) < c)) a.put(x);
        return a.toString();
    }

    /** Page pn (1-based) of PAGE elements. */
    private String pn(List<?> l) {
        // A pn below 1 or unparseable counts as 1, and from is capped at the list size, so a page
        // past the end is empty. For pn=3: from=(3-1)*10=20, elements 20 to 29.
        int from = (int) Math.min(l.size(), (Math.max(1, num(p("pn"))) - 1) * PAGE);
        return new JSONArray(l.subList(from, Math.min(l.size(), from + PAGE))).toString();
    }

    /**
     * Unknown file names reply "0"; each handler also answers an unknown on with "0".
     */
    String run(String file) throws JSONException {
        String on = p("on");
        switch (file) {
            case "user.jsp": return user(on);
            case "connect.jsp": return connect(on);
            case "update.jsp": return update(on);
            case "pack.jsp": return pack(on);
            case "challenge.jsp": return challenge(on);
            case "friend.jsp": return friend(on);
            case "log.jsp": return log(on);
            case "account.jsp": return account(on);
            default: return "0";
        }
    }

    private String user(String on) throws JSONException {
        switch (on) {
            // Registers a device: the user already holding this did gets its code back, otherwise
            // a new user is made whose code, also its first username, comes from nextCode, with
            // cr, gt and wt set to now. An empty did is refused.
            case "1": {
                String did = p("did");
                if (did.isEmpty()) return "0";
                for (User u : s.users.values()) if (did.equals(u.did)) return u.uc;
                User u = new User();
                u.uc = u.un = Integer.toString(s.nextCode++);
                u.did = did;
                u.cr = u.gt = u.wt = now;
                s.users.put(u.uc, u);
                return u.uc;
            }
            // Profile of the user named un, or of the caller when un is empty; refused without a
            // known caller. Only the caller's own profile carries coins and the gift and video
            // constants.
            case "2": {
                User u = p("un").isEmpty() ? me : s.byName(p("un"));
                if (me == null || u == null) return "0";
                JSONObject o = s.userJson(u, me).put("vna", s.vna).put("fup", s.fup ? "1" : "0").put("da", now);
                if (u == me) o.put("co", u.co).put("tco", u.tco).put("gic", GIFT_COIN).put("git", GIFT_TIME)
                        .put("wac", AD_COIN).put("wat", AD_TIME);
                return o.toString();
            }
            case "3": return new JSONArray(Seed.avatars(p("se"))).toString();
            // Profile edit, checked in order: "2" unknown caller, "3" a username that is not at
            // least two letters, digits, underscores or dots (so "a" fails and "ab_1" passes), "4"
            // a name another user holds. Keeping one's own name is allowed, and fields are written
            // only once every check has passed.
            case "4": {
                if (me == null) return "2";
                String un = p("un").trim(), ph = p("ph");
                if (!un.matches("[A-Za-z0-9_.]{2,}")) return "3";
                if (s.byName(un) != null && s.byName(un) != me) return "4";
                me.un = un;
                me.fna = p("fna").trim();
                me.lna = p("lna").trim();
                // A birth date not shaped yyyy-mm-dd is stored as empty rather than refused; lo is
                // 1 only for "1".
                me.bi = p("bi").matches("\\d{4}-\\d{2}-\\d{2}") ? p("bi") : "";
                me.lo = p("lo").equals("1") ? 1 : 0;
                // A bare photo name gets the user image folder: "me.png" becomes
                // "/images/user/me.png", while "" and names starting with / are kept as they are.
                me.ph = ph.isEmpty() || ph.startsWith("/") ? ph : "/images/user/" + ph;
                return "1";
            }
            // Searches other users by na, paged newest first by creation time.
            case "5": {
                if (me == null) return "0";
                List<JSONObject> l = new ArrayList<>();
                for (User u : s.users.values())
                    if (u != me && named(u)) l.add(s.brief(u, me).put("cr", u.cr));
                return page(l, "cr", p("cr"));
            }
            default: return "0";
        }
    }

    /** on=1 Facebook, on=2 Google: the user linked to that id, or the caller, which gets linked. */
    private String connect(String on) {
        // The link key joins provider and id, so on=1 with id 12345 is "1:12345" and the same id
        // under the other provider is a separate link.
        String id = p("id"), key = on + ":" + id;
        if (id.isEmpty() || !(on.equals("1") || on.equals("2"))) return "0";
        // An id already linked answers with its linked user's code, whoever the caller is; nothing
        // is relinked or merged.
        if (s.links.containsKey(key)) return s.links.get(key);
        User u = me;
        // Without a known caller, the user whose did equals the did parameter is linked instead.
        for (User x : s.users.values()) if (u == null && !p("did").isEmpty() && p("did").equals(x.did)) u = x;
        if (u == null) return "0";
        s.links.put(key, u.uc);
        // on was checked to be "1" or "2", so this parse cannot fail; first and last names are
        // filled from the request only when the user has neither.
        u.ty = Integer.parseInt(on);
        if (u.fna.isEmpty() && u.lna.isEmpty()) {
            u.fna = p("fna");
            u.lna = p("lna");
        }
        return u.uc;
    }

    private String update(String on) throws JSONException {
        // Every update case needs a known caller. The da parameter is parsed as JSON, and an empty
        // or malformed one throws JSONException out of run.
        if (me == null) return "0";
        JSONArray out = new JSONArray();
        switch (on) {
            case "1": {
                // Client sync of the caller's counters: keys absent from da keep their stored
                // values, and a uc in da that is not the caller's refuses the whole update before
                // anything is written.
                JSONObject d = new JSONObject(p("da"));
                if (!d.optString("uc", me.uc).equals(me.uc)) return "0";
                me.co = d.optLong("co", me.co);
                me.tco = d.optLong("tco", me.tco);
                me.mc = d.optLong("mc", me.mc);
                me.le = d.optInt("le", me.le);
                me.ex = d.optLong("ex", me.ex);
                me.gt = d.optLong("gt", me.gt);
                me.wt = d.optLong("wt", me.wt);
                return "1";
            }
            // Records coin entries by alid. putIfAbsent keeps the first record of an alid, yet
            // every entry is answered st 1, so a client resending entries gets the same answer
            // without duplicates.
            case "2": {
                JSONArray d = new JSONArray(p("da"));
                for (int i = 0; i < d.length(); i++) {
                    JSONObject l = d.getJSONObject(i);
                    String alid = l.getString("alid");
                    s.coins.putIfAbsent(alid, new State.Coin(me.uc, alid, l.getInt("ty"), l.getLong("am"), l.optLong("cr", now), s.now()));
                    out.put(o("alid", alid, "st", "1"));
                }
                return out.toString();
            }
            // Each match is answered by its mid with st 1 when addMatch accepts it and 2
            // otherwise.
            case "3": {
                JSONArray d = new JSONArray(p("da"));
                for (int i = 0; i < d.length(); i++)
                    out.put(o("mid", d.getJSONObject(i).getString("mid"), "st", s.addMatch(me, d.getJSONObject(i)) ? "1" : "2"));
                return out.toString();
            }
            // Lists the caller's payouts whose alid is not yet among the coin entries; once the
            // client reports that alid through on=2, the payout drops out of this list.
            case "4": {
                for (State.Payout x : s.payouts.values())
                    if (x.uc().equals(me.uc) && !s.coins.containsKey(x.alid())) out.put(o("ty", x.ty(), "alid", x.alid(), "am", x.am()));
                return out.toString();
            }
            // Per level of the caller's ty 3 matches: how many and the best sc, levels ascending
            // through the TreeMap. Matches at le 2 scoring 30 and 50 and one at le 1 scoring 10
            // give le 1 co 1 sc 10, then le 2 co 2 sc 50.
            case "5": {
                TreeMap<Integer, int[]> levels = new TreeMap<>();
                for (Match m : s.matches)
                    if (m.ty == 3 && m.uc.equals(me.uc)) {
                        int[] v = levels.computeIfAbsent(m.le, k -> new int[2]);
                        v[0]++;
                        v[1] = Math.max(v[1], m.sc);
                    }
                for (Map.Entry<Integer, int[]> e : levels.entrySet()) out.put(o("le", e.getKey(), "co", e.getValue()[0], "sc", e.getValue()[1]));
                return out.toString();
            }
            default: return "0";
        }
    }

    /**
     * co is the number of items in the pack, not coins.
     */
    private static JSONObject packJson(Seed.Pack k) throws JSONException {
        return o("pc", k.pc(), "na", k.na(), "im", k.im(), "co", k.items().size(), "cr", k.cr());
    }

    /** A pack for the lists, with the viewer's (ty 1) and the owner's (ty 2) ranks for easy and hard. */
    private JSONObject listed(Seed.Pack k, String owner) throws JSONException {
        JSONObject o = packJson(k);
        for (int le = 1; le <= 2; le++) {
            JSONArray a = new JSONArray();
            int r = me == null ? 0 : s.rank(k.pc(), le, me.uc);
            if (r > 0) a.put(o("ty", "1", "ra", r));
            // A rank of 0 means unranked and is left out; the owner's rank is skipped when the
            // owner is the viewer, so the same rank is not listed twice.
            if (owner != null && (me == null || !owner.equals(me.uc)) && (r = s.rank(k.pc(), le, owner)) > 0) a.put(o("ty", "2", "ra", r));
            o.put(le == 1 ? "urse" : "ursh", a);
        }
        return o;
    }

    private String pack(String on) throws JSONException {
        Seed.Pack k = Seed.pack(p("pc"));
        // owner is uco if given, else the caller, else "" when there is no caller; k is looked up
        // by pc for every case, though only some use it.
        String owner = !p("uco").isEmpty() ? p("uco") : me == null ? "" : me.uc, na = p("na");
        List<JSONObject> l = new ArrayList<>();
        JSONArray out = new JSONArray();
        switch (on) {
            case "2": return k == null ? "0" : packJson(k).toString();
            // The pack's items in Seed order, cut to the first co of them; co missing, 0 or less
            // gives all.
            case "3": {
                if (k == null) return "0";
                long n = num(p("co"));
                for (Seed.Item i : k.items())
                    if (n <= 0 || out.length() < n) out.put(o("ic", i.ic(), "na", i.na(), "de", i.de(), "im", i.im(), "cr", i.cr()));
                return out.toString();
            }
            // Packs whose name holds na, taken from the end of Seed.PACKS back to the start, paged
            // by pn.
            case "4": {
                for (int i = Seed.PACKS.size() - 1; i >= 0; i--) if (has(Seed.PACKS.get(i).na(), na)) l.add(listed(Seed.PACKS.get(i), null));
                return pn(l);
            }
            // At most four packs matching na, those the caller has not played first and played
            // ones after, each group in Seed.PACKS order. With packs A to E and only B played: A,
            // C, D, E.
            case "5": {
                List<JSONObject> played = new ArrayList<>();
                for (Seed.Pack x : Seed.PACKS) {
                    boolean mine = false;
                    for (Match m : s.matches) mine |= me != null && m.uc.equals(me.uc) && m.pc.equals(x.pc());
                    if (has(x.na(), na)) (mine ? played : l).add(listed(x, null));
                }
                l.addAll(played);
                return new JSONArray(l.subList(0, Math.min(4, l.size()))).toString();
            }
            // Packs the owner has played, each with mo set to the owner's latest match time on it,
            // paged newest first by mo; packs Seed no longer knows are dropped.
            case "6": {
                Map<String, Long> mo = new TreeMap<>();
                for (Match m : s.matches) if (m.uc.equals(owner)) mo.merge(m.pc, m.cr, Math::max);
                for (Map.Entry<String, Long> e : mo.entrySet()) {
                    Seed.Pack x = Seed.pack(e.getKey());
                    if (x != null && has(x.na(), na)) l.add(listed(x, owner).put("mo", e.getValue()));
                }
                return page(l, "mo", p("mo"));
            }
            // Packs where the owner holds exactly rank ra at level le, with mo the time of that
            // ranked match; an ra outside 1 to the ranking's size matches nothing.
            case "7": {
                int le = (int) num(p("le")), ra = (int) num(p("ra"));
                for (Seed.Pack x : Seed.PACKS) {
                    List<Match> r = s.ranking(x.pc(), le);
                    if (ra >= 1 && ra <= r.size() && r.get(ra - 1).uc.equals(owner)) l.add(listed(x, owner).put("mo", r.get(ra - 1).cr));
                }
                return page(l, "mo", p("mo"));
            }
            // Leaderboard of pack pc at level le. With ty 2 only the caller and its friends stay,
            // and ra counts the kept entries, so ranks are renumbered after filtering. ti is
            // seconds to one decimal: 61500 ms gives "61.5". The caller is marked ty 1 and the uco
            // user ty 2. Only the first 50 are sent.
            case "8": {
                if (k == null) return "0";
                for (Match m : s.ranking(k.pc(), (int) num(p("le")))) {
                    User u = s.users.get(m.uc);
                    if (u == null || (p("ty").equals("2") && u != me && !s.friends(me == null ? "" : me.uc).containsKey(u.uc))) continue;
                    JSONObject o = o("ra", out.length() + 1, "uc", u.uc, "un", u.un, "una", u.una(), "ph", u.ph, "tco", m.tco,
                            "ti", String.format(Locale.ROOT, "%.1f", m.ti / 1000.0));
                    if (u == me || u.uc.equals(p("uco"))) o.put("ty", u == me ? "1" : "2");
                    if (out.length() < 50) out.put(o);
                }
                return out.toString();
            }
            // Medal table of all users, or with ty 2 of the caller and its friends. Sorted by
            // gold, then silver, then bronze, all descending, a user without medals counting 0, 0,
            // 0: (2, 0, 5) comes before (1, 9, 9). The sort is stable, so ties keep the users
            // map's order. Paged by pn.
            case "9": {
                Map<String, int[]> medals = s.medals();
                List<User> users = new ArrayList<>();
                for (User u : s.users.values())
                    if (!p("ty").equals("2") || u == me || (me != null && s.friends(me.uc).containsKey(u.uc))) users.add(u);
                users.sort(Comparator.comparing((User u) -> medals.getOrDefault(u.uc, new int[3]), (a, b) ->
                        a[0] != b[0] ? b[0] - a[0] : a[1] != b[1] ? b[1] - a[1] : b[2] - a[2]));
                for (User u : users) {
                    int[] m = medals.getOrDefault(u.uc, new int[3]);
                    JSONObject o = o("uc", u.uc, "un", u.un, "una", u.una(), "ph", u.ph, "go", m[0], "si", m[1], "br", m[2]);
                    l.add(u == me ? o.put("ty", "1") : o);
                }
                return pn(l);
            }
            // Packs created after mo, oldest first and unpaged, so a client can fetch what it
            // lacks since its newest known time; mo 0 gives all.
            case "10": {
                long mo = num(p("mo"));
                for (Seed.Pack x : Seed.PACKS) if (x.cr() > mo) l.add(packJson(x).put("mo", x.cr()));
                l.sort(Comparator.comparingLong(x -> x.optLong("mo")));
                return new JSONArray(l).toString();
            }
            // The same for single items across every pack.
            case "11": {
                long mo = num(p("mo"));
                for (Seed.Pack x : Seed.PACKS)
                    for (Seed.Item i : x.items())
                        if (i.cr() > mo) l.add(o("ic", i.ic(), "na", i.na(), "de", i.de(), "im", i.im(), "mo", i.cr()));
                l.sort(Comparator.comparingLong(x -> x.optLong("mo")));
                return new JSONArray(l).toString();
            }
            case "12": {
                return Seed.item(p("ic")) == null ? "0" : "1";
            }
            case "13": return new JSONArray(Seed.levelCodes()).toString();
            default: return "0";
        }
    }

    /**
     * One participant of a challenge with that side's tco and st; the user must exist in State.
     */
    private JSONObject side(String uc, int tco, int st) throws JSONException {
        User u = s.users.get(uc);
        return o("uc", uc, "un", u.un, "una", u.una(), "ph", u.ph, "tco", tco, "st", st);
    }

    private JSONObject challengeJson(Challenge c) throws JSONException {
        // dl is the time left to the deadline in ms, 0 once done or overdue: a deadline 5000 ms
        // away gives 5000. us lists the uc1 side, then the uc2 side.
        return o("mid", c.mid, "pc", c.pc, "pna", s.packName(c.pc), "le", c.le, "cov", c.cov, "pis", c.pis, "co", c.co,
                "it", c.it, "tt", c.tt, "op", c.op, "dl", c.done ? 0 : Math.max(0, c.deadline - now), "cr", c.cr,
                "us", new JSONArray().put(side(c.uc1, c.tco1, c.st1)).put(side(c.uc2, c.tco2, c.st2)));
    }

    private String challenge(String on) throws JSONException {
        Challenge c = s.challenges.get(p("mid"));
        switch (on) {
            // The caller's challenges on either side: st "0" keeps open ones, "1" finished ones,
            // any other value both; paged by cr.
            case "1": {
                if (me == null) return "0";
                List<JSONObject> l = new ArrayList<>();
                String st = p("st");
                for (Challenge x : s.challenges.values())
                    if ((x.uc1.equals(me.uc) || x.uc2.equals(me.uc)) && (!st.equals("0") && !st.equals("1") || st.equals(x.done ? "1" : "0")))
                        l.add(challengeJson(x));
                return page(l, "cr", p("cr"));
            }
            // Rejection by the uc2 side only. st2 4 is tested before done because a rejection also
            // sets done, so repeating a rejection still answers "1". A finished challenge or one
            // whose st2 already moved off 0 cannot be rejected. On success pay is called for uc1
            // with type 6 and the amount cov, and uc1 gets a type 6 log.
            case "3": {
                if (me == null) return "2";
                if (c == null || !c.uc2.equals(me.uc)) return "0";
                if (c.st2 == 4) return "1";
                if (c.done || c.st2 != 0) return "0";
                c.st2 = 4;
                c.done = true;
                s.pay(c.uc1, 6, c.cov, c.mid);
                s.log(c.uc1, me.uc, 6, c.mid, Integer.toString(c.le), "rejected your challenge (" + s.packName(c.pc) + ")");
                return "1";
            }
            // Counts the caller's challenge logs (types 4 to 7) newer than da and returns the
            // newest such time as the next da, or da itself when none: da 100 with logs at 120 and
            // 150 gives co 2, da 150.
            case "4": {
                if (me == null) return "0";
                long da = num(p("da")), top = da;
                int n = 0;
                for (State.Log l : s.logs)
                    if (l.uc().equals(me.uc) && l.ty() >= 4 && l.ty() <= 7 && l.cr() > da) {
                        n++;
                        top = Math.max(top, l.cr());
                    }
                return o("co", n, "da", top).toString();
            }
            case "5": return c == null ? "0" : challengeJson(c).toString();
            default: return "0";
        }
    }

    private String friend(String on) throws JSONException {
        // o is the other user named by uco; s.asked(x) holds who has asked x, with the time of
        // asking.
        User o = s.users.get(p("uco"));
        List<JSONObject> l = new ArrayList<>();
        switch (on) {
            // Friend request or acceptance. If o had already asked the caller, that request is
            // consumed and both become friends at now. Otherwise the caller's request to o is
            // stored once; only the first stores a log for o, so repeats answer "1" silently.
            // Asking oneself or an unknown user is "0".
            case "1": {
                if (me == null || o == null || me == o) return "0";
                if (s.friends(me.uc).containsKey(o.uc)) return "1";
                if (s.asked(me.uc).remove(o.uc) != null) {
                    s.friends(me.uc).put(o.uc, now);
                    s.friends(o.uc).put(me.uc, now);
                } else if (s.asked(o.uc).putIfAbsent(me.uc, now) == null) {
                    s.log(o.uc, me.uc, 8, me.uc, "", "sent you a friend request");
                }
                return "1";
            }
            // Ends the friendship and withdraws requests both ways; answers "1" even when there
            // was nothing to remove.
            case "2": {
                if (me == null || o == null) return "0";
                s.friends(me.uc).remove(o.uc);
                s.friends(o.uc).remove(me.uc);
                s.asked(me.uc).remove(o.uc);
                s.asked(o.uc).remove(me.uc);
                return "1";
            }
            // Incoming requests to the caller, filtered by na and paged by request time mo.
            case "3": {
                if (me == null) return "0";
                for (Map.Entry<String, Long> e : s.asked(me.uc).entrySet()) {
                    User u = s.users.get(e.getKey());
                    if (named(u)) l.add(s.brief(u, me).put("mo", e.getValue()));
                }
                return page(l, "mo", p("mo"));
            }
            // Friends of the uco user, or of the caller when uco is empty; an unknown uco is "0".
            // Paged by the time they became friends.
            case "4": {
                User owner = p("uco").isEmpty() ? me : o;
                if (owner == null) return "0";
                for (Map.Entry<String, Long> e : s.friends(owner.uc).entrySet()) {
                    User u = s.users.get(e.getKey());
                    if (named(u)) l.add(s.brief(u, me).put("cr", e.getValue()));
                }
                return page(l, "cr", p("cr"));
            }
            default: return "0";
        }
    }

    private String log(String on) throws JSONException {
        if (me == null) return "0";
        List<JSONObject> l = new ArrayList<>();
        int n = 0;
        // One pass over the caller's logs serves all three cases, each collecting only its own. bo
        // is prefixed with the sender's una(): "Ann" and "sent you a friend request" give "Ann
        // sent you a friend request".
        for (State.Log x : s.logs) {
            if (!x.uc().equals(me.uc)) continue;
            User a = s.users.get(x.from());
            String bo = a.una() + " " + x.bo();
            if (on.equals("1")) l.add(o("uc", a.uc, "un", a.un, "ph", a.ph, "ty", x.ty(), "tid", x.tid(), "stid", x.stid(), "bo", bo, "cr", x.cr()));
            if (on.equals("2") && x.cr() > num(p("cr"))) l.add(o("tyt", TITLES.get(x.ty()), "bo", bo, "cr", x.cr()));
            if (on.equals("3") && x.cr() > num(p("da"))) n++;
        }
        // on=1 sends full entries paged by cr; on=2 sends entries newer than cr, unpaged, with
        // their TITLES title; on=3 sends only the count newer than da.
        switch (on) {
            case "1": return page(l, "cr", p("cr"));
            case "2": return new JSONArray(l).toString();
            case "3": return o("co", n).toString();
            default: return "0";
        }
    }

    private String account(String on) throws JSONException {
        JSONArray out = new JSONArray();
        switch (on) {
            // Price list: one entry per SKU_COINS index, all priced in USD.
            case "1": {
                for (int i = 0; i < SKU_COINS.length; i++)
                    out.put(o("sku", "coin_" + (i + 1), "co", SKU_COINS[i], "am", SKU_PRICES[i], "cus", "USD"));
                return out.toString();
            }
            case "2": {
                // Issues a payload of "pay", the caller's code, "x", the next payloads count, "x"
                // and now in base 36: caller 7, count 4 before and now 36 give "pay7x5x10". Only
                // coin_1 to coin_6 is accepted.
                if (me == null) return "2";
                if (!p("sku").matches("coin_[1-6]")) return "0";
                return "pay" + me.uc + "x" + (++s.payloads) + "x" + Long.toString(now, 36);
            }
            case "3": {
                // Order check on oid, or aid when oid is empty. "1" only when s.orders.add accepts
                // the id, so the same order id answers "0" the second time; an empty id is "0".
                if (me == null) return "2";
                String order = p("oid").isEmpty() ? p("aid") : p("oid");
                return !order.isEmpty() && s.orders.add(order) ? "1" : "0";
            }
            case "4": {
                // The caller's coin history, paged by cr. me is "0" for types 3, 9 and 11 and "1"
                // otherwise; types missing from COIN_TITLES are titled Coins.
                if (me == null) return "0";
                List<JSONObject> l = new ArrayList<>();
                for (State.Coin x : s.coins.values())
                    if (x.uc().equals(me.uc))
                        l.add(o("me", x.ty() == 3 || x.ty() == 9 || x.ty() == 11 ? "0" : "1", "tyt", COIN_TITLES.getOrDefault(x.ty(), "Coins"),
                                "am", x.am(), "da", State.date(x.da(), "MMMM dd, yyyy HH:mm"), "cr", x.cr()));
                return page(l, "cr", p("cr"));
            }
            default: return "0";
        }
    }
}
