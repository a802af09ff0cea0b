package unnamed;

/**
 * Icon-grid action menu; its CLOSE command (right soft key, back key) calls dismiss().
 */
public class ScrollPane extends SimpleItemList implements CommandListener2 {
	public ScrollPane(Widget2[] items) {
		super(items);
		setCommand(Command2.CLOSE, 3);
		setCommandListener(this);
	}

	protected void dismiss() {
		DisplayManager.dismiss(this);
	}

	public void onCommand(BasePanel panel, Command2 command) {
		dismiss();
	}
}
