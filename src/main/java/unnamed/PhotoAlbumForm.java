/*
 * Builds a form to create or edit a photo album, with name, description and privacy. A comment
 * choice is shown only when creating. On confirm with a non-empty name it sends a create request
 * when albumId is 0, or an edit request otherwise. The holder's value is passed as the
 * ResponseListener.
 */
package unnamed;

import app.Localization;
import app.Mystiq;
import app.ObjectHolder;

public final class PhotoAlbumForm extends ObjectHolder implements PanelCommandListener
{
	private final GroupedItemList form;
	private final TextFieldEntry nameField;
	private final TextFieldEntry descriptionField;
	private final SingleChoice privacyChoice;
	private final SingleChoice commentChoice;
	private final int albumId;

	public PhotoAlbumForm (PhotoAlbum a)
	{
		this.albumId = a==null?0:a.getAlbumId();
		this.form = new GroupedItemList (null);
		this.form.setCommand (PanelCommand.CONFIRM, 1);
		this.form.setCommand (PanelCommand.CANCEL, 3);
		this.form.setCommandListener (this);

		this.nameField = new TextFieldEntry (Localization.getString (129), a==null?null:a.getTitle(), 1024, 0);
		this.descriptionField = new TextFieldEntry (Localization.getString (130), a==null?null:a.getDescription(), 1024, 0);

		// Privacy is capped at 3, the last of the four options; for example, a stored privacy of 5
		// selects index 3. Negative values are not clamped.
		int pv = a==null?0:Math.min (a.getPrivacy(), 3);
		// The comment choice starts at index 0 and is only shown and sent in create mode.
		int cv = 0;

		this.privacyChoice = createChoice (Localization.getString (131));
		this.privacyChoice.setSelected (pv, true);

		this.commentChoice = createChoice (Localization.getString (132));
		this.commentChoice.setSelected (cv, true);

		this.form.addGroup (nameField);
		this.form.addGroup (this.descriptionField);
		this.form.addGroup (this.privacyChoice);

		// Editing leaves out the comment choice, and editPhotoAlbum receives no comment value.
		if (a == null) this.form.addGroup (this.commentChoice);
	}

	/**
	 * Both choices get the same four localized options, so the selected index (0 to 3) is what
	 * gets sent.
	 */
	private static SingleChoice createChoice (String label)
	{
		final SingleChoice choice = new SingleChoice(label, 4);
		choice.append (Localization.getString (133));
		choice.append (Localization.getString (134));
		choice.append (Localization.getString (135));
		choice.append (Localization.getString (136));
		return choice;
	}

	public final void onCommand (BasePanel object, PanelCommand command)
	{
		// The form is dismissed for both commands before the fields are read.
		DisplayManager.dismiss (this.form);


		final String name = this.nameField.getText();

		// An empty name skips the request with no message.
		if (PanelCommand.CONFIRM == command && name.length() > 0)
		{
			final int privacy = this.privacyChoice.getSelectedIndex();

			// The holder value is cast to ResponseListener, so callers must set a value of that
			// type or leave it null.
			if (albumId == 0) Mystiq.getVK().createPhotoAlbum ((ResponseListener)getValue(), name, this.descriptionField.getText(), privacy, this.commentChoice.getSelectedIndex());
			else Mystiq.getVK().editPhotoAlbum ((ResponseListener)getValue(), albumId, name, this.descriptionField.getText(), privacy);
		}
	}

	public final void show()
	{
		DisplayManager.show (this.form);
	}
}
