package unnamed;

import app.FileBrowser;
import app.Icons;
import app.Localization;
import app.Mystiq;
import app.ObjectHolder;
import app.PathListener;
import app.WidgetOptions;

/** Интерфейс загрузки нового вложения на сервер. */
public final class AttachmentUploader extends ObjectHolder implements ChangeListener, ScrollMenuListener, PanelCommandListener, ResponseListener, PathListener {
	private final GroupedItemList form;
	private final TextFieldEntry caption;
	private String fileName;
	/** ID адресата. */
	private int ownerId;
	private final int groupId;
	/** Вложение: передаётся в конструкторе либо получается после загрузки файла. */
	Attachment album;
	/** Тип загрузки: "photo" либо "doc". */
	String uploadKind = "photo";
	/** Имя выбранного адресата либо переданная строка. */
	String recipientName;
	/** Если true, то отправка сообщением, иначе запись на стене. */
	private final boolean asMessage;
	/** The recipient picked in this form, shown again each time the form is rebuilt. */
	private User recipient;
	

	/**
	 * ownerId 0 means no recipient yet, and groupId -1 is passed through to startUpload as is.
	 */
	public AttachmentUploader(final Attachment album, final boolean asMessage) {
		this(album, 0, null, -1, asMessage);
	}

	public AttachmentUploader(final String caption, final boolean asMessage) {
		this(null, caption, 0, null, -1, asMessage);
	}

	public AttachmentUploader(final Attachment album, final int ownerId, final String recipientName, final int groupId, final boolean asMessage) {
		this(album, null, ownerId, recipientName, groupId, asMessage);
	}

	private AttachmentUploader(final Attachment album, final String caption, final int ownerId, final String recipientName, final int groupId, final boolean asMessage) {
		this.album = album;
		this.ownerId = ownerId;
		this.recipientName = recipientName;
		this.asMessage = asMessage;
		this.groupId = groupId;

		this.form = new GroupedItemList(null);
		
		this.form.setCommand(PanelCommand.CLEAR, 1);
		this.form.setCommand(PanelCommand.DELETE, 3);

		this.form.setCommandListener((PanelCommandListener)this);
		this.form.setListener(this);

		this.caption = new TextFieldEntry(asMessage ? Localization.getString(28) : null, caption, 1024, 0);
		
		rebuild(null);
	}

	private void rebuild(final User selectedUser) {
		// suspend and resume wrap the rebuild so the form is laid out once, not after each item.
		form.suspend();
		form.clear();
		{
			// Row 0 is the recipient row, and onItemActivated treats index 0 as the recipient
			// picker.
			if (ownerId == 0) {
				// Адресат не выбран: предложить выбрать
				final TextFlow label = new TextFlow(form.getPreferredWidth());
				label.addText(Localization.getStringWithSuffix(124, "..."), FontCache.getFont(513));
				// With a recipient given by the caller and none picked here, no row is added, so
				// the caption field moves up to index 0.
				form.addItem(label);
			} else if (selectedUser != null) {
				// Адресат только что выбран: отобразить его в форме
				recipientName = selectedUser.getName();
				form.addItem(selectedUser.createListItem(form.getPreferredWidth(), null));
			}
		}

		form.addGroup(caption);
		
		if (album != null) {
			// Вложение уже на сервере: показать его описание
			form.addItem(album.createView(this, form.getPreferredWidth()));
		} else {
			// Вложение пока не выбрано, либо ожидает загрузки
			final TextFlow label = new TextFlow(form.getPreferredWidth());
			label.addText(fileName == null ? Localization.getStringWithSuffix(138, "...") : WidgetOptions.urlDecode(fileName), FontCache.getFont(513));
			form.addItem(label);
		}
		
		form.resume();
	}

	public final void show() {
		DisplayManager.show(form);
	}

	/** Обработка команд формы. */
	public final void onCommand(final BasePanel panel, final PanelCommand command) {
		// A message needs a recipient: without one the form stays open, with its text, and says so.
		if (PanelCommand.CLEAR == command && asMessage && ownerId == 0) {
			DisplayManager.showAlert(Localization.getStringWithSuffix(124, "..."));
			return;
		}
		DisplayManager.dismiss(form);
		
		final String caption = this.caption.getText();

		// Nothing is sent when there is no text, no attachment and no file.
		if (PanelCommand.CLEAR == command && (caption.length() > 0 || album != null || fileName != null)) {
			if (fileName != null) {
				// Загрузить файл на сервер
				final ResponseListener cb = new UploadServerCallback(this);
				
				// The upload server depends on the kind: documents use the docs endpoint, photos
				// sent by message use the messages endpoint, and other photos use the wall
				// endpoint.
				final String uploadMethod = "doc".equals(uploadKind) ? "docs.getWallUploadServer" : asMessage ? "photos.getMessagesUploadServer" : "photos.getWallUploadServer";  
				final QueryArguments query = asMessage ? null : new QueryArguments(new String[] {"uid"}, new String[] {
					String.valueOf(ownerId)
				});
					
				// After the upload UploadServerCallback sets album and calls startUpload, so the
				// send runs only after the file is on the server.
				new VkUploader(uploadMethod, fileName, query, cb).start();
			} else startUpload();
		}
	}

	/** Отправить текст вместе с вложением. */
	void startUpload() {
		String imgInfo = "";
		if (album != null) {
			// Идентификатор вложения: тип, владелец и ID
			imgInfo = new StringBuffer().append(album.getTypeName()).append(album.getOwnerId()).append('_').append(album.getId()).toString();
		}

		ResponseListener callback;
		final Object object = getValue();
		
		// A listener kept in the holder value gets the result instead of this form.
		if (object instanceof ResponseListener) {
			callback = (ResponseListener)object;
		} else callback = this;
		
		if (asMessage) {
			// A message needs a recipient, so without one the call returns without sending.
			if (ownerId == 0) {
				// Адресат не указан
				return;
			}
			// The flag is true only when groupId is 0.
			Mystiq.getVK().sendMessage(callback, ownerId, groupId, caption.getText(), groupId == 0, imgInfo);
		} else {
			// With no recipient the post goes to the current user's wall.
			final int owner = ownerId == 0 ? Mystiq.getVK().getSessionState() : ownerId;
			
			final ResponseListener cb = new PostIdCallback(this, callback, owner);
			Mystiq.getVK().postToWall(cb, owner, caption.getText(), imgInfo);
		}
	}

	public final void changed(final Component source) {
		form.reflow();
	}

	/** VK подтвердил публикацию. */
	public final void onResult(final ApiRequest r, final Object result) {
		if (ApiRequest.isOk(result)) {
			final Dialog dialog = new Dialog(Localization.getString(113), 25);
			DisplayManager.show(dialog);
		}
	}
	public final void onDone(ApiRequest r, boolean success) {
		/* Do nothing */
	}

	public final void onItemActivated(final ScrollMenu owner, final Component action, final int itemIndex, final boolean viaPointer, final int x, final int y, final int id, final int dx) {
		if (owner == form) {
			// With a recipient already shown, row 0 is that recipient, so this picker opens again.
			if (itemIndex == 0) {
				// Указать адресата
				final ScrollMenuListener showMenu = new RecipientMenuListener(this);
				final Dialog dialog = new Dialog(x, y);
				
				dialog.addLabel(Icons.userIcon.getTile(3), Localization.getString(36), 1);
				dialog.addLabel(Icons.miscIcon.getTile(8), Localization.getString(37), 2);
				dialog.addLabel(Icons.miscIcon.getTile(18), Localization.getString(38), 3);

				// The label values select the request in RecipientMenuListener: -1 the cached list,
				// 0 all friends, 1 online friends, 2 friends, 3 favourites.
				dialog.addLabel(Icons.mainIcon.getTile(7), Localization.getString(165), -1);
				dialog.addLabel(Icons.userIcon.getTile(6), Localization.getString(173), 0);
				dialog.setListener(showMenu);
				DisplayManager.show(dialog);
			} else if (album == null) {
				if (asMessage) {
					final ScrollMenuListener attachMenu = new AttachTypeListener(this);

					final Dialog dialog = new Dialog(x, y);
					dialog.addLabel(Icons.mainIcon.getTile(3), Localization.getString(22), 0);
					dialog.addLabel(Icons.mainIcon.getTile(8), Localization.getString(170), 1);
					dialog.setListener(attachMenu);
				    DisplayManager.show(dialog);
				    
					/* Иначе: новое вложение не загружено на сервер, ожидает его.
					 * Открыть файловый менеджер для выбора файла для загрузки.
					 */
				} else new FileBrowser(2, this).show();
			}
		} else {
			// Адресат выбран
			final User user = (User) owner.getSelectedItem().getValue();
			ownerId = user.getUid();

			rebuild(recipient = user);

			// The list's data is the menu that opened it, so both levels are closed.
			DisplayManager.dismiss(owner.getValue()); // Закрыть меню в предыдущем окне
			DisplayManager.dismiss(owner);
		}
	}
	public final void onItemSelected(final ScrollMenu owner, final Component action, final int itemIndex, final int pageSize) { /* Do nothing */ }

	public final void onKey(final ScrollMenu source, final int itemIndex, final int keycode, final int gameActions) {
		if (gameActions == 0 && -4 == keycode) {
			DisplayManager.dismiss(source);
		}
	}

	/** Пользователь выбрал файл для загрузки. */
	public final void onPathSelected(final String path) {
		fileName = path;
		rebuild(recipient);
	}
}
