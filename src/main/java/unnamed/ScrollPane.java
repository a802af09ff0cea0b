package unnamed;

/**
 * Icon-grid action menu; its CLOSE command (right soft key, back key) calls dismiss().
 */
public class ScrollPane extends SimpleItemList implements PanelCommandListener {
	public ScrollPane(Component[] items) {
		super(items);
		setCommand(PanelCommand.CLOSE, 3);
		setCommandListener(this);
	}

	/**
	 * Every command the pane receives ends here; subclasses can override this to do more on close.
	 */
	protected void dismiss() {
		DisplayManager.dismiss(this);
	}

	public void onCommand(BasePanel panel, PanelCommand command) {
		dismiss();
	}
}
