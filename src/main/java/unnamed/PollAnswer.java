/*
 * Reads one poll answer's id, text and vote count from a reply table, with missing numbers read as
 * 0; Poll reads the values through the static accessors.
 */
package unnamed;

import java.util.Hashtable;

import app.WidgetOptions;

final class PollAnswer {
    private final int answerId;
    private final String text;
    private final int votes;

    PollAnswer(Poll parent, Hashtable object) {
        answerId = WidgetOptions.toInt(object.get("id"), 0);
        text = (String) object.get("text");
        votes = WidgetOptions.toInt(object.get("votes"), 0);
    }

    static String textOf(PollAnswer object) {
        return object.text;
    }

    static int votesOf(PollAnswer object) {
        return object.votes;
    }

    static int idOf(PollAnswer object) {
        return object.answerId;
    }
}
