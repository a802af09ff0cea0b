/*
 * Builds request URLs for a remote social network API and queues them for a single background
 * worker thread. Each public method turns its arguments into parallel key and value arrays, either
 * for a direct method call through buildRequest, or as an "execute" code string built with
 * formatApiCall and quoteString and sent as the "code" parameter. Every path ends in enqueue,
 * which appends to the shared pendingRequests vector. The constructor loads the credentials and
 * starts a thread that runs run(). That loop executes idle requests with the shared Session, drops
 * finished ones, and clears the queue when the session is invalidated.
 */
package unnamed;

import app.Localization;
import app.Settings;
import app.WidgetOptions;
import java.util.Hashtable;
import java.util.Vector;

public final class VkApi implements Runnable {
    /**
     * Read from setting 0 by the constructor and by resetCredentials, and sent as the "email"
     * parameter by every login method.
     */
    private String email;
    /**
     * Decoded from the bytes of setting 1 through WidgetOptions.decodeInverted, and sent as the
     * "pass" parameter alongside email.
     */
    private String password;
    /**
     * Shared by the worker thread, which passes it to each request's execute, and by callers:
     * login and logout reset it, and some methods read its user id into their parameters.
     */
    private final Session session;
    /**
     * Used only by run, which waits on it for 250 ms when a pass dispatched nothing; enqueue never
     * touches it.
     */
    private final Signal throttle;
    /**
     * Work queue shared by the callers' threads, which append through enqueue, and the worker
     * thread, which executes and removes entries; each Vector call is synchronized on its own.
     */
    private final Vector pendingRequests;
    /**
     * Splits on spaces into the four tokens {from}, {to}, {type}, {id}, in that order, so every
     * replacement array paired with it must list its values in the same order.
     */
    private static final String[] URL_PLACEHOLDERS = WidgetOptions.split("{from} {to} {type} {id}", ' ');

    /**
     * These overloads build the arrays of one to five strings used as parallel key and value
     * lists; key i is paired with value i, so both arrays in a call must have the same length.
     */
    private static String[] effect(String s1) {
        return new String[]{s1};
    }

    private static String[] effect(String s1, String s2) {
        return new String[]{s1, s2};
    }

    private static String[] effect(String s1, String s2, String s3) {
        return new String[]{s1, s2, s3};
    }

    private static String[] effect(String s1, String s2, String s3, String s4) {
        return new String[]{s1, s2, s3, s4};
    }

    private static String[] effect(String s1, String s2, String s3, String s4, String s5) {
        return new String[]{s1, s2, s3, s4, s5};
    }

    /**
     * The key and value arrays may both be null, as in getLongPollServer and getStatus, for a
     * method with no parameters.
     */
    private static UrlBuilder buildRequest(String method, String[] query, String[] values) {
        return buildRequest(method, new QueryArguments(query, values));
    }

    private static UrlBuilder buildRequest(String method, QueryArguments queryArguments) {
        // The method name is appended as-is after the literal token "{vk_api}&method=". For
        // example, "status.get" gives "{vk_api}&method=status.get".
        return new UrlBuilder(new StringBuffer().append("{vk_api}&method=").append(method).toString(), queryArguments);
    }

    // Wraps a value in double quotes as a string literal for execute code.
    private static String quoteString(String s) {
        // String.valueOf turns a null argument into the four letters null, so null is quoted as
        // "null" rather than failing.
        String value = String.valueOf(s);
        StringBuffer sb = new StringBuffer(value.length() + 2);
        sb.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Only double quotes and backslashes are escaped, each by a preceding backslash. For
            // example, a"b\c becomes "a\"b\\c", and all other characters are copied unchanged.
            if (c == '"' || c == '\\') {
                sb.append('\\');
            }
            sb.append(c);
        }
        sb.append('"');
        return sb.toString();
    }

    // Builds an "API.method({...})" call for execute code; arguments are written in reverse order.
    private static String formatApiCall(String method, String[] keys, String[] values) {
        // Both arrays must be non-null and of equal length, or an IllegalArgumentException is
        // thrown. Values are inserted verbatim, so callers pass numbers raw and wrap text with
        // quoteString first; keys are not escaped.
        if (keys != null && values != null && keys.length == values.length) {
            StringBuffer url = new StringBuffer("API.");
            url.append(method).append('(').append('{');
            // Walking from the last index backwards, keys {"a","b"} with values {"1","\"x\""} give
            // API.m({"b":"x","a":1}).
            for (int i = keys.length - 1; i >= 0; i--) {
                url.append('"').append(keys[i]).append('"');
                url.append(':').append(values[i]);
                // The comma goes between entries only, so nothing follows the entry with index 0.
                if (i != 0) {
                    url.append(',');
                }
            }
            url.append('}').append(')');
            return url.toString();
        }
        throw new IllegalArgumentException("VkProtocol.formAPIFunc");
    }

    public VkApi() {
        this.email = Settings.getString(0);
        this.password = WidgetOptions.decodeInverted(Settings.getBytes(1));
        this.session = new Session(this);
        this.throttle = new Signal();
        this.pendingRequests = new Vector();
        // The worker thread starts last, after session and pendingRequests are assigned, so run
        // never sees them unset.
        new Thread(this).start();
    }

    /**
     * Rereads both settings. Requests already queued keep the strings they were built with,
     * because only these fields are reassigned.
     */
    public final void resetCredentials() {
        this.email = Settings.getString(0);
        this.password = WidgetOptions.decodeInverted(Settings.getBytes(1));
    }

    public final boolean isSessionReady() {
        return this.session.isAuthorized();
    }

    /**
     * Returns the session's user id, not a state code.
     */
    public final int getSessionState() {
        return this.session.getUserId();
    }

    public final Session getSession() {
        return this.session;
    }

    /**
     * Resets the session, then queues an AppAuthRequest whose main URL is "{login}" and whose
     * fallback is "{login_f}", both with the same credentials. The dialog is dismissed as soon as
     * the request is queued, not when it finishes, because enqueue only appends.
     */
    public final void login(ResponseListener listener) {
        Dialog dlg = Dialog.createDefault();
        DisplayManager.show(dlg);
        this.session.reset();
        String[] keys = effect("email", "pass");
        String[] values = effect(this.email, this.password);
        UrlBuilder fallback = new UrlBuilder("{login_f}", new QueryArguments(keys, values));
        UrlBuilder request = new UrlBuilder("{login}", new QueryArguments(keys, values));
        enqueue(new AppAuthRequest(listener, request,  fallback));
        DisplayManager.dismiss(dlg);
    }

    /**
     * Same as login, except that the caller's URL replaces "{login}" as the main request; the
     * fallback is still "{login_f}".
     */
    public final void loginWith(String loginUrl, ResponseListener listener) {
        Dialog dlg = Dialog.createDefault();
        DisplayManager.show(dlg);
        this.session.reset();
        String[] keys = effect("email", "pass");
        String[] values = effect(this.email, this.password);
        UrlBuilder fallback = new UrlBuilder("{login_f}", new QueryArguments(keys, values));
        UrlBuilder request = new UrlBuilder(loginUrl, new QueryArguments(keys, values));
        enqueue(new AppAuthRequest(listener, request,  fallback));
        DisplayManager.dismiss(dlg);
    }

    /**
     * Only clears local session state, with no request queued. A non-null listener is called at
     * once on the caller's thread with two nulls.
     */
    public final void logout(ResponseListener listener) {
        this.session.reset();
        if (listener != null) {
            listener.onResult(null,  null);
        }
    }

    /**
     * Queues a plain request to "{login_f}" with no listener and, unlike login, does not reset the
     * session first.
     */
    public final void loginFallback() {
        String[] keys = effect("email", "pass");
        String[] values = effect(this.email, this.password);
        UrlBuilder request = new UrlBuilder("{login_f}", new QueryArguments(keys, values));
        enqueue(new ApiRequest(request,  null));
    }

    public final void sendMessage(ResponseListener listener, int userId, int chatId, String msg, boolean incoming, String attachment) {
        // A positive chatId wins over userId and also switches the key. userId 5 with chatId 12
        // sends chat_id=12, while chatId 0 sends uid=5.
        if (chatId > 0) {
            userId = chatId;
        }
        // The incoming flag is used twice: as the type value and as the request's async flag. The
        // title comes from localized string 106.
        send(buildRequest("messages.send", effect(chatId > 0 ? "chat_id" : "uid", "message", "type", "title", "attachment"), effect(String.valueOf(userId), msg, incoming ? "1" : "0", Localization.getString(106), attachment)), listener, incoming);
    }

    public final void deleteMessage(ResponseListener listener, int id) {
        send(buildRequest("messages.delete", effect("mid"), effect(String.valueOf(id))), listener, false);
    }

    public final void postToWall(ResponseListener listener, int ownerId, String content, String attachment) {
        send(buildRequest("wall.post", effect("owner_id", "message", "attachment"), effect(String.valueOf(ownerId), content, attachment)), listener, false);
    }

    public final void deleteWallPost(ResponseListener listener, int postId, int authorId) {
        send(buildRequest("wall.delete", effect("post_id", "owner_id"), effect(String.valueOf(postId), String.valueOf(authorId))), listener, false);
    }

    public final void getMessageById(ResponseListener listener, String mid) {
        // Runs messages.getById with the id quoted and preview_length 0. It returns a two-element
        // array: the profiles for the messages' uid values first, then the messages.
        String fmt = new StringBuffer().append("var m=").append(formatApiCall("messages.getById", effect("mids", "preview_length"), effect(quoteString(mid), "0"))).append(';').append("return [API.getProfiles({\"uids\":m@.uid}),m];").toString();
        sendQuery(fmt, listener, false);
    }

    public final void getMessages(ResponseListener listener, String filter, int from, int count, String ids) {
        fetchMessages(listener, filter, from, count, "get", ids);
    }

    public final void getDialogs(ResponseListener listener, int from, int count) {
        fetchMessages(listener, "0", from, count, "getDialogs", "");
    }

    private void fetchMessages(ResponseListener listener, String filter, int from, int count, String suffix, String filters) {
        // The filter goes in unquoted as the "out" value, so it must already be valid code, such
        // as "0". The filters string is quoted. The suffix picks messages.get or
        // messages.getDialogs, and each result comes back paired with the senders' profiles.
        String fmt = new StringBuffer().append("var m=").append(formatApiCall(new StringBuffer().append("messages.").append(suffix).toString(), effect("out", "offset", "count", "preview_length", "filters"), effect(filter, String.valueOf(from), String.valueOf(count), "0", quoteString(filters)))).append(';').append("return [API.getProfiles({\"uids\":m@.uid,\"fields\":\"first_name,last_name,uid,photo_rec\"}),m];").toString();
        sendQuery(fmt, listener, false);
    }

    public final void getHistory(ResponseListener listener, int ownerId, int from, int count) {
        // A negative ownerId selects chat_id and sends its absolute value. For example, -7 gives
        // chat_id 7, while 7 gives uid 7.
        String fmt = new StringBuffer().append("var m=").append(formatApiCall("messages.getHistory", effect(ownerId < 0 ? "chat_id" : "uid", "offset", "count"), effect(String.valueOf(Math.abs(ownerId)), String.valueOf(from), String.valueOf(count)))).append(';').append("return [API.getProfiles({\"uids\":m@.from_id,\"fields\":\"first_name,last_name,uid,photo_rec\"}),m];").toString();
        sendQuery(fmt, listener, false);
    }

    public final void searchMessages(ResponseListener listener, String query, int offset, int limit) {
        // Nests two calls: the mid values from messages.search are fed straight into
        // messages.getById, so a single execute request returns both the profiles and the full
        // messages.
        String fmt = new StringBuffer().append("var m=API.messages.getById({\"mids\":(").append(formatApiCall("messages.search", effect("q", "offset", "count"), effect(quoteString(query), String.valueOf(offset), String.valueOf(limit)))).append(")@.mid,\"preview_length\":0});").append("return [API.getProfiles({\"uids\":m@.uid}),m];").toString();
        sendQuery(fmt, listener, false);
    }

    public final void getLongPollServer(ResponseListener listener) {
        send(buildRequest("messages.getLongPollServer",  null,  null), listener, false);
    }

    public final void getWallPosts(ResponseListener listener, int ownerId, int offset, int limit, String type) {
        String[] keys = effect("owner_id", "offset", "count", "filter");
        // The filter type is the only text value here, so it alone goes through quoteString; the
        // numeric ids and offsets go in raw.
        String[] values = effect(String.valueOf(ownerId), String.valueOf(offset), String.valueOf(limit), quoteString(type));
        String fmt = new StringBuffer().append("var w=").append(formatApiCall("wall.get", keys, values)).append(';').append("return [API.getProfiles({\"uids\":w@.from_id}),w];").toString();
        sendQuery(fmt, listener, false);
    }

    public final void getPhotoDetails(ResponseListener listener, int photoId, int ownerId, int offset, int count) {
        String sOwner = String.valueOf(ownerId);
        // Chains four calls: comments, tags, one-entry like list and like state. It returns
        // [commenters' profiles, tags, comments, [like count, liked flag]]; likes.getList asks for
        // count 1 since only l.count is used.
        String fmt = new StringBuffer().append("var c=").append(formatApiCall("photos.getComments", effect("pid", "owner_id", "offset", "count"), effect(String.valueOf(photoId), sOwner, String.valueOf(offset), String.valueOf(count)))).append(';').append("var t=").append(formatApiCall("photos.getTags", effect("pid", "owner_id"), effect(String.valueOf(photoId), sOwner))).append(';').append("var l=").append(formatApiCall("likes.getList", effect("type", "owner_id", "item_id", "count"), effect("\"photo\"", sOwner, String.valueOf(photoId), "1"))).append(';').append("var lb=").append(formatApiCall("likes.isLiked", effect("type", "owner_id", "item_id"), effect("\"photo\"", sOwner, String.valueOf(photoId)))).append(';').append("return [API.getProfiles({\"uids\":c@.from_id}),t,c,[l.count,lb]];").toString();
        sendQuery(fmt, listener, false);
    }

    public final void getProfile(ResponseListener listener, String ids) {
        fetchProfiles(listener, ids, false);
    }

    /**
     * The whole ids string is quoted as one value. The light flag reaches ApiRequest as its async
     * argument.
     */
    public final void fetchProfiles(ResponseListener listener, String ids, boolean light) {
        // The light flag is passed on as the request's async flag.
        sendQuery(new StringBuffer().append("return API.getProfiles({\"uids\":").append(quoteString(ids)).append(",\"fields\":\"first_name,last_name,uid,online,photo_rec\"});").toString(), listener, light);
    }

    public final void searchFeed(ResponseListener listener, String query, int from, int to, int limit) {
        String[] dest = URL_PLACEHOLDERS;
        // Values map onto {from}, {to}, {type}, {id}, so {to} receives from+to and {type} receives
        // the query. For example, from 20 and to 10 give {from}=20 and {to}=30.
        String[] replacements = effect(String.valueOf(from), String.valueOf(from + to), query, String.valueOf(limit));
        sendRaw(WidgetOptions.replaceAll("{data}{type}={from}-{to}&id={id}",  dest, replacements, true), listener);
    }

    public final void getEvents(ResponseListener listener, String type, int from, int to) {
        String[] dest = URL_PLACEHOLDERS;
        // {id} is filled from the session's user id at the time of the call, and {type} from the
        // caller's type.
        String[] replacements = effect(String.valueOf(from), String.valueOf(from + to), type, String.valueOf(this.session.getUserId()));
        sendRaw(WidgetOptions.replaceAll("{act}={type}&from={from}&to={to}&id={id}",  dest, replacements, true), listener);
    }

    public final void quickSearch(ResponseListener listener, String query, int from, int to) {
        // Uses its own three placeholders instead of URL_PLACEHOLDERS; {to} is again from+to.
        String[] dest = effect("{q}", "{from}", "{to}");
        String[] replacements = effect(query, String.valueOf(from), String.valueOf(from + to));
        sendRaw(WidgetOptions.replaceAll("{act}=quick_search&from={from}&to={to}&q={q}",  dest, replacements, true), listener);
    }

    public final void getUserPhotos(ResponseListener listener, String type, int from, int to, int userId) {
        // == compares references, so the key is uid only when type is the very object of the
        // literal "photos.getUserPhotos", and owner_id otherwise. Setting 25 true sends sort 0,
        // false sends 1; here to is sent unchanged as count.
        String[] keys = effect(type == "photos.getUserPhotos" ? "uid" : "owner_id", "offset", "count", "sort");
        String[] values = effect(String.valueOf(userId), String.valueOf(from), String.valueOf(to), Settings.getBool(25) ? "0" : "1");
        send(buildRequest(type, keys, values), listener, false);
    }

    public final void getNewPhotos(ResponseListener listener, int from, int to) {
        String[] dest = URL_PLACEHOLDERS;
        // Unlike getEvents, {to} receives to unchanged rather than from+to, and {type} is fixed to
        // photos_new.
        String[] replacements = effect(String.valueOf(from), String.valueOf(to), "photos_new", String.valueOf(this.session.getUserId()));
        sendRaw(WidgetOptions.replaceAll("{act}={type}&from={from}&to={to}&id={id}",  dest, replacements, true), listener);
    }

    public final void getNewsfeed(ResponseListener listener, String filter, int to) {
        // start_time is WidgetOptions.currentTimestamp() minus 259200, in whatever unit that
        // method returns.
        send(buildRequest("newsfeed.get", effect("filters", "count", "start_time"), effect(filter, String.valueOf(to), String.valueOf(WidgetOptions.currentTimestamp() - 259200))), listener, false);
    }

    public final void getWallPostById(ResponseListener listener, String postId) {
        String fmt = new StringBuffer().append("var w=").append(formatApiCall("wall.getById", effect("posts"), effect(quoteString(postId)))).append(';').append("return [API.getProfiles({\"uids\":w@.from_id}),w];").toString();
        sendQuery(fmt, listener, false);
    }

    /**
     * Only returns the builder and queues nothing, so the caller decides where it is sent.
     */
    public static UrlBuilder historyRequest() {
        return new UrlBuilder("{act}=history");
    }

    public final void updateFriendship(String type, int userId) {
        // type is compared by reference with the literal "fave". {type} is always replaced by
        // "del", so userId 42 gives "{act}=del_friend&id=42" when type is not that literal.
        String fmt = type == "fave" ? "{act}={type}_fave&id={id}" : "{act}={type}_friend&id={id}";
        String[] dest = effect("{id}", "{type}");
        String[] replacements = effect(String.valueOf(userId), "del");
        // Sent with no listener, so nothing is told of the result.
        sendRaw(WidgetOptions.replaceAll(fmt,  dest, replacements, true),  null);
    }

    public final void getFullProfile(ResponseListener listener, int uid) {
        // The fields list is sent as a one-element array holding a comma-separated string. It
        // returns [profile, its countries, its cities, status of its uid].
        String fmt = new StringBuffer().append("var i=").append(formatApiCall("getProfiles", effect("uids", "fields"), effect(String.valueOf(uid), "[\"uid,first_name,last_name,nickname,sex,bdate,country,city,photo_medium,photo_big,contacts,online,education\"]"))).append(';').append("return [i,API.getCountries({\"cids\":i@.country}),API.getCities({\"cids\":i@.city}),API.status.get({\"uid\":i@.uid})];").toString();
        sendQuery(fmt, listener, false);
    }

    public final void getNotes(ResponseListener listener, int uid, int offset, int count) {
        // Returns n[0] followed by parallel arrays of the nid, title, date, ncom and read_ncom
        // fields of n.
        String fmt = new StringBuffer().append("var n=").append(formatApiCall("notes.get", effect("uid", "offset", "count"), effect(String.valueOf(uid), String.valueOf(offset), String.valueOf(count)))).append(';').append("return [n[0],n@.nid,n@.title,n@.date,n@.ncom,n@.read_ncom];").toString();
        sendQuery(fmt, listener, false);
    }

    public final void getNoteById(ResponseListener listener, int noteId, int authorId) {
        String fmt = new StringBuffer().append("var n=").append(formatApiCall("notes.getById", effect("nid", "owner_id"), effect(String.valueOf(noteId), String.valueOf(authorId)))).append(';').append("return n;").toString();
        // The only execute call here that sets the raw flag, so HTML entities in its strings are not
        // decoded.
        sendQuery(fmt, listener, false, true);
    }

    public final void deleteNote(ResponseListener listener, int id) {
        send(buildRequest("notes.delete", effect("nid"), effect(String.valueOf(id))), listener, false);
    }

    public final void addNote(String title, String content) {
        // Sent with no listener, so success or failure is never reported back.
        send(buildRequest("notes.add", effect("title", "text"), effect(title, content)),  null, false);
    }

    public final void editNote(int id, String title, String content) {
        // Also fire-and-forget: no listener, with the note id first and title and text as given.
        send(buildRequest("notes.edit", effect("nid", "title", "text"), effect(String.valueOf(id), title, content)),  null, false);
    }

    public final void getNoteComments(ResponseListener listener, int noteId, int authorId, int offset, int count) {
        // sort is fixed at 1; the comments are returned after the profiles of their uid values.
        String fmt = new StringBuffer().append("var c=").append(formatApiCall("notes.getComments", effect("nid", "owner_id", "offset", "count", "sort"), effect(String.valueOf(noteId), String.valueOf(authorId), String.valueOf(offset), String.valueOf(count), "1"))).append(';').append("return [API.getProfiles({\"uids\":c@.uid}),c];").toString();
        sendQuery(fmt, listener, false);
    }

    public final void addNoteComment(ResponseListener listener, int noteId, int authorId, String content) {
        send(buildRequest("notes.createComment", effect("nid", "owner_id", "message"), effect(String.valueOf(noteId), String.valueOf(authorId), content)), listener, false);
    }

    public final void deleteNoteComment(ResponseListener listener, int commentId, int authorId) {
        send(buildRequest("notes.deleteComment", effect("cid", "owner_id"), effect(String.valueOf(commentId), String.valueOf(authorId))), listener, false);
    }

    public final void markAsRead(String mids, boolean incoming) {
        // The incoming flag only sets the request's async flag; it is not sent as a parameter.
        send(buildRequest("messages.markAsRead", effect("mids"), effect(mids)),  null, incoming);
    }

    public final void addPhotoComment(ResponseListener listener, int photoId, int ownerId, String content) {
        send(buildRequest("photos.createComment", effect("pid", "owner_id", "message"), effect(String.valueOf(photoId), String.valueOf(ownerId), content)), listener, false);
    }

    public final void editPhotoComment(ResponseListener listener, int photoId, int ownerId, int commentId, String content) {
        send(buildRequest("photos.editComment", effect("pid", "owner_id", "cid", "message"), effect(String.valueOf(photoId), String.valueOf(ownerId), String.valueOf(commentId), content)), listener, false);
    }

    public final void deletePhotoComment(ResponseListener listener, int photoId, int ownerId, int commentId) {
        send(buildRequest("photos.deleteComment", effect("pid", "owner_id", "cid"), effect(String.valueOf(photoId), String.valueOf(ownerId), String.valueOf(commentId))), listener, false);
    }

    public final void setWallLike(ResponseListener listener, int postId, int ownerId, boolean add, boolean publish) {
        // add picks wall.addLike or wall.deleteLike; publish becomes need_publish 1 or 0 and is
        // sent in both cases.
        send(buildRequest(add ? "wall.addLike" : "wall.deleteLike", effect("post_id", "owner_id", "need_publish"), effect(String.valueOf(postId), String.valueOf(ownerId), publish ? "1" : "0")), listener, false);
    }

    public final void getWallComments(ResponseListener listener, int postId, int ownerId, int offset, int count) {
        String fmt = new StringBuffer().append("var c=").append(formatApiCall("wall.getComments", effect("post_id", "owner_id", "offset", "count"), effect(String.valueOf(postId), String.valueOf(ownerId), String.valueOf(offset), String.valueOf(count)))).append(';').append("return [API.getProfiles({\"uids\":c@.uid}),c];").toString();
        sendQuery(fmt, listener, false);
    }

    public final void addWallComment(ResponseListener listener, int postId, int ownerId, String content) {
        send(buildRequest("wall.addComment", effect("post_id", "owner_id", "text"), effect(String.valueOf(postId), String.valueOf(ownerId), content)), listener, false);
    }

    public final void deleteWallComment(ResponseListener listener, int ownerId, int commentId) {
        send(buildRequest("wall.deleteComment", effect("owner_id", "cid"), effect(String.valueOf(ownerId), String.valueOf(commentId))), listener, false);
    }

    public final void addFriend(ResponseListener listener, int id) {
        String[] dest = effect("{id}", "{type}");
        // Fills the same template as updateFriendship with "add", so id 9 gives
        // "{act}=add_friend&id=9".
        String[] replacements = effect(String.valueOf(id), "add");
        sendRaw(WidgetOptions.replaceAll("{act}={type}_friend&id={id}",  dest, replacements, true), listener);
    }

    public final void setStatus(String status) {
        send(buildRequest("status.set", effect("text"), effect(status)),  null, false);
    }

    public final void getStatus(ResponseListener listener) {
        send(buildRequest("status.get",  null,  null), listener, false);
    }

    public final void getBoardComments(ResponseListener listener, String action, int topicId, String commentKey) {
        String[] dest = effect("{type}", "{tid}", "{parent}");
        // The action, topic id and comment key replace {type}, {tid} and {parent}; the strings go
        // in without quoting.
        String[] replacements = effect(action, String.valueOf(topicId), commentKey);
        sendRaw(WidgetOptions.replaceAll("{act}={type}&tid={tid}&parent={parent}",  dest, replacements, true), listener);
    }

    public final void getPoll(ResponseListener listener, int pollId, int ownerId) {
        String[] keys = effect("poll_id", "owner_id");
        send(buildRequest("polls.getById", keys, effect(String.valueOf(pollId), String.valueOf(ownerId))), listener, false);
    }

    public final void votePoll(ResponseListener listener, int pollId, int ownerId, int answerId, String method) {
        // The API method name comes from the caller, so one method serves any poll call that takes
        // these three parameters.
        send(buildRequest(method, effect("poll_id", "owner_id", "answer_id"), effect(String.valueOf(pollId), String.valueOf(ownerId), String.valueOf(answerId))), listener, false);
    }

    public final void getAudio(ResponseListener listener, String audioIds, int ownerId, int albumId) {
        // A negative ownerId selects gid, a non-negative one uid, and the absolute value is sent.
        // For example, -30 gives gid=30.
        send(buildRequest("audio.get", effect("aids", ownerId < 0 ? "gid" : "uid", "album_id"), effect(audioIds, String.valueOf(Math.abs(ownerId)), String.valueOf(albumId))), listener, false);
    }

    public final void getAudioById(ResponseListener listener, String audioIds) {
        send(buildRequest("audio.getById", effect("audios"), effect(audioIds)), listener, false);
    }

    public final void getAudioIds(ResponseListener listener, int ownerId, int albumId) {
        // Returns only the aid values of the list, using the same gid or uid choice as getAudio.
        String fmt = new StringBuffer().append("var l=").append(formatApiCall("audio.get", effect(ownerId < 0 ? "gid" : "uid", "album_id"), effect(String.valueOf(Math.abs(ownerId)), String.valueOf(albumId)))).append(';').append("return l@.aid;").toString();
        sendQuery(fmt, listener, false);
    }

    public final void searchAudio(ResponseListener listener, String query, int offset, int limit) {
        send(buildRequest("audio.search", effect("q", "offset", "count"), effect(query, String.valueOf(offset), String.valueOf(limit))), listener, false);
    }

    public final void getLyrics(ResponseListener listener, int lyricsId) {
        send(buildRequest("audio.getLyrics", effect("lyrics_id"), effect(String.valueOf(lyricsId))), listener, false);
    }

    public final void addAudio(int audioId, int ownerId) {
        String[] keys = effect("aid", "oid");
        send(buildRequest("audio.add", keys, effect(String.valueOf(audioId), String.valueOf(ownerId))),  null, false);
    }

    public final void deleteAudio(int audioId) {
        // The owner is always the session's current user id, read at the moment the request is
        // built.
        send(buildRequest("audio.delete", effect("aid", "oid"), effect(String.valueOf(audioId), String.valueOf(this.session.getUserId()))),  null, false);
    }

    public final void editAudio(ResponseListener listener, int audioId, int ownerId, String artist, String title, String text) {
        send(buildRequest("audio.edit", effect("aid", "oid", "artist", "title", "text"), effect(String.valueOf(audioId), String.valueOf(ownerId), artist, title, text)), listener, false);
    }

    public final void getAudioAlbums(ResponseListener listener, int ownerId, int offset, int limit) {
        // The owner sign picks gid or uid exactly as in getAudio.
        send(buildRequest("audio.getAlbums", effect(ownerId < 0 ? "gid" : "uid", "offset", "count"), effect(String.valueOf(Math.abs(ownerId)), String.valueOf(offset), String.valueOf(limit))), listener, false);
    }

    public final void addAudioAlbum(ResponseListener listener, String title) {
        send(buildRequest("audio.addAlbum", effect("title"), effect(title)), listener, false);
    }

    public final void editAudioAlbum(ResponseListener listener, String title, int albumId) {
        send(buildRequest("audio.editAlbum", effect("title", "album_id"), effect(title, String.valueOf(albumId))), listener, false);
    }

    public final void deleteAudioAlbum(ResponseListener listener, int id) {
        send(buildRequest("audio.deleteAlbum", effect("album_id"), effect(String.valueOf(id))), listener, false);
    }

    public final void getPhotoAlbums(ResponseListener listener, int ownerId) {
        String fmt = new StringBuffer().append("var a=").append(formatApiCall("photos.getAlbums", effect("uid"), effect(String.valueOf(ownerId)))).append(';').append("return [a@.aid,a@.thumb_id];").toString();
        sendQuery(fmt, listener, false);
    }

    public final void getAlbumPhotos(ResponseListener listener, int ownerId, String albumIds, String photoIds) {
        // The owner id is wrapped in quotes by hand, since its digits need no escaping. The album
        // and photo ids go through quoteString, and the result is [photos, albums].
        String fmt = new StringBuffer().append("var a=").append(formatApiCall("photos.getAlbums", effect("uid", "aids"), effect(new StringBuffer().append('\"').append(String.valueOf(ownerId)).append('\"').toString(), quoteString(albumIds)))).append(';').append("var t=").append(formatApiCall("photos.getById", effect("photos"), effect(quoteString(photoIds)))).append(';').append("return [t,a];").toString();
        sendQuery(fmt, listener, false);
    }

    public final void getPhotoIds(ResponseListener listener, int ownerId, int albumId) {
        // Both ids are quoted by hand as string values; the call returns only the pid values.
        String fmt = new StringBuffer().append("var p=").append(formatApiCall("photos.get", effect("uid", "aid"), effect(new StringBuffer().append('\"').append(String.valueOf(ownerId)).append('\"').toString(), new StringBuffer().append('\"').append(String.valueOf(albumId)).append('\"').toString()))).append(';').append("return p@.pid;").toString();
        sendQuery(fmt, listener, false);
    }

    public final void getPhotoById(ResponseListener listener, String photoIds) {
        send(buildRequest("photos.getById", effect("photos"), effect(photoIds)), listener, false);
    }

    public final void createPhotoAlbum(ResponseListener listener, String title, String description, int privacy, int commentPrivacy) {
        send(buildRequest("photos.createAlbum", effect("title", "description", "privacy", "comment_privacy"), effect(title, description, String.valueOf(privacy), String.valueOf(commentPrivacy))), listener, false);
    }

    public final void editPhotoAlbum(ResponseListener listener, int albumId, String title, String description, int privacy) {
        // Keys are listed title-first with aid last, and the values follow the same order.
        send(buildRequest("photos.editAlbum", effect("title", "description", "privacy", "aid"), effect(title, description, String.valueOf(privacy), String.valueOf(albumId))), listener, false);
    }

    public final void makePhotoCover(int photoId, int albumId) {
        String[] keys = effect("pid", "aid");
        // Fire-and-forget: the photo and album ids are sent with no listener.
        send(buildRequest("photos.makeCover", keys, effect(String.valueOf(photoId), String.valueOf(albumId))),  null, false);
    }

    public final void deletePhotoAlbum(ResponseListener listener, int id) {
        send(buildRequest("photos.deleteAlbum", effect("aid"), effect(String.valueOf(id))), listener, false);
    }

    public final void movePhoto(ResponseListener listener, int id, int targetAid) {
        send(buildRequest("photos.move", effect("pid", "target_aid"), effect(String.valueOf(id), String.valueOf(targetAid))), listener, false);
    }

    public final void deletePhoto(ResponseListener listener, int ownerId, int id) {
        send(buildRequest("photos.delete", effect("oid", "pid"), effect(String.valueOf(ownerId), String.valueOf(id))), listener, false);
    }

    /**
     * Lets callers name any method with prebuilt arguments; it is always sent with async false.
     */
    public final void sendRequest(ResponseListener listener, String method, QueryArguments queryArguments) {
        send(buildRequest(method, queryArguments), listener, false);
    }

    /**
     * Same as above, with the arguments taken from a Hashtable through QueryArguments.
     */
    public final void sendRequest(ResponseListener listener, String method, Hashtable query) {
        send(buildRequest(method, new QueryArguments(query)), listener, false);
    }

    public final void getGroups(ResponseListener listener, int userId) {
        send(buildRequest("getGroups", effect("uid"), effect(String.valueOf(userId))), listener, false);
    }

    public final void getGroupsFull(ResponseListener listener, String groupIds) {
        send(buildRequest("getGroupsFull", effect("gids"), effect(groupIds)), listener, false);
    }

    public final void setLike(ResponseListener listener, String type, int itemId, int ownerId, boolean isLike) {
        send(buildRequest(isLike ? "likes.add" : "likes.delete", effect("item_id", "owner_id", "type"), effect(String.valueOf(itemId), String.valueOf(ownerId), type)), listener, false);
    }

    public final void getLikes(ResponseListener listener, String type, int ownerId, int itemId, int offset, int count) {
        // Returns [total like count, profiles of the users in p.users] with the listed fields; the
        // type is quoted.
        String fmt = new StringBuffer().append("var p=").append(formatApiCall("likes.getList", effect("type", "owner_id", "item_id", "offset", "count"), effect(quoteString(type), String.valueOf(ownerId), String.valueOf(itemId), String.valueOf(offset), String.valueOf(count)))).append(';').append("return [p.count,API.getProfiles({\"uids\":p.users,\"fields\":[\"first_name\",\"last_name\",\"uid\",\"online\",\"photo_medium\"]})];").toString();
        sendQuery(fmt, listener, false);
    }

    public final void getDocs(ResponseListener listener, int ownerId, int offset, int limit) {
        send(buildRequest("docs.get", effect("oid", "offset", "count"), effect(String.valueOf(ownerId), String.valueOf(offset), String.valueOf(limit))), listener, false);
    }

    public final void getDocById(ResponseListener listener, String docIds) {
        send(buildRequest("docs.getById", effect("docs"), effect(docIds)), listener, false);
    }

    public final void deleteDoc(ResponseListener listener, int ownerId, int docId) {
        send(buildRequest("docs.delete", effect("oid", "did"), effect(String.valueOf(ownerId), String.valueOf(docId))), listener, false);
    }

    private void sendRaw(String url, ResponseListener listener) {
        // The finished template is used as the whole URL, with no "{vk_api}&method=" prefix.
        send(new UrlBuilder(url),  listener, false);
    }

    private void send(UrlBuilder request, ResponseListener listener, boolean async) {
        // Every direct-call path defaults raw to false here; only getNoteById reaches the
        // four-argument form with raw true.
        send(request,  listener, async, false);
    }

    private void send(UrlBuilder request,  ResponseListener listener, boolean async, boolean raw) {
        // Requests are never executed here: the ApiRequest is only queued for the worker thread.
        enqueue(new ApiRequest(request, listener, async, raw));
    }

    private void sendQuery(String code, ResponseListener listener, boolean async) {
        sendQuery(code,  listener, async, false);
    }

    private void sendQuery(String code, ResponseListener listener, boolean async, boolean raw) {
        // The code string becomes the single "code" parameter of the execute method.
        send(buildRequest("execute", effect("code"), effect(code)), listener, async, raw);
    }

    public final void enqueue(ApiRequest entry) {
        // Only appends, with no signal to throttle, so an idle worker notices a new entry only
        // when its 250 ms wait returns.
        this.pendingRequests.addElement(entry);
    }

    // Handles at most one queued request per pass and idles when nothing was done.
    public final void run() {
        // The outer loop restarts the worker after an OutOfMemoryError: it shows the alert for
        // localized string 128 and leaves the queue as it was.
        while (true) {
            try {
                while (true) {
                    int i = 0;
                    boolean dispatched = false;
                    ApiRequest req;
                    // Each pass acts on at most one entry. With [A running, B done, C idle], the
                    // first pass removes B, and the next skips A and executes C.
                    while (i < this.pendingRequests.size()) {
                        req = (ApiRequest) this.pendingRequests.elementAt(i);
                        // Finished entries are checked before the running check, so one that
                        // succeeded, was cancelled or failed is removed rather than run again.
                        if (req.isSucceeded() || req.isCancelled() || req.hasFailed()) {
                            this.pendingRequests.removeElementAt(i);
                            dispatched = true;
                            break;
                        } else if (!req.isRunning()) {
                            // Runs on the worker thread with the shared session; the pass ends
                            // right after.
                            req.execute(this.session);
                            dispatched = true;
                            break;
                        } else {
                            i++;
                        }
                    }
                    if (!dispatched) {
                        // Waits only when the scan found nothing to remove or start.
                        this.throttle.waitFor(250L);
                    } else if (this.session.isInvalidated()) {
                        // After any action, an invalidated session empties the whole queue,
                        // running entries included, and no entry is cancelled.
                        this.pendingRequests.removeAllElements();
                    }
                }
            } catch (OutOfMemoryError oom) {
                DisplayManager.showAlert(Localization.getString(128));
            }
        }
    }
}
