/*
 * Stand-in for the social network's servers (API, login pages, long poll, uploads, media hosts,
 * captcha, update check, widget sources), used for running and testing the client: the in-memory
 * data seeded at start, the sessions, the long-poll event logs and the JSON writer.
 */
package standin;

import java.security.MessageDigest;
import java.util.*;

final class Data {
    static final int CHAT = 2000000000;
    static final String[] COUNTRIES = {"", "Russia", "Ukraine", "Belarus"};
    static final String[] CITIES = {"", "Moscow", "Saint Petersburg", "Kiev", "Minsk"};

    /** A stored object: public keys are sent as they are, keys starting with '_' never leave the server. */
    static final class O extends LinkedHashMap<String, Object> {
        O(Object... kv) {
            for (int i = 0; i < kv.length; i += 2) put((String) kv[i], kv[i + 1]);
        }

        int i(String k) {
            return num(get(k));
        }

        String s(String k) {
            Object v = get(k);
            return v == null ? "" : v.toString();
        }

        @SuppressWarnings("unchecked")
        <T> T g(String k) {
            return (T) get(k);
        }
    }

    final String base;
    final int t0 = (int) (System.currentTimeMillis() / 1000);
    private int seq = 100;
    final Random rnd = new Random();
    final Map<Integer, O> users = new LinkedHashMap<>(), groups = new LinkedHashMap<>(), chats = new LinkedHashMap<>();
    final List<O> msgs = new ArrayList<>(), posts = new ArrayList<>(), albums = new ArrayList<>(), photos = new ArrayList<>(),
            audios = new ArrayList<>(), audioAlbums = new ArrayList<>(), notes = new ArrayList<>(), docs = new ArrayList<>(), polls = new ArrayList<>();
    final Map<Integer, String> lyrics = new HashMap<>();
    /** app sid → {uid, secret}; web cookie, userapi sid, long-poll key → uid; captcha sid → key; upload token → upload */
    final Map<String, Object[]> apiSids = new HashMap<>();
    final Map<String, Integer> cookies = new HashMap<>(), usids = new HashMap<>(), pollKeys = new HashMap<>();
    final Map<String, String> captchas = new HashMap<>();
    final Map<String, O> uploads = new HashMap<>();
    /** uid → long-poll log of {ts, update}; the ts of a user is the ts of its last event */
    final Map<Integer, List<Object[]>> events = new HashMap<>();
    final Map<Integer, Integer> ts = new HashMap<>();

    Data(String base) {
        this.base = base;
        seed();
    }

    int id() {
        return ++seq;
    }

    int ago(int minutes) {
        return t0 - minutes * 60;
    }

    static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    static int num(Object v) {
        if (v instanceof Number) return ((Number) v).intValue();
        String s = v == null ? "" : v.toString().trim();
        return s.isEmpty() ? 0 : Integer.parseInt(s);
    }

    String img(String name, int w, int h) {
        // Image links here end in .png and lead to generated pictures, while the real photo hosts
        // of the social network serve JPEG files.
        return base + "/img/" + name + "_" + w + "x" + h + ".png";
    }

    String hex(int n) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < n) sb.append(Integer.toHexString(rnd.nextInt(16)));
        return sb.toString();
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) sb.append(String.format("%02x", b & 255));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The right key of a captcha is its sid's last four digits read backwards (what the image shows). */
    static String captchaKey(String sid) {
        // The real captcha shows random letters that do not follow from the sid; here the sid
        // alone fixes the key, e.g. sid 4711 gives 1174.
        String d = sid.replaceAll("\\D", "");
        return new StringBuilder(d.substring(Math.max(0, d.length() - 4))).reverse().toString();
    }

    String newCaptcha() {
        String sid = String.valueOf(1000 + rnd.nextInt(9000));
        captchas.put(sid, captchaKey(sid));
        return sid;
    }

    // ---- lookups

    O user(int uid) {
        return users.get(uid);
    }

    String name(int id) {
        if (id >= CHAT) return chats.containsKey(id - CHAT) ? chats.get(id - CHAT).s("_title") : "";
        if (id < 0) return groups.containsKey(-id) ? groups.get(-id).s("name") : "";
        O u = users.get(id);
        return u == null ? "" : u.s("first_name") + " " + u.s("last_name");
    }

    static O find(List<O> list, String key, int id) {
        for (O o : list) if (o.i(key) == id) return o;
        return null;
    }

    Set<Integer> friends(int uid) {
        O u = users.get(uid);
        return u == null ? Set.of() : u.g("_friends");
    }

    boolean member(int gid, int uid) {
        O g = groups.get(gid);
        return g != null && g.<List<Integer>>g("_members").contains(uid);
    }

    // ---- long poll

    int ts(int uid) {
        return ts.getOrDefault(uid, 1);
    }

    void push(int uid, Object... update) {
        int t = ts(uid) + 1;
        ts.put(uid, t);
        List<Object[]> log = events.computeIfAbsent(uid, k -> new ArrayList<>());
        log.add(new Object[]{t, Arrays.asList(update)});
        if (log.size() > 500) log.remove(0);
        notifyAll();
    }

    // ---- JSON writer: keys starting with '_' and null values are left out, booleans become 0/1,
    // text is written as raw UTF-8 (the client's reader knows no \\u escapes)

    static String json(Object v) {
        StringBuilder sb = new StringBuilder();
        json(sb, v);
        return sb.toString();
    }

    static void json(StringBuilder sb, Object v) {
        if (v instanceof Map) {
            sb.append('{');
            int n = 0;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                String k = e.getKey().toString();
                if (k.startsWith("_") || e.getValue() == null) continue;
                if (n++ > 0) sb.append(',');
                str(sb, k);
                sb.append(':');
                json(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof Collection) {
            sb.append('[');
            int n = 0;
            for (Object o : (Collection<?>) v) {
                if (o == null) continue;
                if (n++ > 0) sb.append(',');
                json(sb, o);
            }
            sb.append(']');
        } else if (v instanceof Boolean) {
            sb.append((Boolean) v ? 1 : 0);
        } else if (v instanceof Number) {
            sb.append(v);
        } else {
            str(sb, String.valueOf(v));
        }
    }

    static void str(StringBuilder sb, String s) {
        sb.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c == '\n') sb.append("\\n");
            else if (c == '\r') sb.append("\\r");
            else if (c == '\t') sb.append("\\t");
            else if (c >= ' ') sb.append(c);
        }
        sb.append('"');
    }

    // ---- seed

    private O addUser(int uid, String first, String last, int sex, String bdate, int country, int city, String uni, String grad, int online, String status) {
        O u = new O("uid", uid, "first_name", first, "last_name", last, "nickname", "", "sex", sex, "bdate", bdate, "city", city, "country", country,
                "photo", img("u" + uid, 50, 50), "photo_rec", img("u" + uid, 50, 50), "photo_medium", img("u" + uid, 100, 100), "photo_big", img("u" + uid, 200, 200),
                "mobile_phone", "+7 900 000-00-0" + uid, "university_name", uni, "faculty_name", uni.isEmpty() ? "" : "Faculty of Physics", "graduation", grad.isEmpty() ? "0" : grad, "online", online,
                "_email", "user" + uid + "@example.com", "_pass", "pass" + uid, "_status", status, "_friends", new TreeSet<Integer>(), "_in", new TreeSet<Integer>(),
                "_fave", new ArrayList<Integer>(), "_closed", false, "_app", true, "_hash", hex(12));
        users.put(uid, u);
        return u;
    }

    private void friends(int a, int b) {
        friends(a).add(b);
        friends(b).add(a);
    }

    private void addGroup(int gid, String name, Integer... members) {
        groups.put(gid, new O("gid", gid, "name", name, "screen_name", "club" + gid, "is_closed", 0, "type", "group",
                "photo", img("g" + gid, 50, 50), "photo_medium", img("g" + gid, 100, 100), "photo_big", img("g" + gid, 200, 200),
                "_members", new ArrayList<>(List.of(members))));
    }

    O addMsg(int from, int peer, int date, String body, boolean read, List<Object> att, List<Integer> fwd) {
        O m = new O("mid", id(), "date", date, "title", " ... ", "body", body, "_from", from, "_peer", peer, "_read", read,
                "_att", att, "_fwd", fwd, "_del", new HashSet<Integer>());
        msgs.add(m);
        return m;
    }

    O addPost(int to, int from, int date, String text, Object... att) {
        O p = new O("id", id(), "to_id", to, "from_id", from, "date", date, "text", text,
                "_att", new ArrayList<>(List.of(att)), "_likes", new LinkedHashSet<Integer>(), "_comments", new ArrayList<O>());
        posts.add(p);
        return p;
    }

    O comment(List<O> to, int from, int date, String text) {
        O c = new O("_id", id(), "_from", from, "date", date, "_text", text);
        to.add(c);
        return c;
    }

    O addAlbum(int owner, String title, String descr, int privacy) {
        O a = new O("aid", String.valueOf(id()), "owner_id", owner, "title", title, "description", descr, "privacy", privacy,
                "comment_privacy", 0, "created", ago(5000), "updated", ago(100), "_cover", 0);
        albums.add(a);
        return a;
    }

    O addPhoto(int owner, String aid, int date, String text, byte[] data) {
        int pid = id();
        O p = new O("pid", String.valueOf(pid), "aid", aid, "owner_id", owner, "src", img("ph" + pid, 130, 98), "src_big", img("ph" + pid, 320, 240),
                "src_small", img("ph" + pid, 75, 56), "text", text, "created", date,
                "_likes", new LinkedHashSet<Integer>(), "_comments", new ArrayList<O>(), "_tags", new ArrayList<O>(), "_data", data);
        photos.add(p);
        return p;
    }

    O tag(O photo, int uid, int placer, boolean viewed) {
        O t = new O("uid", uid, "tag_id", id(), "placer_id", placer, "tagged_name", name(uid), "date", photo.i("created"),
                "x", 10, "y", 10, "x2", 60, "y2", 60, "viewed", viewed ? 1 : 0);
        photo.<List<O>>g("_tags").add(t);
        return t;
    }

    O addAudio(int owner, String artist, String title, int seconds, String text, int album, String ext, byte[] data) {
        int aid = id();
        O a = new O("aid", String.valueOf(aid), "owner_id", owner, "artist", artist, "title", title, "duration", seconds,
                "url", base + "/audio/" + owner + "_" + aid + "." + ext, "_data", data);
        if (text != null) {
            int lid = id();
            lyrics.put(lid, text);
            a.put("lyrics_id", lid);
        }
        if (album > 0) a.put("album", album);
        audios.add(0, a);
        return a;
    }

    O addDoc(int owner, String title, byte[] data) {
        int did = id();
        String ext = title.substring(title.lastIndexOf('.') + 1).toLowerCase();
        O d = new O("did", did, "owner_id", owner, "title", title, "size", data.length, "ext", ext,
                "url", base + "/doc/" + owner + "_" + did + "/" + title.replaceAll("[^\\w.-]", "_"), "_data", data);
        docs.add(d);
        return d;
    }

    O addNote(int owner, String title, String text, int date) {
        O n = new O("nid", id(), "uid", owner, "title", title, "date", date, "_text", text, "_comments", new ArrayList<O>());
        notes.add(n);
        return n;
    }

    private void seed() {
        addUser(1, "Ivan", "Petrov", 2, "12.4.1985", 1, 1, "Moscow State University", "2007", 1, "Testing the phone client");
        addUser(2, "Anna", "Smirnova", 1, "3.9.1988", 1, 2, "Saint Petersburg State University", "2010", 1, "On holiday");
        addUser(3, "Pavel", "Sidorov", 2, "21.1.1983", 2, 3, "", "", 0, "");
        addUser(4, "Olga", "Ivanova", 1, "7.7.1990", 3, 4, "", "", 0, "Hello!");
        addUser(5, "Dmitry", "Kozlov", 2, "1.1.1980", 1, 1, "", "", 1, "Wall closed");
        addUser(6, "Мария", "Волкова", 1, "15.5.1992", 1, 2, "", "", 0, "Привет всем");
        user(4).put("_app", false);
        user(5).put("_closed", true);
        friends(1, 2);
        friends(1, 3);
        friends(1, 5);
        friends(2, 3);
        friends(2, 4);
        friends(3, 6);
        user(1).<Set<Integer>>g("_in").addAll(List.of(4, 6));
        user(1).<List<Integer>>g("_fave").addAll(List.of(3, 6));
        user(2).<List<Integer>>g("_fave").add(1);
        addGroup(1, "Mystiq Club", 1, 2, 3);
        addGroup(2, "Java ME Developers", 4, 1);
        addGroup(3, "Photo Club", 2, 3, 6);
        chats.put(1, new O("_title", "Weekend plans", "_members", List.of(1, 2, 3)));

        // photos: albums, profile photos (aid -6), tags, comments, likes
        O summer = addAlbum(1, "Summer", "Sea and sun", 0), city = addAlbum(1, "City", "Streets of Moscow", 1);
        O trip = addAlbum(2, "Trip", "Our trip to Kiev", 0), work = addAlbum(3, "Work", "", 0);
        addAlbum(5, "Private", "", 3);
        O p1 = addPhoto(1, summer.s("aid"), ago(3000), "At the beach", null);
        addPhoto(1, summer.s("aid"), ago(2900), "Sunset", null);
        O p3 = addPhoto(1, summer.s("aid"), ago(400), "Sand castle", null);
        addPhoto(1, city.s("aid"), ago(5000), "Red Square", null);
        addPhoto(1, city.s("aid"), ago(4000), "Metro", null);
        addPhoto(1, "-6", ago(9000), "", null);
        addPhoto(1, "-6", ago(8000), "", null);
        O t1 = addPhoto(2, trip.s("aid"), ago(600), "Kiev at night", null);
        O t2 = addPhoto(2, trip.s("aid"), ago(500), "All of us", null);
        addPhoto(2, trip.s("aid"), ago(450), "Train", null);
        O w1 = addPhoto(3, work.s("aid"), ago(700), "My desk", null);
        addPhoto(5, albums.get(4).s("aid"), ago(700), "", null);
        summer.put("_cover", p1.i("pid"));
        tag(p1, 1, 1, true);
        tag(p3, 3, 1, false);
        tag(t2, 1, 2, false);
        tag(t2, 2, 2, true);
        tag(w1, 3, 3, true);
        comment(p1.g("_comments"), 2, ago(2000), "Beautiful!");
        comment(p1.g("_comments"), 1, ago(1900), "Thank you");
        comment(t2.g("_comments"), 3, ago(400), "Great company");
        p1.<Set<Integer>>g("_likes").addAll(List.of(2, 3));
        t1.<Set<Integer>>g("_likes").add(1);

        // audio
        O fav = new O("album_id", id(), "owner_id", 1, "title", "Favourites"), road = new O("album_id", id(), "owner_id", 2, "title", "Road");
        audioAlbums.addAll(List.of(fav, road));
        O a1 = addAudio(1, "Ivan's Band", "Morning", 4, "Wake up, wake up\nThe sun is up", 0, "wav", null);
        addAudio(1, "The Testers", "Long Poll Blues", 5, null, fav.i("album_id"), "wav", null);
        addAudio(1, "Midlet", "Small Screen", 6, "Small screen, big world", fav.i("album_id"), "wav", null);
        addAudio(2, "Anna", "Road Song", 5, null, road.i("album_id"), "wav", null);
        addAudio(2, "Кино", "Звезда", 4, "Песня без слов", 0, "wav", null);
        addAudio(-1, "Mystiq Club", "Anthem", 5, null, 0, "wav", null);

        // docs
        O d1 = addDoc(1, "readme.txt", "Mystiq stand-in document.\nIt is a plain text file.\n".getBytes());
        addDoc(1, "scheme.png", Media.png(160, 120, 7, "42"));
        addDoc(-2, "midp-guide.txt", "MIDP 2.0 quick guide.\n".getBytes());

        // notes
        O n1 = addNote(1, "First note", "This is my <b>first</b> note.\nSecond line.", ago(6000));
        addNote(1, "Shopping list", "Bread\nMilk\nBatteries", ago(300));
        addNote(2, "Trip notes", "Kiev is <i>beautiful</i>.", ago(800));
        comment(n1.g("_comments"), 2, ago(5000), "Good note");

        // poll
        O poll = new O("poll_id", id(), "owner_id", 1, "created", ago(700), "question", "Where shall we go this summer?", "_answers",
                new ArrayList<O>(List.of(new O("id", id(), "text", "To the sea"), new O("id", id(), "text", "To the mountains"), new O("id", id(), "text", "Stay in town"))),
                "_votes", new HashMap<Integer, Integer>());
        polls.add(poll);
        List<O> ans = poll.g("_answers");
        poll.<Map<Integer, Integer>>g("_votes").putAll(Map.of(2, ans.get(0).i("id"), 3, ans.get(1).i("id")));

        // walls
        O w = addPost(1, 1, ago(2500), "Hello from Mystiq!");
        w.<Set<Integer>>g("_likes").addAll(List.of(2, 3));
        comment(w.g("_comments"), 2, ago(2400), "Nice!");
        comment(w.g("_comments"), 3, ago(2300), "Welcome");
        O b = addPost(1, 2, ago(1500), "Happy birthday, Ivan!");
        b.<Set<Integer>>g("_likes").add(1);
        comment(b.g("_comments"), 1, ago(1400), "Thanks!");
        addPost(1, 1, ago(700), "Where shall we go this summer?", "poll1_" + poll.i("poll_id"));
        addPost(1, 1, ago(400), "My new photo", "photo1_" + p3.i("pid"));
        addPost(1, 1, ago(300), "Nice song", "audio1_" + a1.i("aid"));
        addPost(1, 1, ago(200), "Read my note", "note1_" + n1.i("nid"));
        O t = addPost(2, 2, ago(550), "Back from the trip", "photo2_" + t2.i("pid"));
        t.<Set<Integer>>g("_likes").add(1);
        O rp = addPost(1, 1, ago(100), "Look at this");
        rp.put("copy_owner_id", 2);
        rp.put("copy_post_id", t.i("id"));
        rp.<List<Object>>g("_att").add("photo2_" + t2.i("pid"));
        addPost(2, 3, ago(90), "See you tomorrow");
        addPost(3, 3, ago(1200), "Working on the report", "doc1_" + d1.i("did"));
        addPost(5, 5, ago(1000), "Private thoughts");
        addPost(-1, -1, ago(1800), "Welcome to the Mystiq Club!",
                new O("type", "link", "link", new O("url", "http://example.com/mystiq", "title", "Mystiq home page", "description", "")));
        addPost(-1, 2, ago(160), "Hi all");
        addPost(-3, -3, ago(650), "Photo of the week", "photo2_" + t1.i("pid"));

        // messages, dialogs, a group chat
        addMsg(2, 1, ago(300), "Hi Ivan! How are you?", true, List.of(), List.of());
        addMsg(1, 2, ago(290), "Fine, thanks. Testing the new client.", true, List.of(), List.of());
        addMsg(3, 1, ago(1000), "Please send me the report.", true, List.of(), List.of());
        addMsg(1, 3, ago(900), "Here it is.", true, List.of("doc1_" + d1.i("did")), List.of());
        O c1 = addMsg(2, CHAT + 1, ago(120), "Where do we meet on Saturday?", true, List.of(), List.of());
        O c2 = addMsg(3, CHAT + 1, ago(100), "At the park, at noon.", false, List.of(), List.of());
        addMsg(3, 1, ago(60), "Look at my desk", false, List.of("photo3_" + w1.i("pid")), List.of());
        addMsg(6, 1, ago(30), "Привет! Это сообщение по-русски.", false, List.of(), List.of());
        addMsg(2, 1, ago(20), "Did you see the photos from the trip?", false, List.of("photo2_" + t1.i("pid")), List.of());
        addMsg(2, 1, ago(10), "Forwarding Pavel's answer", false, List.of(), List.of(c1.i("mid"), c2.i("mid")));
        addMsg(1, 2, ago(5), "Listen to this track", false, List.of("audio1_" + a1.i("aid")), List.of());
    }
}
