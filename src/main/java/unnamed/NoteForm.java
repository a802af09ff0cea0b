/*
 * Shows a two-field form for a note's title and text. On confirm it sends an edit request when a
 * note is present and mode is non-zero, otherwise an add request. It then reloads the paged list
 * stored as this holder's value. Cancel only dismisses the form.
 */
package unnamed;

import app.Localization;
import app.Mystiq;
import app.ObjectHolder;

public final class NoteForm extends ObjectHolder implements PanelCommandListener
{
	private final GroupedItemList list;
	private final Note note;
	private final TextFieldEntry titleField;
	private final TextFieldEntry textField;
	private final int mode;

	public NoteForm (Note n)
	{
		this (null, 0);
	}

	public NoteForm (Note n, int _mode)
	{
		this.note = n;
		this.mode = _mode;
		// The heading shows the note title when a note is given, else a localized default.
		this.list = new GroupedItemList (n == null ? Localization.getString (115) : n.getTitle());

		this.titleField = new TextFieldEntry (Localization.getString (116), n == null ? null : n.getTitle(), 1024, 0);
		// The text field allows 12288 characters, against 1024 for the title.
		this.textField = new TextFieldEntry (Localization.getString (117), n == null ? null : n.getText(), 12288, 0);

		this.list.addGroup (titleField);
		this.list.addGroup (textField);

		this.list.setCommand (PanelCommand.CONFIRM, 1);
		this.list.setCommand (PanelCommand.CANCEL, 3);

		this.list.setCommandListener (this);
	}

	public final void show()
	{
		DisplayManager.show (this.list);
	}

	public final void onCommand (BasePanel object, PanelCommand command)
	{
		// The form is dismissed for both commands before the command is checked.
		DisplayManager.dismiss (this.list);

		if (PanelCommand.CONFIRM == command)
		{
			if (this.note != null && this.mode != 0) Mystiq.getVK().editNote (this.note.getNoteId(), titleField.getText(), this.textField.getText());
			else Mystiq.getVK().addNote (titleField.getText(), this.textField.getText());

			final Object target = this.getValue();

			// Only a PagedListController value is reloaded; a null or other value is skipped,
			// because instanceof is false for null.
			if (target instanceof PagedListController) ((PagedListController) target).reload();
		}
	}
}
