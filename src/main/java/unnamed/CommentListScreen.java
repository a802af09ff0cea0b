/*
 * Shows the comments of one wall post as a paged list, with a menu to close, reload, comment and
 * delete. A WallCommentsRequest keyed by the post's target and ID loads the comments, and
 * applyData rebuilds the list from each page. New comments go through CommentAddCallback, which
 * reports back to this screen.
 */
package unnamed;

import java.util.Vector;

import app.Icons;
import app.Localization;
import app.Mystiq;
import app.Settings;

/** Экран с комментариями к новости. */
public final class CommentListScreen extends PagedListController implements TextSubmitListener {
	private final ScrollMenu screen;
	final WallPost post;
	
	public CommentListScreen(final WallPost post) {
		this(post, new ScrollMenu());
	}

	private CommentListScreen(final WallPost post, final ScrollMenu screen) {
		super(new WallCommentsRequest(post.getToId(), post.getId()), screen);
		this.screen = screen;
		this.post = post;
		
		screen.setListener(this);
	}

	/**
	 * Menu counters: 0 closes, 3 reloads, 1 opens comment input, 2 starts deletion; with reload
	 * set no comment is taken as selected, so delete is not offered.
	 */
	protected final void addItems(final Vector itemMenu, final boolean reload) {
		final Comment selectedComment = reload ? null : getSelectedItem(); 
		// Delete is added only when itemCount ends above added, which happens exactly when signed
		// is true: e.g. canPost plus signed gives itemCount 3 against added 2.
		int itemCount = 1;

		boolean signed = false;
		if (selectedComment != null) {
			final int profileId = Mystiq.getVK().getSessionState();
			// signed holds when the session user owns the wall (the opcode) or wrote the selected
			// comment.
			signed = getOpcode() == profileId || selectedComment.getUser()
					.getUid() == profileId;
			if (signed) {
				itemCount++;
			}
		}
		if (post.canPost()) {
			itemCount++;
		}
		itemMenu.ensureCapacity(itemCount);

		itemMenu.addElement(new CountItem(Icons.miscIcon.getTile(1), Localization.getString(3), 0));
		itemMenu.addElement(new CountItem(Icons.miscIcon.getTile(4), Localization.getString(13), 3));

		int added = 1;
		if (post.canPost()) {
			added++;
			itemMenu.addElement(new CountItem(Icons.miscIcon.getTile(13), Localization.getString(14), 1));
		}
		if (added < itemCount) {
			itemMenu.addElement(new CountItem(Icons.miscIcon.getTile(0), Localization.getString(12), 2));
		}
	}

	private Comment getSelectedItem() {
		final Object selected = screen.getSelectedItem().getValue();
		return selected instanceof Comment ? (Comment)selected : null;
	}

	/**
	 * Sends the delete request for the comment selected at this moment, with getOpcode() as wall
	 * owner; the response comes back to this screen.
	 */
	protected final void onLoaded() {
		Mystiq.getVK().deleteWallComment(this, getOpcode(), getSelectedItem().getId());
	}

	protected final int pageSize() {
		return Settings.getInt(17);
	}

	protected final void applyData(final Object from) {
		screen.clear();
		if (from != null) {
			final Comment[] items = (Comment[]) from;

			final int width = screen.getPreferredWidth();
			for (int i = 0; i < items.length; i++) {
				screen.addItem(items[i].createView(width));
			}
		}
	}

	public final void onItemActivated(final ScrollMenu owner, final Component action, final int itemIndex, final boolean viaPointer, final int x, final int y, final int id, final int dx) {
		// Activating a comment row opens its author's menu; other activations come from the item
		// menu and carry a CountItem counter.
		if (owner == screen) {
			getSelectedItem().getUser().showMenu(x, y);
			return;
		}
		
		if (!(action instanceof CountItem)) return;

		final int countHint = ((CountItem)action).getCounter();
		DisplayManager.dismiss(owner);
		switch (countHint) {
		case 0: {
			DisplayManager.dismiss(screen);
			break;
		}
		case 1: {
			TextInputDialog.show(400, 0, null, this, null, true);
			break;
		}
		case 2: {
			showError();
			break;
		}
		case 3: {
			reload();
			break;
		}
		}
	}

	public final void onKey(final ScrollMenu source, final int itemIndex, final int keycode, final int gameActions) {
		if (source == screen && gameActions == 0 && keycode == -4) {
			DisplayManager.dismiss(screen);
		}
	}

	public final void submit(final String title, final Object[] unused) {
		// Empty text sends nothing.
		if (title.length() > 0) {
			final ResponseListener cb = new CommentAddCallback(this);
			Mystiq.getVK().addWallComment(cb, post.getId(), getOpcode(), title);
		}
	}
}
