/*
 * Shows a user's full profile as a scrolling form. Both the constructor and the MENU command
 * request the profile. onResult rebuilds the form from the response: the photo, an upload label on
 * one's own profile, online status, the name as title and the info rows. Activating the photo
 * opens the profile-photo album, and activating an item whose value is this form starts a
 * profile-photo upload.
 */
package unnamed;

import java.util.Vector;

import app.Icons;
import app.Localization;
import app.Mystiq;
import app.WidgetOptions;

/** Информация о пользователе. */
public final class ProfileInfoForm extends ScrollMenu implements ChangeListener, ScrollMenuListener, PanelCommandListener, ResponseListener {
	private final int ownerId;

	public ProfileInfoForm(final int ownerId) {
		this.ownerId = ownerId;
		register();
		
		setCommand(PanelCommand.CLOSE, 3);
		setCommand(PanelCommand.MENU, 1);
		setCommandListener((PanelCommandListener)this);
		
		setListener(this);
	}

	private void register() {
		Mystiq.getVK().getFullProfile(this, ownerId);
	}

	private void addInfoRow(final String label, final String text, final int width) {
		// Rows with an empty value are left out; otherwise the row reads "label: text".
		if (WidgetOptions.isEmptyValue(text)) return;

		final TextFlow flow = new TextFlow(width);
		flow.addText(new StringBuffer().append(label).append(": ").toString(), 513, 2);
		flow.addText(text);
		addItem(flow);
	}
	
	public final void onCommand(final BasePanel panel, final PanelCommand command) {
		if (command == PanelCommand.CLOSE) {
			DisplayManager.dismiss(this);
		} else if (command == PanelCommand.MENU) {
			register();
		}
	}

	/** Элемент изменился: обновить разметку. */
	public final void changed(final Component source) {
		// Lets the changed item's parent recompute at the form's width before the form itself
		// reflows.
		final Component parent = source.getParent();
		if (parent != null) {
			parent.onStateChange(getPreferredWidth());
		}
		super.reflow();
	}

	public final void onItemActivated(final ScrollMenu owner, final Component action, final int itemIndex, final boolean viaPointer, final int x, final int y, final int id, final int dx) {
		if (action instanceof AsyncImageItem) {
			// The photo is opened with album -6, which AlbumPhotosRequest lists in reverse.
			new PhotoListScreen(new AlbumPhotosRequest(ownerId, -6)).start();
		} else if (action.getValue() == this) {
			// Only on the session user's own profile do the photo group and label get this form as
			// value, so only there does activation start an upload.
			new VkUploader("photos.getProfileUploadServer", null).start();
		}
	}

	public final void onKey(ScrollMenu owner, int itemIndex, int keycode, int gameActions) { /* Do nothing */ }

	public final void onItemSelected(ScrollMenu owner, Component action, int itemIndex, int pageSize) { /* Do nothing */ }

	public final void onResult(final ApiRequest r, final Object result) {
		final Vector response = WidgetOptions.asVector(result);
		// A response that is not a list leaves the form unchanged.
		if (response != null) {
			final UserProfile profile = new UserProfile(response);
			
			final ProfileInfoForm form = this;
			
			form.suspend();
			// Clearing first means a repeated MENU refresh replaces the rows instead of appending
			// to them.
			form.clear();

			final int width = form.getPreferredWidth();
			final CellGroup group = new CellGroup(new AsyncImageItem(profile.getPhotoUrl(), form), width);
			
			form.addItem(group);
			
			// Own profile means ownerId equals getSessionState(), the ID used elsewhere as the
			// current user.
			if (Mystiq.getVK().getSessionState() == form.ownerId) {
				final TextFlow label = new TextFlow(width, 1);
				label.addElement(Icons.userIcon.getTile(1));
				label.addText(Localization.getString(194), FontCache.getFont(513));
				group.setValue(form);
				label.setValue(form);
				form.addItem(label);
			}
			
			if (profile.isOnline()) {
				form.addItem(new ScrollingText(Localization.getString(36), FontCache.getFont(513), 2, width));
			} 
			
			if (profile != null) {
				form.setTitle(profile.getFullName());

				addInfoRow(Localization.getString(57), profile.getStatus(), width);
				addInfoRow(Localization.getString(58), profile.getSexLabel(), width);
				addInfoRow(Localization.getString(59), profile.getBirthDate(), width);
				addInfoRow(Localization.getString(60), profile.getLocation(), width);
				addInfoRow(Localization.getString(193), profile.getEducation(), width);
				addInfoRow(Localization.getString(61), profile.getMobilePhone(), width);
			}
			form.resume();
		}
	}
	public final void onDone(ApiRequest r, boolean success) {
		/* Do nothing */
	}
}
