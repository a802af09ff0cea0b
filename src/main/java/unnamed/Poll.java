/*
 * Holds one poll read from a reply table: its ids, its question, the id of the answer given and
 * its answers as PollAnswer records. getAnswerLabels formats the answers for a list, while
 * getAnswerIndex and getAnswerId convert between positions in that list and answer ids, so all
 * three rely on the answers keeping reply order.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import app.WidgetOptions;

public final class Poll {
    private final int pollId;
    private final int ownerId;
    private final String question;
    private final int answerId;
    private final PollAnswer[] answers;

    public Poll(Hashtable object) {
        pollId = WidgetOptions.toInt(object.get("poll_id"), 0);
        ownerId = WidgetOptions.toInt(object.get("owner_id"), 0);
        question = (String) object.get("question");

        // A value of 0 means no answer was given, and getAnswerIndex then reports -1.
        answerId = WidgetOptions.toInt(object.get("answer_id"), 0);
        answers = parseAnswers((Vector) object.get("answers"));
    }

    public final String getQuestion() {
        return question;
    }

    public final int getPollId() {
        return pollId;
    }

    public final int getOwnerId() {
        return ownerId;
    }

    /**
     * A missing answers list leaves the array null, and each element is cast straight to
     * Hashtable.
     */
    private PollAnswer[] parseAnswers(Vector object) {
        PollAnswer[] answers = null;

        if (object != null) {
            answers = new PollAnswer[object.size()];
            for (int i = answers.length - 1; i >= 0; i--) {
                answers[i] = new PollAnswer(this, (Hashtable) object.elementAt(i));
            }
        }

        return answers;
    }

    /**
     * Each label puts the vote count in brackets before the text, e.g. 12 votes for "Yes" gives
     * "[12] Yes"; with no answers the list is empty, not null.
     */
    public final String[] getAnswerLabels() {
        String[] list;
        if (answers != null) {
            list = new String[answers.length];

            StringBuffer sb = new StringBuffer();
            for (int i = list.length - 1; i >= 0; i--) {
                sb.append('[').append(PollAnswer.votesOf(answers[i])).append(']').append(' ').append(PollAnswer.textOf(answers[i]));
                list[i] = sb.toString();
                sb.setLength(0);
            }
        } else {
            list = new String[0];
        }

        return list;
    }

    public final int getAnswerIndex() {
        if (answerId != 0) {
            int i = answers.length - 1;
            while (i >= 0) {
                if (answerId == PollAnswer.idOf(answers[i])) {
                    return i;
                }
                i--;
            }
        }

        return -1;
    }

    public final int getAnswerId(int i) {
        return PollAnswer.idOf(answers[i]);
    }
}
