// Stands in for the game's server (see GameServer): the seed packs and items it serves.
// Plain made-up names only. Packs 713931, 842073 and 542892 are also bundled in the app.
package gameserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Seed {
    record Item(String ic, String na, String de, long cr) {
        String im() { return "/images/item/" + ic + ".png"; }
    }

    record Pack(String pc, String na, long cr, List<Item> items) {
        String im() { return "/images/pack/" + pc + ".png"; }
    }

    /** Pack code, name and item count; the first pack's items are the bundled ones. */
    private static final String[] DATA = {"713931:Starter Stars:15", "842073:Screen Stars:60", "542892:Stage Stars:45",
            "305417:Sport Stars:50", "618254:Music Stars:55", "927360:Studio Stars:40", "164829:Talk Show Stars:35",
            "480516:Runway Stars:48"};

    static final List<Pack> PACKS = new ArrayList<>();

    static {
        for (int k = 0; k < DATA.length; k++) {
            String[] f = DATA[k].split(":");
            List<Item> items = new ArrayList<>();
            for (int n = 1; n <= Integer.parseInt(f[2]); n++) {
                String nn = String.format(Locale.ROOT, "%02d", n);
                items.add(k == 0 ? new Item(f[0] + nn, "Celebrity " + nn, "Starter celebrity " + nn, 1500000000000L + n * 1000L)
                        : new Item(f[0] + nn, "Celebrity " + (char) ('A' + k) + nn, f[1].split(" ")[0] + " celebrity " + nn,
                        1500000000000L + k * 1000000L + n * 1000L));
            }
            PACKS.add(new Pack(f[0], f[1], 1500000000000L + k * 1000L, List.copyOf(items)));
        }
    }

    static Pack pack(String pc) {
        for (Pack p : PACKS) if (p.pc.equals(pc)) return p;
        return null;
    }

    static Item item(String ic) {
        for (Pack p : PACKS) for (Item i : p.items) if (i.ic.equals(ic)) return i;
        return null;
    }

    /** se "1": male avatars, "2": female ones. */
    static List<String> avatars(String se) {
        List<String> l = new ArrayList<>();
        String s = se.equals("1") ? "m" : se.equals("2") ? "f" : null;
        for (int i = 1; s != null && i <= 6; i++) l.add("/images/avatar/" + s + i + ".png");
        return l;
    }

    /** Level n plays code ((n-1)/500)*20+(n-1)%20: the starter pack first, then the others in turn. */
    static List<String> levelCodes() {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < 20; i++) l.add(PACKS.get(i == 0 ? 0 : 1 + (i - 1) % (PACKS.size() - 1)).pc);
        return l;
    }

    /** Whether the path is a pack, item or avatar image handed out by the server. */
    static boolean isImage(String path) {
        if (avatars("1").contains(path) || avatars("2").contains(path)) return true;
        if (path.startsWith("/images/item/") && path.endsWith(".png")) return item(path.substring(13, path.length() - 4)) != null;
        return path.startsWith("/images/pack/") && path.endsWith(".png") && pack(path.substring(13, path.length() - 4)) != null;
    }
}
