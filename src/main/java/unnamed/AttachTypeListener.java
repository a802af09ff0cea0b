/*
 * Handles AttachmentUploader's attachment-type menu, where counter 0 means photo and any other
 * value means document. It sets the uploader's uploadKind, which later selects the upload server
 * and attachment type. It then opens a file browser that reports back to the uploader and closes
 * the menu.
 */
package unnamed;

import app.FileBrowser;

/** Выбор типа вложения: фото или документ. */
final class AttachTypeListener implements ScrollMenuListener {
	private final AttachmentUploader owner; 
	AttachTypeListener(AttachmentUploader owner) {
		this.owner = owner;
	}
	
	public final void onItemActivated(final ScrollMenu owner, final Component action, final int itemIndex, final boolean viaPointer, final int x, final int y, final int id, final int dx) {
		final boolean isPhoto = ((CountItem)action).getCounter() == 0;
		this.owner.uploadKind = isPhoto ? "photo" : "doc";

		new FileBrowser(isPhoto ? 2 : 4, this.owner).show();
		DisplayManager.dismiss(owner);
	}

	public final void onKey(ScrollMenu owner, int itemIndex, int keycode, int gameActions) { /* Do nothing */ }
	public final void onItemSelected(ScrollMenu owner, Component action, int itemIndex, int pageSize) { /* Do nothing */ }
}
