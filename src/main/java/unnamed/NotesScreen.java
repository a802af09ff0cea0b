/*
 * Pages through notes fetched by a NotesRequest and shows one built view per note. Its options
 * menu uses these counters: 0 closes, 1 calls showError, 2 opens the selected note, 3 opens a
 * blank NoteForm that reloads this screen after saving. onLoaded sends a delete request for the
 * selected note.
 */
package unnamed;

import java.util.Vector;

import app.Icons;
import app.Localization;
import app.Mystiq;
import app.Settings;

public final class NotesScreen extends PagedListController
{
	private final ScrollMenu items;

	public NotesScreen (int n)
	{
		this (new NotesRequest(n), new ScrollMenu());
	}

	private NotesScreen (NotesRequest r, ScrollMenu m)
	{
		super (r, m);
		this.items = m;
		items.setListener (this);
	}

	protected final void addItems (Vector v, boolean f)
	{
		// An inactive screen offers only the close item. An active one adds counter 3, and adds
		// counters 2 and 1 only when f is false. Example: active with f true gives counters 0 and
		// 3.
		final boolean active = this.isActive();
		v.addElement (new CountItem (Icons.miscIcon.getTile (1), Localization.getString (3), 0));

		if (active)
		{
			v.addElement (new CountItem (Icons.miscIcon.getTile (9), Localization.getString (66), 3));

			if (!f)
			{
				v.addElement (new CountItem (Icons.miscIcon.getTile (14), Localization.getString (65), 2));
				v.addElement (new CountItem (Icons.miscIcon.getTile (0), Localization.getString (12), 1));
			}
		}
	}

	protected final void onLoaded()
	{
		// selectedNote() does no empty check, so this needs a selected item.
		Mystiq.getVK().deleteNote (this, this.selectedNote().getNoteId());
	}

	protected final void applyData (Object o)
	{
		items.clear();

		if (o != null)
		{
			final Note notes[] = (Note[]) o;
			final int n = this.items.getPreferredWidth();

			// Unlike the comment screens, notes are added in loaded order.
			for (int i = 0; i < notes.length; ++i)
			{
				this.items.addItem (notes[i].buildView(n));
			}
		}
	}

	public final void onItemActivated (ScrollMenu p, Component d, int n, boolean f, int xx, int yy, int vv, int kk)
	{
		if (p == this.items)
		{
			this.selectedNote().showMenu (xx, yy);
			return;
		}

		else if (!(d instanceof CountItem)) return;

		final int opcode = ((CountItem) d).getCounter();
		DisplayManager.dismiss (p);

		switch (opcode)
		{
		case 0:
			DisplayManager.dismiss (this.items);
			break;

		case 1:
			this.showError();
			break;

		case 2:
			this.selectedNote().open (this, 1);
			break;

		case 3:
			// The form's value is this screen, so NoteForm.onCommand reloads this list after add
			// or edit.
			final NoteForm form = new NoteForm(null);
			form.setValue (this);
			form.show();
			break;
		}
	}

	public final void onKey (ScrollMenu p, int n, int opcode, int t)
	{
		// Key opcode -4 with t 0 closes the screen, like counter 0.
		if (p == this.items && t == 0 && opcode == -4) DisplayManager.dismiss (this.items);
	}

	private Note selectedNote()
	{
		return (Note) this.items.getSelectedItem().getValue();
	}

	protected final int pageSize()
	{
		// Notes use page-size slot 18.
		return Settings.getInt (18);
	}
}
