/*
 * Parses a message from an API table, including its forwarded messages and attachments, and
 * renders it into a TextFlow. The constructor reads the scalar fields, then loadForwarded builds
 * nested Message objects, fetching missing sender profiles one at a time and blocking on each.
 * After that, loadAttachments merges the forwarded messages' attachments with this message's own.
 * render draws a header, recurses into forwarded messages between opening and closing markers,
 * then adds the body and the attachments that have text. applyProfiles fills in sender names
 * across the whole forwarded tree from a table keyed by uid.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import app.Icons;
import app.Localization;
import app.Mystiq;
import app.Settings;
import app.WidgetOptions;

public final class Message {

    private final int messageId;
    private final int date;
    private final String body;
    private final User sender;
    private final int readState;
    private final boolean outgoing;
    private final String title;
    private final int chatId;
    private Attachment[] allAttachments;
    private Attachment[] ownAttachments;
    private Message[] forwarded;

    private Message(Hashtable message, Hashtable profiles) {
        messageId = parseMessageId(message);
        date = WidgetOptions.toInt(message.get("date"), 0);
        body = (String) message.get("body");
        title = (String) message.get("title");
        int uid = WidgetOptions.toInt(message.get("uid"), 0);
        // The sender comes from uid, falling back to from_id when uid is missing or 0.
        if (uid == 0) {
            uid = WidgetOptions.toInt(message.get("from_id"), 0);
        }
        sender = new User(uid);
        // A missing read_state becomes -1, and isRead treats anything but 0 as read, so a message
        // without this field counts as read.
        readState = WidgetOptions.toInt(message.get("read_state"), -1);
        int tmp = WidgetOptions.toInt(message.get("out"), -1);
        // When "out" is absent, the direction is inferred by comparing the sender's uid with
        // getSessionState(); otherwise only the value 1 means outgoing.
        if (tmp < 0) {
            outgoing = sender.getUid() == Mystiq.getVK().getSessionState();
        } else {
            outgoing = tmp == 1;
        }
        chatId = WidgetOptions.toInt(message.get("chat_id"), -1);

        // The order matters because loadAttachments reads the forwarded array. Forwarded messages
        // are built with null profiles, so their own forwards are never loaded.
        loadForwarded(message, profiles);
        loadAttachments(message);
    }

    public final Component buildView(int width, ChangeListener progress) {
        return render(new TextFlow(width), false, progress);
    }

    private void loadForwarded(Hashtable message, Hashtable profiles) {
        if (profiles == null) {
            return;
        }
        Vector items = WidgetOptions.asVector(message.get("fwd_messages"));
        // Forwarded entries are either whole message tables or keys that are looked up in profiles
        // to find the message table.
        if (!WidgetOptions.isEmptyValue(items)) {
            forwarded = new Message[items.size()];
            if (items.elementAt(0) instanceof Hashtable) {
                Hashtable userCache = new Hashtable();
                Signal monitor = new Signal();
                // Fills the array from the end. For a sender not yet in the cache, it requests the
                // profile and blocks on the monitor until ForwardLoadCallback has cached and
                // applied it, so later messages from the same sender reuse the cache entry.
                for (int i = forwarded.length - 1; i >= 0; --i) {
                    forwarded[i] = new Message((Hashtable) items.elementAt(i), null);
                    Integer uid = new Integer(forwarded[i].sender.getUid());
                    if (userCache.containsKey(uid)) {
                        forwarded[i].applyProfiles(userCache);
                    } else {
                        // request the sender's profile and wait until the answer has been handled
                        Mystiq.getVK().getProfile(new ForwardLoadCallback(this, userCache, i, monitor), String.valueOf(uid));
                        monitor.await();
                    }
                }
            } else {
                for (int i = forwarded.length - 1; i >= 0; --i) {
                    forwarded[i] = new Message((Hashtable) profiles.get(items.elementAt(i)), null);
                }
            }
        }
    }

    private void loadAttachments(Hashtable message) {
        Vector attachments = WidgetOptions.asVector(message.get("attachments"));
        // "all" first receives every attachment of the forwarded messages, which already includes
        // those of their own forwards, then this message's own attachments are appended.
        Vector all = new Vector();
        if (forwarded != null) {
            for (int i = 0, n = forwarded.length; i < n; ++i) {
                forwarded[i].collectAttachments(all);
            }
        }
        Vector own = new Vector();
        // A list under "attachments" takes precedence over a single table under "attachment";
        // entries for which fromTable returns null are skipped.
        if (attachments != null) {
            int count = attachments.size();
            own.ensureCapacity(count);
            for (int i = 0; i < count; ++i) {
                Attachment a = Attachment.fromTable((Hashtable) attachments.elementAt(i));
                if (a != null) {
                    own.addElement(a);
                    all.addElement(a);
                }
            }
        } else {
            Hashtable single = WidgetOptions.asHashtable(message.get("attachment"));
            if (single != null) {
                Attachment a = Attachment.fromTable(single);
                if (a != null) {
                    own.addElement(a);
                    all.addElement(a);
                }
            }
        }
        // ownAttachments stays null when there are none, while allAttachments is always an array,
        // possibly empty.
        if (!own.isEmpty()) {
            ownAttachments = new Attachment[own.size()];
            own.copyInto(ownAttachments);
        }
        allAttachments = new Attachment[all.size()];
        all.copyInto(allAttachments);
    }

    public final boolean isRead() {
        return readState != 0;
    }

    public final String getSenderName() {
        return sender.getName();
    }

    public final String getBody() {
        return body;
    }

    public final User getSender() {
        return sender;
    }

    public final int getMessageId() {
        return messageId;
    }

    public final Attachment[] getAttachments() {
        return allAttachments;
    }

    public final Attachment[] getOwnAttachments() {
        return ownAttachments;
    }

    public final Message[] getForwarded() {
        return forwarded;
    }

    /**
     * A null list gives null. Top-level messages receive the users table, so only they load their
     * forwarded messages.
     */
    public static Message[] parseAll(Vector list, Hashtable users) {
        if (list != null) {
            Message[] result = new Message[list.size()];
            for (int i = result.length - 1; i >= 0; --i) {
                result[i] = new Message(WidgetOptions.asHashtable(list.elementAt(i)), users);
            }
            return result;
        } else {
            return null;
        }
    }

    public static int parseMessageId(Hashtable message) {
        return WidgetOptions.toInt(message.get("mid"), 0);
    }

    public final int getDate() {
        return date;
    }

    public final boolean isOutgoing() {
        return outgoing;
    }

    public final void applyProfiles(Hashtable profiles) {
        if (profiles != null) {
            // The sender is looked up by an Integer uid key, and the same table is then passed
            // down through every forwarded message.
            sender.update(WidgetOptions.asHashtable(profiles.get(new Integer(sender.getUid()))));
            if (forwarded != null) {
                for (int i = forwarded.length - 1; i >= 0; --i) {
                    forwarded[i].applyProfiles(profiles);
                }
            }
        }
    }

    public final Component render(TextFlow target, boolean spaced, ChangeListener progress) {
        TextFlow flow;

        // When setting 12 is on and a progress listener is given, the header is built in a
        // separate flow and later placed next to the sender's avatar in a CellGroup; otherwise the
        // header goes straight into target.
        boolean shrinkable =
                Settings.getBool(12) &&
                progress != null;
        if (shrinkable) {
            flow = new TextFlow(target.getWidth());
        } else {
            flow = target;
        }

        // A forwarded message opens with tile 4 and ends with tile 5. A top-level message shows
        // tile 0 for unread incoming, 1 for read incoming, 2 for unread outgoing and 3 for read
        // outgoing.
        if (spaced) {
            target.addElement(Icons.mailIcon.getTile(4), "\u00AB");
        } else {
            flow.addElement(Icons.mailIcon.getTile(isRead() ? (outgoing ? 3 : 1) : (outgoing ? 2 : 0)), "[" + (isRead() ? '+' : '-') + "]");
        }
        if (ownAttachments != null) {
            // Attachments without text appear only as type markers in the header; those with text
            // are listed after the body.
            for (int i = 0, length = ownAttachments.length; i < length; ++i) {
                if (ownAttachments[i].getText() == null) {
                    flow.addElement(ownAttachments[i].getType(),
                            "[" + ownAttachments[i].getTypeName() + "]");
                }
            }
        }
        flow.addText(sender.getName(), 513, 2);
        // The chat title line appears only for a positive chat id.
        if (chatId > 0) {
            flow.newLine();
            flow.addText(Localization.getStringWithChar(175, ' '), 257, 2);
            flow.addText(title, 513, 2);
        }
        flow.newLine();
        flow.addText(WidgetOptions.formatDateTime(date), 513, 2);
        if (shrinkable) {
            target.addComponent(new CellGroup(new Component[]{sender.loadAvatar(progress), flow}, target.getWidth(), true));
        }
        // Each forwarded message renders into the same target with the same progress listener, so
        // in shrinkable mode it gets its own avatar header too.
        if (forwarded != null) {
            for (int i = 0, n = forwarded.length; i < n; ++i) {
                target.newLine();
                forwarded[i].render(target, true, progress);
            }
        }
        target.newLine();
        target.addText(body);
        if (ownAttachments != null) {
            for (int i = 0, length = ownAttachments.length; i < length; ++i) {
                String att = ownAttachments[i].getText();
                if (att != null) {
                    target.newLine();
                    target.addElement(ownAttachments[i].getType(), "[" + ownAttachments[i].getTypeName() + "]");
                    target.addText(att);
                }
            }
        }
        if (spaced) {
            target.addElement(Icons.mailIcon.getTile(5), "\u00BB");
        }
        // Forwarded renders set the value first, so this outer call, which runs last, leaves the
        // target pointing at this message.
        target.setValue(this);
        // Every unread message toggles the target's reversed state.
        if (!isRead()) {
            target.toggleReversed();
        }
        return target;
    }

    /**
     * Appends allAttachments, so attachments from nested forwards reach the outer message as well.
     */
    private void collectAttachments(Vector vector) {
        if (allAttachments != null) {
            for (int i = 0, n = allAttachments.length; i < n; ++i) {
                vector.addElement(allAttachments[i]);
            }
        }
    }

    public final int getChatId() {
        return chatId;
    }
}
