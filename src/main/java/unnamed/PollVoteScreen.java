/*
 * Shows one poll as a single-choice list and lets the user vote or withdraw a vote. The poll is
 * loaded through a PollRequest, and applyData stores the returned Poll and preselects its current
 * answer. The item menu then offers voting when no answer is set and withdrawal otherwise.
 */
package unnamed;

import java.util.Vector;

import app.Icons;
import app.Localization;
import app.Mystiq;

/** Интерфейс голосования в опросе */
public final class PollVoteScreen extends PagedListController {
	private final GroupedItemList menu;
	private SingleChoice voteChoice;
	/**
	 * Null until applyData receives data, so until then the menu offers only the close item.
	 */
	private Poll poll;
	
	public PollVoteScreen(final Poll poll) {
		this(poll, new GroupedItemList(Localization.getString(78)));
	}

	private PollVoteScreen(final Poll poll, final GroupedItemList menu) {
		super(new PollRequest(poll.getPollId(), poll.getOwnerId()), menu);
		
		this.menu = menu;
		this.menu.setListener(this);
	}

	// Переопределение нереализованных методов
	protected final void updateTitle(int countHint) {}

	/**
	 * Counter 3 adds a vote, 2 deletes it, 0 closes; an answer index below zero means the user has
	 * not answered.
	 */
	protected final void addItems(final Vector itemMenu, final boolean reload) {
		itemMenu.ensureCapacity(2);
		itemMenu.addElement(new CountItem(Icons.miscIcon.getTile(1), Localization.getString(3), 0));
		if (poll != null) {
			if (poll.getAnswerIndex() < 0) {
				itemMenu.addElement(new CountItem(Icons.miscIcon.getTile(19), Localization.getString(79), 3));
			} else {
				itemMenu.addElement(new CountItem(Icons.miscIcon.getTile(20), Localization.getString(80), 2));
			}
		}
	}

	protected final void onLoaded() {}

	protected final void applyData(final Object object) {
		menu.clear();
		if (object != null) {
			poll = (Poll) object;
			voteChoice = new SingleChoice(poll.getQuestion(), 1, poll.getAnswerLabels(), null);
			
			final int answerIndex = poll.getAnswerIndex();
			if (answerIndex >= 0) {
				voteChoice.setSelected(answerIndex, true);
			}
			menu.addGroup(voteChoice);
		}
	}

	public final void onItemActivated(final ScrollMenu owner, final Component action, final int itemIndex, final boolean viaPointer, final int x, final int y, final int id, final int dx) {
		if (!(action instanceof CountItem)) return;

		final int countHint = ((CountItem)action).getCounter();
		DisplayManager.dismiss(owner);
		switch (countHint) {
		case 0: {
			DisplayManager.dismiss(menu);
			break;
		}
		case 2: case 3: {
			final boolean vote = countHint == 3;
			// Voting sends the answer picked in the list, withdrawal the stored one; a negative
			// index, such as no selection, sends nothing, and e.g. index 1 is sent as
			// getAnswerId(1).
			final int answer = vote ? voteChoice.getSelectedIndex() : poll.getAnswerIndex();
			if (answer >= 0) {
				Mystiq.getVK().votePoll(this, poll.getPollId(), poll.getOwnerId(), poll.getAnswerId(answer), vote ? "polls.addVote" : "polls.deleteVote");
			}
			break;
		}
		}
	}

	public final void onKey(final ScrollMenu source, final int itemIndex, final int keycode, final int gameActions) {
		if (source == menu && gameActions == 0 && keycode == -4) {
			DisplayManager.dismiss(menu);
		}
	}

	protected final int pageSize() {
		return 0;
	}
}
