/*
 * Pages through a note's comments, rebuilding the scroll menu from each loaded Comment array. A
 * tap on a comment opens its author's menu, and taps in the options menu built by addItems choose
 * an action. Counter 1 opens text input whose submit posts a new comment, 0 closes the screen, 3
 * calls showError and 4 reloads. onLoaded sends the delete request for the selected comment.
 */
package unnamed;

import java.util.Vector;

import app.Icons;
import app.Localization;
import app.Mystiq;
import app.Settings;

public final class NoteCommentsScreen extends PagedListController implements TextSubmitListener
{
	private final ScrollMenu items;
	private final Note note;

	public NoteCommentsScreen (Note e)
	{
		this (e, new ScrollMenu());
	}

	private NoteCommentsScreen (Note n, ScrollMenu p)
	{
		super (new NoteCommentsRequest (n.getOwnerId(), n.getNoteId()), p);
		this.items = p;
		this.note = n;
		p.setListener (this);
	}

	protected final void addItems (Vector v, boolean f)
	{
		// n starts at 2. It becomes 4 when the selected comment's author uid equals getOpcode(),
		// or 3 when the note owner does. Any n above 2 adds the item with counter 3. Example: a
		// matching author gives n = 4 and four items.
		int n = 2;
		final Comment fc = this.selectedItem();

		if (fc != null)
		{
			if (fc.getUser().getUid() == this.getOpcode()) n += 2;
			else if (this.note.getOwnerId() == this.getOpcode()) n++;
		}

		v.ensureCapacity (n + 1);

		v.addElement (new CountItem (Icons.miscIcon.getTile (1), Localization.getString (3), 0));
		v.addElement (new CountItem (Icons.miscIcon.getTile (4), Localization.getString (13), 4));
		v.addElement (new CountItem (Icons.miscIcon.getTile (13), Localization.getString (14), 1));

		if (n > 2) v.addElement (new CountItem (Icons.miscIcon.getTile (0), Localization.getString (12), 3));
	}

	private Comment selectedItem()
	{
		// Returns null on an empty list so addItems skips the ownership checks. onLoaded calls
		// getId() on the result directly, so it needs a non-empty list.
		return this.items.getItemCount() > 0 ? (Comment) this.items.getSelectedItem().getValue() : null;
	}

	protected final void onLoaded()
	{
		Mystiq.getVK().deleteNoteComment (this, this.selectedItem().getId(), this.note.getOwnerId());
	}

	protected final void applyData (Object o)
	{
		this.items.clear();

		if (o != null)
		{
			final Comment[] comments = (Comment[]) o;
			// The preferred width is read once and passed to every comment view.
			final int n = this.items.getPreferredWidth();

			// Comments are added from the last array element to the first, so the menu shows them
			// in reverse of the loaded order.
			for (int i = comments.length - 1; i >= 0; --i) this.items.addItem (comments[i].createView(n));
		}
	}

	public final void onItemActivated (ScrollMenu p, Component d, int n, boolean f, int xx, int yy, int vv, int kk)
	{
		// Taps in the comment list go to the author's menu; any other menu is handled as the
		// options menu.
		if (p == this.items)
		{
			((Comment) d.getValue()).getUser().showMenu (xx, yy);
			return;
		}

		else if (!(d instanceof CountItem)) return;

		final int opcode = ((CountItem) d).getCounter();
		// p is the options menu, and it is dismissed before the chosen action runs.
		DisplayManager.dismiss (p);

		switch (opcode)
		{
		case 1:
			TextInputDialog.show (1024, 0, null, this, null, true);
			break;

		case 0:
			DisplayManager.dismiss (this.items);
			break;

		case 3:
			this.showError();
			break;

		case 4:
			this.reload();
		}
	}

	public final void onKey (ScrollMenu p, int n, int opcode, int t)
	{
		// Key opcode -4 with t 0 on the list closes the screen, the same as option counter 0.
		if (p == this.items && t == 0 && opcode == -4) DisplayManager.dismiss (this.items);
	}

	public final void submit (String s, Object d[])
	{
		// Input of one character or less is ignored; only text of length 2 or more is posted.
		if (s.length() > 1) Mystiq.getVK().addNoteComment (this, this.note.getNoteId(), this.note.getOwnerId(), s);
	}

	protected final int pageSize()
	{
		// Page size comes from settings slot 17, the same slot PhotoViewScreen uses.
		return Settings.getInt (17);
	}
}
