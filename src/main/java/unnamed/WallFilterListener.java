/*
 * Applies the wall filter form on CLOSE: the form is dismissed, and only a changed choice sets the
 * WallScreen's filter level and reloads it, so an unchanged choice sends no request.
 */
package unnamed;

final class WallFilterListener implements PanelCommandListener {
	private final SingleChoice choice;
	private final WallScreen owner;
	
	WallFilterListener(final WallScreen owner, final SingleChoice choice) {
		this.owner = owner;
		this.choice = choice;
	}

	public final void onCommand(final BasePanel source, final PanelCommand command) {
		if (PanelCommand.CLOSE == command) {
			DisplayManager.dismiss(source);
			
			final int choice = this.choice.getSelectedIndex();
			if (choice != owner.filterLevel) {
				owner.setFilterLevel(choice);
				owner.reload();
			}
		}
	}
}
