// Stands in for the game's server (see GameServer): everything it remembers, in memory.
package gameserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final class State {
    static final class User {
        String uc, did, un, fna = "", lna = "", bi = "", ph = "";
        int ty, lo, le = 1;
        long co = 100, tco = 100, mc, ex, gt, wt, cr;

        String una() {
            String n = (fna + " " + lna).trim();
            return n.isEmpty() ? un : n;
        }
    }

    /** A finished match as uploaded by update.jsp on=3; cr is the time it arrived. */
    static final class Match {
        String uc, mid, pc;
        int ty, le, tco, sc;
        long ti, cr;
    }

    /** us[0] is the challenger (1), us[1] the invited friend (2). */
    static final class Challenge {
        String mid, pc, pis, uc1, uc2;
        int le, co, op, tco1, st1, tco2, st2;
        long cov, it, tt, cr, deadline;
        boolean done;
    }

    /** A notification for uc about user from; bo is the text after from's name. */
    record Log(String uc, String from, int ty, String tid, String stid, String bo, long cr) {}

    record Payout(String uc, String alid, int ty, long am) {}

    /** An account log uploaded by update.jsp on=2: da is the device's time, cr the arrival time. */
    record Coin(String uc, String alid, int ty, long am, long da, long cr) {}

    String vna = "1.0";
    boolean fup;
    long deadline = 24 * 3600 * 1000L;
    private long last;
    int nextCode = 100001, payloads;
    final List<GameServer.Request> received = new ArrayList<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Map<String, Long>> friends = new HashMap<>(), asked = new HashMap<>();
    final List<Match> matches = new ArrayList<>();
    final Map<String, Challenge> challenges = new LinkedHashMap<>();
    final List<Log> logs = new ArrayList<>();
    final Map<String, Payout> payouts = new LinkedHashMap<>();
    final Map<String, Coin> coins = new LinkedHashMap<>();
    final Set<String> orders = new HashSet<>();
    final Map<String, String> links = new HashMap<>();
    final Map<String, byte[]> photos = new HashMap<>();

    /** Epoch ms, strictly increasing, so that every cr/mo/da cursor is unique. */
    long now() {
        return last = Math.max(System.currentTimeMillis(), last + 1);
    }

    static JSONObject o(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    static String date(long t, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(t));
    }

    User byName(String un) {
        for (User u : users.values()) if (u.un.equalsIgnoreCase(un)) return u;
        return null;
    }

    /** uc's friends, and the friend requests uc received: other user code to time. */
    Map<String, Long> friends(String uc) { return friends.computeIfAbsent(uc, k -> new HashMap<>()); }

    Map<String, Long> asked(String uc) { return asked.computeIfAbsent(uc, k -> new HashMap<>()); }

    /** -2 self, 1 friends, 0 viewer asked u, -1 otherwise. */
    String frst(User viewer, User u) {
        if (viewer == null || viewer == u) return "-2";
        return friends(viewer.uc).containsKey(u.uc) ? "1" : asked(u.uc).containsKey(viewer.uc) ? "0" : "-1";
    }

    JSONObject brief(User u, User viewer) throws JSONException {
        return o("uc", u.uc, "un", u.un, "una", u.una(), "ph", u.ph, "frst", frst(viewer, u));
    }

    JSONObject userJson(User u, User viewer) throws JSONException {
        int[] m = medals().getOrDefault(u.uc, new int[3]);
        int sent = 0;
        for (Map<String, Long> a : asked.values()) if (a.containsKey(u.uc)) sent++;
        String pattern = "MMMM dd, yyyy HH:mm:ss";
        return brief(u, viewer).put("me", u == viewer ? "1" : "0").put("ty", u.ty).put("fna", u.fna).put("lna", u.lna)
                .put("bi", u.bi).put("frc", friends(u.uc).size()).put("forc", asked(u.uc).size()).put("fogc", sent)
                .put("lo", u.lo).put("mc", u.mc).put("le", u.le).put("ex", u.ex).put("go", m[0]).put("si", m[1])
                .put("br", m[2]).put("med", m[0] + m[1] + m[2]).put("gt", date(u.gt, pattern)).put("wt", date(u.wt, pattern));
    }

    void log(String uc, String from, int ty, String tid, String stid, String bo) {
        logs.add(new Log(uc, from, ty, tid, stid, bo, now()));
    }

    void pay(String uc, int ty, long am, String mid) {
        String alid = "s" + ty + "-" + mid + "-" + uc;
        payouts.putIfAbsent(alid, new Payout(uc, alid, ty, am));
    }

    String packName(String pc) {
        Seed.Pack p = Seed.pack(pc);
        return p == null ? pc : p.na();
    }

    /** Ends challenges whose deadline passed unplayed: the challenger gets the stake back (ty 7). */
    void sweep(long now) {
        for (Challenge c : challenges.values())
            if (!c.done && c.st2 == 0 && now >= c.deadline) {
                c.done = true;
                pay(c.uc1, 7, c.cov, c.mid);
                log(c.uc1, c.uc2, 7, c.mid, Integer.toString(c.le), "did not play your challenge in time (" + packName(c.pc) + ")");
            }
    }

    /** Once both sides ended: the higher right count takes both stakes (ty 4); a draw gives each its stake. */
    void settle(Challenge c) {
        if (c.done || c.st1 < 2 || c.st1 > 3 || c.st2 < 2 || c.st2 > 3) return;
        c.done = true;
        if (c.tco1 != c.tco2) pay(c.tco1 > c.tco2 ? c.uc1 : c.uc2, 4, 2 * c.cov, c.mid);
        else {
            pay(c.uc1, 4, c.cov, c.mid);
            pay(c.uc2, 4, c.cov, c.mid);
        }
    }

    /** Stores one uploaded match; false when the server refuses it (a challenge it cannot take). */
    boolean addMatch(User me, JSONObject j) throws JSONException {
        String mid = j.getString("mid");
        for (Match x : matches) if (x.mid.equals(mid) && x.uc.equals(me.uc)) return true;
        JSONObject mu = j.getJSONObject("mu");
        int ty = j.getInt("ty");
        Challenge c = challenges.get(mid);
        if (ty == 2 && c == null) {
            User f = users.get(j.optString("uc"));
            if (f == null || f == me) return false;
            c = new Challenge();
            c.mid = mid;
            c.pc = j.getString("pc");
            c.pis = j.getJSONArray("pis").toString();
            c.le = j.getInt("le");
            c.co = j.getInt("co");
            c.op = j.getInt("op");
            c.cov = j.getLong("cov");
            c.it = j.getLong("it");
            c.tt = j.getLong("tt");
            c.uc1 = me.uc;
            c.uc2 = f.uc;
            c.tco1 = mu.getInt("tco");
            c.st1 = mu.getInt("st");
            c.cr = now();
            c.deadline = c.cr + deadline;
            challenges.put(mid, c);
            log(f.uc, me.uc, 4, mid, Integer.toString(c.le), "challenged you (" + packName(c.pc) + ")");
        } else if (ty == 2) {
            if (c.done || !c.uc2.equals(me.uc) || c.st2 != 0) return false;
            c.tco2 = mu.getInt("tco");
            c.st2 = mu.getInt("st");
            log(c.uc1, me.uc, 5, mid, Integer.toString(c.le), "played your challenge (" + packName(c.pc) + ")");
            settle(c);
        }
        Match m = new Match();
        m.uc = me.uc;
        m.mid = mid;
        m.pc = j.getString("pc");
        m.ty = ty;
        m.le = j.getInt("le");
        m.tco = mu.getInt("tco");
        int co = j.getInt("co");
        double p = co > 0 ? m.tco * 100.0 / co : 0;
        m.sc = p >= 80 ? 3 : p >= 70 ? 2 : p >= 50 ? 1 : 0;
        m.ti = Math.max(0, mu.optLong("eti") - mu.optLong("sti"));
        m.cr = now();
        List<Match> before = ranking(m.pc, m.le);
        matches.add(m);
        List<Match> after = ranking(m.pc, m.le);
        for (int i = 0; i < Math.min(3, before.size()); i++) {
            String uc = before.get(i).uc;
            if (!uc.equals(me.uc) && after.indexOf(before.get(i)) > i)
                log(uc, me.uc, i + 1, m.pc, Integer.toString(m.le), "took your " + new String[] {"gold", "silver", "bronze"}[i] + " medal (" + packName(m.pc) + ")");
        }
        return true;
    }

    /** Each user's best normal or challenge match in a pack at difficulty le, best first. */
    List<Match> ranking(String pc, int le) {
        Comparator<Match> order = Comparator.comparingInt((Match m) -> -m.tco).thenComparingLong(m -> m.ti).thenComparingLong(m -> m.cr);
        Map<String, Match> best = new HashMap<>();
        for (Match m : matches)
            if (m.ty != 3 && m.pc.equals(pc) && m.le == le) best.merge(m.uc, m, (a, b) -> order.compare(a, b) <= 0 ? a : b);
        List<Match> l = new ArrayList<>(best.values());
        l.sort(order);
        return l;
    }

    /** 1-based rank of uc in a pack ranking, 0 when uc has none. */
    int rank(String pc, int le, String uc) {
        List<Match> l = ranking(pc, le);
        for (int i = 0; i < l.size(); i++) if (l.get(i).uc.equals(uc)) return i + 1;
        return 0;
    }

    /** Gold, silver and bronze counts per user: ranks 1 to 3 of every pack ranking. */
    Map<String, int[]> medals() {
        Map<String, int[]> r = new HashMap<>();
        Set<String> seen = new HashSet<>();
        for (Match m : matches)
            if (m.ty != 3 && seen.add(m.pc + "/" + m.le)) {
                List<Match> l = ranking(m.pc, m.le);
                for (int i = 0; i < Math.min(3, l.size()); i++) r.computeIfAbsent(l.get(i).uc, k -> new int[3])[i]++;
            }
        return r;
    }
}
