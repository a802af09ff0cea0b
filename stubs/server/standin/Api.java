/*
 * Stand-in for the social network's API methods, used for running and testing the client: each
 * method works on the in-memory data and answers in the shapes the client's parsers read. Called
 * with the data's lock held.
 */
package standin;

import static standin.Data.CHAT;

import java.util.*;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import standin.Data.O;

final class Api {
    static final class Error extends RuntimeException {
        final int code;

        Error(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private static final Pattern REF = Pattern.compile("(photo|audio|doc|poll|note)(-?\\d+)_(\\d+)");
    private final Data d;
    private Map<String, String> a;
    private int me;

    Api(Data d) {
        this.d = d;
    }

    // ---- parameters and small helpers

    private String p(String k) {
        String v = a.get(k);
        return v == null ? "" : v;
    }

    private int pi(String k, int def) {
        String v = p(k).trim();
        return v.isEmpty() ? def : Integer.parseInt(v);
    }

    private static Error bad(String what) {
        return new Error(100, "One of the parameters specified was missing or invalid: " + what);
    }

    private static Error denied() {
        return new Error(7, "Permission to perform this action is denied");
    }

    static List<Integer> ids(String s) {
        Set<Integer> out = new LinkedHashSet<>();
        for (String x : s.split(",")) {
            x = x.trim();
            if (x.matches("-?\\d+")) out.add(Integer.parseInt(x));
        }
        return new ArrayList<>(out);
    }

    /** The items a list of "owner_id" ids names, found by their id key. */
    private List<O> byIds(String param, List<O> list, String key, boolean sameOwner) {
        List<O> out = new ArrayList<>();
        for (String s : p(param).split(",")) {
            String[] op = s.trim().split("_");
            O x = op.length == 2 && op[1].matches("\\d+") ? Data.find(list, key, Integer.parseInt(op[1])) : null;
            if (x != null && (!sameOwner || x.s("owner_id").equals(op[0]))) out.add(x);
        }
        return out;
    }

    /** [total, page…] of a list; count defaults to 20. */
    private List<Object> page(List<?> all, boolean total) {
        // count has no upper limit here, whereas the real methods cap it (wall.get at 100).
        int off = Math.max(0, pi("offset", 0)), cnt = Math.max(0, pi("count", 20));
        List<Object> out = new ArrayList<>();
        if (total) out.add(all.size());
        for (int i = off; i < all.size() && i < off + cnt; i++) out.add(all.get(i));
        return out;
    }

    private static <T> List<T> where(List<T> list, Predicate<T> f) {
        List<T> out = new ArrayList<>();
        for (T t : list) if (f.test(t)) out.add(t);
        return out;
    }

    private static <T> List<T> newest(List<T> list) {
        List<T> out = new ArrayList<>(list);
        Collections.reverse(out);
        return out;
    }

    private O user(int uid) {
        O u = d.user(uid);
        if (u == null) throw bad("uid");
        return u;
    }

    private int owner(String... keys) {
        for (String k : keys) {
            if (!p(k).isEmpty()) return k.equals("gid") ? -Math.abs(pi(k, 0)) : pi(k, me);
        }
        return me;
    }

    private boolean admin(int owner) {
        return owner == me || owner < 0 && d.groups.containsKey(-owner) && d.groups.get(-owner).<List<Integer>>g("_members").get(0) == me;
    }

    private O post(int owner, int id) {
        for (O x : d.posts) if (x.i("id") == id && x.i("to_id") == owner) return x;
        throw bad("post_id");
    }

    private O photo(int pid) {
        O x = Data.find(d.photos, "pid", pid);
        if (x == null) throw bad("pid");
        return x;
    }

    private O album(int aid) {
        O x = Data.find(d.albums, "aid", aid);
        if (x == null) throw bad("aid");
        return x;
    }

    private O note(int nid) {
        O x = Data.find(d.notes, "nid", nid);
        if (x == null) throw bad("nid");
        return x;
    }

    private String text(String... keys) {
        for (String k : keys) if (!p(k).isEmpty()) return p(k);
        return "";
    }

    // ---- views

    private O userView(int uid) {
        return d.user(uid);
    }

    private List<Object> attachments(List<Object> refs) {
        List<Object> out = new ArrayList<>();
        for (Object r : refs) {
            if (r instanceof O) {
                out.add(r);
                continue;
            }
            Matcher m = REF.matcher(r.toString().trim());
            if (!m.matches()) continue;
            String type = m.group(1);
            int id = Integer.parseInt(m.group(3));
            Object v = switch (type) {
                case "photo" -> Data.find(d.photos, "pid", id) == null ? null : photoView(Data.find(d.photos, "pid", id));
                case "audio" -> Data.find(d.audios, "aid", id);
                case "doc" -> Data.find(d.docs, "did", id);
                case "poll" -> Data.find(d.polls, "poll_id", id) == null ? null : new O("poll_id", id, "question", Data.find(d.polls, "poll_id", id).get("question"));
                default -> Data.find(d.notes, "nid", id) == null ? null : noteView(Data.find(d.notes, "nid", id), false);
            };
            if (type.equals("note") && v != null) ((O) v).remove("text"); // an attached note comes without its body
            if (v != null) out.add(new O("type", type, type, v));
        }
        return out;
    }

    private O withAttachments(O v, List<Object> refs) {
        List<Object> att = attachments(refs);
        if (!att.isEmpty()) {
            v.put("attachment", att.get(0));
            v.put("attachments", att);
        }
        return v;
    }

    private O msgView(O m, boolean author) {
        int from = m.i("_from"), peer = m.i("_peer");
        boolean chat = peer >= CHAT;
        O v = new O("mid", m.get("mid"), "uid", author || chat || from != me ? from : peer, "from_id", from, "date", m.get("date"),
                "read_state", m.<Boolean>g("_read") ? 1 : 0, "out", from == me ? 1 : 0, "title", m.get("title"), "body", m.get("body"));
        if (chat) v.put("chat_id", peer - CHAT);
        withAttachments(v, m.g("_att"));
        List<Object> fwd = new ArrayList<>();
        for (int f : m.<List<Integer>>g("_fwd")) {
            O x = Data.find(d.msgs, "mid", f);
            if (x != null) fwd.add(withAttachments(new O("uid", x.get("_from"), "date", x.get("date"), "body", x.get("body")), x.g("_att")));
        }
        if (!fwd.isEmpty()) v.put("fwd_messages", fwd);
        return v;
    }

    private O postView(O x) {
        int to = x.i("to_id"), from = x.i("from_id");
        Set<Integer> likes = x.g("_likes");
        O v = new O("id", x.get("id"), "to_id", to, "from_id", from, "date", x.get("date"), "text", x.get("text"),
                "comments", new O("count", x.<List<O>>g("_comments").size(), "can_post", 1),
                "likes", new O("count", likes.size(), "user_likes", likes.contains(me) ? 1 : 0, "can_like", 1, "can_publish", from != me && to != me ? 1 : 0),
                "copy_owner_id", x.get("copy_owner_id"), "copy_post_id", x.get("copy_post_id"));
        return withAttachments(v, x.g("_att"));
    }

    private O photoView(O x) {
        O v = new O();
        for (Map.Entry<String, Object> e : x.entrySet()) if (!e.getKey().startsWith("_")) v.put(e.getKey(), e.getValue());
        return v;
    }

    private O albumView(O x) {
        O v = photoView(x);
        String aid = x.s("aid");
        List<O> in = where(d.photos, p -> p.s("aid").equals(aid));
        int cover = x.i("_cover");
        if (where(in, p -> p.i("pid") == cover).isEmpty()) {
            v.put("thumb_id", in.isEmpty() ? "0" : in.get(in.size() - 1).s("pid"));
        } else {
            v.put("thumb_id", String.valueOf(cover));
        }
        v.put("size", in.size());
        return v;
    }

    private O noteView(O n, boolean html) {
        List<O> c = n.g("_comments");
        O v = new O("nid", n.get("nid"), "uid", n.get("uid"), "owner_id", n.get("uid"), "title", n.get("title"), "date", n.get("date"),
                "ncom", c.size(), "read_ncom", c.size());
        v.put("text", html ? "<div class=\"wikiText\">" + n.s("_text").replace("\n", "<br/>") + "</div>" : n.s("_text"));
        return v;
    }

    /** kind: wall (cid, uid, from_id, text), photo (cid, from_id, message), note (id, uid, message) */
    private List<Object> comments(List<O> list, String kind, int owner, int item) {
        List<Object> out = new ArrayList<>();
        for (O c : list) {
            String body = c.s("_text");
            out.add(switch (kind) {
                case "wall" -> new O("cid", c.get("_id"), "uid", c.get("_from"), "from_id", c.get("_from"), "date", c.get("date"), "text", body);
                case "photo" -> new O("cid", c.get("_id"), "from_id", c.get("_from"), "date", c.get("date"), "message", body);
                default -> new O("id", c.get("_id"), "uid", c.get("_from"), "nid", item, "oid", owner, "date", c.get("date"), "message", body);
            });
        }
        return out;
    }

    private O addComment(List<O> to, String text) {
        if (text.isEmpty()) throw bad("message is empty");
        return d.comment(to, me, Data.now(), text);
    }

    private int delComment(List<O> from, int cid, int owner) {
        O c = Data.find(from, "_id", cid);
        if (c == null) throw bad("cid");
        if (c.i("_from") != me && !admin(owner)) throw denied();
        from.remove(c);
        return 1;
    }

    private Set<Integer> likes(String type, int owner, int item) {
        return switch (type) {
            case "photo" -> photo(item).g("_likes");
            case "post" -> post(owner, item).g("_likes");
            default -> throw bad("type");
        };
    }

    private boolean closed(int owner) {
        O u = d.user(owner);
        return u != null && u.<Boolean>g("_closed") && owner != me;
    }

    private void wallOpen(int owner) {
        O u = d.user(owner);
        if (closed(owner)) throw denied();
        if (owner < 0 && !d.groups.containsKey(-owner) || owner > 0 && u == null) throw bad("owner_id");
    }

    private List<Object> parseAtt(String s) {
        List<Object> out = new ArrayList<>();
        for (String r : s.split(",")) if (REF.matcher(r.trim()).matches()) out.add(r.trim());
        return out;
    }

    // ---- messages

    private boolean party(O m, int uid) {
        int peer = m.i("_peer");
        boolean in = peer >= CHAT ? d.chats.containsKey(peer - CHAT) && d.chats.get(peer - CHAT).<List<Integer>>g("_members").contains(uid)
                : m.i("_from") == uid || peer == uid;
        return in && !m.<Set<Integer>>g("_del").contains(uid);
    }

    /** The conversation id of a message as the given user sees it: a user id, or 2000000000 + chat id. */
    private int peerOf(O m, int uid) {
        int peer = m.i("_peer");
        return peer >= CHAT || m.i("_from") != uid ? (peer >= CHAT ? peer : m.i("_from")) : peer;
    }

    private List<Integer> parties(O m) {
        int peer = m.i("_peer");
        return peer >= CHAT ? d.chats.get(peer - CHAT).g("_members") : List.of(m.i("_from"), peer);
    }

    private List<O> mine() {
        return where(d.msgs, m -> party(m, me));
    }

    private List<Object> msgViews(List<O> list, boolean author, boolean total) {
        List<Object> out = page(list, total);
        out.replaceAll(x -> x instanceof O ? msgView((O) x, author) : x);
        return out;
    }

    private int send() {
        int chat = pi("chat_id", 0), to = chat > 0 ? CHAT + chat : pi("uid", 0);
        if (chat > 0 ? !d.chats.containsKey(chat) || !d.chats.get(chat).<List<Integer>>g("_members").contains(me) : d.user(to) == null) throw denied();
        List<Object> att = parseAtt(p("attachment"));
        List<Integer> fwd = ids(p("forward_messages"));
        String body = p("message");
        if (body.isEmpty() && att.isEmpty() && fwd.isEmpty()) throw bad("message is empty");
        O m = d.addMsg(me, to, Data.now(), body, false, att, fwd);
        if (!p("title").isEmpty()) m.put("title", p("title"));
        for (int u : parties(m)) {
            int peer = peerOf(m, u);
            O extra = new O();
            if (to >= CHAT) extra.put("from", String.valueOf(me));
            int n = 1;
            for (Object r : att) {
                Matcher x = REF.matcher(r.toString());
                if (x.matches()) {
                    extra.put("attach" + n + "_type", x.group(1));
                    extra.put("attach" + n++, x.group(2) + "_" + x.group(3));
                }
            }
            StringBuilder f = new StringBuilder();
            for (int id : fwd) {
                O x = Data.find(d.msgs, "mid", id);
                if (x != null) f.append(f.length() > 0 ? "," : "").append(x.i("_from")).append('_').append(id);
            }
            if (f.length() > 0) extra.put("fwd", f.toString());
            d.push(u, 4, m.i("mid"), 1 | (u == me ? 2 : 0), peer, m.i("date"), d.name(peer), body, extra);
        }
        return m.i("mid");
    }

    // ---- uploads

    private O upload(String key, String kind) {
        O u = d.uploads.get(p(key));
        if (u == null || u.i("uid") != me || !u.s("kind").equals(kind) || !p("hash").isEmpty() && !p("hash").equals(u.s("hash"))) throw bad(key);
        d.uploads.remove(p(key));
        return u;
    }

    private String uploadUrl(String kind, String extra) {
        return d.base + "/upload/" + kind + "?uid=" + me + extra;
    }

    private O savePhoto(String key, String kind, String aid) {
        O u = upload(key, kind);
        O ph = d.addPhoto(me, aid, Data.now(), "", u.g("data"));
        return photoView(ph);
    }

    // ---- dispatch

    Object call(String method, Map<String, String> args, int uid) {
        this.a = args;
        this.me = uid;
        switch (method) {
            case "getProfiles": {
                List<Object> out = new ArrayList<>();
                // The "fields" argument is ignored: each user comes back with every key stored for
                // it, whereas the real getProfiles returns the uid and names plus only the fields
                // asked for.
                for (int id : ids(p("uids"))) if (d.user(id) != null) out.add(userView(id));
                return out;
            }
            case "getCountries":
            case "getCities": {
                String[] names = method.equals("getCities") ? Data.CITIES : Data.COUNTRIES;
                List<Object> out = new ArrayList<>();
                for (int id : ids(p("cids"))) if (id > 0 && id < names.length) out.add(new O("cid", id, "name", names[id]));
                return out;
            }
            case "getGroups": {
                int u = pi("uid", me);
                List<Object> out = new ArrayList<>();
                for (O g : d.groups.values()) if (g.<List<Integer>>g("_members").contains(u)) out.add(g.get("gid"));
                return out;
            }
            case "getGroupsFull": {
                List<Object> out = new ArrayList<>();
                for (int id : ids(p("gids"))) if (d.groups.containsKey(Math.abs(id))) out.add(d.groups.get(Math.abs(id)));
                return out;
            }
            case "status.get":
                return new O("text", user(pi("uid", me)).s("_status"));
            case "status.set":
                user(me).put("_status", p("text"));
                return 1;

            case "messages.get": {
                int out = pi("out", 0), f = pi("filters", 0);
                List<O> list = where(mine(), m -> (m.i("_from") == me) == (out == 1)
                        && ((f & 1) == 0 || !m.<Boolean>g("_read")) && ((f & 2) == 0 || m.i("_peer") < CHAT)
                        && ((f & 4) == 0 || d.friends(me).contains(m.i("_from"))));
                return msgViews(newest(list), false, true);
            }
            case "messages.getDialogs": {
                Map<Integer, O> last = new LinkedHashMap<>();
                for (O m : newest(mine())) last.putIfAbsent(peerOf(m, me), m);
                return msgViews(new ArrayList<>(last.values()), false, true);
            }
            case "messages.getHistory": {
                int peer = pi("chat_id", 0) > 0 ? CHAT + pi("chat_id", 0) : pi("uid", 0);
                return msgViews(newest(where(mine(), m -> peerOf(m, me) == peer)), true, true);
            }
            case "messages.search": {
                String q = p("q").toLowerCase();
                if (q.isEmpty()) return List.of(0);
                return msgViews(newest(where(mine(), m -> m.s("body").toLowerCase().contains(q))), false, true);
            }
            case "messages.getById": {
                List<Object> out = new ArrayList<>();
                for (int id : ids(p("mids"))) {
                    O m = Data.find(d.msgs, "mid", id);
                    if (m != null && party(m, me)) out.add(msgView(m, false));
                }
                out.add(0, out.size());
                return out;
            }
            case "messages.send":
                return send();
            case "messages.delete": {
                O m = Data.find(d.msgs, "mid", pi("mid", 0));
                if (m == null || !party(m, me)) throw denied();
                m.<Set<Integer>>g("_del").add(me);
                d.push(me, 2, m.i("mid"), 128, peerOf(m, me));
                return 1;
            }
            case "messages.markAsRead": {
                for (int id : ids(p("mids"))) {
                    O m = Data.find(d.msgs, "mid", id);
                    if (m == null || !party(m, me) || m.i("_from") == me || m.<Boolean>g("_read")) continue;
                    m.put("_read", true);
                    for (int u : parties(m)) {
                        if (u == m.i("_from")) d.push(u, 1, id, 2);
                        else d.push(u, 3, id, 1, peerOf(m, u));
                    }
                }
                return 1;
            }
            case "messages.getLongPollServer": {
                String key = d.hex(24);
                d.pollKeys.put(key, me);
                return new O("key", key, "server", d.base.substring(7) + "/im", "ts", d.ts(me));
            }

            case "wall.get": {
                int owner = owner("owner_id");
                wallOpen(owner);
                String f = p("filter");
                List<O> list = where(d.posts, x -> x.i("to_id") == owner
                        && (!f.equals("owner") || x.i("from_id") == owner) && (!f.equals("others") || x.i("from_id") != owner));
                List<Object> out = page(newest(list), true);
                out.replaceAll(x -> x instanceof O ? postView((O) x) : x);
                return out;
            }
            case "wall.getById": {
                List<Object> out = new ArrayList<>();
                for (String s : p("posts").split(",")) {
                    String[] op = s.trim().split("_");
                    if (op.length != 2) continue;
                    for (O x : d.posts) {
                        if (x.s("to_id").equals(op[0]) && x.s("id").equals(op[1])) out.add(postView(x));
                    }
                }
                return out;
            }
            case "wall.post": {
                int owner = owner("owner_id");
                wallOpen(owner);
                if (owner < 0 && !d.member(-owner, me)) throw denied();
                List<Object> att = parseAtt(p("attachment"));
                if (p("message").isEmpty() && att.isEmpty()) throw bad("message is empty");
                O x = d.addPost(owner, me, Data.now(), p("message"));
                x.<List<Object>>g("_att").addAll(att);
                return new O("post_id", x.get("id"));
            }
            case "wall.delete": {
                O x = post(owner("owner_id"), pi("post_id", 0));
                if (x.i("from_id") != me && !admin(x.i("to_id"))) throw denied();
                d.posts.remove(x);
                return 1;
            }
            case "wall.addLike":
            case "wall.deleteLike": {
                O x = post(owner("owner_id"), pi("post_id", 0));
                Set<Integer> l = x.g("_likes");
                if (method.equals("wall.deleteLike")) {
                    l.remove(me);
                } else if (l.add(me) && pi("need_publish", 0) == 1 && x.i("from_id") != me) {
                    O c = d.addPost(me, me, Data.now(), "");
                    c.put("copy_owner_id", x.get("from_id"));
                    c.put("copy_post_id", x.get("id"));
                    c.<List<Object>>g("_att").addAll(x.g("_att"));
                }
                return new O("likes", l.size());
            }
            case "wall.getComments": {
                O x = post(owner("owner_id"), pi("post_id", 0));
                return page(comments(x.g("_comments"), "wall", x.i("to_id"), x.i("id")), true);
            }
            case "wall.addComment":
                return new O("cid", addComment(post(owner("owner_id"), pi("post_id", 0)).g("_comments"), text("text", "message")).get("_id"));
            case "wall.deleteComment": {
                int owner = owner("owner_id"), cid = pi("cid", 0);
                for (O x : d.posts) {
                    if (x.i("to_id") == owner && Data.find(x.g("_comments"), "_id", cid) != null) return delComment(x.g("_comments"), cid, owner);
                }
                throw bad("cid");
            }
            case "likes.add":
            case "likes.delete": {
                Set<Integer> l = likes(p("type"), owner("owner_id"), pi("item_id", 0));
                if (method.equals("likes.add")) l.add(me);
                else l.remove(me);
                return new O("likes", l.size());
            }
            case "likes.getList": {
                List<Integer> l = new ArrayList<>(likes(p("type"), owner("owner_id"), pi("item_id", 0)));
                List<Object> users = page(newest(l), false);
                return new O("count", l.size(), "users", users);
            }
            case "likes.isLiked":
                return likes(p("type"), owner("owner_id"), pi("item_id", 0)).contains(pi("user_id", me)) ? 1 : 0;

            case "newsfeed.get": {
                Set<Integer> src = new HashSet<>(d.friends(me));
                for (O g : d.groups.values()) if (g.<List<Integer>>g("_members").contains(me)) src.add(-g.i("gid"));
                int start = pi("start_time", 0);
                List<String> f = Arrays.asList((p("filters").isEmpty() ? "post,photo,photo_tag" : p("filters")).split(","));
                List<O> items = new ArrayList<>();
                if (f.contains("post")) {
                    for (O x : d.posts) {
                        if (src.contains(x.i("to_id")) && x.i("from_id") == x.i("to_id") && x.i("date") >= start && !closed(x.i("to_id"))) {
                            O v = postView(x);
                            v.remove("id");
                            v.remove("to_id");
                            v.remove("from_id");
                            O it = new O("type", "post", "source_id", x.get("to_id"), "date", x.get("date"), "post_id", x.get("id"));
                            it.putAll(v);
                            items.add(it);
                        }
                    }
                }
                for (String kind : List.of("photo", "photo_tag")) {
                    if (!f.contains(kind)) continue;
                    for (int s : src) {
                        List<Object> ph = new ArrayList<>();
                        int date = 0;
                        for (O x : d.photos) {
                            boolean hit = kind.equals("photo") ? x.i("owner_id") == s && x.i("aid") > 0
                                    : !where(x.<List<O>>g("_tags"), t -> t.i("uid") == s).isEmpty();
                            if (hit && x.i("created") >= start) {
                                ph.add(photoView(x));
                                date = Math.max(date, x.i("created"));
                            }
                        }
                        if (!ph.isEmpty()) {
                            ph.add(0, ph.size());
                            items.add(new O("type", kind, "source_id", s, "date", date, kind + "s", ph));
                        }
                    }
                }
                items.sort((x, y) -> y.i("date") - x.i("date"));
                if (items.size() > pi("count", 50)) items = items.subList(0, pi("count", 50));
                List<Object> profiles = new ArrayList<>(), groups = new ArrayList<>();
                for (O it : items) {
                    int s = it.i("source_id");
                    Object o = s > 0 ? d.user(s) : d.groups.get(-s);
                    List<Object> to = s > 0 ? profiles : groups;
                    if (o != null && !to.contains(o)) to.add(o);
                }
                return new O("items", items, "profiles", profiles, "groups", groups);
            }

            case "photos.getAlbums": {
                int owner = owner("uid", "owner_id");
                List<Integer> aids = ids(p("aids"));
                List<Object> out = new ArrayList<>();
                for (O x : d.albums) {
                    if (x.i("owner_id") == owner && (aids.isEmpty() || aids.contains(x.i("aid")))) out.add(albumView(x));
                }
                return out;
            }
            case "photos.get": {
                int owner = owner("uid", "owner_id");
                String aid = String.valueOf(pi("aid", 0));
                List<Object> out = new ArrayList<>();
                for (O x : d.photos) if (x.i("owner_id") == owner && x.s("aid").equals(aid)) out.add(photoView(x));
                return out;
            }
            case "photos.getAll":
            case "photos.getUserPhotos": {
                int owner = owner("owner_id", "uid");
                List<O> list = method.equals("photos.getAll") ? where(d.photos, x -> x.i("owner_id") == owner && (x.i("aid") > 0 || x.i("aid") == -6))
                        : where(d.photos, x -> !where(x.<List<O>>g("_tags"), t -> t.i("uid") == owner).isEmpty());
                List<Object> out = page(pi("sort", 1) == 0 ? list : newest(list), true);
                out.replaceAll(x -> x instanceof O ? photoView((O) x) : x);
                return out;
            }
            case "photos.getById": {
                List<Object> out = new ArrayList<>();
                for (O x : byIds("photos", d.photos, "pid", true)) out.add(photoView(x));
                return out;
            }
            case "photos.createAlbum": {
                if (p("title").isEmpty()) throw bad("title");
                O x = d.addAlbum(me, p("title"), p("description"), pi("privacy", 0));
                x.put("comment_privacy", pi("comment_privacy", 0));
                x.put("created", Data.now());
                return albumView(x);
            }
            case "photos.editAlbum": {
                O x = album(pi("aid", 0));
                if (x.i("owner_id") != me) throw denied();
                if (!p("title").isEmpty()) x.put("title", p("title"));
                x.put("description", p("description"));
                x.put("privacy", pi("privacy", 0));
                x.put("updated", Data.now());
                return 1;
            }
            case "photos.deleteAlbum": {
                O x = album(pi("aid", 0));
                if (x.i("owner_id") != me) throw denied();
                d.albums.remove(x);
                d.photos.removeIf(ph -> ph.s("aid").equals(x.s("aid")));
                return 1;
            }
            case "photos.makeCover":
            case "photos.move": {
                O ph = photo(pi("pid", 0));
                O x = album(pi(method.equals("photos.move") ? "target_aid" : "aid", 0));
                if (ph.i("owner_id") != me || x.i("owner_id") != me) throw denied();
                if (method.equals("photos.move")) ph.put("aid", x.s("aid"));
                else x.put("_cover", ph.i("pid"));
                return 1;
            }
            case "photos.delete": {
                O ph = photo(pi("pid", 0));
                if (ph.i("owner_id") != me) throw denied();
                d.photos.remove(ph);
                return 1;
            }
            case "photos.getComments": {
                O ph = photo(pi("pid", 0));
                return page(comments(ph.g("_comments"), "photo", ph.i("owner_id"), ph.i("pid")), true);
            }
            case "photos.createComment":
                return addComment(photo(pi("pid", 0)).g("_comments"), p("message")).get("_id");
            case "photos.editComment": {
                O c = Data.find(photo(pi("pid", 0)).g("_comments"), "_id", pi("cid", 0));
                if (c == null) throw bad("cid");
                if (c.i("_from") != me) throw denied();
                c.put("_text", p("message"));
                return 1;
            }
            case "photos.deleteComment": {
                O ph = photo(pi("pid", 0));
                return delComment(ph.g("_comments"), pi("cid", 0), ph.i("owner_id"));
            }
            case "photos.getTags":
                return photo(pi("pid", 0)).g("_tags");
            case "photos.getUploadServer": {
                O x = album(pi("aid", 0));
                if (x.i("owner_id") != me) throw denied();
                return new O("upload_url", uploadUrl("photo", "&aid=" + x.s("aid")));
            }
            case "photos.getWallUploadServer":
                return new O("upload_url", uploadUrl("wall", ""));
            case "photos.getMessagesUploadServer":
                return new O("upload_url", uploadUrl("message", ""));
            case "photos.getProfileUploadServer":
                return new O("upload_url", uploadUrl("profile", ""));
            case "photos.save": {
                O x = album(pi("aid", 0));
                if (x.i("owner_id") != me) throw denied();
                return List.of(savePhoto("photos_list", "photo", x.s("aid")));
            }
            case "photos.saveWallPhoto":
                return List.of(savePhoto("photo", "wall", "-7"));
            case "photos.saveMessagesPhoto":
                return List.of(savePhoto("photo", "message", "-3"));
            case "photos.saveProfilePhoto": {
                O ph = savePhoto("photo", "profile", "-6");
                O u = user(me);
                String n = "ph" + ph.s("pid");
                u.put("photo", d.img(n, 50, 50));
                u.put("photo_rec", d.img(n, 50, 50));
                u.put("photo_medium", d.img(n, 100, 100));
                u.put("photo_big", d.img(n, 200, 200));
                return new O("photo_hash", Data.md5(n), "photo_src", u.get("photo_big"));
            }

            case "audio.get": {
                int owner = owner("gid", "uid"), album = pi("album_id", 0);
                List<Integer> aids = ids(p("aids"));
                List<Object> out = new ArrayList<>();
                for (O x : d.audios) {
                    if (x.i("owner_id") == owner && (album == 0 || x.i("album") == album) && (aids.isEmpty() || aids.contains(x.i("aid")))) out.add(x);
                }
                return out;
            }
            case "audio.getById":
                return byIds("audios", d.audios, "aid", false);
            case "audio.search": {
                String q = p("q").toLowerCase();
                if (q.isEmpty()) return List.of(0);
                return page(where(d.audios, x -> (x.s("artist") + " " + x.s("title")).toLowerCase().contains(q)), true);
            }
            case "audio.getLyrics": {
                int id = pi("lyrics_id", 0);
                return new O("lyrics_id", id, "text", d.lyrics.getOrDefault(id, ""));
            }
            case "audio.add": {
                O x = Data.find(d.audios, "aid", pi("aid", 0));
                if (x == null) throw bad("aid");
                String t = x.containsKey("lyrics_id") ? d.lyrics.get(x.i("lyrics_id")) : null;
                return d.addAudio(me, x.s("artist"), x.s("title"), x.i("duration"), t, 0, x.s("url").substring(x.s("url").lastIndexOf('.') + 1), x.g("_data")).i("aid");
            }
            case "audio.delete":
            case "audio.edit": {
                O x = Data.find(d.audios, "aid", pi("aid", 0));
                if (x == null) throw bad("aid");
                if (x.i("owner_id") != me || pi("oid", me) != me) throw denied();
                if (method.equals("audio.delete")) {
                    d.audios.remove(x);
                    return 1;
                }
                x.put("artist", p("artist"));
                x.put("title", p("title"));
                if (p("text").isEmpty()) {
                    x.remove("lyrics_id");
                    return 0;
                }
                int lid = x.containsKey("lyrics_id") ? x.i("lyrics_id") : d.id();
                d.lyrics.put(lid, p("text"));
                x.put("lyrics_id", lid);
                return lid;
            }
            case "audio.getAlbums": {
                int owner = owner("gid", "uid");
                return page(where(d.audioAlbums, x -> x.i("owner_id") == owner), true);
            }
            case "audio.addAlbum": {
                if (p("title").isEmpty()) throw bad("title");
                O x = new O("album_id", d.id(), "owner_id", me, "title", p("title"));
                d.audioAlbums.add(x);
                return new O("album_id", x.get("album_id"));
            }
            case "audio.editAlbum":
            case "audio.deleteAlbum": {
                O x = Data.find(d.audioAlbums, "album_id", pi("album_id", 0));
                if (x == null) throw bad("album_id");
                if (x.i("owner_id") != me) throw denied();
                if (method.equals("audio.editAlbum")) {
                    x.put("title", p("title"));
                } else {
                    d.audioAlbums.remove(x);
                    for (O t : d.audios) if (t.i("album") == x.i("album_id")) t.remove("album");
                }
                return 1;
            }
            case "audio.getUploadServer":
                return new O("upload_url", uploadUrl("audio", ""));
            case "audio.save": {
                O u = upload("audio", "audio");
                String name = u.s("name").replaceAll("\\.[^.]*$", "");
                String[] at = name.contains(" - ") ? name.split(" - ", 2) : new String[]{"Unknown", name};
                String ext = u.s("name").contains(".") ? u.s("name").substring(u.s("name").lastIndexOf('.') + 1).toLowerCase() : "mp3";
                String artist = p("artist").isEmpty() ? at[0] : p("artist"), title = p("title").isEmpty() ? at[1] : p("title");
                return d.addAudio(me, artist, title, Math.max(1, u.<byte[]>g("data").length / 16000), null, 0, ext, u.g("data"));
            }

            case "docs.get": {
                int owner = owner("oid");
                return page(newest(where(d.docs, x -> x.i("owner_id") == owner)), true);
            }
            case "docs.getById":
                return byIds("docs", d.docs, "did", false);
            case "docs.delete": {
                O x = Data.find(d.docs, "did", pi("did", 0));
                if (x == null) throw bad("did");
                if (!admin(x.i("owner_id"))) throw denied();
                d.docs.remove(x);
                return 1;
            }
            case "docs.getUploadServer":
            case "docs.getWallUploadServer":
                return new O("upload_url", uploadUrl("doc", ""));
            case "docs.save": {
                O u = upload("file", "doc");
                return List.of(d.addDoc(me, p("title").isEmpty() ? u.s("name") : p("title"), u.g("data")));
            }

            case "polls.getById":
            case "polls.addVote":
            case "polls.deleteVote": {
                O x = Data.find(d.polls, "poll_id", pi("poll_id", 0));
                if (x == null) throw bad("poll_id");
                Map<Integer, Integer> votes = x.g("_votes");
                if (method.equals("polls.addVote")) {
                    if (Data.find(x.g("_answers"), "id", pi("answer_id", 0)) == null) throw bad("answer_id");
                    votes.put(me, pi("answer_id", 0));
                    return 1;
                }
                if (method.equals("polls.deleteVote")) return votes.remove(me) != null ? 1 : 0;
                List<Object> ans = new ArrayList<>();
                for (O an : x.<List<O>>g("_answers")) {
                    ans.add(new O("id", an.get("id"), "text", an.get("text"), "votes", Collections.frequency(votes.values(), an.i("id"))));
                }
                return new O("poll_id", x.get("poll_id"), "owner_id", x.get("owner_id"), "created", x.get("created"), "question", x.get("question"),
                        "votes", votes.size(), "answer_id", votes.getOrDefault(me, 0), "answers", ans);
            }

            case "notes.get": {
                int owner = owner("uid");
                List<Object> out = page(newest(where(d.notes, n -> n.i("uid") == owner)), true);
                out.replaceAll(x -> x instanceof O ? noteView((O) x, false) : x);
                return out;
            }
            case "notes.getById":
                return noteView(note(pi("nid", 0)), true);
            case "notes.add": {
                if (p("title").isEmpty()) throw bad("title");
                return d.addNote(me, p("title"), p("text"), Data.now()).get("nid");
            }
            case "notes.edit":
            case "notes.delete": {
                O n = note(pi("nid", 0));
                if (n.i("uid") != me) throw denied();
                if (method.equals("notes.delete")) {
                    d.notes.remove(n);
                } else {
                    n.put("title", p("title"));
                    n.put("_text", p("text"));
                }
                return 1;
            }
            case "notes.getComments": {
                O n = note(pi("nid", 0));
                return page(comments(n.g("_comments"), "note", n.i("uid"), n.i("nid")), true);
            }
            case "notes.createComment":
                return addComment(note(pi("nid", 0)).g("_comments"), p("message")).get("_id");
            case "notes.deleteComment": {
                for (O n : d.notes) {
                    if (Data.find(n.g("_comments"), "_id", pi("cid", 0)) != null) return delComment(n.g("_comments"), pi("cid", 0), n.i("uid"));
                }
                throw bad("cid");
            }
            case "execute":
                return new Execute(this, p("code"), me).run();
            default:
                throw new Error(1, "Unknown error occurred: no method " + method);
        }
    }
}
