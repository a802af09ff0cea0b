/*
 * Shows a wall's posts as a paged list loaded by a NewsRequest, with an item menu to close,
 * reload, filter, write and delete. setFilterLevel turns the filter level into the request
 * parameter, and WallFilterListener changes it and reloads. A new post opens an AttachmentUploader
 * aimed at this wall.
 */
package unnamed;

import java.util.Vector;

import app.Icons;
import app.Localization;
import app.Mystiq;
import app.Settings;

/** Отображение списка записей стены. */
public final class WallScreen extends PagedListController {
	private final ScrollMenu list;
	/** 0: all, 1: only owner, 2: others. */
	int filterLevel;

	public WallScreen(final int ownerId, final String type) {
		this(new NewsRequest(ownerId, type), new ScrollMenu());
	}

	private WallScreen(final PagedRequest request, final ScrollMenu list) {
		super(request, list);
		setFilterLevel(0);

		this.list = list;
		list.setListener(this);
	}

	protected final void applyData(final Object from) {
		list.clear();
		if (from != null) {
			final WallPost[] result = (WallPost[]) from;
			final int width = list.getPreferredWidth();

			for (int i = 0; i < result.length; i++) {
				list.addItem(result[i].buildView(width));
			}
		}
	}

	public final void onItemActivated(final ScrollMenu owner, Component action, final int itemIndex, final boolean viaPointer, final int x, final int y, final int id, final int dx) {
		if (owner == list) {
			getSelectedItem().showMenu(this, x, y);
		}
		
		if (!(action instanceof CountItem)) return;

		int countHint = ((CountItem)action).getCounter();
		DisplayManager.dismiss(owner);
		// Counters: 0 close, 1 reload, 2 new post, 3 deletion, 4 filter form.
		switch (countHint) {
		case 0: {
			DisplayManager.dismiss(list);
			break;
		}
		case 1: {
			reload();
			break;
		}
		case 2: {
			final AttachmentUploader attach = new AttachmentUploader(null, getOpcode(), getMethod(), -1, false);
			// With this screen as the uploader's value, startUpload reports the post result here,
			// if it is a ResponseListener, instead of showing its own dialog.
			attach.setValue(this);
			attach.show();
			break;
		}
		case 3: {
			showError();
			break;
		}
		case 4: {
			final GroupedItemList form = new GroupedItemList(null);

			// Options are appended in filterLevel order, so the selected index maps straight to
			// level 0, 1 or 2.
			final SingleChoice choice = new SingleChoice(Localization.getString(183), 1);
			choice.append(Localization.getString(37));
			choice.append(Localization.getString(181));
			choice.append(Localization.getString(182));
			choice.setSelected(filterLevel, true);
			form.addGroup(choice);
			
			final WallFilterListener listener = new WallFilterListener(this, choice);
			form.setCommand(PanelCommand.CLOSE, 3);
			form.setCommandListener(listener);
			DisplayManager.show(form);
			break;
		}
		}
	}

	public final void onKey(final ScrollMenu owner, final int itemIndex, final int keycode, final int gameActions) {
		if (owner != list || gameActions != 0) return;

		// Key -3 calls showError only while isActive() is true; -4 closes the list either way.
		if (isActive() && -3 == keycode) {
			showError();
		} else if (keycode == -4) {
			DisplayManager.dismiss(list);
		}
	}

	protected final void addItems(final Vector itemMenu, final boolean reload) {
		final boolean myWall = isActive();
		// With isActive() true itemCount is 4, so the check against 3 below adds delete for every
		// post; otherwise only for posts by the session user.
		int itemCount = myWall ? 4 : 3;
		itemMenu.ensureCapacity(itemCount);

		// Общие для всех стен команды
		itemMenu.addElement(new CountItem(Icons.miscIcon.getTile(1), Localization.getString(3), 0));
		itemMenu.addElement(new CountItem(Icons.miscIcon.getTile(4), Localization.getString(13), 1));
		itemMenu.addElement(new CountItem(Icons.miscIcon.getTile(29), Localization.getString(183), 4));

		// With reload set, the post and delete items are skipped and getSelectedItem is not
		// consulted.
		if (!reload) {
			itemMenu.addElement(new CountItem(Icons.messIcon.getTile(1), Localization.getString(16), 2));
			
			if (itemCount > 3 || getSelectedItem().getAuthor().getUid() == Mystiq.getVK().getSessionState())
				itemMenu.addElement(new CountItem(Icons.miscIcon.getTile(0), Localization.getString(12), 3));
		}
	}

	protected final void onLoaded() {
		// Deletes the post selected at this moment from the wall given by getOpcode(); the
		// response comes back to this screen.
		Mystiq.getVK().deleteWallPost(this, getSelectedItem().getId(), getOpcode());
	}

	protected final int pageSize() {
		return Settings.getInt(20);
	}

	private WallPost getSelectedItem() {
		return (WallPost) list.getSelectedItem().getValue();
	}

	void setFilterLevel(final int value) {
		filterLevel = value;
		// Any value other than 1 or 2 maps to "all"; e.g. 2 becomes "others".
		String period;
		if (value == 1) {
			period = "owner";
		} else if(value == 2) {
			period = "others";
		} else {
			period = "all";
		}
		super.setParam(period);
	}
}
