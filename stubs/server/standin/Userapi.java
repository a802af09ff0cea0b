/*
 * Stand-in for the social network's old data interface (userapi: {act}=… and {data}… requests
 * checked against the userapi sid) and its login and app-authorisation pages, used for running and
 * testing the client. Called with the data's lock held.
 */
package standin;

import java.util.*;
import standin.Data.O;

final class Userapi {
    private final Data d;

    Userapi(Data d) {
        this.d = d;
    }

    private static int num(Map<String, String> q, String k, int def) {
        String v = q.getOrDefault(k, "").trim();
        return v.matches("-?\\d+") ? Integer.parseInt(v) : def;
    }

    private List<Object> compact(Collection<Integer> uids, int from, int to) {
        List<Object> out = new ArrayList<>();
        int i = 0;
        for (int uid : uids) {
            O u = d.user(uid);
            if (u != null && i >= from && i < to) out.add(List.of(uid, d.name(uid), u.get("photo_rec"), u.get("online")));
            if (u != null) i++;
        }
        return out;
    }

    private static O list(List<Object> d, int n) {
        return new O("n", n, "d", d);
    }

    /**
     * Captcha: any parameter equal to "captcha" (e.g. a quick search for it) gets {ok:-2}, answered by
     * fcsid/fccode; adding user 6 as a friend gets {ok:-2, captcha_sid}, answered by
     * captcha_sid/captcha_key. Either key is the sid's last four digits read backwards.
     */
    Object handle(Map<String, String> q) {
        Integer me = d.usids.get(q.getOrDefault("sid", ""));
        if (me == null) return new O("ok", -1);
        String act = q.get("act");
        boolean solved = q.containsKey("fcsid") && Data.captchaKey(q.get("fcsid")).equals(q.get("fccode"))
                || q.containsKey("captcha_sid") && q.getOrDefault("captcha_key", "").equals(d.captchas.remove(q.get("captcha_sid")));
        if (!solved && q.values().stream().anyMatch("captcha"::equalsIgnoreCase)) return new O("ok", -2);
        O u = d.user(me);
        Set<Integer> friends = u.g("_friends"), in = u.g("_in");
        int from = Math.max(0, num(q, "from", 0)), to = num(q, "to", from + 20), id = num(q, "id", me);
        if (act == null) {
            for (String l : List.of("friends", "friends_online", "friends_mutual")) {
                if (!q.containsKey(l)) continue;
                String[] r = q.get(l).split("-");
                int a = num(Map.of("a", r[0]), "a", 0), b = r.length > 1 ? num(Map.of("b", r[1]), "b", a + 20) : a + 20;
                List<Integer> all = new ArrayList<>(d.friends(id));
                if (l.equals("friends_online")) all.removeIf(f -> d.user(f).i("online") != 1);
                if (l.equals("friends_mutual")) all.retainAll(friends);
                return new O(l, list(compact(all, a, b), all.size()));
            }
            return new O("ok", 0);
        }
        switch (act) {
            case "history": {
                int nph = 0;
                Object nm = ((List<?>) new Api(d).call("messages.get", Map.of("out", "0", "filters", "1", "count", "0"), me)).get(0);
                for (O p : d.photos) for (O t : p.<List<O>>g("_tags")) if (t.i("uid") == me && t.i("viewed") == 0) nph++;
                return new O("ok", 1, "nm", nm, "nf", in.size(), "nph", nph);
            }
            case "friends_new":
                return list(compact(in, from, to), in.size());
            case "fave": {
                List<Integer> fave = u.g("_fave");
                return list(compact(fave, from, to), fave.size());
            }
            case "quick_search": {
                String s = q.getOrDefault("q", "").trim().toLowerCase();
                List<Integer> hits = new ArrayList<>();
                for (int uid : d.users.keySet()) if (!s.isEmpty() && d.name(uid).toLowerCase().contains(s)) hits.add(uid);
                return new O("d", compact(hits, from, to));
            }
            case "photos_new": {
                List<Object> out = new ArrayList<>();
                for (O p : d.photos) {
                    for (O t : p.<List<O>>g("_tags")) {
                        if (t.i("uid") == me && t.i("viewed") == 0) out.add(p);
                    }
                }
                List<Object> page = new ArrayList<>();
                for (int i = from; i < out.size() && i < from + Math.max(0, to); i++) page.add(out.get(i));
                return list(page, out.size());
            }
            case "add_friend": {
                O o = d.user(id);
                if (o == null || id == me) return new O("ok", -3);
                if (id == 6 && !solved) return new O("ok", -2, "captcha_sid", d.newCaptcha());
                if (friends.contains(id) || o.<Set<Integer>>g("_in").contains(me)) return new O("ok", 4);
                if (in.remove(id)) {
                    friends.add(id);
                    o.<Set<Integer>>g("_friends").add(me);
                    return new O("ok", 2);
                }
                o.<Set<Integer>>g("_in").add(me);
                return new O("ok", 1);
            }
            case "del_friend": {
                O o = d.user(id);
                if (o != null) {
                    friends.remove(id);
                    in.remove(id);
                    o.<Set<Integer>>g("_friends").remove(me);
                    o.<Set<Integer>>g("_in").remove(me);
                }
                return new O("ok", 1);
            }
            case "del_fave":
                u.<List<Integer>>g("_fave").remove((Integer) id);
                return new O("ok", 1);
            case "confirm_tag":
            case "delete_tag": {
                int tid = num(q, "tid", 0);
                for (O p : d.photos) {
                    O t = Data.find(p.g("_tags"), "tag_id", tid);
                    if (t == null || t.i("uid") != me && p.i("owner_id") != me) continue;
                    if (act.equals("confirm_tag")) t.put("viewed", 1);
                    else p.<List<O>>g("_tags").remove(t);
                    return new O("ok", 1);
                }
                return new O("ok", 0);
            }
            default:
                return new O("ok", 0);
        }
    }

    // ---- login and app-authorisation pages

    static String page(String title, String body) {
        return "<html><head><title>" + title + "</title></head><body>" + body + "</body></html>";
    }

    static String error(String msg) {
        return page("Login", "<blockquote><b style=\"color:red\">" + msg + "</b></blockquote>"
                + "<form method=\"post\" action=\"/login.php?act=login\"><input name=\"email\"/><input name=\"pass\" type=\"password\"/></form>");
    }

    Integer check(Map<String, String> q) {
        for (O u : d.users.values()) {
            if (u.s("_email").equalsIgnoreCase(q.getOrDefault("email", "").trim()) && u.s("_pass").equals(q.get("pass"))) return u.i("uid");
        }
        return null;
    }

    /** The app page for a logged-in user; app_session is null until the app is installed (a_save_settings). */
    String appPage(int uid) {
        O u = d.user(uid);
        String session = "null";
        if (u.<Boolean>g("_app")) {
            String sid = d.hex(32), secret = d.hex(10);
            d.apiSids.put(sid, new Object[]{uid, secret});
            session = "{\"mid\":" + uid + ",\"sid\":\"" + sid + "\",\"secret\":\"" + secret + "\",\"expire\":0}";
        }
        return page("Mystiq", "<script type=\"text/javascript\">\nvar auth_hash = '" + d.hex(16) + "';\nvar app_settings_hash = '"
                + u.s("_hash") + "';\nvar app_session = " + session + ";\n</script>");
    }

    boolean saveSettings(String hash) {
        for (O u : d.users.values()) {
            if (u.s("_hash").equals(hash)) {
                u.put("_app", true);
                return true;
            }
        }
        return false;
    }
}
