/*
 * Completes a file upload for AttachmentUploader: the first element of the result becomes the
 * uploader's attachment, typed by its uploadKind, and startUpload then sends the text with that
 * attachment.
 */
package unnamed;

import java.util.Vector;

import app.WidgetOptions;

/** Callback запроса загрузки файла на сервер. */
final class UploadServerCallback implements ResponseListener {
	private final AttachmentUploader owner;
	UploadServerCallback(AttachmentUploader owner) {
		this.owner = owner;
	}

	public final void onResult(final ApiRequest r, final Object result) {
		final Vector uploadServer = WidgetOptions.asVector(result);

		owner.album = new Attachment(WidgetOptions.asHashtable(uploadServer.elementAt(0)), owner.uploadKind);
		owner.startUpload();
	}
	public final void onDone(final ApiRequest r, final boolean success) { /* Do nothing */ }
}
