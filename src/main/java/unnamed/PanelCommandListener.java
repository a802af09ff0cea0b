package unnamed;

/**
 * Receives the soft-key commands of the panels it is set on.
 */
public interface PanelCommandListener {
	/**
	 * Called with the panel that raised the command; compare the command by identity.
	 */
	void onCommand(BasePanel panel, PanelCommand command);
}
