/*
 * Holds one comment parsed from either of two response shapes and renders it as author name, date
 * and text.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import app.WidgetOptions;

public final class Comment {

    public static Comment[] toArray(Vector commentData) {
        if (commentData != null) {
            final Comment[] comments = new Comment[commentData.size()];
            for (int i = comments.length - 1; i >= 0; --i) {
                comments[i] = new Comment((Hashtable) commentData.elementAt(i));
            }
            return comments;
        }
        return null;
    }
    
    private final int id;
    private final int date;
    private final User user;
    private final String text;

    private Comment(Hashtable props) {
        // Tables with cid take the author from from_id, falling back to uid when from_id is absent
        // or negative; others use id and uid directly.
        if (props.containsKey("cid")) {
            this.id = WidgetOptions.toInt(props.get("cid"), 0);
            int from = WidgetOptions.toInt(props.get("from_id"), -1);
            if (from < 0) {
                from = WidgetOptions.toInt(props.get("uid"), 0);
            }
            this.user = new User(from);
        } else {
            this.id = WidgetOptions.toInt(props.get("id"), 0);
            this.user = new User(WidgetOptions.toInt(props.get("uid"), 0));
        }
        this.date = WidgetOptions.toInt(props.get("date"), 0);
        String body;
        // The body comes from message, or from text when message is missing, and has links
        // stripped by WallPost.stripLinks.
        if ((body = (String) props.get("message")) == null) {
            body = (String) props.get("text");
        }
        this.text = WallPost.stripLinks(body);
    }

    public final int getId() {
        return id;
    }

    /**
     * Passes a user table on to the author's User.update.
     */
    public final void updateUser(Hashtable props) {
        user.update(props);
    }

    public final User getUser() {
        return this.user;
    }

    /**
     * The header holds the author name and formatted date split by a newline; the body follows
     * after a further line break.
     */
    public final Component createView(int colWidth) {
        final TextFlow flow;
        (flow = new TextFlow(colWidth)).addText(new StringBuffer().append(this.user.getName())
                .append('\n').append(WidgetOptions.formatDateTime(this.date)).toString(),
                513, 2);
        flow.newLine();
        flow.addText(this.text);
        flow.setValue(this);
        return flow;
    }
}
