/*
 * Fills a ScrollMenu with views of attachments and opens them when they are activated. With batch
 * loading, the constructor only gathers comma-joined keys per type. loadAll then sends one lookup
 * per non-empty list, and its listeners later feed the decoded arrays back through addItemsTo;
 * without batch loading, views are added at once. loadAll shows the menu right after posting the
 * lookups, so items can arrive while it is visible.
 */
package unnamed;

import app.Mystiq;
import app.WidgetOptions;

public final class AttachmentsLoader implements ChangeListener,
		ScrollMenuListener, PanelCommandListener {
	
	
	/**
	 * The menu shown to the user, and the panel that the CLOSE command dismisses.
	 */
	private final ScrollMenu queue = new ScrollMenu();

	
	public void onItemSelected(ScrollMenu sender, Component item, int activeIndex,
			int keyCode) {
	}
	
	/**
	 * Documents and audio handle the tap offsets themselves, photos open a full-screen viewer, and
	 * any other value is ignored.
	 */
	public void onItemActivated(ScrollMenu sender, Component item, int obj,
			boolean enabled, int offsetX, int offsetY, int keyCode,
			int doubleClicked) {
		Object attachment = item.getValue();
		
		if (attachment instanceof Document) {
			Document doc = (Document) attachment;
			
			doc.onAction(offsetX, offsetY);
		}
		else if (attachment instanceof Photo) {
			Photo photo = (Photo) attachment;
			new PhotoViewScreen(photo).start();
		}
		else if (attachment instanceof Audio) {
			Audio audio = (Audio) attachment;
			audio.onAction(offsetX, offsetY);
		}
	}
	
	public void onKey(ScrollMenu sender, int keyCode, int actionCode, int itemIndex) {
	}
	
	public void onCommand(BasePanel sender, PanelCommand cmd) {
		if (PanelCommand.CLOSE == cmd) {
			DisplayManager.dismiss(queue);
		}
	}
	
	/**
	 * This loader is passed as the listener to photo render items and attachment views in addAll,
	 * and here it redraws the menu.
	 */
	public void changed(Component photoItem) {
		// refresh the drawing
		queue.invalidate();
	}
	  
	/**
	 * Each list is either empty or ends in a comma; without batch loading they stay empty and
	 * loadAll only shows the menu.
	 */
	private String docs;
	private String photos;
	private String audio;

	public void loadAll() {
		if (docs.length() > 0) {
			final ResponseListener listener = new DocsListener(this);

				Mystiq.getVK().getDocById(listener, docs);
		}
		
		if (photos.length() > 0) {
			final ResponseListener listener = new PhotosListener(this);

				Mystiq.getVK().getPhotoById(listener, photos);
		}
		
		if (audio.length() > 0) {
				AudioListener audioListener = new AudioListener(this);
				Mystiq.getVK().getAudioById(audioListener, audio);
		}
		
		// finally show screen
		DisplayManager.show(queue);
	}
	
	public AttachmentsLoader(Attachment[] attachments, boolean batchLoading) {
		queue.setListener(this);
		queue.setCommand(PanelCommand.CLOSE, 3);
		queue.setCommandListener(this);
		
		this.audio = "";
		this.photos = "";
		this.docs = "";
		
		// Walking backwards while prepending keeps the input order: doc keys 1_2 then 5_6 give
		// "5_6," and then "1_2,5_6,".
		if (batchLoading) {
			for (int i = attachments.length - 1; i >= 0; --i) {
				final String key = attachments[i].getTypeName();
				final String value = attachments[i].getKey();
				
				if ("doc".equals(key)) {
					this.docs = value + ',' + this.docs;
				} else if ("photo".equals(key)) {
					this.photos = value + ',' + this.photos;
				} else if ("audio".equals(key)) {
					this.audio = value + ',' + this.audio;
				}
			}
		} else {
			addAll(attachments);
		}
	}

	/**
	 * The array's runtime type picks the branch. Photo views, and asynchronous images from generic
	 * attachments, are wrapped in a CellGroup of the menu's preferred width, and null views are
	 * skipped.
	 */
	private void addAll(Object[] attachments) {
		if (WidgetOptions.isEmptyValue(attachments))
			return;

		final int amount = attachments.length;
		final int width = queue.getPreferredWidth();

		if (attachments instanceof Document[]) {
			final Document[] documents = (Document[]) attachments;
			for (int i = 0; i < amount; ++i) {
				queue.addItem(documents[i].createView(width));
			}
		} else if (attachments instanceof Photo[]) {
			final Photo[] photos = (Photo[]) attachments;

			for (int i = 0; i < amount; ++i) {
				queue.addItem(new CellGroup(photos[i].toRenderItem(this), width));
			}
		} else if (attachments instanceof Audio[]) {
			final Audio[] audio = (Audio[]) attachments;
			for (int i = 0; i < amount; ++i) {
				queue.addItem(audio[i].createView(width));
			}
		} else if (attachments instanceof Attachment[]) {
			final Attachment[] atts = (Attachment[]) attachments;

			for (int i = 0; i < amount; ++i) {
				Component view = atts[i].createView(this, width);
				if (view != null) {
					queue.addItem(view instanceof AsyncImageItem ?
							new CellGroup(view, width) :
								view);
				}
			}
		}
	}

	/**
	 * Lets the lookup listeners add decoded items without reaching the private addAll.
	 */
	static void addItemsTo(AttachmentsLoader loader, Object[] items) {
		loader.addAll(items);
	}
}
